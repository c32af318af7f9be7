/*
 * Drives the ATM features end to end under Robolectric. An SMS broadcast becomes a withdrawal, and
 * running the service posts a notification whose action intent opens the ATM map. Taps on the map
 * store the queue, bank and notes answers in an AtmInfo record keyed by the transaction UUID. A
 * second test follows the deep link from the home activity to the map and submits feedback, which
 * the fake server records for the test account. The third test stores a located record by hand and
 * reports it twice through AtmSearchApi.reportATM, to show that the server id is assigned once and
 * then reused.
 */
package com.evdevio.walnut.app;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFeedback;
import com.evdevio.walnut.app.components.AtmInfo;
import com.evdevio.walnut.app.components.AtmSearchApi;
import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 26: after an ATM withdrawal the app asks how long the queue was and what the ATM gave, for
 * the report it sends with the ATM's position; the ATM map (reached from the app-index link)
 * takes feedback. Under Robolectric there is no Play services location, so no position arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class AtmJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void anAtmWithdrawalAsksAboutTheQueueAndKeepsTheAnswersForTheReport() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched on in the location shadow, so the withdrawal flow finds an enabled
        // provider.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Calendar when = Calendar.getInstance();
        // A fixed time is passed as the SMS timestamp, so the message is received at a known
        // moment rather than the current clock.
        when.set(2024, Calendar.MARCH, 18, 13, 5, 0);

        // The SMS arrives as a broadcast; StartedServices.run then executes the queued service
        // start whose intent carries the NEW_DATA action.
        app.sendBroadcast(BankSms.received("VM-HDFCBK",
                "Rs 2000.00 withdrawn at HDFC Bank ATM MG ROAD from a/c xx1234 on 18-03-2024. Avl bal: Rs 5000.00",
                when.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));

        Intent shortQueue = null;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every posted notification's action PendingIntents are scanned, and notifications without
        // actions are skipped by the null check; if several actions match, the last one wins.
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            for (int i = 0; posted.actions != null && i < posted.actions.length; i++) {
                Intent action = shadowOf(posted.actions[i].actionIntent).getSavedIntent();
                if ("walnut.service.ShortQueue".equals(action.getAction())) {
                    shortQueue = action;
                }
            }
        }
        assertNotNull("no queue question after the withdrawal", shortQueue);

        // The map is built directly from the action's saved intent, so its extras, TxnUUID
        // included, reach the activity exactly as posted.
        MapATMActivity map = Robolectric.buildActivity(MapATMActivity.class, shortQueue).setup().get();
        ShadowLooper.idleMainLooper();
        // Picks the bank, ticks two note values and confirms; the expected list has 500 then 2000,
        // the order in which they were tapped.
        map.findViewById(R.id.hdfc_ll).performClick();
        map.findViewById(R.id.atm_500_cb).performClick();
        map.findViewById(R.id.atm_2k_cb).performClick();
        map.findViewById(R.id.notes_ok_tv).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The lookup uses the UUID carried by the notification, which checks that the map wrote
        // into that same withdrawal's record.
        AtmInfo withdrawal = AtmInfo.Get(sp, shortQueue.getStringExtra("TxnUUID"));
        // Place name and amount come from the parsed SMS, while queue, bank and notes come from
        // the taps above.
        assertEquals("MG ROAD", withdrawal.mPosname);
        assertEquals(2000.0, withdrawal.mAmount, 0.001);
        assertEquals("short", withdrawal.mQueueStatus);
        assertEquals("HDFC", withdrawal.mBank);
        assertEquals(Arrays.asList("500", "2000"), withdrawal.mNotes);
        assertNotNull(map.findViewById(R.id.atm_share));
    }

    @Test
    public void theAppIndexLinkOpensTheAtmMapAndItsFeedbackReachesTheBackend() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        ActivityController<MainActivity> main = host.launch();
        // getNextStartedActivity removes each intent as it reads it, so this empty loop drains
        // everything the home screen started and leaves the deep link's activity as the next one.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the home screen opened on its start
        }

        // newIntent delivers the ATM link to the home activity that is already running.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("walnut://atm")));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MapATMActivity.class.getName(), opened.getComponent().getClassName());

        MapATMActivity map = Robolectric.buildActivity(MapATMActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        map.findViewById(R.id.feedback_iv).performClick();
        // The feedback dialog is taken as the most recently shown dialog.
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((RadioButton) feedback.findViewById(R.id.option_4_rb)).setChecked(true);
        ((EditText) feedback.findViewById(R.id.comment_et)).setText("No cash since morning");
        feedback.findViewById(R.id.submit_feedback_iv).performClick();

        // Submission does not finish on this thread, so the test polls until the fake server holds
        // a report for the account.
        StartedServices.waitFor("the feedback", () -> !host.server().getReported(AppHost.ACCOUNT).isEmpty());
        WalnutMFeedback sent = (WalnutMFeedback) host.server().getReported(AppHost.ACCOUNT).get(0);
        // The fourth radio option is expected to send the cash fee-type label.
        assertEquals(app.getString(R.string.fee_type_cash), sent.get("option_selected"));
        assertEquals("No cash since morning", sent.get("optional_text"));
    }

    /**
     * The report of a located withdrawal creates the ATM on the server; the record takes the
     * server's id and is done (state 2), and a later answer goes to the same ATM.
     */
    @Test
    public void aLocatedWithdrawalReportCreatesTheAtmOnTheServer() throws Exception {
        host.completedInstall();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app());
        // A withdrawal with latitude, longitude and accuracy is stored directly, skipping the SMS
        // path, so the report has a position to send.
        AtmInfo withdrawal = new AtmInfo();
        withdrawal.mTxnUUID = "txn-atm-1";
        withdrawal.mTxnId = 7;
        withdrawal.mAmount = 2000;
        withdrawal.mPosname = "MG ROAD";
        withdrawal.mLat = 12.9301;
        withdrawal.mLong = 77.6101;
        withdrawal.mAccuracy = 25;
        AtmInfo.StoreAndGet(sp, withdrawal);

        report("txn-atm-1");
        AtmInfo reported = AtmInfo.Get(sp, "txn-atm-1");
        // State 2 is what the record holds after the server accepted it and its ATM id was saved
        // in mATMUUID.
        assertEquals(2, reported.mState);
        WalnutMATM atm = host.server().getAtm(reported.mATMUUID);
        assertEquals(12.9301, atm.getLat(), 1e-9);
        assertEquals("MG ROAD", atm.getPosname());

        // A changed queue answer goes into the same stored record before the second report.
        reported.mQueueStatus = "long";
        AtmInfo.StoreAndGet(sp, reported);
        report("txn-atm-1");
        // The second report updates the ATM the server already holds, and the stored UUID stays
        // the same.
        assertEquals("long", host.server().getAtm(reported.mATMUUID).getQueue());
        List<String> uuids = Arrays.asList(reported.mATMUUID, AtmInfo.Get(sp, "txn-atm-1").mATMUUID);
        assertEquals(uuids.get(0), uuids.get(1));
    }

    private void report(String txnUuid) throws Exception {
        // A one-element array lets the lambda count callbacks; the wait passes only while the
        // count is exactly 1.
        int[] done = {0};
        AtmSearchApi.reportATM(host.app(), txnUuid, (status, data) -> done[0]++);
        StartedServices.waitFor("the ATM report", () -> done[0] == 1);
    }
}
