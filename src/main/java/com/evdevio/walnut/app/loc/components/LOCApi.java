/*
 * Client-side calls for a line-of-credit feature. Each public static entry point wraps one backend
 * request. Most wrap it in an AsyncTask started on a shared cached thread pool; the delete,
 * approve and prepay helpers use an enqueued Retrofit call instead. Each task builds a request
 * model and runs it synchronously in doInBackground. Where needed, it writes the result into the
 * local database and default SharedPreferences. It then reports through OnCompleteListener: status
 * 0 with the response, or status 1 with null, an error string or -1. The loan-application and
 * config tasks store last-sync times in preferences so each call tells the server when it last
 * synced. The two Sync entry points call doInBackground directly, so they block the calling thread
 * for the whole exchange and never reach onPostExecute.
 */
package com.evdevio.walnut.app.loc.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAppointmentSlots;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDown;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDownPrepayment;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDowns;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMI;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMICalculator;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFeedback;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocMessage;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocPincode;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMStatus;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LOCApi
{
    private static final String TAG = LOCApi.class.getSimpleName();
    public static final int PARSER_ERROR_NONE = 0;
    /**
     * Shared by every task started from this class; created lazily by getThreadPoolExecutor and
     * replaced if it has been shut down.
     */
    private static ExecutorService mLOCThreadPool;

    /**
     * Returns the cached pool, building a new one on first use or after shutdown. A cached pool
     * adds a thread for each concurrent task and reuses idle ones. The tasks here therefore run in
     * parallel instead of queuing one after another, as AsyncTask's default serial executor would
     * make them.
     */
    public static Executor getThreadPoolExecutor()
    {
        if (mLOCThreadPool == null || mLOCThreadPool.isShutdown()) {
            mLOCThreadPool = Executors.newCachedThreadPool();
        }
        return mLOCThreadPool;
    }

    /**
     * Runs the loan-application sync on the calling thread by invoking doInBackground directly.
     * onPostExecute is never reached, so the null listener is never called. The result is null on
     * success or the task's error message.
     */
    public static String getSetLoanApplicationSync(Context context, Location location)
    {
        return new GetSetLoanApplicationTask(context, location, null).doInBackground();
    }

    /**
     * Asynchronous lookups from here on: each creates a new task and starts it on the shared pool.
     * The listener later receives status 0 with the response model, or status 1 with null.
     */
    public static void GetAvailableSlots(Context context, String pinCode, String city, OnCompleteListenerHelper onCompleteListener)
    {
        new GetAvailableSlotsTask(context, pinCode, city, onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Both pin-code checks use VerifyPinCodeTask and differ only in the literal checkFor string
     * passed to the server.
     */
    public static void VerifyIncredPinCode(Context context, String pinCode, OnCompleteListenerHelper onCompleteListener)
    {
        new VerifyPinCodeTask(context, pinCode, "incred", onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }
    public static void VerifyXpressBeePinCode(Context context, String pinCode, OnCompleteListenerHelper onCompleteListener)
    {
        new VerifyPinCodeTask(context, pinCode, "xpressbees", onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }
    
    /**
     * Like getSetLoanApplicationSync, this blocks the caller for the network call and the
     * preference writes. It returns the config, or null on any of the caught failures.
     */
    public static WalnutMLocConfig GetLOCConfigSync(Context context)
    {
        return new GetLOCConfigTask(context, null).doInBackground();
    }

    /**
     * amount is passed when the calculator request is created; origin is set on it afterwards as
     * the request source.
     */
    public static void EmiCalculator(Context context, long amount, String origin, OnCompleteListenerHelper onCompleteListener)
    {
        new EmiCalculatorTask(context, amount, origin, onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * drawDown is changed in place by the task, so after completion the caller's object carries
     * the new status, UUID, amounts and EMI list.
     */
    public static void DrawDown(Context context, LoanDrawDown drawDown, Location location, OnCompleteListenerHelper onCompleteListener)
    {
        new DrawDownTask(context, drawDown, location, onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * A null drawDown fetches draw downs with only the app version set. A non-null one also sends
     * its name, category, UUID and server status.
     */
    public static void SetGetDrawDowns(Context context, LoanDrawDown drawDown, OnCompleteListenerHelper onCompleteListener) {
        new SetGetDrawDownsTask(context, drawDown, onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Asks for prepayment details of drawDown, identified only by its UUID; drawDown must be
     * non-null.
     */
    public static void checkPrePayment(Context context, LoanDrawDown drawDown, OnCompleteListenerHelper onCompleteListener) {
        new CheckPrePaymentTask(context, drawDown, onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * pan may be empty or null, in which case the task leaves it off the request.
     */
    public static void showLOCInterest(Context context, String pan, OnCompleteListenerHelper onCompleteListener)
    {
        new ShowLOCInterestTask(context, pan, onCompleteListener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * The three checks below write nothing locally. Their listener may be null, because their
     * tasks test for it before calling back.
     */
    public static void validatePANNumber(Context context, String panNumber, OnCompleteListener completeListener)
    {
        new ValidatePANNumber(context, panNumber, completeListener).executeOnExecutor(getThreadPoolExecutor());
    }

    public static void verifyPANNumber(Context context, String panNumber, OnCompleteListener listener)
    {
        new VerifyPANNumber(context, panNumber, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    public static void validateBirthDate(long birthDate, OnCompleteListener listener)
    {
        new ValidateBirthDate(birthDate, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Retrofit service for the line-of-credit REST endpoints, built once by getService and kept in
     * this static field for the life of the process.
     */
    private static LOCApiInterface mService;

    /**
     * Builds the Retrofit service only on the first call; later calls return the same instance
     * whatever context is passed.
     */
    public static LOCApiInterface getService(Context context)
    {
        if (mService == null) {
            // With level BODY, every request and response, headers and body included, is written
            // to the app log under this class's TAG.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Log.i(TAG, message));
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            // Read and connect timeouts of 60 seconds each bound how long deleteLOC and the other
            // Retrofit calls wait before onFailure fires.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();
            mService = new Retrofit.Builder()
                    .baseUrl("https://loc-backend.example/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(LOCApiInterface.class);
        }

        return mService;
    }

    /**
     * Empty OnCompleteListener that callers subclass anonymously. Because it is a class, the
     * methods typed with it accept only it or a subclass, not a lambda.
     */
    public static class OnCompleteListenerHelper implements OnCompleteListener{

        @Override
        public void OnComplete(int status, Object object){}
    }

    /**
     * Single callback for every operation here. Status 0 means success, with the response in
     * object. Status 1 means failure, with object null, an error string or the integer -1,
     * depending on the path.
     */
    public interface OnCompleteListener {
        void OnComplete(int status, Object object);
    }

    /**
     * Sends one feedback record tagged with the device UUID from preferences; completeListener may
     * be null.
     */
    public static void sendFeedback(Context context, String optionalText, String optionSelectedText, String screen, OnCompleteListener completeListener)
    {
        new sendFeedBackTask(context, optionalText, optionSelectedText, screen, completeListener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Posts one feedback record through the Walnut API and reduces the outcome to a boolean for
     * onPostExecute.
     */
    private static class sendFeedBackTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context mContext;
        private String mDeviceUuid, mOptionalText, mOptionSelectedText, mScreen;
        private OnCompleteListener mListener;

        private sendFeedBackTask(Context context, String optionalText, String optionSelectedText, String screen, OnCompleteListener listener)
        {
            SharedPreferences sp;

            mContext = context;
            mListener = listener;
            mOptionalText = optionalText;
            mOptionSelectedText = optionSelectedText;
            mScreen = screen;
            // The device UUID is read once, on the thread that builds the task, so a later
            // preference change does not affect a task already created.
            sp= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            mDeviceUuid = sp.getString("Pref-Device-Uuid", null);
        }
        @Override
        protected synchronized Boolean doInBackground(Void... params) {
            Log.i(TAG, "doInBackground sendFeedBackTask ");

            boolean success = false;
            
            try {
                Walnut service = WalnutApp.getInstance().getWalnutApiService();
                
                //Data to be sent to cloud
                WalnutMFeedback feedback = new WalnutMFeedback();
                feedback.setDeviceUuid(mDeviceUuid);
                // The app version is sent as the string form of 417, the same fixed value used by
                // every request in this class.
                feedback.setAppVersion(String.valueOf(417));
                feedback.setOptionalText(mOptionalText);
                feedback.setOptionSelected(mOptionSelectedText);
                feedback.setScreen(mScreen);
                // execute blocks this worker thread until the server replies or throws.
                service.feedback().set(feedback).execute();
                return true;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                // Only IllegalArgumentException is reported to Crashlytics, together with the
                // selected account name; the other caught failures are only printed and logged.
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.d(TAG, "Error sending Feedback ");

            }
            catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Error sending Feedback");
            }catch (SecurityException e) {
                e.printStackTrace();
                Log.d(TAG, "Error sending Feedback");
            }catch (AssertionError e) {
                e.printStackTrace();
                Log.d(TAG, "Error sending Feedback");
            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if(!isCancelled()) {
                if(success) {
                    if (mListener != null)
                        mListener.OnComplete(0, null);
                } else {
                    if (mListener != null)
                        mListener.OnComplete(1, "Error sending Feedback");
                }
            }
        }
    }

    /**
     * Uses the Retrofit service instead of an AsyncTask: enqueue runs the call off the caller's
     * thread, and Retrofit delivers the callback, on Android the main thread by default. With no
     * stored loan application nothing is sent, and status 0 is reported at once on the calling
     * thread.
     */
    public static void deleteLOC(Context context, OnCompleteListenerHelper completeListener)
    {
        DBHelper helper = WalnutApp.getInstance().getDbHelper();
        LoanApplication loanApplication = helper.getMostRecentLoanApplication();
        if(loanApplication != null) {
            LOCApiInterface locApi = getService(context);
            // Only the most recent application's UUID is sent, along with the literal reason
            // string loc_reset.
            Call<Object> call = locApi.deleteLOC(loanApplication.getUUID(), "loc_reset");
            // The wrapper forwards status and body unchanged. completeListener must be non-null,
            // because both branches call it without a check.
            call.enqueue(new LOCCallback<>(new OnCompleteListenerHelper() {
                @Override
                public void OnComplete(int status, Object object) {
                    completeListener.OnComplete(status, object);
                }
            }));
        }
        else
            completeListener.OnComplete(0, null);
    }

    /**
     * Same pattern as deleteLOC, but clears the draw downs attached to the most recent loan
     * application.
     */
    public static void deleteDrawDowns(Context context, OnCompleteListenerHelper completeListener)
    {
        DBHelper helper = WalnutApp.getInstance().getDbHelper();
        LoanApplication loanApplication = helper.getMostRecentLoanApplication();
        if(loanApplication != null) {
            LOCApiInterface locApi = getService(context);
            Call<Object> call = locApi.deleteDrawDowns(loanApplication.getUUID());
            call.enqueue(new LOCCallback<>(new OnCompleteListenerHelper() {
                @Override
                public void OnComplete(int status, Object object) {
                    completeListener.OnComplete(status, object);
                }
            }));
        }
        else
            completeListener.OnComplete(0, null);
    }

    /**
     * Same pattern for approval; a missing local application reports status 0 without any request.
     */
    public static void approveLOC(Context context, OnCompleteListenerHelper completeListener)
    {
        DBHelper helper = WalnutApp.getInstance().getDbHelper();
        LoanApplication loanApplication = helper.getMostRecentLoanApplication();
        if(loanApplication != null) {
            LOCApiInterface locApi = getService(context);
            Call<Object> call = locApi.approveLOC(loanApplication.getUUID());
            call.enqueue(new LOCCallback<>(new OnCompleteListenerHelper() {
                @Override
                public void OnComplete(int status, Object object) {
                    completeListener.OnComplete(status, object);
                }
            }));
        }
        else
            completeListener.OnComplete(0, null);
    }

    /**
     * Prepays only the first draw down in the list from getAllDrawDowns. A null or empty list is
     * reported as success with no request sent.
     */
    public static void prepayLoan(Context context, OnCompleteListenerHelper completeListener)
    {
        DBHelper helper = WalnutApp.getInstance().getDbHelper();
        ArrayList<LoanDrawDown> loanDrawDowns = helper.getAllDrawDowns();

        if(loanDrawDowns != null && loanDrawDowns.size() > 0) {
            LOCApiInterface locApi = getService(context);
            // The prepaid amount is a quarter of that draw down's amount, using Java division on
            // the type getAmount returns; an amount of 10000 sends 2500.
            Call<Object> call = locApi.prepayDrawDown(loanDrawDowns.get(0).getUUID(),
                    (loanDrawDowns.get(0).getAmount()/4));
            call.enqueue(new LOCCallback<>(new OnCompleteListenerHelper() {
                @Override
                public void OnComplete(int status, Object object) {
                    completeListener.OnComplete(status, object);
                }
            }));
        }
        else
            completeListener.OnComplete(0, null);
    }

    /**
     * Adapts Retrofit's two callbacks to OnCompleteListener. A successful response gives status 0
     * with the parsed body. An HTTP error and a transport failure both give status 1 with the
     * boxed integer -1, so the listener cannot tell them apart.
     */
    public static class LOCCallback<T> implements Callback<T> {
        private OnCompleteListener listener;
        public LOCCallback(OnCompleteListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if(listener != null)
            {
                // isSuccessful holds for codes 200 to 299; a 404, for example, takes the else
                // branch even though the request reached the server.
                if(response.isSuccessful())
                    listener.OnComplete(0, response.body());
                else
                    listener.OnComplete(1, -1);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if(listener != null)
            {
                listener.OnComplete(1, -1);
            }
        }
    }

    /**
     * Two-way sync of the loan application. It sends at most one locally modified application plus
     * sync metadata, then writes the server's copy back into the database and updates analytics.
     * It runs either directly through getSetLoanApplicationSync or as an AsyncTask when a listener
     * is given.
     */
    public static class GetSetLoanApplicationTask extends AsyncTask<Void, Void, String>
    {
        private Context mContext;
        private Location mLocation;
        private DBHelper mDBHelper;
        private SharedPreferences mSP;
        private String mDeviceUUID;
        private OnCompleteListener mListener;
        /**
         * Counts passes through doInBackground, including the recursive repeats below. The
         * constructor resets it to 0, so each task instance counts on its own.
         */
        private int mRetryCnt = 0;
        /**
         * Set when no sync time is stored yet. It stays set through later passes of the same task
         * and decides whether documents are downloaded.
         */
        private boolean mIsFirstFetch = false;

        public GetSetLoanApplicationTask(Context context, Location location, OnCompleteListener listener)
        {
            mContext = context;
            mDBHelper = WalnutApp.getInstance().getDbHelper();
            mListener = listener;
            mSP= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            mDeviceUUID = mSP.getString("Pref-Device-Uuid", null);
            mRetryCnt = 0;
            mLocation = location;
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.i(TAG, "doInBackground GetSetLoanApplicationTask ");
            mRetryCnt++;

            String error = null;
            //Get a Service that will not retry before failing
            Walnut service = WalnutApp.getInstance().getWalnutApiServiceWithZeroRetries();
            try {
                WalnutMLineOfCredit loanApp = null;
                // getModifiedLoanApplications may return null or several entries; only the first
                // is used.
                ArrayList<LoanApplication> loanApplications = mDBHelper.getModifiedLoanApplications();

                //Data Send to Cloud
                WalnutMLocMessage locMessage = new WalnutMLocMessage();
                // The offer flag read here is sent as the source. It is stored back with
                // updateOfferFlag only after the server answered, so a failed call leaves it as it
                // was.
                String offerFlag = LOCUtil.getOfferFlagString(mContext);
                locMessage.setSource(offerFlag);

                //Only the first modified application is sent
                if(loanApplications != null) {
                    // The loop breaks after its first element, so at most one application is sent
                    // per pass; loanApp stays null when none is modified.
                    for (LoanApplication application : loanApplications) {
                        loanApp = application.toWalnutLoanApplication();
                        loanApp.setDeviceUuid(mDeviceUUID);
                        Log.e(TAG, "Sending " + application.toString() + " \n" + loanApp.toPrettyString());
                        locMessage.setLoc(loanApp);
                        break;
                    }
                }

                // A stored sync time of 0 means no sync has completed yet, so the request is
                // flagged as the first call.
                if(mSP.getLong("Pref-LoanApplicationLastSyncTime", 0) == 0) {
                    locMessage.setFirstCall(true);
                    mIsFirstFetch = true;
                }
                // The time is stored divided by 1000 and multiplied back here, so the last three
                // digits are lost. A server value of 123456789 is stored as 123456 and next sent
                // as 123456000.
                locMessage.setLastSyncTime(mSP.getLong("Pref-LoanApplicationLastSyncTime", 0)*1000);
                locMessage.setAppVersion(String.valueOf(417));

                // Latitude and longitude are added only when a location was given; otherwise they
                // are left unset.
                if(mLocation != null) {
                    locMessage.setLon(mLocation.getLongitude());
                    locMessage.setLat(mLocation.getLatitude());
                }
                // Actually send to the cloud
                WalnutMLocMessage loanApplicationResponse = service.loc().getSet(locMessage).execute();

                Log.e(TAG, "Returned GetSetLOC " + loanApplicationResponse.toPrettyString());

                LOCUtil.updateOfferFlag(mContext, offerFlag);

                // After a successful send, the application is marked through
                // markModifiedLoanApplication. When that reports changed rows, the whole exchange
                // repeats by recursion before the sync time is saved. From the third pass on, a
                // TooManyRetriesException is also logged to Crashlytics, but the recursion
                // continues.
                if(loanApp != null) {
                    int rowsChanged = mDBHelper.markModifiedLoanApplication(loanApp);
                    if (rowsChanged > 0) {
                        Log.e(TAG, "Post Call Modify Count > 0!! Watch out for Next call!!");
                        if(mRetryCnt>2)
                            Log.logCrashlyticsException(new TooManyRetriesException());
                        // The recursive call shares mRetryCnt and mIsFirstFetch with this pass,
                        // and its return value becomes this pass's result.
                        return doInBackground();
                    }
                }

                // Saved only after the send succeeded and no repeat was needed, so a failed pass
                // resends with the previous sync time.
                mSP.edit().putLong("Pref-LoanApplicationLastSyncTime", loanApplicationResponse.getLastSyncTime()/1000).apply();

                // Update Database with version from server
                if(loanApplicationResponse.getLoc() != null) {
                    Log.d(TAG, "Writing Server returned LOC as " + loanApplicationResponse.getLoc());
                    // An active returned loc is merged into the database; one with isActive false
                    // or null is deleted locally by its UUID.
                    if(loanApplicationResponse.getLoc().getIsActive() != null && loanApplicationResponse.getLoc().getIsActive()) {
                        // createOrUpdateLoanApplication returns the stored application or null.
                        // Null ends the pass with the error message even though the server call
                        // itself succeeded.
                        LoanApplication loanApplication = mDBHelper.createOrUpdateLoanApplication(LoanApplication.newInstance(loanApplicationResponse.getLoc()));
                        // Document download starts only on the first fetch, and only when the
                        // stored application reports that documents are needed.
                        if(mIsFirstFetch && loanApplication != null && loanApplication.isDocumentDownloadRequired()) {
                            DownloadService.startServiceToDownloadDocuments(mContext);
                        }

                        if(loanApplication == null)
                            return "Could not sync Loan Application";

                        // An appointment status of 6 re-marks the saved application through
                        // markModifiedLoanApplication right after it was written.
                        if(loanApplication.getAppointmentStatus() == 6)
                            mDBHelper.markModifiedLoanApplication(loanApplication);

                        // The state-changed flag is cleared both on the object and in the
                        // database, so each change is acted on once.
                        if(loanApplication != null && loanApplication.isLOCStateChanged()) {
                            loanApplication.setLOCStateChanged(false);
                            mDBHelper.updateLOCFlag(loanApplication, false);
                        }
                        // Each status event is sent at most once per install, guarded by its own
                        // preference. Statuses 3 and 4 sit in an else-if chain, so one pass sends
                        // at most one of them.
                        if(!mSP.getBoolean("Pref-LOCInProcess", false) && loanApplication.getStatus() == 3) {
                            Singular.event("UserLocStatus", "Inprocess");
                            mSP.edit().putBoolean("Pref-LOCInProcess", true).apply();
                        }
                        else if(!mSP.getBoolean("Pref-LOCRegistrationComplete", false) && loanApplication.getStatus() == 4) {
                            Singular.event("UserLocStatus", "RegistrationComplete");
                            FirebaseAnalytics.getInstance(mContext).logEvent(loanApplication.getGAStatus(), null);
                            mSP.edit().putBoolean("Pref-LOCRegistrationComplete", true).apply();
                        }

                        // The LocStatus user property and custom dimension 6 are refreshed on
                        // every successful pass, from getGAStatus of the saved application.
                        FirebaseAnalytics.getInstance(mContext).setUserProperty("LocStatus", loanApplication.getGAStatus());
                        WalnutApp.getInstance().sendCustomDimension(6, loanApplication.getGAStatus());
                    }
                    else
                        mDBHelper.deleteLoanApplication(loanApplicationResponse.getLoc().getUuid());
                }
                else {
                    // A response with no loc is recorded in analytics as NotOffered, with no
                    // database change.
                    FirebaseAnalytics.getInstance(mContext).setUserProperty("LocStatus", "NotOffered");
                    WalnutApp.getInstance().sendCustomDimension(6, "NotOffered");
                }

                return null;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                error = "Could not sync Loan Application";
            }
            catch (IOException e) {
                e.printStackTrace();
                error = "Could not sync Loan Application";
            }catch (SecurityException e) {
                e.printStackTrace();
                error = "Could not sync Loan Application";
            }catch (AssertionError e) {
                e.printStackTrace();
                error = "Could not sync Loan Application";
            }

            // Reached only after a caught failure; all four types produce the same message.
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if(!isCancelled())
            {
                if(error != null)
                    mListener.OnComplete(1, error);
                else
                    mListener.OnComplete(0, null);

            }
        }

        /**
         * Marker exception used only for the Crashlytics report on repeated passes; it is created
         * but never thrown.
         */
        private class TooManyRetriesException extends Exception {

        }
    }

    /**
     * Fetches appointment slots for a pin code and city and returns the server's slot model to the
     * listener.
     */
    public static class GetAvailableSlotsTask extends AsyncTask<Void, Void, WalnutMAppointmentSlots>
    {
        private Context mContext;
        private String mPinCode, mCity;
        private OnCompleteListener mListener;

        public GetAvailableSlotsTask(Context context, String pinCode, String city, OnCompleteListener listener)
        {
            mContext = context;
            mListener = listener;
            mPinCode = pinCode;
            mCity = city;
        }

        @Override
        protected WalnutMAppointmentSlots doInBackground(Void... params) {
            Log.i(TAG, "doInBackground GetAvailableSlotsTask ");

            Walnut service = WalnutApp.getInstance().getWalnutApiService();
            try {
                WalnutMAppointmentSlots stripDetails = new WalnutMAppointmentSlots();
                stripDetails.setPincode(mPinCode);
                stripDetails.setCity(mCity);
                stripDetails.setAppVersion(String.valueOf(417));
                // The request object is replaced by the response, so from here stripDetails holds
                // what the server returned.
                stripDetails = service.loc().appointments(stripDetails).execute();
                Log.d(TAG, "Returned AvailableSlots " + stripDetails.toPrettyString());
                return stripDetails;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            }
            catch (IOException e) {
                e.printStackTrace();
            }catch (SecurityException e) {
                e.printStackTrace();
            }catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMAppointmentSlots slots) {
            super.onPostExecute(slots);
            if(!isCancelled())
            {
                if(slots == null)
                    mListener.OnComplete(1, null);
                else
                    mListener.OnComplete(0, slots);
            }
        }
    }

    /**
     * Sends a pin code together with a checkFor value and returns the server's WalnutMLocPincode
     * unchanged.
     */
    public static class VerifyPinCodeTask extends AsyncTask<Void, Void, WalnutMLocPincode>
    {
        private Context mContext;
        private String mPinCode, mCheckFor;
        private OnCompleteListener mListener;

        public VerifyPinCodeTask(Context context, String pinCode, String checkfor, OnCompleteListener listener)
        {
            mContext = context;
            mListener = listener;
            mPinCode = pinCode;
            mCheckFor = checkfor;
        }

        @Override
        protected WalnutMLocPincode doInBackground(Void... params) {
            Log.i(TAG, "doInBackground VerifyPinCodeTask ");

            Walnut service = WalnutApp.getInstance().getWalnutApiService();
            try {
                WalnutMLocPincode locPinCode = new WalnutMLocPincode();
                locPinCode.setPincode(mPinCode);
                // mCheckFor is sent verbatim as the checkFor field of the request.
                locPinCode.setCheckFor(mCheckFor);
                locPinCode.setAppVersion(String.valueOf(417));
                locPinCode = service.loc().verifyPincode(locPinCode).execute();
                Log.d(TAG, "returned locPinCode " + locPinCode.toPrettyString());
                return locPinCode;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            }
            catch (IOException e) {
                e.printStackTrace();
            }catch (SecurityException e) {
                e.printStackTrace();
            }catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMLocPincode locPinCode) {
            super.onPostExecute(locPinCode);
            if(!isCancelled())
            {
                if(locPinCode == null)
                    mListener.OnComplete(1, null);
                else
                    mListener.OnComplete(0, locPinCode);
            }
        }
    }

    /**
     * Fetches the line-of-credit configuration and copies its settings into LOCUtil before
     * returning it.
     */
    public static class GetLOCConfigTask extends AsyncTask<Void, Void, WalnutMLocConfig>
    {
        private Context mContext;
        private OnCompleteListener mListener;
        private SharedPreferences mSP;

        public GetLOCConfigTask(Context context, OnCompleteListener listener)
        {
            mContext = context;
            mListener = listener;
            mSP= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }

        @Override
        protected WalnutMLocConfig doInBackground(Void... params) {
            Log.i(TAG, "doInBackground GetLOCConfigTask ");

            Walnut service = WalnutApp.getInstance().getWalnutApiService();
            try {
                WalnutMLocConfig locConfig = new WalnutMLocConfig();
                // The sync time here is sent and stored exactly as the server gives it, without
                // the division by 1000 used in the loan-application sync.
                locConfig.setLastSyncTime(mSP.getLong("Pref-LoanConfigLastSyncTime", 0));
                locConfig.setAppVersion(String.valueOf(417));
                locConfig = service.loc().getConfig(locConfig).execute();
                // Saved right after the call returns, before the settings below are applied.
                mSP.edit().putLong("Pref-LoanConfigLastSyncTime", locConfig.getLastSyncTime()).apply();
                Log.d(TAG, "Returned LOCConfig " + locConfig.toPrettyString());

                // Each setting is passed on only when the server included it; a null field skips
                // its setter, so the value LOCUtil held before is not overwritten here.
                if(locConfig.getOfferSuspended() != null)
                    LOCUtil.setOfferSuspended(mContext, locConfig.getOfferSuspended());

                if(locConfig.getApplicationSuspended() != null)
                    LOCUtil.setApplicationSuspended(mContext, locConfig.getApplicationSuspended());

                if(locConfig.getDisbursalSuspended() != null)
                    LOCUtil.setDrawDownSuspended(mContext, locConfig.getDisbursalSuspended());

                if(locConfig.getMinAppVersion() != null)
                    LOCUtil.setMinAppVersion(mContext, locConfig.getMinAppVersion());

                if(locConfig.getDocumentBucket() != null)
                    LOCUtil.setUploadBucket(mContext, locConfig.getDocumentBucket());

                if (locConfig.getIsDrawdownAllowed()!=null)
                    LOCUtil.setIsDrawDownAllowed(mContext, locConfig.getIsDrawdownAllowed());

                if (locConfig.getShowOfferCountdown()!=null)
                    LOCUtil.setShowNoOfferCard(mContext, locConfig.getShowOfferCountdown());

                // The strings are passed on even when null, unlike the settings above.
                LOCUtil.setLOCStrings(mContext, locConfig.getStrings());

                return locConfig;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            }
            catch (IOException e) {
                e.printStackTrace();
            }catch (SecurityException e) {
                e.printStackTrace();
            }catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMLocConfig helpConfig) {
            super.onPostExecute(helpConfig);
            if(!isCancelled())
            {
                if(helpConfig == null)
                    mListener.OnComplete(1, null);
                else
                    mListener.OnComplete(0, helpConfig);
            }
        }
    }

    /**
     * Requests an EMI breakdown for an amount and returns the server's calculator model; nothing
     * is stored locally.
     */
    public static class EmiCalculatorTask extends AsyncTask<Void, Void, WalnutMEMICalculator>
    {
        private Context mContext;
        private OnCompleteListener mListener;
        private long mAmount;
        private String mOrigin;

        public EmiCalculatorTask(Context context, long amount, String origin, OnCompleteListener listener)
        {
            mContext = context;
            mListener = listener;
            mAmount = amount;
            mOrigin = origin;
        }

        @Override
        protected WalnutMEMICalculator doInBackground(Void... params) {
            Log.i(TAG, "doInBackground EmiCalculatorTask ");

            Walnut service = WalnutApp.getInstance().getWalnutApiService();
            try {
                Walnut.Loc.EmiCalculator emiCalcApi = service.loc().emiCalculator(mAmount);
                emiCalcApi.setSource(mOrigin);
                emiCalcApi.setAppVersion(String.valueOf(417));
                WalnutMEMICalculator emiCalc = emiCalcApi.execute();
                Log.d(TAG, "Returned EmiCalculator " + emiCalc.toPrettyString());
                return emiCalc;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            }
            catch (IOException e) {
                e.printStackTrace();
            }catch (SecurityException e) {
                e.printStackTrace();
            }catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMEMICalculator emiCalc) {
            super.onPostExecute(emiCalc);
            if(!isCancelled())
            {
                if(emiCalc == null)
                    mListener.OnComplete(1, null);
                else
                    mListener.OnComplete(0, emiCalc);
            }
        }
    }

    /**
     * Creates a draw down on the server, then mirrors the result locally: the linked SMS flag, EMI
     * rows, the draw down row and its name.
     */
    public static class DrawDownTask extends AsyncTask<Void, Void, WalnutMDrawDown>
    {
        private Context mContext;
        private Location mLocation;
        private OnCompleteListener mListener;
        private LoanDrawDown mDrawDown;
        private DBHelper mDBHelper;

        public DrawDownTask(Context context, LoanDrawDown drawDown, Location location, OnCompleteListener listener)
        {
            mContext = context;
            mListener = listener;
            mDrawDown = drawDown;
            mLocation = location;
            mDBHelper = WalnutApp.getInstance().getDbHelper();
        }

        @Override
        protected WalnutMDrawDown doInBackground(Void... params) {
            Log.i(TAG, "doInBackground DrawDownTask ");

            Walnut service = WalnutApp.getInstance().getWalnutDrawDownApiServiceWithZeroRetries();

            // Only status 0 or 8 passes the check below. Any other status returns null before a
            // request is made, and the listener then sees status 1 exactly as for a failure.
            try {
                // Only new or previously failed draw downs are sent
                if (mDrawDown.getStatus() != 0 && mDrawDown.getStatus() != 8)
                    return null;

                Walnut.Loc.Drawdown drawdownApi = service.loc().drawdown(mDrawDown.getAmount(), mDrawDown.getTenure());
                drawdownApi.setDrawdownName(mDrawDown.getName());
                drawdownApi.setDrawdownCategory(mDrawDown.getCategory());
                drawdownApi.setTenureType(mDrawDown.getTenureType());
                drawdownApi.setIsOneTimePayment(mDrawDown.isOneTimePayment());
                drawdownApi.setInterestFree(mDrawDown.isZeroInterestDrawDown());
                if(mLocation != null) {
                    drawdownApi.setLat(mLocation.getLatitude());
                    drawdownApi.setLon(mLocation.getLongitude());
                }

                Log.d(TAG, "Sending drawdownApi " + drawdownApi.toString());
                // Status 1 is set on the caller's object before the call. A caught failure turns
                // it into 8, which the check above accepts, so the same object can be sent again.
                // For example, 0 becomes 1 and then 8 on an IOException, and a second DrawDown
                // call then retries.
                mDrawDown.setStatus(1);
                //Actually send to the cloud
                drawdownApi.setAppVersion(String.valueOf(417));
                WalnutMDrawDown drawDownDetails = drawdownApi.execute();
                Log.d(TAG, "Returned drawdown " + drawDownDetails.toPrettyString());

                // The SMS the draw down came from, if any, is flagged as converted once the server
                // accepted the draw down. The update method matches its concrete type; any other
                // ShortSms type is left unchanged.
                ShortSms short_sms = mDrawDown.getShortSms();
                Log.d(TAG, " sms : " + short_sms);
                if(short_sms != null) {
                    if (short_sms instanceof Transaction) {
                        Log.d(TAG, " transaction ");
                        Transaction txn = (Transaction) short_sms;
                        txn.setConvertedToPrimeEmi(true);
                        mDBHelper.updateTransactionFlag(txn);
                    } else if (short_sms instanceof Statement) {
                        Statement statement = (Statement) short_sms;
                        statement.setConvertedToPrimeEmi(true);
                        mDBHelper.updateStatementFlags(statement);
                    }
                }

                // Server values overwrite the local amount, UUID and start time; getLoanAmount is
                // cast to long, dropping any fraction.
                mDrawDown.setAmount((long)drawDownDetails.getLoanAmount());
                mDrawDown.setUUID(drawDownDetails.getDdUuid());
                mDrawDown.setInitiationTime(drawDownDetails.getStartDate().getValue());
                // The server status value is mapped to the local numeric status by
                // LoanDrawDown.getFromServerStatus.
                mDrawDown.setStatus(LoanDrawDown.getFromServerStatus(drawDownDetails.getDdStatus()));

                // The completion time is set only when the server reports a closing date.
                if(drawDownDetails.getClosedOn() != null)
                    mDrawDown.setCompletionTime(drawDownDetails.getClosedOn().getValue());

                // Each EMI row is stored under the new draw down UUID, and the stored versions are
                // kept on the draw down. A missing or empty table leaves the EMI list untouched.
                if(drawDownDetails.getEmiTable() != null && drawDownDetails.getEmiTable().size() > 0) {
                    ArrayList<LoanEMI> loanEMIList = new ArrayList<>(drawDownDetails.getEmiTable().size());
                    for(WalnutMEMI emiItem: drawDownDetails.getEmiTable())
                    {
                        LoanEMI loanEMI = LoanEMI.newInstance(drawDownDetails.getDdUuid(), emiItem);
                        loanEMI = mDBHelper.createOrUpdateLoanEMI(loanEMI);
                        loanEMIList.add(loanEMI);
                    }
                    mDrawDown.setLoanEmiList(loanEMIList);
                }

                // Saving returns the stored row; its _id is copied back so the name update below
                // targets the same record.
                LoanDrawDown savedDrawDown = mDBHelper.createOrUpdateLoanDrawDown(mDrawDown);
                mDrawDown.set_id(savedDrawDown.get_id());
                // A non-empty server name replaces the local one; otherwise the local name is kept
                // and still written.
                if(drawDownDetails.getDdName() != null && !TextUtils.isEmpty(drawDownDetails.getDdName())) {
                    mDrawDown.setName(drawDownDetails.getDdName());
                }
                mDBHelper.updateDrawDownName(mDrawDown);

                return drawDownDetails;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                // On failure only the in-memory status changes; nothing is written to the
                // database.
                mDrawDown.setStatus(8);
            }
            catch (IOException e) {
                e.printStackTrace();
                mDrawDown.setStatus(8);
            }catch (SecurityException e) {
                e.printStackTrace();
                mDrawDown.setStatus(8);
            }catch (AssertionError e) {
                e.printStackTrace();
                mDrawDown.setStatus(8);
            }

            return null;
        }

        @Override
        protected void onPostExecute(WalnutMDrawDown driveDownDetails) {
            super.onPostExecute(driveDownDetails);
            if(!isCancelled())
            {
                if(driveDownDetails == null)
                    mListener.OnComplete(1, null);
                else
                    mListener.OnComplete(0, driveDownDetails);
            }
        }
    }

    /**
     * Checks a PAN through service.pan().validate() and passes back the server's WalnutMStatus;
     * nothing is written locally.
     */
    public static class ValidatePANNumber extends AsyncTask<Void, Void, WalnutMStatus>
    {
        private OnCompleteListener mListener;
        private String mPanNo;

        public ValidatePANNumber(Context context, String panNo, OnCompleteListener listener) {
            mPanNo = panNo;
            mListener = listener;
        }

        @Override
        protected WalnutMStatus doInBackground(Void... params) {
            Log.i(TAG, "doInBackground validatePANNumber");

            WalnutMStatus status;

            try {
                Walnut service = WalnutApp.getInstance().getWalnutApiService();
                Walnut.Pan.Validate panValidate = service.pan().validate();
                panValidate.setPan(mPanNo);
                panValidate.setAppVersion(String.valueOf(417));
                status = panValidate.execute();

                return status;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMStatus status) {
            super.onPostExecute(status);
            if (!isCancelled()) {
                if (mListener != null) {
                    if (status != null)
                        mListener.OnComplete(0, status);
                    else
                        mListener.OnComplete(1, null);
                }
            }
        }
    }

    /**
     * Same shape as ValidatePANNumber, but calls the loc verifyPan request instead of pan
     * validate.
     */
    public static class VerifyPANNumber extends AsyncTask<Void, Void, WalnutMStatus>
    {
        private OnCompleteListener mListener;
        private String mPanNo;

        public VerifyPANNumber(Context context, String panNo, OnCompleteListener listener) {
            mPanNo = panNo;
            mListener = listener;
        }

        @Override
        protected WalnutMStatus doInBackground(Void... params) {
            Log.i(TAG, "doInBackground verifyPANNumber ");

            WalnutMStatus status;

            try {
                Walnut service = WalnutApp.getInstance().getWalnutApiService();
                Walnut.Loc.VerifyPan verifyPan =  service.loc().verifyPan();
                verifyPan.setPan(mPanNo);
                verifyPan.setAppVersion(String.valueOf(417));
                status = verifyPan.execute();
                return status;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMStatus status) {
            super.onPostExecute(status);
            if (!isCancelled()) {
                if (mListener != null) {
                    if (status != null)
                        mListener.OnComplete(0, status);
                    else
                        mListener.OnComplete(1, null);
                }
            }
        }
    }

    /**
     * Sends the birth date to the loc validateBirthDate request unchanged, so its unit is whatever
     * the caller supplies, and returns the server's status.
     */
    public static class ValidateBirthDate extends AsyncTask<Void, Void, WalnutMStatus> {

        private OnCompleteListener mListener;
        private long mBirthdate;

        public ValidateBirthDate(long birthDate, OnCompleteListener listener) {
            mBirthdate = birthDate;
            mListener = listener;
        }

        @Override
        protected WalnutMStatus doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground ValidateBirthdate ");

            WalnutMStatus status;

            try {
                Log.d(TAG, " mBirthdate : " + mBirthdate);
                Walnut service = WalnutApp.getInstance().getWalnutApiService();
                Walnut.Loc.ValidateBirthDate validateBirthDate =  service.loc().validateBirthDate(mBirthdate);
                validateBirthDate.setAppVersion(String.valueOf(417));
                status = validateBirthDate.execute();
                return status;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMStatus status) {
            super.onPostExecute(status);
            if (!isCancelled()) {
                if (mListener != null) {
                    if (status != null)
                        mListener.OnComplete(0, status);
                    else
                        mListener.OnComplete(1, null);
                }
            }
        }
    }

    /**
     * Registers interest in the LOC feature for this device, with a PAN when one is given; only
     * success or failure is reported.
     */
    public static class ShowLOCInterestTask extends AsyncTask<Void, Void, String>
    {
        private Context mContext;
        private String mPan, mDeviceUUID;
        private OnCompleteListener mListener;

        public ShowLOCInterestTask(Context context, String pan, OnCompleteListener listener)
        {
            SharedPreferences sp;

            mContext = context;
            mListener = listener;
            mPan = pan;
            sp= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            mDeviceUUID = sp.getString("Pref-Device-Uuid", null);
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.i(TAG, "doInBackground ShowLOCInterestTask ");

            Walnut service = WalnutApp.getInstance().getWalnutApiService();
            try {
                Walnut.Interest.Show showLOCInterest =  service.interest().show();
                showLOCInterest.setDeviceUuid(mDeviceUUID);
                showLOCInterest.setFeature("LOC");
                showLOCInterest.setAppVersion(String.valueOf(417));
                // An empty or null PAN is left off the request instead of being sent.
                if(!TextUtils.isEmpty(mPan))
                    showLOCInterest.setPan(mPan);
                // The response is ignored. Leaving the try without a caught failure returns null,
                // which means success.
                showLOCInterest.execute();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                return("Could not send interest");
            }
            catch (IOException e) {
                e.printStackTrace();
                return("Could not send interest");
            }catch (SecurityException e) {
                e.printStackTrace();
                return("Could not send interest");
            }catch (AssertionError e) {
                e.printStackTrace();
                return("Could not send interest");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String err) {
            super.onPostExecute(err);
            if(!isCancelled() && mListener != null)
            {
                if(err == null)
                    mListener.OnComplete(0, null);
                else
                    mListener.OnComplete(1, null);
            }
        }
    }

    /**
     * Fetches prepayment details for one existing draw down by its UUID, with no local writes.
     */
    public static class CheckPrePaymentTask extends AsyncTask<Void, Void, WalnutMDrawDownPrepayment> {

        private Context mContext;
        private LoanDrawDown mDrawDown;
        private OnCompleteListener mListener;

        public CheckPrePaymentTask(Context context, LoanDrawDown drawDown, OnCompleteListener listener){
            mContext = context;
            mDrawDown = drawDown;
            mListener = listener;
        }

        @Override
        protected WalnutMDrawDownPrepayment doInBackground(Void... params) {
            Log.i(TAG, "doInBackground CheckPrePaymentTask ");

            //Get a Service that will not retry before failing
            Walnut service = WalnutApp.getInstance().getWalnutApiServiceWithZeroRetries();
            try {
                Walnut.Loc.GetPrepayment getPrepayment =  service.loc().getPrepayment();
                // The draw down's UUID is the only request field apart from the app version.
                getPrepayment.setDrawdownUuid(mDrawDown.getUUID());
                getPrepayment.setAppVersion(String.valueOf(417));
                return getPrepayment.execute();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            }
            catch (IOException e) {
                e.printStackTrace();
            }catch (SecurityException e) {
                e.printStackTrace();
            }catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMDrawDownPrepayment prepayment) {
            super.onPostExecute(prepayment);
            if(!isCancelled() && mListener != null)
            {
                if(prepayment == null)
                    mListener.OnComplete(1, null);
                else
                    mListener.OnComplete(0, prepayment);
            }
        }
    }

    /**
     * Reconciles local ongoing draw downs with the server list. Returned ones are created or
     * updated, ongoing ones missing from the response are deleted, and a one-time first draw down
     * event is sent.
     */
    public static class SetGetDrawDownsTask extends AsyncTask<Void, Void, WalnutMDrawDowns>
    {
        private Context mContext;
        private OnCompleteListener mListener;
        private LoanDrawDown mDrawDown;
        private DBHelper mDBHelper;
        private SharedPreferences mSP;

        public SetGetDrawDownsTask(Context context, LoanDrawDown drawDown, OnCompleteListener listener)
        {
            mContext = context;
            mListener = listener;
            mDrawDown = drawDown;
            mDBHelper = WalnutApp.getInstance().getDbHelper();
            mSP= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        @Override
        protected WalnutMDrawDowns doInBackground(Void... params) {
            Log.i(TAG, "doInBackground SetGetDrawDownsTask ");

            //Get a Service that will not retry before failing
            Walnut service = WalnutApp.getInstance().getWalnutApiServiceWithZeroRetries();
            try {
                // Snapshot of ongoing UUIDs taken before the request; entries are struck off as
                // the server returns them.
                ArrayList<String> onGoingDrawDownUUIDs = mDBHelper.getOnGoingDrawDownUUIDs();
                Walnut.Loc.GetDrawdowns getDrawDownsApi = service.loc().getDrawdowns();
                // These fields are added only for a non-null draw down; otherwise the request
                // carries just the app version.
                if(mDrawDown != null) {
                    getDrawDownsApi.setDrawdownName(mDrawDown.getName());
                    getDrawDownsApi.setDrawdownCategory(mDrawDown.getCategory());
                    getDrawDownsApi.setDrawdownUuid(mDrawDown.getUUID());
                    getDrawDownsApi.setDrawdownStatus(mDrawDown.getServerStatus());
                }
                getDrawDownsApi.setAppVersion(String.valueOf(417));
                WalnutMDrawDowns drawDownsDetails = getDrawDownsApi.execute();
                if(drawDownsDetails != null && drawDownsDetails.getDrawdowns() != null && drawDownsDetails.getDrawdowns().size() > 0) {
                    Log.d(TAG, "Returned drawdown details are " + drawDownsDetails.toPrettyString());
                    for(WalnutMDrawDown down : drawDownsDetails.getDrawdowns()){
                        mDBHelper.createOrUpdateLoanDrawDown(LoanDrawDown.newInstance(down));
                        // Example: A and B are ongoing locally, and the server returns A and C. A
                        // and C are upserted, and A is removed from the list, leaving B to be
                        // deleted below. C was never in the list, so removing it changes nothing.
                        onGoingDrawDownUUIDs.remove(down.getDdUuid());
                    }
                }
                // Ongoing draw downs the server no longer returns are removed locally
                if(onGoingDrawDownUUIDs.size()>0){
                    // This also runs when the response was null or empty, in which case every
                    // ongoing draw down is deleted locally.
                    for (String Uuid : onGoingDrawDownUUIDs) {
                        mDBHelper.deleteLoanDrawDown(Uuid);
                    }
                }
                // The event fires once. It needs the preference to be false and exactly one
                // successful draw down to exist; the preference then stays true.
                if (!mSP.getBoolean("Pref-LOCFirstDrawDown", false) && mDBHelper.getAllSuccessfulDrawDown().size() == 1) {
                    Singular.event("FirstDrawDown");//Send a Singular Event for Event Tracking
                    mSP.edit().putBoolean("Pref-LOCFirstDrawDown", true).apply();
                }

                return drawDownsDetails;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            }
            catch (IOException e) {
                e.printStackTrace();
            }catch (SecurityException e) {
                e.printStackTrace();
            }catch (AssertionError e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(WalnutMDrawDowns driveDownDetails) {
            super.onPostExecute(driveDownDetails);
            if(!isCancelled()){
                // The update broadcast goes out after every run that was not cancelled, failures
                // included, so receivers refresh from the database either way.
                WalnutApp.broadcastUpdateLoanDrawDown(LocalBroadcastManager.getInstance(mContext));
                if(mListener != null){
                    if(driveDownDetails == null)
                        mListener.OnComplete(1, null);
                    else
                        mListener.OnComplete(0, driveDownDetails);
                }
            }
        }
    }

}
