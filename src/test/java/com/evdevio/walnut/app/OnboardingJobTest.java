/*
 * Runs first-time setup against the backend. An earlier phone's profile and one transaction are
 * backed up and then wiped from the device, an SMS waits in the inbox, and SetupDriver takes the
 * app through setup while appending each screen's text. The main test expects both the restored
 * transaction and the one read from the inbox, plus the restored settings. The other tests cover
 * an unreachable backend with retry, and an account chooser answered with nothing followed by
 * exit.
 */
package com.evdevio.walnut.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: first-time setup on a new phone of an account that has a backup on the backend. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void setupRestoresTheChosenBackupThenReadsTheInbox() throws Exception {
        WalnutApp app = host.app();
        // Leaves a backup on the backend and an empty device, with no account signed in.
        backupOfAnEarlierPhone(app);
        // The SMS is dated yesterday, both in its timestamp and in the date written into its body.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(yesterday));
        // The SMS sits in a provider the app reads as the phone's inbox.
        DeviceSmsProvider.install().receive("VM-HDFCBK",
                "Rs 450.00 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on " + day + ". Avl bal: Rs 10,000.00", yesterday);

        StringBuilder screens = new StringBuilder();
        // Every screen's text is appended to screens, so the assertions can check what setup
        // offered.
        new SetupDriver(host, screens::append).start("Pixel 3");

        // The profile list offered the earlier phone's backup with its one transaction, next to
        // starting afresh.
        assertTrue(screens.toString(), screens.toString().contains("(1 entries)\nStart as a new profile"));
        ArrayList<String> merchants = new ArrayList<>();
        for (ShortSms txn : app.getDbHelper().getTransactions(null, null, null, null, null, false)) {
            merchants.add(((Transaction) txn).getPos() + " " + ((Transaction) txn).getAmount());
        }
        // 820.0 at Reliance Fresh comes from the backup and 450.0 at BIG BAZAAR from the inbox, so
        // both sources were used.
        assertTrue(merchants.toString(), merchants.contains("Reliance Fresh 820.0"));
        assertTrue(merchants.toString(), merchants.contains("BIG BAZAAR 450.0"));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(sp.getBoolean("Pref-SetupComplete", false));
        // The backup's settings are restored under the keys the settings screen and the service read.
        assertEquals(5000, sp.getInt(app.getString(R.string.upiNetbankingLimitPrefKey), 10000));
        assertEquals(4, sp.getInt(app.getString(R.string.pref_bill_time), 2));
        // The backup's SummaryTime becomes the weekly summary time, and "weekly" turns the daily
        // summary off.
        assertEquals(1700000000000L, sp.getLong(app.getString(R.string.pref_key_weekly_summary_time), 11));
        assertTrue(!sp.getBoolean(app.getString(R.string.pref_key_daily_summary), true));
    }

    @Test
    public void anUnreachableBackendIsShownWithRetry() throws Exception {
        SetupDriver driver = new SetupDriver(host, text -> { });
        ActivityController<MainActivity> main = host.launch();
        // The block runs once SplashActivity is in front of MainActivity.
        driver.inFront(main, SplashActivity.class, setup -> {
            driver.allowSmsPermission(setup);
            // The backend is taken down before the account is chosen, so the profile fetch fails.
            host.setServerUp(false);
            driver.answerAccountChooser(setup, AppHost.ACCOUNT);
            // Waits until SetupDriver.state() leaves 2, the wait named for fetching the account's
            // backup profiles.
            SetupDriver.waitFor(() -> SetupDriver.state() != 2, "the backup profiles of the account");
            assertTrue(AppHost.screenText(setup), AppHost.screenText(setup).contains("Offline\n"));

            host.setServerUp(true);
            // With the backend back up, Retry must fetch again and let setup finish.
            setup.findViewById(R.id.retry_btn).performClick();
            SetupDriver.waitFor(() -> SetupDriver.state() != 2, "the backup profiles of the account");
            driver.finishSetup(setup, null);
        });
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app()).getBoolean("Pref-SetupComplete", false));
    }

    @Test
    public void noAccountChosenAsksAgainAndExitClosesTheApp() throws Exception {
        SetupDriver driver = new SetupDriver(host, text -> { });
        ActivityController<MainActivity> main = host.launch();
        driver.inFront(main, SplashActivity.class, setup -> {
            driver.allowSmsPermission(setup);
            // null answers the chooser with no account, which brings up the dialog asking again.
            driver.answerAccountChooser(setup, null);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            // Its negative button is the exit that must close the app.
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        });
        assertTrue(main.get().isFinishing());
    }

    /**
     * What the account's earlier phone left on the backend: its profile (an old backup whose
     * summary is "weekly" with no weekly time of its own) and one backed-up transaction, sent
     * through the app's endpoints client as the backup does; then that phone's data is gone.
     */
    private void backupOfAnEarlierPhone(WalnutApp app) throws Exception {
        host.addGoogleAccount();
        // While signed in, the endpoints client below acts for this account.
        app.setCredentials(AppHost.ACCOUNT);
        DBHelper db = app.getDbHelper();
        Account account = db.createAccount("HDFC Bank debit", "1234", 1, true, null);
        Transaction txn = new Transaction("HDFCBK", "Spent Rs 820 at Reliance Fresh", new Date(1690000000000L));
        txn.setTransaction("1234", 820.0, new Date(1690000000000L), "Reliance Fresh", 1);
        txn.setAccountId(account.get_id());
        db.writeTransactionToDb(txn);

        Walnut walnut = app.getWalnutApiService();
        // The profile's settings travel as one JSON string; these are the values the main test
        // expects back.
        walnut.userProfile().set(new WalnutMUserProfile().setDeviceUuid("old-phone").setDeviceName("pixel 3")
                .setProfileAttrs("{\"SummaryUpdate\":\"weekly\",\"SummaryTime\":1700000000000,"
                        + "\"UpiNBLimit\":5000,\"BillReminderDays\":4}")).execute();
        walnut.backup().set(new WalnutMSetBackup().setDeviceUuid("old-phone")
                .setData(db.getTransactionBackupData(10))).execute();

        // Wiping the tables and signing out leaves the device like a new phone, so only the
        // backend holds this data.
        db.cleanTables();
        app.setCredentials(null);
    }
}
