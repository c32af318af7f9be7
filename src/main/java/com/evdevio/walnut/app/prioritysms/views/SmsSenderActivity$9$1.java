/*
 * Completes a thread deletion after a delay. If the activity is still running and the
 * delete-thread progress dialog is showing, it dismisses the dialog and clears the field even when
 * dismiss throws. On success it shows a toast and finishes the activity; on failure it shows a
 * toast and the activity stays open.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.widget.Toast;

import com.evdevio.walnut.app.components.Log;

class SmsSenderActivity$9$1
implements Runnable {
    final SmsSenderActivity$9 listener;
    final Boolean status;

    SmsSenderActivity$9$1(SmsSenderActivity$9 listener, Boolean status) {
        this.listener = listener;
        this.status = status;
    }

    @Override
    public void run() {
        // If the activity is finishing or the dialog is gone or hidden, nothing happens, and no
        // toast is shown either.
        if (!this.listener.activity.isFinishing() && this.listener.activity.mDialogDeleteThread != null && this.listener.activity.mDialogDeleteThread.isShowing()) {
            try {
                this.listener.activity.mDialogDeleteThread.dismiss();
            }
            catch (Exception e) {
                Log.e(SmsSenderActivity.TAG, "caught " + e);
            }
            finally {
                this.listener.activity.mDialogDeleteThread = null;
            }
            if (this.status.booleanValue()) {
                Toast.makeText(this.listener.activity, "SMS thread deleted", Toast.LENGTH_SHORT).show();
                this.listener.activity.finish();
            } else {
                Toast.makeText(this.listener.activity, "Unable to delete thread", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
