/*
 * An AsyncTask that holds a strong reference to SmsSenderActivity and reads and writes its fields
 * directly. onPreExecute snapshots the multi-selection and shows the dialog on the UI thread.
 * doInBackground deletes the snapshot through SmsUtil.deleteThread. onPostExecute then resets the
 * list, selection and header views on the UI thread.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

import java.util.ArrayList;

/**
 * Deletes the messages selected in multi-select mode, shows the progress dialog while it runs,
 * then takes them out of the list and leaves multi-select mode.
 */
class DeleteSMSTask extends AsyncTask<Void, Void, Boolean> {

    private SmsSenderActivity mActivity;
    private ArrayList<ShortSms> mSelectedSms;

    DeleteSMSTask(SmsSenderActivity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The selection is copied so the background step works on a fixed list even if the
        // activity's own list changes. A null selection becomes an empty list, which is still
        // passed to deleteThread.
        mSelectedSms = mActivity.mMultiSelectedSms != null
                ? new ArrayList<>(mActivity.mMultiSelectedSms) : new ArrayList<>();
        mActivity.showProgressDialog();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return SmsUtil.deleteThread(mActivity, mSelectedSms);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        for (ShortSms sms : mSelectedSms) {
            sms.selected = false;
            // Every copied message is deselected whether or not the delete succeeded. Only on
            // success is it also removed from the visible list.
            if (deleted) {
                mActivity.mSmsList.remove(sms);
            }
        }
        mActivity.mSmsAdapter.notifyDataSetChanged();
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.mMultiSelectMode = false;
        if (mActivity.mMultiSelectedSms != null) {
            mActivity.mMultiSelectedSms.clear();
        }
        if (mActivity.mMultiContainer != null) {
            mActivity.mMultiContainer.setVisibility(View.GONE);
        }
        mActivity.mHeadingContainer.setVisibility(View.VISIBLE);
        // The list, result and multi-select views are reset even when the activity is finishing.
        // Only the dialog dismissal and the toast are skipped in that case.
        if (mActivity.isFinishing()) {
            return;
        }
        if (mActivity.mDialog != null && mActivity.mDialog.isShowing()) {
            mActivity.mDialog.dismiss();
        }
        mActivity.mDialog = null;
        Toast.makeText(mActivity, deleted ? "SMS deleted" : "Delete failed", Toast.LENGTH_SHORT).show();
    }
}
