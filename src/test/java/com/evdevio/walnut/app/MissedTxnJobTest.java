/*
 * Feeds three bank SMS with running balances through the app's broadcast and WalnutService, then
 * checks that the balance gap is stored as one missed credit. It then finds the alarm that
 * processing scheduled and fires it by hand at its receiver. The receiver enqueues work for
 * MissedTxnNotificationAlarmJobIntentService, whose onHandleWork is invoked by reflection as
 * JobScheduler would, and this posts the notification. The notification's tap intent opens
 * MissedTxnInfoActivity; saving the entry that screen starts stores the credit and marks the
 * missed one added. The static enqueuer map of JobIntentService is cleared first, so the enqueue
 * starts from the state a fresh process has.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.MissedTxn;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.missedtxn.MissedTxnNotificationAlarmJobIntentService;
import com.evdevio.walnut.app.pfm.missedtxn.MissedTxnNotificationAlarmReceiver;
import com.evdevio.walnut.app.pfm.manualtxnscreen.PFMManualTxnActivity;
import com.evdevio.walnut.app.pfm.missedtxninfoscreen.MissedTxnInfoActivity;
import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: a missed credit found in bank SMS, nudged by the alarm's notification, shown on its screen and added. */
@RunWith(RobolectricTestRunner.class)
public class MissedTxnJobTest {

    /**
     * The action that tells the missed-transaction alarm apart from every other alarm the app has
     * scheduled.
     */
    private static final String ACTION = "com.walnut.app.service.MISSED_TXN_NOTIFICATION_ALARM_ACTION";

    @Rule
    public AppHost host = new AppHost();

    /**
     * Set in setUp after the install completes, because the helper comes from the installed app.
     */
    private DBHelper mDb;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mDb = host.app().getDbHelper();
    }

    @Test
    public void bankSmsWhoseBalancesJumpNudgeAMissedCreditThatIsAddedFromItsScreen() throws Exception {
        // The bank said 10,000 after an 800 spend, then 12,000 after a 500 spend: a credit of
        // 2,500 came in between that no SMS told of. A 410 spend follows the gap the same day.
        Calendar earlier = Calendar.getInstance();
        // Three days back gives the first SMS a date of its own, before the gap.
        earlier.add(Calendar.DATE, -3);
        receive("A/c XX4321 debited with Rs 800 on " + day(earlier) + " to BIG BAZAAR. Avl Bal Rs 10,000.00", earlier);
        Calendar then = Calendar.getInstance();
        // 12,000 + 500 = 12,500 before this spend, against 10,000 after the previous one, so
        // 12,500 − 10,000 = 2,500 must have come in unreported.
        receive("A/c XX4321 debited with Rs 500 on " + day(then) + " to AMAZON. Avl Bal Rs 12,000.00", then);
        Calendar now = (Calendar) then.clone();
        // A clone moved on by one minute keeps the same day in the text but makes the third SMS
        // strictly later.
        now.add(Calendar.MINUTE, 1);
        // 12,000 − 410 = 11,590 matches the reported balance, so this step yields no second missed
        // transaction.
        receive("A/c XX4321 debited with Rs 410 on " + day(then) + " to UBER. Avl Bal Rs 11,590.00", now);
        WalnutDatabase db = WalnutDatabase.getInstance(host.app());
        assertEquals(1, db.getAllMissedTxns().size());
        MissedTxn missed = db.getAllMissedTxns().get(0);
        assertEquals(MissedTxn.MISSED_TXN_CREDIT_TYPE, missed.getType());
        assertEquals(2500.0, missed.getAmount(), 0.001);
        // Kept so the credit saved later can be checked against the same account.
        Account account = db.getAccount(missed.getAccountUUID(), true);

        // The alarm the service set goes off: its broadcast reaches the receiver the manifest
        // declares, which enqueues the check; JobScheduler runs it.
        AlarmManager alarms = (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
        // Each scheduled alarm's PendingIntent is opened to its saved intent; the test fails if
        // none of them carries ACTION.
        Intent alarm = shadowOf(alarms).getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getSavedIntent())
                .filter(i -> ACTION.equals(i.getAction())).findFirst().orElseThrow(AssertionError::new);
        // Proves the manifest routes this intent to the receiver before the receiver is called
        // directly.
        assertTrue(shadowOf(host.app()).getReceiversForIntent(alarm).stream()
                .anyMatch(r -> r instanceof MissedTxnNotificationAlarmReceiver));
        forgetWorkEnqueuers();
        // Called straight away, as the broadcast would do; the receiver only enqueues work.
        new MissedTxnNotificationAlarmReceiver().onReceive(host.app(), alarm);
        JobScheduler jobs = (JobScheduler) host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending job must name the service, which shows the receiver enqueued through
        // JobScheduler.
        JobInfo job = jobs.getPendingJob(2003);
        assertEquals(MissedTxnNotificationAlarmJobIntentService.class.getName(), job.getService().getClassName());
        // The service is created by Robolectric and given the same alarm intent the receiver
        // enqueued.
        runWork(Robolectric.buildService(MissedTxnNotificationAlarmJobIntentService.class).create().get(), alarm);
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nudge = shadowOf(notifications).getNotification(5020);
        assertNotNull(nudge);
        String title = String.valueOf(nudge.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(title, title.contains("2,500") && title.contains("Credit detected") && title.contains("ICICI"));
        // Posting the notification leaves the missed credit marked valid.
        assertEquals(MissedTxn.MISSED_TXN_VALID, db.getMissedTxn(missed.getUUID()).getTxnValidStatus());

        // A tap is simulated by opening the intent the notification's PendingIntent holds.
        Intent tapped = shadowOf(nudge.contentIntent).getSavedIntent();
        MissedTxnInfoActivity info = open(MissedTxnInfoActivity.class, tapped);
        String screen = AppHost.screenText(info);
        // Balances after each spend are recomputed without the credit: 10,000 after Big Bazaar,
        // then 10,000 − 500 = 9,500 after Amazon, against the reported 11,590.00 now.
        assertTrue(screen, screen.contains("2,500.00 credit missed") && screen.contains("11,590.00")
                && screen.contains("Big Bazaar") && screen.contains("10,000.00 (calculated)")
                && screen.contains("Amazon") && screen.contains("9,500.00 (calculated)"));

        // "Add transaction now" opens the entry with the credit's amount on its account; saved,
        // the credit is stored and the missed one counts as added.
        info.findViewById(R.id.btAddTxn).performClick();
        ShadowLooper.idleMainLooper();
        // The entry was started for a result, which is why its result is handed back to the info
        // screen below.
        Intent add = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity entry = Robolectric.buildActivity(PFMManualTxnActivity.class, add).setup().get();
        // The credit form's "Received from" must be on screen before Save is tapped.
        ComposeScreen.textOnceShown(entry, "Received from");
        ComposeScreen.tap(entry, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        Transaction credit = mDb.getTransaction(shadowOf(entry).getResultIntent().getLongExtra("TransactionId", -1));
        assertEquals(2500.0, credit.getAmount(), 0.001);
        assertTrue(credit.isCredit());
        assertEquals(account.get_id(), credit.getAccountId());
        // Delivering the entry's result is what makes the info screen record the missed credit as
        // added.
        shadowOf(info).receiveResult(add, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
        assertTrue(db.getMissedTxn(missed.getUUID()).isTxnAdded());
    }

    /** The system delivers the bank's SMS; the service the app starts for it stores it. */
    private void receive(String body, Calendar when) throws Exception {
        // The broadcast carries the sender, body and received time; the start of WalnutService it
        // triggers is then found by its action and run.
        host.app().sendBroadcast(BankSms.received("AD-ICICIB", body, when.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
    }

    private static String day(Calendar when) {
        // English month names keep the date in the SMS text independent of the default locale.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(when.getTime());
    }

    /** JobScheduler hands the enqueued work to the service. */
    private static void runWork(JobIntentService service, Intent work) throws ReflectiveOperationException {
        // onHandleWork is protected, so it is looked up on JobIntentService and made accessible.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
    }

    /** JobIntentService keeps its enqueuers in a static map; a new process starts without it. */
    private static void forgetWorkEnqueuers() throws ReflectiveOperationException {
        // The field is static, so it is read with a null target; clearing it drops every enqueuer
        // kept from earlier tests in this JVM.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }
}
