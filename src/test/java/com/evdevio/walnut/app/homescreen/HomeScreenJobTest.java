/*
 * Builds HomeFragVM directly, with the repositories, preferences, tracker and delegates its
 * screen's factory would pass. Each test then feeds it view events and reads its state and queued
 * effects. Effects are taken one at a time with pollEffect. An activity an effect would start is
 * built by hand from the effect's intent. The sections load in the background, so the first test
 * polls the state while idling the main looper until they arrive.
 */
package com.evdevio.walnut.app.homescreen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.PfmFeatureLandingActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.SystemScreensJobTest;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.analytics.AnalyticsTracker;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.groups.home.CardRepository;
import com.evdevio.walnut.app.personalloan.smsbackupscreen.DayZeroSmsBackupActivity;
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.StatementRepository;
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsDelegate;
import com.evdevio.walnut.app.repository.ConfigFetchRequest;
import com.evdevio.walnut.app.repository.GroupRepository;
import com.evdevio.walnut.app.repository.UpswingRepository;
import com.evdevio.walnut.app.standalone.registrationscreen.FetchAndLoadWebViewActivity;
import com.evdevio.walnut.app.upswingfdui.UpswingClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static com.evdevio.walnut.app.CreditScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's view model, built with its sections as its screen's factory would. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theHomeShowsThisMonthsSpendsAndTheAccountsAndOpensThePfmSetupUntilItIsDone() throws Exception {
        host.completedInstall();
        Application app = host.app();
        // The setup flag is cleared so the PFM setup card is offered later in the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Pref-SetupComplete", false).commit();
        DBHelper db = host.app().getDbHelper();
        Account account = db.createAccount("SBI debit", "5566", 1, true, null);
        // SMS senders are kept as accounts too (a bank's messages, a friend's): the section leaves them out.
        db.createAccount("VM-HDFCBK", "Messages", 9);
        db.createAccount("+919812345678", "Messages", 98);
        Transaction spend = new Transaction("VM-SBI", "Rs 450 spent at CAFE", new Date());
        spend.setTransaction(account.getPan(), 450.0, new Date(), "CAFE", 1);
        spend.setAccountId(account.get_id());
        db.writeTransactionToDb(spend);
        // The expected total comes from the DB for the current month's start and end. The spend is
        // dated now, so the check holds on any day the test runs.
        double spent = db.getTotalSpends(com.evdevio.walnut.app.utility.TextUtils2.INSTANCE.setMonthStart(java.util.Calendar.getInstance()).getTime(),
                com.evdevio.walnut.app.utility.TextUtils2.INSTANCE.setMonthEnd(java.util.Calendar.getInstance()).getTime());

        HomeFragVM vm = new HomeFragVM(app, new GroupRepository(app), PreferenceManager.getDefaultSharedPreferences(app),
                AnalyticsTracker.getEventsManager(app), new HomeLayoutSpendsDelegate(app), new StatementRepository(app),
                new CardRepository(app), new UpswingClient(app, UpswingRepository.getInstance(app)));
        // Polls for up to 10 seconds, idling the main looper between 20 ms sleeps, until both
        // sections are present. If the deadline passes, the assertions below fail on a null state.
        long end = System.currentTimeMillis() + 10000;
        while ((vm.currentState().getSpendsCardsengagementState() == null || vm.currentState().getAccountsCardsengagementState() == null)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // The total is formatted with the app's currency format, so the expected text matches the
        // card's text exactly.
        assertEquals(WalnutApp.getInstance().getCurrencyNumberFormat().format(spent),
                vm.currentState().getSpendsCardsengagementState().getShowPrimaryText());
        assertEquals(1, vm.currentState().getAccountsCardsengagementState().getAccounts().size());
        assertEquals("5566", vm.currentState().getAccountsCardsengagementState().getAccounts().get(0).getPan());

        // The PFM card opens the PFM setup's landing while the setup hasn't been done.
        vm.process(HomeScreenViewEvent.ScreenCreated.INSTANCE);
        assertTrue(vm.currentState().getShouldShowPfmSetupCard());
        vm.process(HomeScreenViewEvent.PfmCardClicked.INSTANCE);
        HomeScreenEffect effect = vm.pollEffect();
        assertTrue(String.valueOf(effect), effect instanceof HomeScreenEffect.StartActivityForResultEffect);
        assertEquals(PfmFeatureLandingActivity.class.getName(),
                ((HomeScreenEffect.StartActivityForResultEffect) effect).getIntent().getComponent().getClassName());
    }

    @Test
    public void thePayLaterLineOpensItsRegistrationPageUntilTheConfigAsksForTheDayZeroSmsBackup() throws Exception {
        host.completedInstall();
        Application app = host.app();
        HomeFragVM vm = new HomeFragVM(app, new GroupRepository(app), PreferenceManager.getDefaultSharedPreferences(app),
                AnalyticsTracker.getEventsManager(app), new HomeLayoutSpendsDelegate(app), new StatementRepository(app),
                new CardRepository(app), new UpswingClient(app, UpswingRepository.getInstance(app)));
        // A plain Activity serves as the caller passed with the day-zero check.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        // The line registration page comes from the server; its redirect ends the screen.
        vm.process(new HomeScreenViewEvent.CheckDayZeroPermissions(home));
        // With no config fetched yet, the check starts the registration web page.
        Intent line = ((HomeScreenEffect.StartActivityForResultEffect) vm.pollEffect()).getIntent();
        FetchAndLoadWebViewActivity web = Robolectric.buildActivity(FetchAndLoadWebViewActivity.class, line).setup().get();
        WebView page = web.findViewById(R.id.webView);
        // The page URL is fetched from the server first, so the test waits until the web view has
        // loaded something.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://localhost:8642/w369/line/register", shadowOf(page).getLastLoadedUrl());
        // Following the done URL with status=registered finishes the page with RESULT_OK.
        SystemScreensJobTest.follow(page, "http://localhost:8642/w369/line/done?status=registered");
        waitFor(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // Once the W369 config asks for day zero, the SMS backup opens instead.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> new ConfigFetchRequest(app).invoke(cont));
        vm.process(new HomeScreenViewEvent.CheckDayZeroPermissions(home));
        assertEquals(DayZeroSmsBackupActivity.class.getName(),
                ((HomeScreenEffect.StartActivityForResultEffect) vm.pollEffect()).getIntent().getComponent().getClassName());
    }

    @Test
    public void aCustomCardForTheBrowserOpensInACustomTabOfTheInstalledBrowser() throws Exception {
        host.completedInstall();
        Application app = host.app();
        String url = "https://offers.example.com/card";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        // The browser package is registered both as the URL's handler and as a custom tabs
        // service. This gives the card an installed browser that supports custom tabs.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome"), tabs);
        HomeFragVM vm = new HomeFragVM(app, new GroupRepository(app), PreferenceManager.getDefaultSharedPreferences(app),
                AnalyticsTracker.getEventsManager(app), new HomeLayoutSpendsDelegate(app), new StatementRepository(app),
                new CardRepository(app), new UpswingClient(app, UpswingRepository.getInstance(app)));

        vm.process(new HomeScreenViewEvent.CustomCardClicked(url, "", false, false, false, true, "card-1"));
        // The next started activity carries the card's URL as its data.
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
