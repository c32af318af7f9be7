package com.evdevio.walnut.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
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
import com.evdevio.walnut.app.pfm.missedtxninfoscreen.MissedTxnInfoActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: a missed credit, nudged by the alarm's notification and shown on its screen. */
@RunWith(RobolectricTestRunner.class)
public class MissedTxnJobTest {

    private static final String ACTION = "com.walnut.app.service.MISSED_TXN_NOTIFICATION_ALARM_ACTION";

    @Rule
    public AppHost host = new AppHost();

    private DBHelper mDb;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mDb = host.app().getDbHelper();
    }

    @Test
    public void theAlarmNotifiesAMissedCreditAndItsScreenShowsTheGap() throws Exception {
        // The bank said 12,000 after a 500 spend that the app reckons leaves 9,500: a credit of
        // 2,500 is missing.
        Account account = SpendFixtures.bankAccount(mDb, "HDFC", "4321");
        ContentValues balance = new ContentValues();
        balance.put("balance", 12000.0);
        mDb.updateAccount(account, balance);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.DATE, -3);
        Transaction base = SpendFixtures.spend(mDb, account, 800, earlier.getTime(), "BIG BAZAAR", null, null);
        Transaction current = SpendFixtures.spend(mDb, account, 500, Calendar.getInstance().getTime(), "AMAZON", null, null);
        WalnutDatabase.getInstance(host.app()).updateMissedTxn(new MissedTxn("missed-1", MissedTxn.MISSED_TXN_CREDIT_TYPE,
                account.getUuid(), 2500, mDb.getTransaction(base.get_id()).getUUID(), mDb.getTransaction(current.get_id()).getUUID(),
                MissedTxn.MISSED_TXN_NO_STATUS, true, false, false, System.currentTimeMillis()));

        // The alarm's broadcast reaches the receiver the manifest declares, which enqueues the
        // check; JobScheduler runs it.
        Intent alarm = new Intent(ACTION);
        assertTrue(shadowOf(host.app()).getReceiversForIntent(alarm).stream()
                .anyMatch(r -> r instanceof MissedTxnNotificationAlarmReceiver));
        forgetWorkEnqueuers();
        new MissedTxnNotificationAlarmReceiver().onReceive(host.app(), alarm);
        JobScheduler jobs = (JobScheduler) host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(2003);
        assertEquals(MissedTxnNotificationAlarmJobIntentService.class.getName(), job.getService().getClassName());
        runWork(Robolectric.buildService(MissedTxnNotificationAlarmJobIntentService.class).create().get(), alarm);
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nudge = shadowOf(notifications).getNotification(5020);
        assertNotNull(nudge);
        String title = String.valueOf(nudge.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(title, title.contains("2,500") && title.contains("Credit detected") && title.contains("HDFC"));
        assertEquals(MissedTxn.MISSED_TXN_VALID, WalnutDatabase.getInstance(host.app()).getMissedTxn("missed-1").getTxnValidStatus());

        Intent tapped = shadowOf(nudge.contentIntent).getSavedIntent();
        MissedTxnInfoActivity info = open(MissedTxnInfoActivity.class, tapped);
        String screen = AppHost.screenText(info);
        assertTrue(screen, screen.contains("2,500.00 credit missed") && screen.contains("12,000.00")
                && screen.contains("Big Bazaar") && screen.contains("10,000.00 (calculated)")
                && screen.contains("Amazon") && screen.contains("9,500.00 (calculated)"));

        // Adding the missing credit starts the manual entry with its amount.
        info.findViewById(R.id.btAddTxn).performClick();
        ShadowLooper.idleMainLooper();
        Intent add = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(ManualTxnActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(2500.0, add.getDoubleExtra("Amount", 0), 0.001);
    }

    /** JobScheduler hands the enqueued work to the service. */
    private static void runWork(JobIntentService service, Intent work) throws ReflectiveOperationException {
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
    }

    /** JobIntentService keeps its enqueuers in a static map; a new process starts without it. */
    private static void forgetWorkEnqueuers() throws ReflectiveOperationException {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }
}
