/*
 * Replays an app alarm inside a Robolectric test. scheduled finds the alarm by the request-code
 * extra on its saved PendingIntent intent. fire hands a copy of that intent to AlarmReceiver, and
 * runEnqueuedWork then runs the work that JobIntentService queued. forgetWorkEnqueuers must run
 * before the receiver enqueues, so that the enqueue reaches the current JobScheduler and the
 * pending job 2001 can be found there.
 */
package com.evdevio.walnut.app.services;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's alarms as Android runs them: the alarm the app set (by its request code extra), its
 * broadcast to AlarmReceiver, and the work that receiver enqueues, run as JobScheduler would run
 * WalnutJobIntentService.
 */
public final class AlarmJobs {

    private static final String REQUEST_CODE = "walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE";

    private AlarmJobs() {
    }

    /** The alarm set with this request code, or null. */
    public static ShadowAlarmManager.ScheduledAlarm scheduled(int requestCode) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm whose intent lacks the extra reads as 0, so scheduled(0) matches it; the
            // first matching alarm is returned.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(REQUEST_CODE, 0) == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off: its broadcast reaches AlarmReceiver, and the enqueued work runs. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Context app = RuntimeEnvironment.getApplication();
        // The copy keeps whatever the receiver changes on its intent away from the alarm's saved
        // intent.
        Intent broadcast = new Intent(shadowOf(alarm.operation).getSavedIntent());
        forgetWorkEnqueuers();
        new AlarmReceiver().onReceive(app, broadcast);
        // The broadcast itself is handed on as the work, so the receiver is expected to enqueue
        // the same intent it received.
        runEnqueuedWork(broadcast);
    }

    /**
     * The work a receiver enqueued for WalnutJobIntentService (the intent it was handed) runs, as
     * JobScheduler would run it; fails when no such work was enqueued.
     */
    public static void runEnqueuedWork(Intent work) {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(2001);
        if (job == null || !WalnutJobIntentService.class.getName().equals(job.getService().getClassName())) {
            throw new AssertionError("no work was enqueued for WalnutJobIntentService");
        }
        // Cancelling clears the pending job, so a second call without a new enqueue fails instead
        // of running the same work again.
        jobs.cancel(2001);
        WalnutJobIntentService service = Robolectric.buildService(WalnutJobIntentService.class).create().get();
        // onHandleWork is called directly on the test thread; idling the main looper afterwards
        // runs whatever the work posted there.
        service.onHandleWork(work);
        ShadowLooper.idleMainLooper();
    }

    /**
     * JobIntentService keeps the JobScheduler it enqueues to in a static map; a new process (the
     * next test) starts without it.
     */
    static void forgetWorkEnqueuers() {
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field (NoSuchFieldException) or refused access ends the test here.
            throw new AssertionError(e);
        }
    }
}
