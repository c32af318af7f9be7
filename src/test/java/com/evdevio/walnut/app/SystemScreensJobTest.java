package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.evdevio.walnut.app.prioritysms.inboxscreen.InboxActivity;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;
import com.evdevio.walnut.app.settings.AppSubSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's system screens: the business SMS inbox and the sub-settings pages. */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensJobTest {

    private static final String SPEND = "Rs.1,250.50 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on "
            + "15-03-2024. Avl bal: Rs.45,230.00";

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theInboxListsTheBankThatSentAnSmsAndOpensItsMessages() throws Exception {
        host.completedInstall();
        host.app().sendBroadcast(BankSms.received("AD-HDFCBK", SPEND, System.currentTimeMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        android.view.View row = SplitSupport.rowOnceShown(inbox, R.id.AIList, "BIG BAZAAR");
        row.performClick();
        ShadowActivity.IntentForResult open = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(SmsSenderActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(4524, open.requestCode);
        RecyclerView list = inbox.findViewById(R.id.AIList);
        assertEquals(2, list.getAdapter().getItemCount());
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
}
