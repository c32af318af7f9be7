/*
 * Unlike the selection delete, this task loads the account's messages itself, in doInBackground,
 * and hands the whole list to SmsUtil.deleteThread. A null or empty list counts as failure, so the
 * screen stays open and shows the error toast.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

import java.util.ArrayList;

/**
 * Deletes every SMS of one account, in every bucket, from the system provider and the local DB.
 * The caller shows the progress dialog (mDialogDeleteThread) before execute; this task closes it.
 * On success the conversation screen finishes.
 */
class DeleteThreadTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = DeleteThreadTask.class.getSimpleName();

    private SmsSenderActivity mActivity;
    private Account mAccount;

    DeleteThreadTask(SmsSenderActivity activity, Account account) {
        mActivity = activity;
        mAccount = account;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The stats hit is sent before anything is read. It is counted even when the thread turns
        // out to be empty or the delete fails.
        WalnutApp.getInstance().sendAppStatsHit("SmsDeletedAll", "Thread", 0L);
        ArrayList<ShortSms> smsList = WalnutApp.getInstance().getDbHelper()
                .getAllMessagesOfAccountWithProbability(mAccount, null, null, false, true, true);
        if (smsList == null || smsList.size() == 0) {
            return false;
        }
        Log.d(TAG, "Deleting thread of " + mAccount.getName() + " : " + smsList.size());
        return SmsUtil.deleteThread(mActivity, smsList);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // RESULT_OK is set on every outcome, including failure and a finishing activity, so the
        // caller always gets it after this task.
        mActivity.setResult(Activity.RESULT_OK);
        // If the activity is already finishing, neither the dialog nor the toast is touched and
        // finish is not called again.
        if (mActivity.isFinishing()) {
            return;
        }
        if (mActivity.mDialogDeleteThread != null && mActivity.mDialogDeleteThread.isShowing()) {
            mActivity.mDialogDeleteThread.dismiss();
        }
        mActivity.mDialogDeleteThread = null;
        // Only a successful delete closes the screen. On failure the user stays in the
        // conversation with the dialog gone.
        if (deleted) {
            Toast.makeText(mActivity, "SMS thread deleted", Toast.LENGTH_SHORT).show();
            mActivity.finish();
        } else {
            Toast.makeText(mActivity, "Unable to delete thread", Toast.LENGTH_SHORT).show();
        }
    }
}
