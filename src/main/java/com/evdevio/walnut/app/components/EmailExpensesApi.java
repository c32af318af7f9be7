/*
 * Asks the Walnut backend to generate an expense report for the options held in a Report, running
 * the request on a background pool. generateReport starts a task that signals progress first and
 * then builds and executes the report request in the background. It maps the outcome to a listener
 * callback. The background step returns null on success or a user-facing error message, which
 * onPostExecute turns into code 0, or into code 1 with that message.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EmailExpensesApi {
    private static final String TAG = EmailExpensesApi.class.getSimpleName();
    /**
     * This pool is separate from the one in CurrencyConversionApi; it is created lazily and
     * rebuilt if it has been shut down.
     */
    private static ExecutorService mEmailExpensesApiThreadPool;
    public interface OnCompleteListener {
        public abstract void OnComplete(int retCode, Bundle values);
        public abstract void OnProgress(int progress);
    }

    /**
     * Running on this cached pool lets several report requests run at once instead of queuing on
     * AsyncTask's serial executor.
     */
    public static Executor getThreadPoolExecutor() {
        if (mEmailExpensesApiThreadPool == null || mEmailExpensesApiThreadPool.isShutdown())
            mEmailExpensesApiThreadPool = Executors.newCachedThreadPool();
        return mEmailExpensesApiThreadPool;
    }



    /**
     * Must be called on the main thread, as AsyncTask requires. With a null listener the report is
     * still requested, but no progress or result is delivered.
     */
    public static void generateReport(Context context,  Report reportObj, OnCompleteListener listener) {
        generateReportTask mGenerateReportTask = new generateReportTask(context, reportObj, listener);
        mGenerateReportTask.executeOnExecutor(getThreadPoolExecutor());
    }

    private static class generateReportTask extends AsyncTask<Void, Void, String> {

        private Context mContext;
        private OnCompleteListener mListener;
        private SharedPreferences sp;
        private Report reportObj;

        public generateReportTask(Context context, Report reportObj, OnCompleteListener listener) {
            mContext = context;
            sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            mListener = listener;
            this.reportObj = reportObj;
        }

        /**
         * This runs on the main thread before doInBackground, so OnProgress(1) reaches the
         * listener before any network work starts; the task sends no other progress value.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mListener!=null)
                mListener.OnProgress(1);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Call the Walnut API
            Log.d(TAG, "doInBackground emailReportTask ");
            try {
                Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();
                // A missing account name is passed as null and a missing device UUID as an empty
                // string.
                String account = sp.getString("Pref-AccountName", null);
                String deviceUuid = sp.getString("Pref-Device-Uuid", "");

                // The optional fields are all set from reportObj before execute. The server's
                // response is discarded, and only the absence of an exception counts as success.
                Walnut.Report.Generate generate = walnutApiService.report().generate(account, deviceUuid);
                generate.setAccountUuid(reportObj.getAccountUUID());
                generate.setStartDate(reportObj.getStartDate());
                generate.setEndDate(reportObj.getEndDate());
                generate.setTag(reportObj.getTag());
                generate.setMergeUuids(reportObj.getTxnUUIDsList());
                Log.i(TAG, "Start date " + reportObj.getStartDate());
                Log.i(TAG, "End date " + reportObj.getEndDate());
                Log.i(TAG, "Pan no set " + (reportObj.getPanNo() != null));
                Log.i(TAG, "Account UUID" + reportObj.getAccountUUID());
                Log.i(TAG, "tag " + reportObj.getTag());
                Log.i(TAG, "Mergechild UUIDs " + reportObj.getTxnUUIDsList());
                generate.execute();
                return null;
            }
            catch (GoogleJsonResponseException gjre) {
                return mContext.getString(R.string.error_generating_report)+ ". Please try again";
            }
            catch (IllegalArgumentException iae) {
                // Only this case records the request parameters in Crashlytics, and the PAN
                // appears only as whether it is set.
                Crashlytics.log("Selected parameters " + WalnutApp.getInstance().getCredentials().getSelectedAccountName()
                        + "Start date->" + reportObj.getStartDate() + "End date->" + reportObj.getEndDate()
                        + "Pan no set " + (reportObj.getPanNo() != null) + "tag " + reportObj.getTag());
                Crashlytics.logException(iae);
                Log.e(TAG, "Error Generating report ", iae);
                return mContext.getString(R.string.error_generating_report)+ ". Please try again";
            }
            catch (IOException ioe) {
                Log.e(TAG, "Error Generating report ", ioe);
                return mContext.getString(R.string.error_generating_report)+ " due to network error";
            }
            catch(Exception ex) {
                Log.e(TAG, "Error Generating report ", ex);
                return mContext.getString(R.string.error_generating_report)+ ". Please try again";
            }
        }

        @Override
        protected void onPostExecute(String errorReturn) {
            super.onPostExecute(errorReturn);
            if (this.isCancelled()) {
                return;
            }
            // A non-null string is always an error message. The listener gets code 1 with it under
            // ErrorString, while success gives code 0 and a null Bundle.
            if (errorReturn != null) {
                if (mListener != null) {
                    Bundle data = new Bundle();
                    data.putString("ErrorString", errorReturn);
                    mListener.OnComplete(1, data);
                }
            } else  {
                if (mListener != null) {
                    mListener.OnComplete(0, null);
                }
            }
        }
    }
}
