/*
 * Runs the ATM-related backend calls off the main thread: reporting a stored withdrawal, listing
 * nearby ATMs, sending feedback, requesting a notification and editing an ATM. Each public method
 * builds one AsyncTask subclass, and all but editAtm run it on a shared cached thread pool. Every
 * task makes its network call in doInBackground and turns the listed exceptions into a failure
 * value. In onPostExecute it calls the listener with status 0 and a result, or 1 and an error
 * message or null, unless the task was cancelled. reportATMTask also drives the state of the
 * AtmInfo record kept in SharedPreferences, locking on the application instance around each read
 * and write.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMATMs;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEditATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFeedback;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Encapsulates all the api calls related to search an ATM in the location.
 */
public class AtmSearchApi {

    private static final String TAG = "AtmSearchApi";
    /**
     * Created lazily by getThreadPoolExecutor and shared by the report, list, feedback and notify
     * tasks.
     */
    private static ExecutorService mATMThreadPool;

    /**
     * Builds a new cached pool on first use or after the pool has been shut down; a cached pool
     * starts threads as needed, so several tasks can run at once instead of queuing one after
     * another.
     */
    public static Executor getThreadPoolExecutor() {
        if (mATMThreadPool == null || mATMThreadPool.isShutdown()) {
            mATMThreadPool = Executors.newCachedThreadPool();
        }
        return mATMThreadPool;
    }

    /**
     * status is 0 on success and 1 on failure in every task here; object carries the result, an
     * error message or null depending on the task.
     */
    public interface OnCompleteListener {
        public void OnComplete(int status, Object object);
    }


    /**
     * Starts a report of the stored ATM record for txnUUID; the listener gets the updated AtmInfo
     * or a failure.
     */
    public static void reportATM(Context context,
                                 String txnUUID,
                                 OnCompleteListener listener) {
        new reportATMTask(context, txnUUID, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * accuracy is passed on as the search radius of getATMListTask.
     */
    public static void getATMList(Context context,
                                  double lat,
                                  double lon,
                                  double accuracy,
                                  OnCompleteListener listener) {
        new getATMListTask(context, lat, lon, accuracy, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    public static void sendFeedback(Context context,
                                    double lat,
                                    double lon,
                                    String optionText,
                                    String message,
                                    OnCompleteListener listener) {
        new sendFeedBackTask(context, lat, lon, optionText, message, listener).executeOnExecutor(getThreadPoolExecutor());
    }


    public static void notifyMe(Context context,
                                double lat,
                                double lon,
                                double accuracy,
                                OnCompleteListener listener) {
        new NotifyMeTask(context,
                lat,
                lon,
                accuracy,
                listener).executeOnExecutor(getThreadPoolExecutor());

    }


    /**
     * Uses AsyncTask.execute, so this task runs on AsyncTask's default executor rather than the
     * shared pool.
     */
    public static void editAtm(Context context,
                               WalnutMEditATM walnutEditedATM,
                               OnCompleteListener listener) {
        new EditAtmTask(context,
                walnutEditedATM,
                listener).execute();
    }

    private static class EditAtmTask extends AsyncTask<Void, Void, Boolean> {

        private OnCompleteListener mListener;
        private Context mContext;
        private WalnutMEditATM mWAtm;

        private EditAtmTask(Context context, WalnutMEditATM WAtm, OnCompleteListener listener) {
            mContext = context;
            mListener = listener;
            mWAtm = WAtm;
        }

        /**
         * Returns true once the edit request completes without an exception; argument, I/O and
         * security errors are logged and turn into false, the same pattern the other tasks follow.
         */
        @Override
        protected synchronized Boolean doInBackground(Void... params) {
            Log.i(TAG, "doInBackground EditAtmTask ");
            try {
                Walnut service = WalnutApp.getInstance().getWalnutApiService();
                Walnut.Atms.Edit edit = service.atms().edit(mWAtm);
                edit.execute();
                return true;
            } catch (IllegalArgumentException ex) {
                // Argument errors are also reported to Crashlytics together with the selected
                // account name; the other two kinds are only logged locally.
                ex.printStackTrace();
                String name = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
                Crashlytics.log("Selected Account " + name);
                Crashlytics.logException(ex);
                Log.d(TAG, "Error Editing ATM ");
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error Editing ATM");
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error Editing ATM");
            }
            return false;

        } // End of doInBackground

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the listener is called there; a cancelled
            // task reports nothing.
            if (!isCancelled()) {
                if (result) {
                    if (mListener != null) mListener.OnComplete(0, null);
                } else {
                    if (mListener != null) mListener.OnComplete(1, "Error Editing ATM");
                }
            }
        }   // End of onPostExecute()
    }

    private static class sendFeedBackTask extends AsyncTask<Void, Void, Boolean> {

        private OnCompleteListener mListener;
        private Context mContext;
        private String mDeviceUuid;
        private double mLat;
        private double mLong;
        private String mOptionText;
        private String mMessage;

        private sendFeedBackTask(Context context,
                                 double lat,
                                 double lon,
                                 String optionText,
                                 String msg,
                                 OnCompleteListener listener) {
            mContext = context;
            mListener = listener;
            mLat = lat;
            mLong = lon;
            mOptionText = optionText;
            mMessage = msg;
            // The device id is read once, when the task is built on the calling thread; it is null
            // when the preference was never written and is sent as is.
            mDeviceUuid = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext())
                    .getString("Pref-Device-Uuid", null);
        }

        @Override
        protected synchronized Boolean doInBackground(Void... params) {
            Log.i(TAG, "doInBackground sendFeedBackTask ");
            try {
                Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();

                // The user's free text goes into the optional-text field and the chosen option
                // into the option-selected field.
                Walnut.Feedback.Set feedback = walnutApiService.feedback().set(
                        new WalnutMFeedback().setDeviceUuid(mDeviceUuid)
                                .setLat(mLat)
                                .setLon(mLong)
                                .setOptionalText(mMessage)
                                .setOptionSelected(mOptionText)
                                .setAppVersion(String.valueOf(417)));

                feedback.execute();
                return true;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                String name = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
                Crashlytics.log("Selected Account " + name);
                Crashlytics.logException(ex);
                Log.d(TAG, "Error sending ATM Feedback ");
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error sending ATM Feedback");
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error sending ATM Feedback");
            }
            return false;

        } // End of doInBackground

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!isCancelled()) {
                if (result) {
                    if (mListener != null) mListener.OnComplete(0, null);
                } else {
                    if (mListener != null) mListener.OnComplete(1, "Error sending ATM Feedback");
                }
            }
        }   // End of onPostExecute()
    }

    private static class NotifyMeTask extends AsyncTask<Void, Void, Boolean> {

        private OnCompleteListener mListener;
        private Context mContext;
        private String mDeviceUuid;
        private double mLat;
        private double mLong;
        private double mAccuracy;

        private NotifyMeTask(Context context,
                             double lat,
                             double lon,
                             double accuracy,
                             OnCompleteListener listener) {
            mContext = context;
            mListener = listener;
            mLat = lat;
            mLong = lon;
            mAccuracy = accuracy;
            mDeviceUuid = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext())
                    .getString("Pref-Device-Uuid", null);
        }

        @Override
        protected synchronized Boolean doInBackground(Void... params) {
            Log.i(TAG, "doInBackground notifyMeTask ");
            try {
                Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();

                // Unlike the feedback call, the parameters are set on the request object itself
                // rather than in a model body.
                Walnut.Atm.NotifyMe notifyMe = walnutApiService.atm().notifyMe();

                notifyMe.setDeviceUuid(mDeviceUuid);
                notifyMe.setLat(mLat);
                notifyMe.setLon(mLong);
                notifyMe.setAccuracy(mAccuracy);

                notifyMe.execute();
                return true;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                String name = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
                Crashlytics.log("Selected Account " + name);
                Crashlytics.logException(ex);
                Log.d(TAG, "Error notifying ATM ");
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error notifying ATM");
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error notifying ATM");
            }
            return false;

        } // End of doInBackground

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!isCancelled()) {
                if (result) {
                    if (mListener != null) mListener.OnComplete(0, null);
                } else {
                    if (mListener != null) mListener.OnComplete(1, "Error notifying ATM");
                }
            }
        }   // End of onPostExecute()
    }

    private static class getATMListTask extends AsyncTask<Void, Void, List<WalnutMATM>> {

        private OnCompleteListener mListener;
        private Context mContext;
        private double mLat;
        private double mLong;
        private double mRadius;

        private getATMListTask(Context context,
                               double lat,
                               double lon,
                               double radius,
                               OnCompleteListener listener) {
            mContext = context;
            mListener = listener;
            mLat = lat;
            mLong = lon;
            mRadius = radius;
        }

        @Override
        protected synchronized List<WalnutMATM> doInBackground(Void... params) {
            Log.i(TAG, "doInBackground getATMListTask ");
            try {
                // Uses the restore API service, as reportATMTask does; the edit, feedback and
                // notify tasks use the regular service.
                Walnut restoreWalnutApiService = WalnutApp.getInstance().getRestoreWalnutApiService();

                Walnut.Atms.Get getAtms = restoreWalnutApiService.atms().get(
                        mLat,
                        mLong);

                // A radius of zero or less is not sent.
                if (mRadius > 0) {
                    getAtms.setRadius(mRadius);
                }
                WalnutMATMs atmsList = getAtms.execute();

                // A response without a list becomes an empty list, leaving null for errors only,
                // so the listener can tell no ATMs (status 0, empty list) from a failure (status
                // 1, null).
                if (atmsList.getAtms() != null) {
                    return atmsList.getAtms();
                }
                return new ArrayList<WalnutMATM>();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                String name = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
                Crashlytics.log("Selected Account " + name);
                Crashlytics.logException(ex);
                Log.d(TAG, "Error getting ATMs ");
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error getting ATMs ");
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error getting ATMs ");
            }
            return null;

        } // End of doInBackground

        @Override
        protected void onPostExecute(List<WalnutMATM> result) {
            super.onPostExecute(result);

            if (!isCancelled()) {
                if (result != null) {
                    if (mListener != null) mListener.OnComplete(0, result);
                } else {
                    if (mListener != null) mListener.OnComplete(1, null);
                }
            }
        }   // End of onPostExecute()
    }

    /**
     * Reports the stored withdrawal for one transaction and moves its mState: a record in state 0
     * or 2 is marked 1 when sending starts and 2 when the attempt ends, whether sent or failed.
     */
    private static class reportATMTask extends AsyncTask<Void, Void, AtmInfo> {

        private OnCompleteListener mListener;
        private Context mContext;
        private String mTxnUUID;
        private SharedPreferences sp;
        private AtmInfo mAtmInfo;

        private reportATMTask(Context context,
                              String txnUUID,
                              OnCompleteListener listener) {
            mContext = context;
            mListener = listener;
            mTxnUUID = txnUUID;
            // Preferences come from the given context; they hold the single stored AtmInfo slot
            // that Get and StoreAndGet use.
            sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        @Override
        protected synchronized AtmInfo doInBackground(Void... params) {
            Log.i(TAG, "doInBackground reportATMTask ");
            boolean failed = true;

            // The lock on the application instance makes the read, state check and store one step
            // against other reportATMTasks, so a record in state 1 or a missing record ends the
            // task with null.
            synchronized (WalnutApp.getInstance()) {
                mAtmInfo = AtmInfo.Get(sp, mTxnUUID);
                if (mAtmInfo != null &&
                        (mAtmInfo.mState == 0 || mAtmInfo.mState == 2)) {
                    mAtmInfo.mState = 1;
                    AtmInfo.StoreAndGet(sp, mAtmInfo);
                } else {
                    // This early return is outside the try, so the finally block below does not
                    // run and the stored state is left as found.
                    return null;
                }
            }

            // A record with neither a transaction UUID nor an ATM UUID is not sent.
            if (mAtmInfo == null || (mAtmInfo.mTxnUUID == null && mAtmInfo.mATMUUID == null))
                return null;

            try {
                Walnut restoreWalnutApiService = WalnutApp.getInstance()
                        .getRestoreWalnutApiService();
                WalnutMATM atm = mAtmInfo.toWalnutMATM();

                Log.i(TAG, "Reporting ATM withdrawal "+atm.toPrettyString());
                // Blocking network call; the server's reply replaces atm and supplies the ATM UUID
                // and coordinates stored below.
                atm = restoreWalnutApiService.atm().set(atm).execute();
                if (atm == null)
                    return null;

                // Re-reads the record, since it may have changed during the network call; if it is
                // gone or no longer in state 1, the result is dropped and the finally block
                // handles the record.
                synchronized (WalnutApp.getInstance()) {
                    mAtmInfo = AtmInfo.Get(sp, mTxnUUID);
                    if (mAtmInfo == null || mAtmInfo.mState != 1)
                        return null;

                    mAtmInfo.mState = 2;
                    mAtmInfo.mATMUUID = atm.getUuid();
                    if (atm.getLat() != null)
                        mAtmInfo.mLat = atm.getLat();
                    if (atm.getLon() != null)
                        mAtmInfo.mLong = atm.getLon();
                    // failed is cleared before the return, so the finally block skips its reset
                    // and the merged record from StoreAndGet becomes the task result.
                    failed = false;
                    return AtmInfo.StoreAndGet(sp, mAtmInfo);
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                String name = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
                Crashlytics.log("Selected Account " + name);
                Crashlytics.logException(ex);
                Log.d(TAG, "Error reporting ATM ");
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error reporting ATM ");
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Error reporting ATM ");
            } finally {
                // failed is still true after any caught exception, a null reply or a dropped
                // result, and each of these leaves an existing record in state 2.
                if (failed) {
                    // Mark the attempt as finished so it can be retried later
                    synchronized (WalnutApp.getInstance()) {
                        mAtmInfo = AtmInfo.Get(sp, mTxnUUID);
                        if (mAtmInfo != null && mAtmInfo.mState != 2) {
                            mAtmInfo.mState = 2;
                            AtmInfo.StoreAndGet(sp, mAtmInfo);
                        }
                    }
                }
            }
            return null;

        } // End of doInBackground

        /**
         * Status 0 carries the stored AtmInfo; status 1 with null covers every failure and the
         * case where no record was taken for sending.
         */
        @Override
        protected void onPostExecute(AtmInfo result) {
            super.onPostExecute(result);

            if (!isCancelled()) {
                if (result == null) {
                    if (mListener != null) mListener.OnComplete(1, null);
                } else {
                    if (mListener != null) mListener.OnComplete(0, result);
                }
            }
        }   // End of onPostExecute()
    }
}
