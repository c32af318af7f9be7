// Stand-in for Firebase JobDispatcher's JobService (com.firebase.jobdispatcher): started with the
// execute action, it runs onStartJob with the job's tag and extras. The job ends when onStartJob
// returns false or jobFinished is called; a job finished with needsReschedule is started again
// after an exponential backoff.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    private static final String TAG = "JobService";

    public abstract boolean onStartJob(JobParameters job);

    /**
     * Never called here; the library calls it when the job's constraints stop holding or the job
     * is cancelled.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_EXECUTE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        JobParameters job = new JobParameters(intent.getStringExtra(Job.EXTRA_TAG),
                intent.getBundleExtra(Job.EXTRA_EXTRAS), intent.getIntExtra(Job.EXTRA_RETRY, 0), startId);
        if (!onStartJob(job)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Ends the job; with needsReschedule it runs again after the retry backoff. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            int retry = job.mRetry + 1;
            // Always the default strategy, whatever the job set with setRetryStrategy, unlike the
            // library, which uses the job's own.
            long delayMillis = RetryStrategy.DEFAULT_EXPONENTIAL.getBackoffSeconds(retry) * 1000L;
            Log.d(TAG, "Rescheduling " + job + " in " + delayMillis + " ms");
            final Intent intent = new Intent(ACTION_EXECUTE).setClass(getApplicationContext(), getClass())
                    .putExtra(Job.EXTRA_TAG, job.getTag())
                    .putExtra(Job.EXTRA_EXTRAS, job.getExtras())
                    .putExtra(Job.EXTRA_RETRY, retry);
            new Handler(Looper.getMainLooper()).postDelayed(() -> getApplicationContext().startService(intent), delayMillis);
        }
        stopSelf(job.mStartId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
