/*
 * Deletes the SMS thread shown by the owning activity when the user confirms a dialog, then
 * reports how it went. On click, and only when no delete progress dialog exists yet, it records a
 * stats hit, opens the progress dialog and runs SmsUtil.deleteThread on the activity's mSmsList on
 * a new thread. The boolean result comes back on the main thread. There the progress dialog stays
 * up for at least 3000 ms in total, a toast reports the outcome, and the activity finishes on
 * success. The activity's mDialogDeleteThread field serves as both the progress dialog and the
 * guard against a second delete.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

class SmsSenderActivity$9 implements DialogInterface.OnClickListener {

    /**
     * Activity whose mSmsList, mDialogDeleteThread and mList fields the click reads and writes.
     */
    final SmsSenderActivity activity;

    SmsSenderActivity$9(SmsSenderActivity smsSenderActivity) {
        this.activity = smsSenderActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // A non-null progress dialog means a delete is already running, so repeated clicks on the
        // confirm button do nothing.
        if (this.activity.mDialogDeleteThread == null) {
            WalnutApp.getInstance().sendAppStatsHit("SmsDeletedAll", "Thread", Long.valueOf(0));
            this.activity.showProgressDialogDeleteThread();
            // Taken before the background work starts so the result handler can tell how long the
            // progress dialog has been visible.
            long startTime = System.currentTimeMillis();
            Observable.fromCallable(() -> SmsUtil.deleteThread(SmsSenderActivity$9.this.activity, SmsSenderActivity$9.this.activity.mSmsList)).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(delete_state -> {
                // UI updates are skipped when the activity is finishing or the dialog is already
                // gone; setResult below still runs in that case.
                if (!this.activity.isFinishing() && this.activity.mDialogDeleteThread != null && this.activity.mDialogDeleteThread.isShowing()) {
                    long diff = System.currentTimeMillis() - startTime;
                    // A failure, or a delete that took over 3000 ms, closes the dialog at once;
                    // otherwise closing is postponed. For example, a success after 1200 ms is
                    // posted to run after 1800 ms, giving 3000 ms on screen.
                    if (diff > 3000 || !delete_state) {
                        this.activity.mDialogDeleteThread.dismiss();
                        this.activity.mDialogDeleteThread = null;
                        if (delete_state) {
                            Toast.makeText(this.activity, "SMS thread deleted", Toast.LENGTH_SHORT).show();
                            this.activity.finish();
                        } else {
                            Toast.makeText(this.activity, "Unable to delete thread", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        this.activity.mList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the activity can finish or the dialog be
                                // cleared during the delay.
                                if (SmsSenderActivity$9.this.activity.isFinishing() || SmsSenderActivity$9.this.activity.isDestroyed() || SmsSenderActivity$9.this.activity.mDialogDeleteThread == null) {
                                    return;
                                }
                                SmsSenderActivity$9.this.activity.mDialogDeleteThread.dismiss();
                                SmsSenderActivity$9.this.activity.mDialogDeleteThread = null;
                                if (delete_state) {
                                    Toast.makeText(SmsSenderActivity$9.this.activity, "SMS thread deleted", Toast.LENGTH_SHORT).show();
                                    SmsSenderActivity$9.this.activity.finish();
                                    return;
                                }
                                Toast.makeText(SmsSenderActivity$9.this.activity, "Unable to delete thread", Toast.LENGTH_SHORT).show();
                            }
                        }, 3000 - diff);
                    }
                }
                // Runs for every delivered result, including failures and results whose UI update
                // was skipped.
                this.activity.setResult(Activity.RESULT_OK);
            }, Throwable::printStackTrace);
        }
    }
}
