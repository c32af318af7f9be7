/*
 * Drives the daily and weekly spend summaries end to end under a fixed Asia/Calcutta zone. Each
 * test first feeds spends into the app, either as bank SMS broadcasts whose queued WalnutService
 * work is run by hand, or as rows written through DBHelper fixtures. Next it sets preferences and
 * has the alarms scheduled, or fires the summary alarm through its receiver and job service. Last
 * it reads the posted notification and opens SummaryActivity from its content intent. The at
 * helper builds every expected time, so the alarm times asserted follow from the zone set in
 * setUp.
 */
package com.evdevio.walnut.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.services.AlarmJobs;
import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsActivity;
import com.evdevio.walnut.app.summary.SummaryActivity;
import com.evdevio.walnut.app.summary.services.SummaryAlarmJobIntentService;
import com.evdevio.walnut.app.summary.services.SummaryAlarmReceiver;

import org.robolectric.Robolectric;

import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Method;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the daily and weekly spend summaries, their alarms, notifications and screen. */
@RunWith(RobolectricTestRunner.class)
public class SummaryJobTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Holds the JVM-wide default zone from before the test so tearDown can put it back; otherwise
     * Asia/Calcutta would leak into later tests.
     */
    private TimeZone mZone;
    private SharedPreferences mSp;

    @Before
    public void setUp() throws Exception {
        mZone = TimeZone.getDefault();
        // Pins the zone so the day and week boundaries, the dates in the SMS text and the times
        // built by at all agree, whatever zone the machine runs in.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Calcutta"));
        SpendFixtures.synchronousRx();
        host.completedInstall();
        mSp = PreferenceManager.getDefaultSharedPreferences(host.app());
    }

    @After
    public void tearDown() {
        // Clears the global Rx hooks that setUp changed, so scheduler overrides do not carry into
        // other test classes.
        RxJavaPlugins.reset();
        TimeZone.setDefault(mZone);
    }

    @Test
    public void theDailySummaryTurnedOnInSettingsArrivesAtItsTimeAndOpensTheDaysSpends() throws Exception {
        // the bank's SMS of a spend today, after yesterday's summary: today's summary counts it
        Calendar spent = Calendar.getInstance();
        host.app().sendBroadcast(BankSms.received("AD-HDFCBK", "Rs.450.00 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(spent.getTime()) + ". Avl bal: Rs.5,000.00", spent.getTimeInMillis()));
        // The broadcast only queues a WalnutService intent; running the queued NEW_DATA intent is
        // what stores the spend before the summary reads it.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
        // the settings screen stores the switch and the picked time, then has the alarms set up again
        mSp.edit().putBoolean(host.app().getString(R.string.pref_key_daily_summary), true)
                .putLong(host.app().getString(R.string.pref_key_daily_summary_time), at(0, 21, 30).getTimeInMillis()).commit();
        WalnutApp.startServiceToSetupAlarms();
        // As with NEW_DATA, the setup request is only queued until it is run here; without this
        // step, no alarm would exist for the checks below.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("com.walnut.app.service.SETUP_ALARMS"));

        ShadowAlarmManager.ScheduledAlarm alarm = AlarmJobs.scheduled(5006);
        Calendar time = at(0, 21, 30);
        // A 21:30 that has already passed today moves to tomorrow. For example, a run at 22:10
        // expects tomorrow at 21:30:00.000.
        if (time.getTimeInMillis() < System.currentTimeMillis()) {
            time = at(1, 21, 30);
        }
        // The trigger time is the chosen time plus the stored offset in seconds. An offset of 37
        // would put it 37000 ms after 21:30:00.
        assertEquals(time.getTimeInMillis() + 1000L * mSp.getInt("Pref-SummaryRandomSeconds", -1), alarm.triggerAtTime);
        AlarmJobs.fire(alarm);

        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification summary = null;
        // Every posted notification is scanned and the last one with the expected title is kept;
        // other notifications may be posted alongside it.
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            if ("Rs450.00 spent today".equals(posted.extras.getString(Notification.EXTRA_TITLE))) {
                summary = posted;
            }
        }
        assertNotNull(summary);
        // After firing, an alarm under the same request code is still present, so the daily alarm
        // is scheduled again for its next run.
        assertTrue(AlarmJobs.scheduled(5006) != null);

        // The content intent may carry a back stack of intents; the last saved one is the screen
        // the user lands on.
        Intent[] review = shadowOf(summary.contentIntent).getSavedIntents();
        SummaryActivity screen = open(SummaryActivity.class, review[review.length - 1]);
        String text = AppHost.screenText(screen);
        // Screen text puts a label and its value on separate lines, so the label and the amount
        // are matched together.
        assertTrue(text, text.contains("Spent\nRs450"));
        assertTrue(text, text.contains("Big Bazaar"));
        // a spend of the day opens in the transaction screen
        SpendFixtures.tapRow(screen, "Big Bazaar");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PFMTransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The transaction screen draws its content after setup, so the helper waits until "Rs450"
        // appears before the text is read.
        String details = ComposeScreen.textOnceShown(Robolectric.buildActivity(PFMTransactionDetailsActivity.class, next).setup().get(), "Rs450");
        assertTrue(details, details.startsWith("Rs450\nBig Bazaar"));
    }

    @Test
    public void aNewInstallGetsTheWeeklySummaryOnSundayAndNoDailyOne() throws Exception {
        host.launch();
        // The SETUP_ALARMS intent is built and run directly here, without waiting for the app to
        // queue one.
        StartedServices.run(WalnutService.class, new Intent(host.app(), WalnutService.class).setAction("com.walnut.app.service.SETUP_ALARMS"));

        Calendar weekly = Calendar.getInstance();
        weekly.setTimeInMillis(mSp.getLong(host.app().getString(R.string.pref_key_weekly_summary_time), 0));
        assertEquals(11, weekly.get(Calendar.HOUR_OF_DAY));
        // No request under the daily alarm code is scheduled, so the daily summary stays off on a
        // new install while the weekly one is on.
        assertNull(AlarmJobs.scheduled(5006));
        Calendar sunday = at(0, 11, 0);
        // Starting from today at 11:00, days are added until the date is a Sunday that is still in
        // the future. On a Sunday at 12:00, today's 11:00 has passed, so the loop runs seven times
        // to reach the next Sunday.
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || sunday.getTimeInMillis() <= System.currentTimeMillis()) {
            sunday.add(Calendar.DATE, 1);
        }
        // the weekly alarm keeps the seconds of the moment it was set
        long late = AlarmJobs.scheduled(5013).triggerAtTime - sunday.getTimeInMillis() - 1000L * mSp.getInt("Pref-SummaryRandomSeconds", -1);
        assertTrue(String.valueOf(late), late >= 0 && late < 60000);
    }

    @Test
    public void theSummaryAlarmBroadcastPostsTheDailySummaryThatOpensTheScreen() throws Exception {
        // the summary time is midnight, so the daily summary covers yesterday; spent yesterday
        mSp.edit().putLong("Pref-Summary-Time", at(0, 0, 0).getTimeInMillis()).commit();
        // Yesterday at 21:31:00.000 is a moment inside the day that the midnight summary covers.
        Calendar spent = at(-1, 21, 31);
        host.app().sendBroadcast(BankSms.received("AD-HDFCBK", "Rs.300.00 spent on HDFC Bank Debit Card ending 1234 at CAFE COFFEE DAY on "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(spent.getTime()) + ". Avl bal: Rs.5,000.00", spent.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));

        // The first argument is the request code put in the alarm intent; the second is the
        // notification id read back afterwards.
        Notification summary = summaryAlarm(5006, 5015);
        JobScheduler jobs = (JobScheduler) host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver enqueued the work as a job under id 2002, which targets
        // SummaryAlarmJobIntentService.
        assertEquals(SummaryAlarmJobIntentService.class.getName(), jobs.getPendingJob(2002).getService().getClassName());
        assertEquals("Rs300.00 spent today", summary.extras.getString(Notification.EXTRA_TITLE));
        Intent[] review = shadowOf(summary.contentIntent).getSavedIntents();
        SummaryActivity screen = open(SummaryActivity.class, review[review.length - 1]);
        String text = AppHost.screenText(screen);
        assertTrue(text, text.contains("Spent\nRs300"));
        assertTrue(text, text.contains("Cafe Coffee Day"));
        // the first daily summary introduces itself shortly after it opens
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String intro = AppHost.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(intro, intro.contains(host.app().getString(R.string.daily_summary_intro_dialog_title)));
    }

    @Test
    public void theWeeklySummaryAlarmTotalsTheWeekJustEndedAndSeeAllListsThatWeek() throws Exception {
        // spent in the last full week, and at the start of this week
        DBHelper db = WalnutApp.getInstance().getDbHelper();
        Account account = SpendFixtures.bankAccount(db, "HDFC", "1234");
        // The calendar uses the US locale, whose week starts on Sunday, for the week arithmetic
        // below.
        Calendar day = Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setTimeToBeginningOfWeek(day);
        // A 99 spend at the start of the current week, which the summary of the week just ended
        // must leave out.
        SpendFixtures.spend(db, account, 99, day.getTime(), "AMAZON", "shopping", null);
        // Six days before this week's start falls in the previous week. The 500 spend two days
        // later is four days before the start, still in that week. The week just ended therefore
        // totals 1000 + 500 = 1,500.
        day.add(Calendar.DATE, -6);
        SpendFixtures.spend(db, account, 1000, day.getTime(), "BIG BAZAAR", "shopping", null);
        day.add(Calendar.DATE, 2);
        SpendFixtures.spend(db, account, 500, day.getTime(), "CAFE COFFEE DAY", "food", null);

        Notification summary = summaryAlarm(5013, 5014);
        assertEquals("Rs1,500.00 spent this week", summary.extras.getString(Notification.EXTRA_TITLE));
        Intent[] review = shadowOf(summary.contentIntent).getSavedIntents();
        SummaryActivity screen = open(SummaryActivity.class, review[review.length - 1]);
        assertTrue(AppHost.screenText(screen), AppHost.screenText(screen).contains("Spent\nRs1,500"));
        // "See all" of the top spends lists the summary's week, not the month
        SpendFixtures.tapRow(screen, "See all");
        // The started intent from "See all" is opened as the list screen. It must hold the two
        // spends of last week but not the 99 one from this week.
        String list = AppHost.screenText(open(TxnListActivity.class, shadowOf(screen).getNextStartedActivity()));
        assertTrue(list, list.contains("Big Bazaar") && list.contains("Cafe Coffee Day") && !list.contains("Amazon"));
    }

    /** The alarm's broadcast reaches SummaryAlarmReceiver, which enqueues the summary work; the work runs and posts. */
    private Notification summaryAlarm(int requestCode, int notificationId) throws Exception {
        // The intent carries the action and request-code extra that SummaryAlarmReceiver reads to
        // pick the daily or weekly summary.
        Intent alarm = new Intent(host.app(), SummaryAlarmReceiver.class).setAction("com.walnut.app.service.ALARM_BROADCAST")
                .putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", requestCode);
        // The receiver is called directly; it only enqueues the job, so no work has run yet at
        // this point.
        new SummaryAlarmReceiver().onReceive(host.app(), alarm);
        SummaryAlarmJobIntentService service = Robolectric.buildService(SummaryAlarmJobIntentService.class).create().get();
        // onHandleWork is not public, so it is reached by reflection. Calling it with the same
        // alarm intent runs the summary work on this thread, without going through the job
        // scheduler.
        Method work = SummaryAlarmJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, alarm);
        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under the given id, or null if the work posted nothing
        // there.
        return shadowOf(notifications).getNotification(notificationId);
    }

    /**
     * Returns today shifted by days, at the given hour and minute with seconds and milliseconds
     * zeroed. Calendar.add rolls months and years, so at(-1, 21, 31) on the 1st gives the last day
     * of the previous month at 21:31:00.000.
     */
    private static Calendar at(int days, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    @Test
    public void aMissingWeeklySummaryAlarmIsSetAgainWhenTheNextSmsIsHandled() throws Exception {
        // the weekly summary is on (its default) and its alarm is gone, as after a reboot
        assertNull(AlarmJobs.scheduled(5013));
        Calendar spent = Calendar.getInstance();
        host.app().sendBroadcast(BankSms.received("AD-HDFCBK", "Rs.450.00 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(spent.getTime()) + ". Avl bal: Rs.5,000.00", spent.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));

        // Handling the SMS alone has put the weekly alarm back; no settings change or setup
        // request was made in this test.
        assertNotNull(AlarmJobs.scheduled(5013));
    }
}
