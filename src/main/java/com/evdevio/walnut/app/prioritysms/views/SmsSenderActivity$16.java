/*
 * Deletes the messages selected in multi-select mode once the user confirms the dialog. It shows a
 * progress dialog, runs SmsUtil.deleteThread on a new thread, and handles the result on the main
 * thread. On a result it removes the selected messages from the list, keeps the progress dialog up
 * for at least three seconds before a result toast, and leaves multi-select mode. An error from
 * the background work dismisses the dialog at once, shows a failure toast and resets the selection
 * without removing anything. The subscription is added to mDisposable.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

class SmsSenderActivity$16
implements DialogInterface.OnClickListener {
    final SmsSenderActivity activity;

    SmsSenderActivity$16(SmsSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A non-null mDialog is taken to mean an operation is already running, so the confirm
        // click is ignored.
        if (this.activity.mDialog != null) {
            return;
        }
        this.activity.showProgressDialog();
        // Start time used to work out how much longer the progress dialog must stay up.
        final long msStart = System.currentTimeMillis();
        this.activity.mDisposable.add(Observable.fromCallable(new Callable<Boolean>(){

            @Override
            public Boolean call() {
                boolean status = SmsUtil.deleteThread(activity, activity.mMultiSelectedSms);
                // Selection flags are cleared here, on the background thread, only when
                // deleteThread reports success.
                if (status) {
                    for (ShortSms sms : activity.mMultiSelectedSms) {
                        sms.selected = false;
                    }
                }
                return status;
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>(){

            @Override
            public void accept(final Boolean status) {
                // The selected messages are removed from the shown list even when status is false.
                for (ShortSms sms : activity.mMultiSelectedSms) {
                    activity.mSmsList.remove(sms);
                }
                activity.mSmsAdapter.notifyDataSetChanged();
                if (!activity.isFinishing() && activity.mDialog != null && activity.mDialog.isShowing()) {
                    // Elapsed time since the confirm. For example, if the delete took 1200 ms, the
                    // delayed runnable below dismisses the dialog after a further 1800 ms.
                    long msNow = System.currentTimeMillis() - msStart;
                    // A failure dismisses the dialog at once; a success dismisses it at once only
                    // when more than 3000 ms have already passed.
                    if (msNow > 3000 || !status.booleanValue()) {
                        activity.mDialog.dismiss();
                        activity.mDialog = null;
                        if (status.booleanValue()) {
                            Toast.makeText(activity, "SMS deleted", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Delete failed", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // keep the progress dialog up for at least 3 seconds
                        activity.mList.postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                // Checked again because the activity may finish, or the dialog may
                                // be gone, during the delay.
                                if (!activity.isFinishing() && activity.mDialog != null && activity.mDialog.isShowing()) {
                                    if (status.booleanValue()) {
                                        Toast.makeText(activity, "SMS deleted", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, "Delete failed", Toast.LENGTH_SHORT).show();
                                    }
                                    try {
                                        activity.mDialog.dismiss();
                                    }
                                    catch (Exception e) {
                                        Log.e(SmsSenderActivity.TAG, "caught " + e);
                                    }
                                    finally {
                                        activity.mDialog = null;
                                    }
                                }
                            }
                        }, 3000 - msNow);
                    }
                }
                // The reset below runs right away, before any delayed dismissal, and sets
                // RESULT_OK whatever the status.
                activity.mMultiSelectMode = false;
                activity.setResult(Activity.RESULT_OK);
                activity.mMultiSelectedSms.clear();
                activity.mMultiContainer.setVisibility(View.GONE);
                activity.mHeadingContainer.setVisibility(View.VISIBLE);
            }
        }, new Consumer<Throwable>(){

            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
                SmsSenderActivity activity = SmsSenderActivity$16.this.activity;
                if (activity.mDialog != null) {
                    try {
                        activity.mDialog.dismiss();
                    }
                    catch (Exception e) {
                        Log.e(SmsSenderActivity.TAG, "caught " + e);
                    }
                    finally {
                        activity.mDialog = null;
                    }
                }
                if (!activity.isFinishing()) {
                    Toast.makeText(activity, "Delete failed", Toast.LENGTH_SHORT).show();
                }
                // Unlike the result path, the messages stay in mSmsList here; only their selection
                // and the mode are reset.
                for (ShortSms sms : activity.mMultiSelectedSms) {
                    sms.selected = false;
                }
                activity.mMultiSelectMode = false;
                activity.mMultiSelectedSms.clear();
                activity.mSmsAdapter.notifyDataSetChanged();
                activity.mMultiContainer.setVisibility(View.GONE);
                activity.mHeadingContainer.setVisibility(View.VISIBLE);
            }
        }));
    }

}
