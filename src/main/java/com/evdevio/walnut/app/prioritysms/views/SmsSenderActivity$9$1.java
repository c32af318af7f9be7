package com.evdevio.walnut.app.prioritysms.views;

import android.widget.Toast;

import com.evdevio.walnut.app.components.Log;

class SmsSenderActivity$9$1
implements Runnable {
    final SmsSenderActivity$9 this$1;
    final Boolean val$status;

    SmsSenderActivity$9$1(SmsSenderActivity$9 listener, Boolean status) {
        this.this$1 = listener;
        this.val$status = status;
    }

    @Override
    public void run() {
        // Nothing happens if the activity is finishing or the dialog is already gone.
        if (!this.this$1.activity.isFinishing() && this.this$1.activity.mDialogDeleteThread != null && this.this$1.activity.mDialogDeleteThread.isShowing()) {
            try {
                this.this$1.activity.mDialogDeleteThread.dismiss();
            }
            catch (Exception e) {
                Log.e(SmsSenderActivity.TAG, "caught " + e);
            }
            finally {
                // The reference is cleared in finally, even if dismiss threw.
                this.this$1.activity.mDialogDeleteThread = null;
            }
            // On success the activity closes. On failure it stays open.
            if (this.val$status.booleanValue()) {
                Toast.makeText(this.this$1.activity, "SMS thread deleted", 0).show();
                this.this$1.activity.finish();
            } else {
                Toast.makeText(this.this$1.activity, "Unable to delete thread", 0).show();
            }
        }
    }
}
