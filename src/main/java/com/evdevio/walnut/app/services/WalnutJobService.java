/*
 * Runs deferred jobs started by Firebase JobDispatcher. The only tag it acts on is
 * ReportPaymentErrors: it uploads changed payment API errors to the backend in one batch, then
 * marks each of them in the database. ScheduleJob builds and schedules a job for any tag,
 * replacing a pending job that has the same tag. onStartJob runs the upload on an RxJava io thread
 * and returns true, so the job stays open until the error or completion callback calls
 * jobFinished.
 */
package com.evdevio.walnut.app.services;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorLog;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorLogs;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.ApiError;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class WalnutJobService extends JobService {

    private final static String TAG = WalnutJobService.class.getSimpleName();
    public WalnutJobService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public boolean onStartJob(final JobParameters job) {
        Log.d(TAG, "onStartJob " + job);

    // TextUtils.equals compares the tags safely even when the tag is null.
    if (TextUtils.equals(job.getTag(), "ReportPaymentErrors")) {
            Observable.fromCallable(() -> {
                DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
                Walnut walnutService = WalnutApp.getInstance().getPaymentWalnutApiService();
                // Errors are read, sent, and only then marked, so if execute throws, no error is
                // marked and all of them are read again on a later run.
                ArrayList<ApiError> apiErrors = dbHelper.getModifiedApiErrors();
                Log.d(TAG, " apiErrors : " + apiErrors.size());
                if(apiErrors != null && apiErrors.size() > 0) {
                    ArrayList<WalnutMUPIErrorLog> logs = new ArrayList<>();
                    for (ApiError apiError: apiErrors) {
                        logs.add(apiError.toWalnutErrorLog());
                    }
                    WalnutMUPIErrorLogs ApiErrors = new WalnutMUPIErrorLogs();
                    ApiErrors.setErrors(logs);
                    Walnut.Upi.ReportError reportError = walnutService.upi().reportError(ApiErrors);
                    Log.d(TAG, "Sending errors " + ApiErrors.toString());
                    // execute makes the network call synchronously on the io thread; a thrown
                    // exception is routed to the error consumer below.
                    reportError.execute();
                    for (ApiError apiError: apiErrors) {
                        dbHelper.markModifiedApiError(apiError);
                    }
                }

                // The subscriber ignores this value; emitting one item simply lets the stream
                // complete and reach the completion action.
                return Observable.just(1);
            }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Observable<Integer>>() {
                @Override
                public void accept(Observable<Integer> observable) throws Exception {
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e) throws Exception {
                    Log.d(TAG, "Error while scheduling job " + e.getMessage());
                    e.printStackTrace();
                    // An IllegalArgumentException finishes the job without a retry after logging
                    // the selected account. A SecurityException or any other error asks the
                    // dispatcher to retry using the job's retry strategy.
                    if (e instanceof IllegalArgumentException) {
                        Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                        Crashlytics.logException(e);
                        jobFinished(job, false);
                    } else if (e instanceof SecurityException) {
                        jobFinished(job, true);
                    } else {
                        jobFinished(job, true); // mark to be rescheduled soon
                    }
                }
            }, new Action() {
                @Override
                public void run() throws Exception {
                    // Success finishes the job and asks for no retry.
                    jobFinished(job, false);
                    Log.d(TAG, "OnComplete of job scheduling");
                }
            });
        }
        // True tells the dispatcher that work continues in the background until jobFinished is
        // called.
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters job) {
        Log.d(TAG, "onStopJob " + job);
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }

    /**
     * Each call creates a new dispatcher, and the recurring flag comes from the caller. The
     * execution window opens at once and closes at 10,800 seconds (3*60*60). If scheduling fails,
     * mustSchedule throws instead of returning a result code.
     */
    public static void ScheduleJob(Context context, String tag, boolean recurring, Bundle bundle) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job paymentLog = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(WalnutJobService.class)
                .setTag(tag)
                .setRecurring(recurring)
                .setLifetime(1) // until next boot
                .setTrigger(Trigger.executionWindow(0, 3 * 60 * 60)) // trigger within 3 hours from now
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(2) // any network
                .setExtras(bundle)
                .build();
        dispatcher.mustSchedule(paymentLog);
        Log.d(TAG, "Job Scheduled " + paymentLog);
    }
}
