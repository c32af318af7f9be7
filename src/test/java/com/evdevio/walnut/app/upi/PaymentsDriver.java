/*
 * Stands in for the system and for the Rx schedulers while the payment screens run. The
 * constructor sends Rx io and new-thread work to the trampoline, so it runs at once on the
 * subscribing thread. Computation work goes to a TestScheduler that moves only when advance is
 * called, and release must undo all three replacements. settle repeats one round (start queued
 * services, drain loopers, fire due timers, drain again) until a round starts no service and none
 * is left queued. waitFor repeats settle with real sleeps for work on other threads, and
 * idleLoopers also ends ViewPager scrolls by hand, because nothing draws.
 */
package com.evdevio.walnut.app.upi;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the background work of the payment jobs as Android would: the services the app starts
 * run (one instance per class, as the system keeps them), their handler threads and the main
 * looper are let run until idle, Rx io work runs where it is subscribed, and Rx timers run on a
 * clock the test moves.
 */
public class PaymentsDriver {

    /**
     * Virtual time starts at zero. triggerActions in settle fires only what is already due, and
     * only advance moves the time forward.
     */
    private final TestScheduler mClock = new TestScheduler();
    /**
     * Keyed by service class, so a service that is not an IntentService keeps one instance across
     * starts and runs onCreate once, as the system keeps it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * A single counter for all services, so start ids run 1, 2, 3 in the order the intents are
     * delivered.
     */
    private int mStartId = 0;

    public PaymentsDriver() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> mClock);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    /** Undoes the scheduler replacements (call in @After). */
    public void release() {
        // reset clears every RxJavaPlugins hook, not just the three set in the constructor.
        RxJavaPlugins.reset();
    }

    /** Runs started services, loopers and due timers until nothing is left to do. */
    public void settle() {
        // Capped at 50 rounds. If services keep starting each other, settle returns quietly after
        // the cap without raising an error.
        for (int round = 0; round < 50; round++) {
            boolean worked = runStartedServices();
            idleLoopers();
            mClock.triggerActions();
            idleLoopers();
            // The queue is checked again because looper or timer work in this round may have
            // started another service.
            if (!worked && !hasStartedService()) {
                return;
            }
        }
    }

    /** Settles until the condition holds: work on the app's thread pools takes real time (10 s at most). */
    public void waitFor(BooleanSupplier condition) {
        // Unlike settle, this waits in real time. The 10 second deadline is checked only after a
        // settle and a failed condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep lets threads outside the loopers make progress before the next
                // round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the Rx clock on (timers, delays) and lets what it started settle. */
    public void advance(long seconds) {
        mClock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        settle();
    }

    private boolean hasStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
    }

    @SuppressWarnings("unchecked")
    private boolean runStartedServices() {
        boolean worked = false;
        Intent intent;
        // Drains the whole queue, including services started by services delivered earlier in this
        // same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            worked = true;
            try {
                // The intent must name an explicit component; the class is loaded by that name.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = mServices.get(type);
                // An IntentService is built and created anew for each intent. Other services are
                // created once and then only get another onStartCommand.
                if (controller == null || IntentService.class.isAssignableFrom(type)) {
                    controller = Robolectric.buildService(type, intent).create();
                    mServices.put(type, controller);
                }
                // withIntent puts this intent on the controller before the start command, so a
                // reused service instance receives the new intent.
                controller.withIntent(intent).startCommand(0, ++mStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return worked;
    }

    private static void idleLoopers() {
        // Three passes let work that hops between threads finish, for example main to a handler
        // thread and back to main, within one call.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException e) {
                        // a looper that quit meanwhile has nothing left to run
                    }
                }
            }
        }
        // page changes and other animations run on the main looper's frames
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // After the main looper's frames have run, pagers on screen are brought to the end of
        // their page change.
        finishPageScrolls();
    }

    /**
     * A pager's page change ends in computeScroll, which drawing calls; nothing draws here, so
     * the scroll of every pager on screen is ended as its next frames would.
     */
    private static void finishPageScrolls() {
        try {
            // WindowManagerGlobal is reached by reflection. Its view root names cover every window
            // currently added, including dialogs.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            String[] names = (String[]) global.getClass().getMethod("getViewRootNames").invoke(global);
            for (String name : names) {
                View root = (View) global.getClass().getMethod("getRootView", String.class).invoke(global, name);
                finishPageScrolls(root);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test here instead of leaving pagers mid-scroll.
            throw new IllegalStateException(e);
        }
        // Idling afterwards runs the page-change callbacks that ending the scroll posted.
        ShadowLooper.idleMainLooper();
    }

    private static void finishPageScrolls(View view) {
        if (view instanceof ViewPager) {
            // Called twice, standing in for the two frames a page change may still need to reach
            // its end.
            view.computeScroll();
            view.computeScroll();
        }
        if (view instanceof ViewGroup) {
            // Walks every child depth-first, so pagers nested anywhere in the window are found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageScrolls(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
