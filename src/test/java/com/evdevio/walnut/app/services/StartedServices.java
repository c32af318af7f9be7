/*
 * Helpers that play the system's part for started services in a Robolectric test. next and
 * nextWithAction drain the main looper and then take intents the app queued with startService. run
 * builds the service, delivers one start command and then loops settle and short sleeps through
 * waitFor until the service has called stopSelf. settle drains the main looper, then every other
 * live looper, then the main looper again, so replies that background loopers post back are
 * handled. Callers take an intent from next or nextWithAction before passing it to run.
 */
package com.evdevio.walnut.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the services the app starts as Android would: the next started service intent is created
 * and started, then the main looper and the service's own threads run until it stops itself.
 */
public final class StartedServices {

    private StartedServices() {
    }

    /** The next service the app started, or null. */
    public static Intent next() {
        // Idling first lets startService calls still posted to the main looper reach the
        // started-service queue before it is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Starts the next started service whose action is the given one; fails if there is none. */
    public static Intent nextWithAction(String action) {
        // Intents with other actions are taken off the queue and dropped while searching, so a
        // later call cannot see them.
        for (Intent intent = next(); intent != null; intent = next()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no service started with " + action);
    }

    /** Creates the service, delivers the intent and waits until the service stops itself. */
    public static <T extends Service> T run(Class<T> type, Intent intent) throws InterruptedException {
        // Flags 0 and start id 1 deliver the intent as the first plain start of a newly created
        // service.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(type.getSimpleName() + " " + intent, () -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Runs the loopers until the condition holds (background work reports to the main looper). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 30 second deadline is checked only between settles, so one long settle can run past
        // it before the timeout is raised.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            settle();
            Thread.sleep(10);
        }
        // One more settle after the condition holds, so work posted while the condition turned
        // true has also run.
        settle();
    }

    /** Runs what is queued on the main looper and on the app's other loopers. */
    public static void settle() {
        ShadowLooper.idleMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is idled before and after this loop, and loopers whose threads have
            // ended are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
