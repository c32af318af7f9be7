/*
 * Test helpers that drive the credit screens until they settle. waitFor polls a condition and,
 * between checks, advances the main looper's clock 10 ms and sleeps 10 ms so work on other threads
 * can land; it fails after 10 s. shown lays the decor view out at 1080x1920 before reading its
 * text, and waitForText joins the two.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the credit screens as a device would: their work on the IO threads and the main looper
 * (its clock moving on as the wait goes) goes on until what the test waits for holds (10 s at
 * most), and their lists are laid out on a
 * phone-sized window so that their rows exist.
 */
public final class CreditScreens {

    private CreditScreens() {
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The assertion fails only once the deadline has passed; a condition that already
            // holds on entry returns without idling at all.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Idling moves the looper's clock on so posted and delayed main-thread work runs,
            // while the real sleep gives background threads time to post their results.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The screen's text once laid out on a 1080x1920 window. */
    public static String shown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a phone-sized window; without measure and layout, list views create
        // no child rows and their text would be missing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        return AppHost.screenText(activity);
    }

    /** Waits until the laid-out screen shows the text, and returns what it shows. */
    public static String waitForText(Activity activity, String text) throws InterruptedException {
        waitFor(() -> shown(activity).contains(text));
        // Lays out again so the returned text comes from a fresh pass rather than the last polled
        // one.
        return shown(activity);
    }
}
