package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.inboxscreen.InboxActivity;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.evdevio.walnut.app.prioritysms.services.SmsInboxApiService;
import com.roughike.bottombar.BottomBar;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;
import com.evdevio.walnut.app.settings.AppSubSettingsActivity;
import com.evdevio.walnut.app.standalone.registrationscreen.FetchAndLoadWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other version's system screens: the business SMS inbox, the sub-settings pages and the web
 * registration screen (the WebView fetches nothing under the host).
 */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theInboxListsBusinessSendersButNotPeopleOrSpamAndOpensASendersMessages() throws Exception {
        cleanedInbox();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        android.view.View row = SplitSupport.rowOnceShown(inbox, R.id.AIList, "ICICI Bank");
        String list = AppHost.screenText(inbox.findViewById(R.id.AIList));
        assertFalse(list, list.contains("Ravi") || list.contains("dinner"));
        assertFalse(list, list.contains("OFFERS"));

        row.performClick();
        ShadowActivity.IntentForResult open = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(SmsSenderActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(4524, open.requestCode);
        String bank = DBHelper.getInstance(host.app()).getPriorityLowPrioritySenders(host.app(), -1).get(0).account.getUuid();
        assertEquals(bank, open.intent.getStringExtra("uuid"));
        SmsSenderActivity thread = Robolectric.buildActivity(SmsSenderActivity.class, open.intent).setup().get();
        SplitSupport.rowOnceShown(thread, R.id.list, "OTP 482913");
        SplitSupport.rowOnceShown(thread, R.id.list, "OTP 731604");
    }

    /**
     * A phone with a person's message, a bank's two OTPs and a promotion in its inbox, sorted by the app
     * once the user makes it the default SMS app from the Inbox tab.
     */
    private void cleanedInbox() throws Exception {
        host.completedInstall();
        host.smsCapablePhone();
        SplitSupport.contacts("Ravi", "+919000000002");
        DeviceSmsProvider sms = DeviceSmsProvider.install();
        long now = System.currentTimeMillis();
        sms.receive("+919000000002", "Are we meeting for dinner tonight?", now - 90000);
        sms.receive("AD-ICICIB", "OTP 482913 to pay the amount due on your card", now - 45000);
        sms.receive("AD-ICICIB", "OTP 731604 to add a payee to your account", now - 40000);
        sms.receive("VM-OFFERS", "Flat 50% off on shoes. Hurry, offer valid today only", now - 30000);

        MainActivity main = host.<MainActivity>launch().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).getTabWithId(R.id.bb_inbox_layout).performClick();
        runStarted(SmsInboxApiService.class);
        main.findViewById(R.id.intro_enable_button).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(main.getPackageName());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        runStarted(WalnutService.class);
        SplitSupport.rowOnceShown(main, R.id.sms_inbox_list, "Ravi");
    }

    private static void runStarted(Class<? extends android.app.Service> type) throws InterruptedException {
        for (Intent intent = StartedServices.next(); intent != null; intent = StartedServices.next()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                StartedServices.run(type, intent);
            }
        }
    }

    @Test
    public void theNotificationSettingsPageKeepsWhatTheUserSwitches() throws Exception {
        host.completedInstall();
        AppSubSettingsActivity settings = Robolectric.buildActivity(AppSubSettingsActivity.class,
                new Intent(host.app(), AppSubSettingsActivity.class).setAction("ShowNotificationSettings")).setup().get();
        android.view.View row = SplitSupport.rowOnceShown(settings, R.id.recycler_view, "Daily summary");
        String key = host.app().getString(R.string.pref_key_daily_summary);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app()).getBoolean(key, false));
        row.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app()).getBoolean(key, false));

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void anAxioPageOpensWithTheUsersTokenALinkElsewhereWithoutAndAPdfItOffersInAnotherApp() throws Exception {
        host.completedInstall();
        FetchAndLoadWebViewActivity web = Robolectric.buildActivity(FetchAndLoadWebViewActivity.class,
                FetchAndLoadWebViewActivity.Companion.createLaunchIntent(host.app(), "https://content.axio.live/terms", "Terms")).setup().get();
        WebView page = web.findViewById(R.id.webView);
        SplitSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("https://content.axio.live/terms", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
        assertEquals("Terms", ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());

        follow(page, "https://www.example.com/help");
        SplitSupport.waitFor(() -> "https://www.example.com/help".equals(shadowOf(page).getLastLoadedUrl()));
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders() == null || shadowOf(page).getLastAdditionalHttpHeaders().isEmpty());

        // The page offers its terms as a PDF: the phone's chooser offers the apps that open it.
        shadowOf(host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser());
        shadowOf(page).getDownloadListener().onDownloadStart("https://content.axio.live/terms.pdf", null,
                "attachment; filename=terms.pdf", "application/pdf", 52000);
        Intent open = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        assertEquals("https://content.axio.live/terms.pdf",
                ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void offlineTheWebScreenOffersToTryAgainAndShowsThePageOnceBackOnline() throws Exception {
        host.completedInstall();
        ConnectivityManager connectivity = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FetchAndLoadWebViewActivity web = Robolectric.buildActivity(FetchAndLoadWebViewActivity.class,
                FetchAndLoadWebViewActivity.Companion.createLaunchIntent(host.app(), "https://content.axio.live/terms", "Terms")).setup().get();
        WebView page = web.findViewById(R.id.webView);
        android.view.View error = web.findViewById(R.id.eivError);
        assertEquals(android.view.View.VISIBLE, error.getVisibility());
        assertEquals("Try again", ((TextView) error.findViewById(R.id.tvAction)).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        error.findViewById(R.id.tvAction).performClick();
        SplitSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("https://content.axio.live/terms", shadowOf(page).getLastLoadedUrl());
        assertEquals(android.view.View.VISIBLE, page.getVisibility());
        assertEquals(android.view.View.GONE, error.getVisibility());
    }

    /** The system's chooser, as a phone has it. */
    private static ResolveInfo chooser() {
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        return chooser;
    }

    @Test
    public void theLoanRegistrationPageComesFromTheServerAndItsClosingPageEndsTheScreen() throws Exception {
        host.completedInstall();
        Intent start = FetchAndLoadWebViewActivity.IntentFactory.INSTANCE.createPersonalLoanIntent(new ContextWrapper(host.app()), false, true);
        FetchAndLoadWebViewActivity web = Robolectric.buildActivity(FetchAndLoadWebViewActivity.class, start).setup().get();
        WebView page = web.findViewById(R.id.webView);
        SplitSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://localhost:8642/pl/register", shadowOf(page).getLastLoadedUrl());

        follow(page, "http://localhost:8642/pl/done?status=submitted");
        SplitSupport.waitFor(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }

    /** The page navigates to [url], as a tap on its link makes the WebView ask its client. */
    public static void follow(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
