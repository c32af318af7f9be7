/*
 * Checks which screen the launcher start reaches. A fresh install must go through setup to a home
 * screen showing "Accounts". After that activity is torn down, a second launch must reach the same
 * home screen without starting SplashActivity. A completed install must open it directly.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: the launcher activity from the manifest, with the Application it names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aNewInstallGoesThroughSetupToTheHomeScreenAndThenStartsThere() throws Exception {
        DeviceSmsProvider.install();
        // The empty lambda drops the screen text, unlike the start program, which prints it.
        ActivityController<MainActivity> first = new SetupDriver(host, text -> { }).startAndSkipVerification(null);
        assertTrue(AppHost.screenText(first.get()).contains("Accounts"));

        // The user leaves with back; the next start opens the home screen without setup.
        first.get().onBackPressed();
        // The first activity is taken through its full lifecycle before the relaunch, so the
        // second launch creates a fresh MainActivity instead of resuming the old one.
        first.pause().stop().destroy();
        MainActivity again = host.<MainActivity>launch().get();
        // A null result means no SplashActivity was started, so setup was not run again.
        assertNull(SetupDriver.nextStarted(SplashActivity.class));
        assertTrue(AppHost.screenText(again).contains("Accounts"));
    }

    @Test
    public void aSetUpInstallOpensTheHomeScreenDirectly() throws Exception {
        host.completedInstall();

        Activity main = host.launch().get();

        assertEquals(MainActivity.class, main.getClass());
        Intent next = shadowOf(main).getNextStartedActivity();
        // A launch may start no activity at all, so a null next intent passes; any started
        // activity must not be SplashActivity.
        assertTrue(next == null || !SplashActivity.class.getName().equals(next.getComponent().getClassName()));
        String screen = AppHost.screenText(main);
        System.out.println(screen);
        assertTrue(screen, screen.contains("Accounts"));
    }
}
