/*
 * Checks that DayZeroSmsBackupActivity sends the device inbox to the server in a single request,
 * shows the done view, and finishes with RESULT_OK on next. A second test checks that with the
 * server down the error view shows the generic message. The fake inbox is installed and filled
 * before the activity is built, so the screen finds the messages as it starts.
 */
package com.evdevio.walnut.app.personalloan;

import android.app.Activity;
import android.view.View;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.DeviceSmsProvider;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.personalloan.smsbackupscreen.DayZeroSmsBackupActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.evdevio.walnut.app.CreditScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23/24: the day-zero SMS backup screen, opened by its intent, backs the inbox up to the server. */
@RunWith(RobolectricTestRunner.class)
public class DayZeroSmsBackupJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theInboxGoesToTheServerAndTheScreenTellsItIsDone() throws Exception {
        host.completedInstall();
        DeviceSmsProvider inbox = DeviceSmsProvider.install();
        // Two messages with different timestamps; the test expects this first-received, earlier
        // one at index 1 of the request, so the request is expected to list the later message
        // first.
        inbox.receive("VK-HDFCBK", "Rs 1,200 debited from a/c XX1234 on 01-03-24", 1709251200000L);
        inbox.receive("AD-AIRTEL", "Your bill of Rs 499 is due", 1709337600000L);

        Activity activity = Robolectric.buildActivity(DayZeroSmsBackupActivity.class,
                DayZeroSmsBackupActivity.IntentFactory.createIntent(false, host.app())).setup().get();
        // The upload is asynchronous, so the test polls until the done view is visible.
        waitFor(() -> activity.findViewById(R.id.clMainBackupDone).getVisibility() == View.VISIBLE);

        // Exactly one request may be kept under this endpoint name, so the backup must not be sent
        // twice.
        List<JsonElement> sent = host.server().getAxioKept(AppHost.ACCOUNT, "pay_later_day_zero_sms_backup");
        assertEquals(1, sent.size());
        JsonObject request = sent.get(0).getAsJsonObject();
        assertEquals(2, request.getAsJsonArray("smsData").size());
        assertEquals("VK-HDFCBK", request.getAsJsonArray("smsData").get(1).getAsJsonObject().get("smsSender").getAsString());
        // Once the backup is done, the in-progress view must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.clMainBackupInProgress).getVisibility());

        activity.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aServerOutageShowsTheErrorView() throws Exception {
        host.completedInstall();
        DeviceSmsProvider.install().receive("VK-HDFCBK", "Rs 1,200 debited", 1709251200000L);
        // The server is turned off before the activity is built, so the screen's first request
        // already fails.
        host.setServerUp(false);

        Activity activity = Robolectric.buildActivity(DayZeroSmsBackupActivity.class,
                DayZeroSmsBackupActivity.IntentFactory.createIntent(false, host.app())).setup().get();
        waitFor(() -> activity.findViewById(R.id.eivErrorView).getVisibility() == View.VISIBLE);
        String shown = AppHost.screenText(activity);
        assertTrue(shown, shown.contains(activity.getString(R.string.something_went_wrong)));
    }
}
