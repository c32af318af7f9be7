package com.evdevio.walnut.app.services;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The phone's time zone changes: the system's broadcast has the app set its alarms again, at the new zone's times. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneChangeJobTest {

    @Rule
    public AppHost host = new AppHost();

    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void theWeeklySummaryAlarmIsSetForSundayMorningInTheNewZone() throws Exception {
        host.completedInstall();
        // the weekly summary at 11:00, as the app keeps it (a time read in India's zone)
        Calendar eleven = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        eleven.set(Calendar.HOUR_OF_DAY, 11);
        eleven.set(Calendar.MINUTE, 0);
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putLong(host.app().getString(R.string.pref_key_weekly_summary_time), eleven.getTimeInMillis()).commit();
        assertNull(AlarmJobs.scheduled(5013));

        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        AlarmJobs.forgetWorkEnqueuers();
        Intent changed = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        host.app().sendBroadcast(changed);
        ShadowLooper.idleMainLooper();
        AlarmJobs.runEnqueuedWork(new Intent(changed).putExtra("jobId", 8));

        // the app spreads its summaries over a few minutes by its own random seconds
        int spread = PreferenceManager.getDefaultSharedPreferences(host.app()).getInt("Pref-SummaryRandomSeconds", -1);
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(AlarmJobs.scheduled(5013).triggerAtTime - 1000L * spread);
        assertEquals(Calendar.SUNDAY, alarm.get(Calendar.DAY_OF_WEEK));
        assertEquals(11, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
    }
}
