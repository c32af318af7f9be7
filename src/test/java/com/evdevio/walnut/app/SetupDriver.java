/*
 * Drives the app through launch and first-time setup as a user and Android would, under
 * Robolectric. start launches MainActivity and, if a SplashActivity was started, hands it to
 * runSetup, which chains allowSmsPermission, answerAccountChooser and finishSetup. These steps
 * poll the onboarding state kept in default SharedPreferences through waitFor while the main
 * looper runs. inFront and inFrontOf take started activities off the application's queue
 * (nextStarted), run each over its caller in Android's lifecycle order, and fail if the user's
 * actions leave it open. runService runs a queued StartedServices intent inline.
 */
package com.evdevio.walnut.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A user starting the program from the launcher: on a new install MainActivity starts
 * SplashActivity for first-time setup, and the user goes through it as on a phone (the intro,
 * the SMS permission prompt, the Google account chooser, the backup profile list when the backend
 * has backups for the account), while the services setup starts run as Android would run them.
 * Each screen's text goes to the given printer. The screens the app starts run in front of the
 * screen that started them, with the lifecycle and result Android gives them (inFront).
 */
class SetupDriver {

    /** How long a background step (a call to the backend, the SMS read) may take. */
    private static final long WAIT_MS = 20000;

    /**
     * Launches MainActivity, and adds a com.google account to the device when the account chooser
     * finds none.
     */
    private final AppHost mHost;
    /**
     * Receives each screen's text, framed by print with a title line.
     */
    private final Consumer<String> mPrinter;

    SetupDriver(AppHost host, Consumer<String> printer) {
        mHost = host;
        mPrinter = printer;
    }

    /**
     * Starts the launcher activity; on a new install walks setup through to its end, choosing the
     * backup of the given device (null: the "new profile" row) when the backend lists backups,
     * and lets the prompts that follow setup come up (the phone-number verification).
     */
    ActivityController<MainActivity> start(String backupDevice) throws Exception {
        // The controller comes back already running; whether setup is needed shows only as a
        // started SplashActivity intent in the queue.
        ActivityController<MainActivity> main = mHost.launch();
        // inFront returns null when no SplashActivity was started, so the one-second idle for the
        // follow-up tips runs only after a setup pass.
        if (inFront(main, SplashActivity.class, setup -> runSetup(setup, backupDevice)) != null) {
            // The tips that follow setup start a second later.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return main;
    }

    /** Starts the program and skips the phone-number verification that follows a new install. */
    ActivityController<MainActivity> startAndSkipVerification(String backupDevice) throws Exception {
        ActivityController<MainActivity> main = start(backupDevice);
        // With no OtpActivity started, inFront returns null and nothing is clicked; the home
        // screen is printed either way.
        inFront(main, OtpActivity.class, otp -> {
            print("Verify your number", AppHost.screenText(otp));
            // Skip has to finish OtpActivity, or inFront throws that it is still open.
            otp.findViewById(R.id.layout_skip).performClick();
        });
        print("Home screen", AppHost.screenText(main.get()));
        return main;
    }

    /** What the user does on a screen. */
    interface User<T> {
        void act(T screen) throws Exception;
    }

    /**
     * Runs the activity of the given class that the app started last, in front of the caller
     * as Android does (the new screen starts before the caller stops; the user acts on it until it
     * finishes; the caller starts again and, when it asked for one, gets the result). Returns the
     * screen, or null when none was started.
     */
    <T extends Activity> T inFront(ActivityController<? extends Activity> caller, Class<T> type, User<T> user) throws Exception {
        // Unwraps the controller so the user gets the activity; all lifecycle work happens in
        // inFrontOf.
        return inFrontOf(caller, type, screen -> user.act(screen.get()));
    }

    /** As inFront, for a user who starts further screens from this one. */
    <T extends Activity> T inFrontOf(ActivityController<? extends Activity> caller, Class<T> type,
                                     User<ActivityController<T>> user) throws Exception {
        // Entries for other classes ahead of this one in the queue are consumed, so a later call
        // cannot find them.
        ShadowActivity.IntentForResult started = nextStarted(type);
        if (started == null) {
            return null;
        }
        // The caller pauses, setup() creates, starts and resumes the new screen, and only then
        // does the caller stop, which is the order Android uses when one activity starts another.
        caller.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, started.intent).setup();
        caller.stop();
        // Runs what the screens posted during those callbacks before the user acts.
        ShadowLooper.idleMainLooper();
        user.act(screen);
        ShadowLooper.idleMainLooper();
        // A screen that stays open means the user's actions did not end it, so the driver fails
        // rather than resuming a caller that would still be covered.
        if (!screen.get().isFinishing()) {
            throw new AssertionError(type.getSimpleName() + " is still open");
        }
        // The finishing screen pauses before the caller restarts, as in a back navigation.
        screen.pause();
        // A caller that has finished itself is neither restarted nor given a result.
        if (!caller.get().isFinishing()) {
            caller.restart();
            // Robolectric records a plain startActivity with a negative request code, so only
            // startActivityForResult callers get onActivityResult. The result code and intent are
            // whatever the screen passed to setResult.
            if (started.requestCode >= 0) {
                shadowOf(caller.get()).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(),
                        shadowOf(screen.get()).getResultIntent());
            }
            caller.resume();
        }
        // The screen is stopped and destroyed only after the caller has resumed, so its stop runs
        // with the caller already in front.
        screen.stop().destroy();
        ShadowLooper.idleMainLooper();
        // Returns the destroyed activity so callers can still read its views or its result.
        return screen.get();
    }

    /** The steps of SplashActivity, answered as the user answers them. */
    void runSetup(SplashActivity setup, String backupDevice) throws Exception {
        // Order matters: answerAccountChooser reads the last activity setup started for a result,
        // so the chooser must already have been started when it runs.
        allowSmsPermission(setup);
        answerAccountChooser(setup, AppHost.ACCOUNT);
        // Polls until the onboarding state leaves 2; the label names the wait in the timeout
        // message.
        waitFor(() -> state() != 2, "the backup profiles of the account");
        finishSetup(setup, backupDevice);
    }

    /** Next on the intro, then the explanation and the system's permission prompt: allowed. */
    void allowSmsPermission(SplashActivity setup) {
        print("Setup: intro", AppHost.screenText(setup));
        // Next on the intro brings up the explanation dialog, which ShadowDialog reports as the
        // latest dialog.
        setup.findViewById(R.id.btn_next).performClick();
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        print("Setup: permission", dialogText(explanation));
        // Only the positive button leads to a permission request, which is read back from the
        // setup activity's shadow.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        // The permissions are granted in the shadow application first, so that permission checks
        // agree with the result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        // The result is delivered by calling the callback directly, because nothing in the test
        // dispatches it.
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The Google account chooser's answer: the com.google account on the device, or none (back). */
    void answerAccountChooser(SplashActivity setup, String accountName) {
        // Taking the entry removes it from the setup activity's queue, so the chooser is answered
        // exactly once.
        ShadowActivity.IntentForResult chooser = shadowOf(setup).getNextStartedActivityForResult();
        if (accountName == null) {
            // A cancelled result with no data, which is what pressing back on the chooser gives.
            shadowOf(setup).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        // An account is added only when none of that type exists, so repeated runs add no
        // duplicates.
        if (AccountManager.get(setup).getAccountsByType("com.google").length == 0) {
            mHost.addGoogleAccount();
        }
        // The chooser's result carries the account name and type as extras.
        Intent account = new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(setup).receiveResult(chooser.intent, Activity.RESULT_OK, account);
    }

    /** From the account's backup profiles to the end of setup. */
    void finishSetup(SplashActivity setup, String backupDevice) throws Exception {
        // Only state 3 gets the backup list; any other state goes straight on to the SMS read
        // below.
        if (state() == 3) {
            print("Setup: backups", AppHost.screenText(setup));
            ListView list = setup.findViewById(R.id.list_view);
            // The last row is the new-profile row, and it stays chosen when backupDevice is null
            // or matches no row. For example, with rows A, B and new-profile and backupDevice "b",
            // the loop checks rows 0 and 1 and picks row 1.
            int row = list.getCount() - 1;
            for (int i = 0; backupDevice != null && i < list.getCount() - 1; i++) {
                if (rowName(list, i).equalsIgnoreCase(backupDevice)) {
                    row = i;
                }
            }
            // The row view is built from the adapter because the list is not laid out; the
            // position also serves as the id.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            // Waits until the state leaves 5. If it then reads 8, WalnutService is run inline and
            // the driver waits until the state is neither 8 nor 9.
            waitFor(() -> state() != 5, "the chosen backup profile");
            if (state() == 8) {
                runService(WalnutService.class);
                waitFor(() -> state() != 8 && state() != 9, "the restore");
            }
        }

        // The first read of the SMS inbox.
        if (state() == 14) {
            print("Setup: reading SMS", AppHost.screenText(setup));
            runService(WalnutService.class);
        }
        waitFor(() -> state() == 15, "the SMS read");
        // Handles the posts made on the state change before the pager is read.
        ShadowLooper.idleMainLooper();

        // The intro pages to the last one, then Next ends setup.
        ViewPager pager = setup.findViewById(R.id.viewPager);
        // Clicks Next until the pager reaches its last page; each page change runs through the
        // looper before the loop checks again.
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            setup.findViewById(R.id.btn_next).performClick();
            ShadowLooper.idleMainLooper();
        }
        print("Setup: done", AppHost.screenText(setup));
        setup.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        // When the final Next does not finish setup, the latest dialog is treated as a note shown
        // first and accepted with its positive button.
        if (!setup.isFinishing()) {
            AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
            print("Setup: note", dialogText(note));
            note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the next started service of the given class as Android would, until it stops itself. */
    static <T extends Service> T runService(Class<T> type) throws InterruptedException {
        Intent intent;
        // Drains the StartedServices queue; intents for other service classes ahead of the match
        // are discarded without being run.
        while ((intent = StartedServices.next()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return StartedServices.run(type, intent);
            }
        }
        // Reaching the end of the queue without a match fails the test.
        throw new AssertionError("no " + type.getSimpleName() + " was started");
    }

    /** The activity of the given class the app started last (for a result or not), or null. */
    static ShadowActivity.IntentForResult nextStarted(Class<?> type) {
        ShadowActivity.IntentForResult started;
        // Returns the first matching entry still in the application's queue, consuming the
        // non-matching entries before it.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            ComponentName component = started.intent.getComponent();
            // Implicit intents have no component and are skipped.
            if (component != null && type.getName().equals(component.getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Lets the main looper run until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition, String what) {
        // The deadline is on the wall clock (WAIT_MS, 20 s), because the background work runs on
        // real threads while this thread sleeps.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            // Idling before each check lets results that were posted back to the main thread be
            // handled.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the interrupt is not lost.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reads the onboarding step that the app stores as an int in default SharedPreferences; it is
     * 0 when not yet written.
     */
    static int state() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        return sp.getInt("Pref-OnboardingState", 0);
    }

    private static String rowName(ListView list, int row) {
        // Builds a fresh row view from the adapter, which works without layout, and reads its
        // account-name text.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.ara_account_name_text_view)).getText().toString();
    }

    static String dialogText(Dialog dialog) {
        // Reads the dialog through its window's decor view, the same way screens are read.
        return AppHost.screenText(dialog.getWindow().getDecorView());
    }

    private void print(String title, String text) {
        // Each block starts with a "---- title ----" line so the printed screens can be told
        // apart.
        mPrinter.accept("---- " + title + " ----\n" + text);
    }
}
