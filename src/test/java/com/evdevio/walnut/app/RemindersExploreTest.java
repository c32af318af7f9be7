package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.WalnutAlarmManager;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.services.AlarmReceiver;
import com.evdevio.walnut.app.services.WalnutJobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersExploreTest {
    @Rule
    public AppHost host = new AppHost();

    @Before
    public void setUp() { SpendFixtures.synchronousRx(); }

    @After
    public void tearDown() { RxJavaPlugins.reset(); }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("SCREEN " + type.getSimpleName() + ":\n" + AppHost.screenText(a));
        return a;
    }

    @Test
    public void explore() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Account acc = SpendFixtures.bankAccount(db, "HDFC Bank", "1234");
        SpendFixtures.spend(db, acc, 450.0, new Date(), "Big Bazaar", host.app().getString(R.string.category_shopping), "home");
        try {
            NewReminderActivity nr = open(NewReminderActivity.class, new Intent(host.app(), NewReminderActivity.class).putExtra("Origin", "HomeLayout"));
            ((EditText) nr.findViewById(R.id.newTransactionName)).setText("Rent");
            ((EditText) nr.findViewById(R.id.newTransactionAmount)).setText("15000");
            nr.findViewById(R.id.newTransactionDone).performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("NEXTSVC " + shadowOf(host.app()).peekNextStartedService());
        } catch (Throwable t) { t.printStackTrace(); }
        try { open(ReminderViewActivity.class, ReminderViewActivity.launchIntent(host.app())); } catch (Throwable t) { t.printStackTrace(); }
        try { open(RecurringSpendsActivity.class, new Intent(host.app(), RecurringSpendsActivity.class)); } catch (Throwable t) { t.printStackTrace(); }
        try {
            WalnutAlarmManager.setupAlarms(host.app());
            ShadowAlarmManager am = shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) System.out.println("ALARM " + new Date(a.triggerAtTime) + " " + shadowOf(a.operation).getSavedIntent().getExtras());
            Intent alarm = new Intent(host.app(), AlarmReceiver.class).setAction("com.walnut.app.service.ALARM_BROADCAST").putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5004);
            WalnutAlarmManager.handleAlarmAction(alarm, host.app());
            alarm.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5013);
            WalnutAlarmManager.handleAlarmAction(alarm, host.app());
            alarm.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5006);
            WalnutAlarmManager.handleAlarmAction(alarm, host.app());
            NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) System.out.println("NOTIF " + n.extras + " -> " + shadowOf(n.contentIntent).getSavedIntent());
        } catch (Throwable t) { t.printStackTrace(); }
        try { open(SummaryActivity.class, SummaryActivity.launchIntentForDailySummary(host.app(), 0L)); } catch (Throwable t) { t.printStackTrace(); }
        try { open(SummaryActivity.class, SummaryActivity.launchIntentForWeeklySummary(host.app(), System.currentTimeMillis() - 3 * 86400000L)); } catch (Throwable t) { t.printStackTrace(); }
        try { open(NotificationsActivity.class, NotificationsActivity.launchIntent(host.app())); } catch (Throwable t) { t.printStackTrace(); }
    }
}
