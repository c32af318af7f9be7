/*
 * Runs the app-lock flow under Robolectric on a device whose keyguard is marked secure. Each test
 * turns the lock on through the settings screens, tears down the home activity, launches it again
 * and answers the confirm-credential request that the relaunch starts. The shared driver chains
 * the activities, and confirmDeviceCredential takes the next start-for-result, checks that it is
 * the platform's confirm action, feeds back the chosen result and idles the main looper. The
 * second test shows that a cancelled answer still holds when the activity later restarts.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.evdevio.walnut.app.components.Lock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: the app lock set in the settings asks for the phone's lock when the app comes back. */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Field initializers run in declaration order, so host is already assigned when the driver is
     * built from it; the text callback does nothing.
     */
    private final SetupDriver mDriver = new SetupDriver(host, text -> { });

    @Before
    public void aPhoneWithAScreenLock() throws Exception {
        host.completedInstall();
        // Both keyguard flags are set before any activity starts, so the app finds a secure screen
        // lock to ask for.
        KeyguardManager keyguard = (KeyguardManager) host.app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    @Test
    public void theLockChosenInSettingsIsAskedForWhenTheAppOpensAgain() throws Exception {
        ActivityController<MainActivity> main = host.launch();
        turnOnAppLock(main);
        // The unlock type is read from the default preferences file (package name plus
        // _preferences, mode 0) with 0 as the fallback, so an unset value fails the check.
        assertEquals(2, host.app().getSharedPreferences(host.app().getPackageName() + "_preferences", 0)
                .getInt(host.app().getString(R.string.key_security_unlock_type), 0));

        // The user leaves the app with back, then opens it again from the launcher.
        main.get().onBackPressed();
        // The first controller goes through its full teardown, so the next launch is a fresh
        // activity, as when the app is reopened from the launcher.
        main.pause().stop().destroy();
        ActivityController<MainActivity> again = host.launch();
        // The driver waits for the lock activity in front of the new home activity and answers its
        // credential request with OK; assertNotNull below fails if no lock activity was found.
        SilentLockActivity lock = mDriver.inFront(again, SilentLockActivity.class, screen -> confirmDeviceCredential(screen, Activity.RESULT_OK));

        assertNotNull("no unlock asked", lock);
        // The verified state after an accepted answer; the cancelled case below expects 1 instead.
        assertEquals(2, Lock.getInstance(host.app()).getLockVerified());
        assertFalse(again.get().isFinishing());
    }

    @Test
    public void aCancelledUnlockClosesTheApp() throws Exception {
        ActivityController<MainActivity> main = host.launch();
        turnOnAppLock(main);
        main.get().onBackPressed();
        main.pause().stop().destroy();

        ActivityController<MainActivity> again = host.launch();
        mDriver.inFront(again, SilentLockActivity.class, screen -> confirmDeviceCredential(screen, Activity.RESULT_CANCELED));
        assertEquals(1, Lock.getInstance(host.app()).getLockVerified());

        // The refused unlock holds: the app closes when it comes back to the front.
        again.pause().stop();
        // restart() brings the activity back to the front, and that is the point where the
        // recorded refusal must make it finish.
        again.restart();
        assertTrue(again.get().isFinishing());
    }

    /** Settings, Backup and security, App lock: the phone's lock confirms the choice. */
    private void turnOnAppLock(ActivityController<MainActivity> main) throws Exception {
        main.get().startActivity(new Intent(main.get(), AppSettingsActivity.class));
        mDriver.inFrontOf(main, AppSettingsActivity.class, settings -> {
            settings.get().findViewById(R.id.prefs_layout_backup_security_settings_rl).performClick();
            mDriver.inFront(settings, AppBackupSecuritySettingsActivity.class, security -> {
                AppHost.clickPreference((AppPrefBackupSecurityFragment) security.getFragmentManager()
                        .findFragmentById(R.id.fragment_holder), R.string.pref_security);
                // The security preference opens a single-choice dialog; clicking position 2 (id 2)
                // picks the third row, which matches the stored unlock type 2 that the first test
                // checks.
                ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
                // Picking the lock makes the security screen ask for the phone credential, and an
                // OK answer lets the choice stand.
                confirmDeviceCredential(security, Activity.RESULT_OK);
                // Backing out of security and finishing settings leaves the home activity in front
                // again before the caller presses back on it.
                security.onBackPressed();
            });
            settings.get().finish();
        });
    }

    /** The phone's confirm-credential screen that the activity opened, answered. */
    private static void confirmDeviceCredential(Activity activity, int result) {
        // This takes the oldest start-for-result that has not been consumed yet, so any earlier
        // request from the same activity would be the one checked here.
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        shadowOf(activity).receiveResult(confirm.intent, result, null);
        // Idling runs whatever the result handler posted to the main thread before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }
}
