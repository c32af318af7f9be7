/*
 * Drives the PFM setup through its real activities, the started-service queue and the server. The
 * landing's next button starts the setup activity, and the setup checks the server for a backup
 * and either offers it or moves on. The service's READ_DATA, RESTORE_PROFILE_ACTION and
 * SyncProfileAndCompletePFMOnboard jobs move the stored onboarding state forward. Each test first
 * clears Pref-SetupComplete and sets or removes Pref-OnboardingState, because the setup works from
 * whatever is stored there. Services the app starts are queued, not run, so each test runs them
 * with StartedServices in the order Android would, then reads preferences, database or views.
 */
package com.evdevio.walnut.app.pfm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.DeviceSmsProvider;
import com.evdevio.walnut.app.PfmFeatureLandingActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.analytics.AnalyticsTracker;
import com.evdevio.walnut.app.apimodels.ApiPfmMBackupObject;
import com.evdevio.walnut.app.apimodels.ApiPfmMSetBackup;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.groups.home.CardRepository;
import com.evdevio.walnut.app.homescreen.HomeFragVM;
import com.evdevio.walnut.app.homescreen.HomeScreenEffect;
import com.evdevio.walnut.app.homescreen.HomeScreenViewEvent;
import com.evdevio.walnut.app.network.AxioApiFactory;
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.StatementRepository;
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsDelegate;
import com.evdevio.walnut.app.repository.GroupRepository;
import com.evdevio.walnut.app.repository.UpswingRepository;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;
import com.evdevio.walnut.app.sync.BackupWorker;
import com.evdevio.walnut.app.upswingfdui.UpswingClient;
import com.evdevio.walnut.app.utility.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PFM setup: the landing's continue starts the setup, which offers the backup the server holds;
 * going on without it, the SMS read ends the setup and the home's PFM card opens the PFM home.
 */
@RunWith(RobolectricTestRunner.class)
public class PfmOnboardingJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theSetupOffersTheServersBackupAndWithoutItTheSmsReadEndsTheSetup() throws Exception {
        // A signed-in user whose PFM setup has not run; the server keeps a PFM backup: three
        // transactions (each carrying its SMS) and one message no transaction carries.
        host.completedInstall();
        // commit rather than apply, so the flags are written before the setup activity reads them;
        // removing the state leaves no earlier step stored for the setup.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putBoolean("Pref-SetupComplete", false).remove("Pref-OnboardingState").commit();
        // Four backup objects, of which three have otype Transaction; the offer text asserted
        // below counts only those three.
        ApiPfmMSetBackup backup = new ApiPfmMSetBackup().setDeviceUuid("old-phone").setData(Arrays.asList(
                new ApiPfmMBackupObject().setOtype("ShortSms").setUuid("s1").setAttrs("{}"),
                new ApiPfmMBackupObject().setOtype("Transaction").setUuid("t1").setAttrs("{}"),
                new ApiPfmMBackupObject().setOtype("Transaction").setUuid("t2").setAttrs("{}"),
                new ApiPfmMBackupObject().setOtype("Transaction").setUuid("t3").setAttrs("{}")));
        // runBlocking waits for the suspending upload to return, so the backup is on the server
        // before the setup asks for it.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                AxioApiFactory.create(host.app()).setBackupV2(backup, cont));

        Activity landing = Robolectric.buildActivity(PfmFeatureLandingActivity.class,
                new Intent(host.app(), PfmFeatureLandingActivity.class)).setup().get();
        landing.findViewById(R.id.btnNext).performClick();
        // Under Robolectric the click only records the started intent; the setup activity is then
        // built from that same intent, so it gets whatever the landing put in it.
        Intent started = shadowOf(landing).getNextStartedActivity();
        assertEquals(PFMOnboardingActivity.class.getName(), started.getComponent().getClassName());

        PFMOnboardingActivity setup = Robolectric.buildActivity(PFMOnboardingActivity.class, started).setup().get();
        // The backup check does not complete within setup(), so the loop idles the main looper
        // every 20 ms until the restore panel shows or ten seconds pass; the assertEquals after it
        // catches a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (setup.binding.restoreProfile.getRoot().getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertEquals(View.VISIBLE, setup.binding.restoreProfile.getRoot().getVisibility());
        String info = setup.binding.restoreProfile.restoreItem.backupInfoText.getText().toString();
        // The expected date is today's, formatted with the app's own dateFormat, because the
        // backup was uploaded moments before.
        assertEquals("3 transactions, last synced " + AppUtils.CalendarHelper.dateFormat.format(new Date()), info);
        // By the time the offer shows, the setup has stored onboarding state 6.
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(host.app()).getInt("Pref-OnboardingState", 0));

        // Going on without the backup: the service reads the SMS, then the setup is done.
        setup.binding.restoreProfile.restoreButton.performClick();
        // Skipping the restore queues a READ_DATA start for the service; running it reads the SMS,
        // and settle lets the work that follows finish before the pager is checked.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.READ_DATA"));
        StartedServices.settle();
        // On the last page, index 2, the next button reads done; clicking it finishes the setup
        // with RESULT_OK.
        setup.pager.setCurrentItem(2);
        assertEquals(setup.getString(R.string.done), setup.nextText.getText().toString());
        setup.nextText.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

        Application app = host.app();
        // A home view model built once the setup has ended, from the same app and preferences.
        HomeFragVM home = new HomeFragVM(app, new GroupRepository(app), PreferenceManager.getDefaultSharedPreferences(app),
                AnalyticsTracker.getEventsManager(app), new HomeLayoutSpendsDelegate(app), new StatementRepository(app),
                new CardRepository(app), new UpswingClient(app, UpswingRepository.getInstance(app)));
        home.process(HomeScreenViewEvent.PfmCardClicked.INSTANCE);
        // The PFM card click must put a SelectTabEffect for tab 1, with a null second argument, at
        // the head of the effects.
        assertEquals(new HomeScreenEffect.SelectTabEffect(1, null), home.pollEffect());
    }

    @Test
    public void aNewPhoneRestoresThePfmBackupThenReadsTheNewerSms() throws Exception {
        // The first phone: its PFM setup reads three bank SMS, then its backup goes to the server.
        host.completedInstall();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app());
        sp.edit().putBoolean("Pref-SetupComplete", false).remove("Pref-OnboardingState").commit();
        // A fresh inbox provider; these three spends are 5, 4 and 3 days old, all older than the
        // two added for the second run.
        DeviceSmsProvider inbox = DeviceSmsProvider.install();
        hdfcSpend(inbox, 5, 150, "9,850.00");
        hdfcSpend(inbox, 4, 140, "9,710.00");
        hdfcSpend(inbox, 3, 130, "9,580.00");
        // The first run finds no backup on the server, so the test waits for the stored state 8
        // before running the queued READ_DATA.
        ActivityController<PFMOnboardingActivity> first = setupFromTheLanding();
        StartedServices.waitFor("no backup to offer", () -> sp.getInt("Pref-OnboardingState", 0) == 8);
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.READ_DATA"));
        // After the SMS read the state is 21, the value the other tests expect together with
        // Pref-SetupComplete being true.
        assertEquals(21, sp.getInt("Pref-OnboardingState", 0));
        // Ends the first setup activity's lifecycle before its data is backed up and the tables
        // are cleared.
        first.pause().stop().destroy();
        DBHelper db = host.app().getDbHelper();
        // backupDataImmediately starts the upload; the wait ends when
        // getTransactionBackupData(100) has nothing left to return.
        BackupWorker.BackupScheduler.backupDataImmediately(host.app());
        StartedServices.waitFor("the backup", () -> db.getTransactionBackupData(100).isEmpty());

        // A new phone of the same user, whose inbox holds two bank SMS newer than the backup.
        sp.edit().clear().commit();
        // Clearing the preferences and tables empties the app's storage, so the same process
        // behaves as a new install of the same user once completedInstall runs again.
        db.cleanTables();
        host.completedInstall();
        // Before the setup starts, this run's device uuid is set to new-phone.
        sp.edit().putBoolean("Pref-SetupComplete", false).remove("Pref-OnboardingState").putString("Pref-Device-Uuid", "new-phone").commit();
        inbox = DeviceSmsProvider.install();
        // These two spends are 2 days and 1 day old, newer than the three in the backup.
        hdfcSpend(inbox, 2, 120, "9,460.00");
        hdfcSpend(inbox, 1, 110, "9,350.00");

        // The setup offers the backup; the user picks it and restores.
        PFMOnboardingActivity setup = setupFromTheLanding().get();
        StartedServices.waitFor("the backup offer", () -> setup.restoreProfileItem.getVisibility() == View.VISIBLE);
        // The backup item is selected first, then the restore button is pressed.
        setup.binding.restoreProfile.restoreItem.itemRoot.performClick();
        setup.binding.restoreProfile.restoreButton.performClick();
        // The setup stores state 10 when the restore is chosen; the queued restore is run first,
        // then the queued READ_DATA, so the new SMS are read on top of the restored transactions.
        StartedServices.waitFor("the backed-up profile", () -> sp.getInt("Pref-OnboardingState", 0) == 10);
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.RESTORE_PROFILE_ACTION"));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.READ_DATA"));

        assertEquals(21, sp.getInt("Pref-OnboardingState", 0));
        assertTrue(sp.getBoolean("Pref-SetupComplete", false));
        List<Double> amounts = new ArrayList<>();
        // Gathers every stored transaction's amount: 150, 140 and 130 from the backup and 120 and
        // 110 from the new inbox, five in all with none counted twice.
        for (ShortSms txn : db.getTransactions(null, null, null, null, null, false)) {
            amounts.add(((Transaction) txn).getAmount());
        }
        // Sorting makes the check independent of the order in which getTransactions returns the
        // rows.
        Collections.sort(amounts);
        assertEquals(Arrays.asList(110.0, 120.0, 130.0, 140.0, 150.0), amounts);
    }

    /** The PFM landing's continue starts the setup. */
    private ActivityController<PFMOnboardingActivity> setupFromTheLanding() {
        Activity landing = Robolectric.buildActivity(PfmFeatureLandingActivity.class,
                new Intent(host.app(), PfmFeatureLandingActivity.class)).setup().get();
        landing.findViewById(R.id.btnNext).performClick();
        // Returns the controller after setup(), so a caller can take the activity or drive its
        // later lifecycle, as the second test does with pause, stop and destroy.
        return Robolectric.buildActivity(PFMOnboardingActivity.class, shadowOf(landing).getNextStartedActivity()).setup();
    }

    /** An HDFC debit card spend that reached the phone daysAgo. */
    private static void hdfcSpend(DeviceSmsProvider inbox, int daysAgo, int amount, String balance) {
        // The 1000L makes the product a long; for example, 5 days gives 5 × 24 × 3600 × 1000 =
        // 432,000,000 ms. The date in the text uses dd-MM-yyyy in Locale.US, so its digits do not
        // depend on the device locale.
        long when = System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L;
        inbox.receive("VM-HDFCBK", "Rs " + amount + ".00 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(when)) + ". Avl bal: Rs " + balance, when);
    }

    @Test
    public void aSetupLeftAtItsClosingSyncsTheProfileAndCompletesWhenOpenedAgain() throws Exception {
        host.completedInstall();
        // The setup is opened with state 17 already stored and no landing before it.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putBoolean("Pref-SetupComplete", false).putInt("Pref-OnboardingState", 17).commit();

        PFMOnboardingActivity setup = Robolectric.buildActivity(PFMOnboardingActivity.class,
                new Intent(host.app(), PFMOnboardingActivity.class)).setup().get();
        // Opening at that state queues a SyncProfileAndCompletePFMOnboard start. Running it must
        // end at state 21, with the setup marked complete and the bottom container shown.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("SyncProfileAndCompletePFMOnboard"));
        StartedServices.settle();

        assertEquals(21, PreferenceManager.getDefaultSharedPreferences(host.app()).getInt("Pref-OnboardingState", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app()).getBoolean("Pref-SetupComplete", false));
        assertEquals(View.VISIBLE, setup.bottomContainer.getVisibility());
    }

    @Test
    public void retryShowsOnlyWhenTheBackupCheckFails() throws Exception {
        host.completedInstall();
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putBoolean("Pref-SetupComplete", false).remove("Pref-OnboardingState").commit();
        // With the server down the backup check fails. The retry button is hidden right after the
        // activity is created and must show once that failure arrives.
        host.setServerUp(false);

        PFMOnboardingActivity setup = setupFromTheLanding().get();
        assertFalse(setup.binding.retryButton.isShown());
        StartedServices.waitFor("the failed backup check", () -> setup.binding.retryButton.isShown());
    }

    @Test
    public void aPfmRestoreTheServerFailsEndsAtTheFailedRestoreState() throws Exception {
        host.completedInstall();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app());
        // The service is started directly with the restore action and an old device uuid while the
        // server is down; the stored state must go from 10 to 11.
        sp.edit().putBoolean("Pref-SetupComplete", false).putInt("Pref-OnboardingState", 10).commit();
        host.setServerUp(false);
        StartedServices.run(WalnutService.class, new Intent(host.app(), WalnutService.class)
                .setAction("walnut.service.RESTORE_PROFILE_ACTION").putExtra("uuid", "old-phone"));
        assertEquals(11, sp.getInt("Pref-OnboardingState", 0));
    }
}
