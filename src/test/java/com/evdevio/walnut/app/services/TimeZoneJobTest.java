/*
 * Checks that the app's receiver for time-zone changes reschedules the daily summary alarm. The
 * test stores a summary time picked in the India zone, switches the default zone to London, and
 * finds the single app receiver that resolves ACTION_TIMEZONE_CHANGED. It then delivers the
 * broadcast to that receiver directly and runs the work the receiver enqueued through AlarmJobs.
 * setUp and tearDown save and restore the process-wide default zone, so later tests in the same
 * JVM see the zone they started with.
 */
package com.evdevio.walnut.app.services;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The phone's time zone changes: the app's receiver sets its alarms up again for the new zone. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneJobTest {

    @Rule
    public AppHost host = new AppHost();

    private TimeZone mZone;

    @Before
    public void setUp() {
        // TimeZone.setDefault changes the whole JVM, so the previous zone is kept for tearDown to
        // restore.
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Calcutta"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void aNewTimeZoneMovesTheDailySummaryToItsTimeThere() throws Exception {
        host.completedInstall();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app());
        // the daily summary at 21:30, as the settings screen stores it (a time in India)
        Calendar chosen = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        chosen.set(Calendar.HOUR_OF_DAY, 21);
        chosen.set(Calendar.MINUTE, 30);
        // The preference holds the epoch millis of that moment. Seconds and milliseconds are left
        // at whatever the current clock shows, so only the hour and minute carry meaning.
        sp.edit().putBoolean(host.app().getString(R.string.pref_key_daily_summary), true)
                .putLong(host.app().getString(R.string.pref_key_daily_summary_time), chosen.getTimeInMillis()).commit();

        // the user lands in London; Android tells the receivers that asked for it
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        Intent changed = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        // setPackage limits the query to this app's receivers, and exactly one of them must
        // declare the action.
        List<ResolveInfo> receivers = host.app().getPackageManager().queryBroadcastReceivers(
                new Intent(changed).setPackage(host.app().getPackageName()), 0);
        assertEquals(1, receivers.size());
        // The receiver is made through its no-argument constructor from the resolved class name,
        // as the system would, so the test follows whatever the manifest registers.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        AlarmJobs.forgetWorkEnqueuers();
        receiver.onReceive(host.app(), changed);
        AlarmJobs.runEnqueuedWork(changed);

        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        due.set(Calendar.HOUR_OF_DAY, 21);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // If 21:30 in London has already passed today, the next trigger is tomorrow. For example,
        // a run at 22:10 London time expects 21:30 on the following day.
        if (due.getTimeInMillis() < System.currentTimeMillis()) {
            due.add(Calendar.DATE, 1);
        }
        assertNotNull("the daily summary alarm is set", AlarmJobs.scheduled(5006));
        // The stored random offset is added in seconds. If nothing was stored, getInt returns -1
        // and the expected time is one second before 21:30.
        assertEquals(due.getTimeInMillis() + 1000L * sp.getInt("Pref-SummaryRandomSeconds", -1),
                AlarmJobs.scheduled(5006).triggerAtTime);
    }
}
