/*
 * Schedules one-shot alarms for weekly and daily spend summaries, bill due reminders, LOC EMI
 * reminders and event reminders, and builds the notification each alarm shows when it fires. Each
 * setupNext method works out the next fire time from preferences or database rows and registers a
 * broadcast PendingIntent to AlarmReceiver, carrying a request-code extra equal to the
 * PendingIntent's own request code. When the alarm fires, handleAlarmAction reads that extra and
 * dispatches to a handler, which shows a SummaryNotification and then calls its own setupNext
 * method, because alarms registered with AlarmManager.set fire only once. Reusing the same request
 * code with FLAG_UPDATE_CURRENT makes each kind of alarm replace its earlier instance instead of
 * adding another. State is shared only through default SharedPreferences and the DBHelper from the
 * WalnutApp singleton.
 */
package com.evdevio.walnut.app.components;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evdevio.walnut.app.BillReviewActivity;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.ReminderViewActivity;
import com.evdevio.walnut.app.summary.SummaryActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.services.AlarmReceiver;
import com.evdevio.walnut.app.services.WalnutService;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static methods and a log tag and keeps nothing between calls, so every method rereads
 * preferences and the database each time it runs.
 */
public class WalnutAlarmManager {

    private static final String TAG = "WalnutAlarmManager";

    /**
     * Sets or cancels the weekly summary alarm under request code 5013 and returns true only when
     * an alarm was set. When the weekly summary preference is off (it defaults to on), the
     * matching PendingIntent is cancelled. Otherwise the alarm goes off at the configured hour and
     * minute on Sunday, or on Saturday when the remote-config summary type preference equals 4. It
     * is moved a week ahead if that time has passed, then shifted by
     * Util.getRandomSecondsForSummary.
     */
    public static boolean setupNextWeeklySummaryAlarm(Context context) {

        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Calendar defaultDueDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        // The preference holds an epoch-millisecond timestamp. Only its hour and minute, read in
        // the Asia/Calcutta zone, are used below, and they are written into cal, which uses the
        // device's default zone.
        defaultDueDate.setTimeInMillis(pref.getLong(context.getString(R.string.pref_key_weekly_summary_time), 22));

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "Could not get AlarmManager system service");
            return false;
        }
        // handleAlarmAction switches on this action and request-code extra. The cancel branch
        // builds the same intent so that its PendingIntent equals the scheduled one and cancel can
        // find it.
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.setAction("com.walnut.app.service.ALARM_BROADCAST");
        myIntent.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5013);

        if (!pref.getBoolean(context.getString(R.string.pref_key_weekly_summary), true)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 5013, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            Log.i(TAG, " ##### Summary Alarm cancelled 5013");
            return false;
        }

        // Seconds and milliseconds stay as they were at the current instant. The daily alarm
        // zeroes them.
        cal.set(Calendar.HOUR_OF_DAY, defaultDueDate.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, defaultDueDate.get(Calendar.MINUTE));

        long summaryStatType = pref.getLong("Pref-SummaryStatRemoteConfig", -1);
        int summaryDay = Calendar.SUNDAY;
        if (summaryStatType == 4) {
            summaryDay = Calendar.SATURDAY;
        }
        // Setting DAY_OF_WEEK moves the date within the current calendar week, so it can land
        // before or after today depending on the locale's first day of the week. The past-time
        // check below handles either case.
        cal.set(Calendar.DAY_OF_WEEK, summaryDay);

        // Example: on a Sunday at 23:00 with a 22:00 setting, cal is today at 22:00, which has
        // passed. One week is added and the day is set again, giving next Sunday at 22:00.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(Calendar.WEEK_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_WEEK, summaryDay);
        }
        Log.i(TAG, " ##### Weekly Summary Alarm set 5013 for : " + cal.getTime());

        //adding random time to summary
        Log.i(TAG, "WEEKLY SUMMARY::before weekly summary at  : "+cal.getTime());
        // The jitter is added after the past-time check, so that check compares the time before
        // the shift.
        int randomSecondsToAdd = Util.getRandomSecondsForSummary(pref);
        cal.add(Calendar.SECOND, randomSecondsToAdd);
        Log.i(TAG, "WEEKLY SUMMARY::setup weekly summary at  : "+cal.getTime());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 5013, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC uses wall-clock time and does not wake the device. Registering an equal
        // PendingIntent replaces the earlier alarm, so repeated calls leave a single weekly alarm.
        alarmManager.set(AlarmManager.RTC, cal.getTime().getTime(), pendingIntent);
        return true;
    }

    /**
     * Sets or cancels the daily summary alarm under request code 5006 and returns true only when
     * an alarm was set. Unlike the weekly summary, this one is off unless the preference has been
     * turned on. The fire time is today at the configured hour and minute with seconds zeroed, or
     * the same time tomorrow if that has passed, plus the random summary offset.
     */
    public static boolean setupNextSummaryAlarm(Context context) {

        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Calendar defaultDueDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        // As in the weekly alarm, only the hour and minute of the stored timestamp are used, read
        // in the Asia/Calcutta zone.
        defaultDueDate.setTimeInMillis(pref.getLong(context.getString(R.string.pref_key_daily_summary_time), 22));

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "Could not get AlarmManager system service");
            return false;
        }
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.setAction("com.walnut.app.service.ALARM_BROADCAST");
        myIntent.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5006);

        if (!pref.getBoolean(context.getString(R.string.pref_key_daily_summary), false)) {
            // The cancel branch must use the same request code and intent as the set branch;
            // otherwise cancel would not match the pending alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 5006, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            Log.i(TAG, " ##### Summary Alarm cancelled 5006");
            return false;
        }
        Log.i(TAG, " ##### Summary duration daily");

        Log.d(TAG, "#### DAY: "+defaultDueDate.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.HOUR_OF_DAY, defaultDueDate.get(Calendar.HOUR_OF_DAY));

        cal.set(Calendar.MINUTE, defaultDueDate.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Example: set for 21:30 and called at 22:00, today's 21:30 has passed, so the alarm moves
        // to tomorrow at 21:30. Called at 20:00, today's 21:30 is kept.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            Log.i(TAG, " ##### Adding a day to Summary Alarm");
            cal.add(Calendar.DATE, 1);
        }

        //adding random time to summary
        Log.i(TAG, "DAILY SUMMARY:: before at  : "+cal.getTime());
        int randomSecondsToAdd = Util.getRandomSecondsForSummary(pref);
        cal.add(Calendar.SECOND, randomSecondsToAdd);
        Log.i(TAG, "DAILY SUMMARY::setup daily summary at  : "+cal.getTime());

        Log.i(TAG, " ##### Daily Summary Alarm set 5006 for : " + cal.getTime());
        // The alarm for request code 5006 fires handleSummaryAlarmAction, which calls this method
        // again to arm the next day.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5006, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, cal.getTime().getTime(), pendingIntent);
        return true;
    }


    /**
     * Finds the earliest upcoming bill reminder among stored statements and registers it under
     * request code 5004. Returns false when there are no statements, none qualify, or AlarmManager
     * is unavailable. Each reminder is at 09:00, moved earlier by the advance-reminder preference
     * (default 2 days) when that earlier time is still in the future.
     */
    public static boolean setupNextBillAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        int reminderDays = pref.getInt(context.getString(R.string.pref_advance_reminder), 2);
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY,0);
        startDate.set(Calendar.MINUTE,0);
        startDate.set(Calendar.SECOND,0);
        startDate.set(Calendar.MILLISECOND,0);

        Calendar now = Calendar.getInstance();

        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();
        // Today's midnight is passed as one of the date arguments. Each element of the result is
        // cast to Statement in the loop below.
        ArrayList<ShortSms> statements = dbHelper.getStatementsIncludeDeleted(null, null, startDate.getTime(), null, true);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "Could not get AlarmManager system service");
            return false;
        }
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.setAction("com.walnut.app.service.ALARM_BROADCAST");
        myIntent.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5004);


        Calendar alarmReminder = null;

        if (statements != null && statements.size() > 0) {
            for (ShortSms sms: statements) {
                Statement stmt = (Statement)sms;
                // Types 5 and 6 never get a reminder. handleBillAlarmAction skips the same two
                // types, so scheduling and display agree on which bills count.
                if (stmt.getStmtType() == 6 ||
                        stmt.getStmtType() == 5) {
                    continue;
                }

                Log.d(TAG, "Bill - " +stmt.getCategory()+":"+stmt.getDueDate());

                // Skip if the reminder time on the due date has already passed
                Calendar dueToday = Calendar.getInstance();
                // The reminder hour is fixed at 09:00 on the due date, whatever time of day the
                // due date itself holds.
                dueToday.setTime(stmt.getDueDate());
                dueToday.set(Calendar.HOUR_OF_DAY, 9);
                dueToday.set(Calendar.MINUTE, 0);
                dueToday.set(Calendar.SECOND,0);
                dueToday.set(Calendar.MILLISECOND,0);

                if (dueToday.before(now)) {
                    continue;
                }

                // Example with reminderDays 2 and a due date on the 10th: at the 7th 12:00, the
                // 8th at 09:00 is still ahead, so the early reminder is kept. At the 9th 10:00,
                // the 8th at 09:00 has passed, so the date moves back to the 10th at 09:00. At the
                // 10th 10:00, the check above has already skipped the bill.
                dueToday.add(Calendar.DATE,-1*reminderDays);
                if (!dueToday.after(now)) {
                    dueToday.add(Calendar.DATE, reminderDays);
                    Log.d(TAG,"Actual bill reminder for " +stmt.getCategory()+":"+dueToday.getTime());
                }
                else {
                    Log.d(TAG,"Early bill reminder for " +stmt.getCategory()+":"+dueToday.getTime());
                }

                // The first qualifying statement seeds the minimum. Later ones replace it only
                // when strictly earlier.
                if (alarmReminder == null) {
                    alarmReminder = dueToday;
                    continue;
                }

                // Keep the earliest reminder
                if (dueToday.before(alarmReminder)) {
                    alarmReminder = dueToday;
                }
            }

            // When statements exist but none qualify, nothing is scheduled and no earlier 5004
            // alarm is cancelled. Control falls through to return false.
            if (alarmReminder != null) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, 5004, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.RTC, alarmReminder.getTime().getTime(), pendingIntent);
                Log.i(TAG, " ##### Bill Alarm set 5004 for : " + alarmReminder.getTime());
                return true;
            }
        }
        Log.i(TAG, " ##### No Bill Alarm set 5004");
        return false;
    }

    /**
     * Schedules the earliest upcoming LOC EMI reminder under request code 5016, using the same
     * 09:00 and advance-days rule as bill reminders. Draw-downs are queried for a window from the
     * start of today to the end of the day 60 days ahead. Returns false when nothing qualifies or
     * AlarmManager is unavailable.
     */
    public static boolean setupNextLOCBillAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        int reminderDays = pref.getInt(context.getString(R.string.pref_advance_reminder), 2);
        Calendar localCal = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfDay(localCal);
        Calendar startDate = localCal;
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.DAY_OF_YEAR, 60);
        Util.DateTimeUtil.setTimeToEndofDay(endDate);
        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();
        ArrayList<LoanDrawDown> locDrawDownItems = dbHelper.getSuccessfulDrawDown(startDate.getTime(),endDate.getTime(),true);

        // The result is used directly without a null check, unlike most other queries in this
        // class.
        if (locDrawDownItems.size() == 0) {
            return false;
        }

        Calendar previousDueDate = null;
        Calendar today = Calendar.getInstance();

        for (LoanDrawDown drawDown: locDrawDownItems) {
            if (drawDown.getLoanEmiList() != null && !drawDown.getLoanEmiList().isEmpty()) {
                // Only the first EMI in each draw-down's list is considered here.
                // handleLOCBillAlarmAction, by contrast, shows a notification for every valid EMI
                // in its window.
                LoanEMI loanEmi = drawDown.getLoanEmiList().get(0);
                Calendar dueDate = Calendar.getInstance();
                dueDate.setTimeInMillis(loanEmi.getDueDate());
                dueDate.set(Calendar.HOUR_OF_DAY, 9);
                dueDate.set(Calendar.MINUTE, 0);
                dueDate.set(Calendar.SECOND,0);
                dueDate.set(Calendar.MILLISECOND,0);

                // LOC DUE bill reminder window has passed. So continue
                if (dueDate.before(today)) {
                    continue;
                }

                // Example with reminderDays 2: an EMI due on the 20th gives the 18th at 09:00 if
                // that is still ahead. Otherwise it gives the 20th at 09:00. The check just above
                // already skipped EMIs whose 09:00 due time has passed.
                dueDate.add(Calendar.DATE,-1*reminderDays);
                if (!dueDate.after(today)) {
                    dueDate.add(Calendar.DATE, reminderDays);
                    Log.d(TAG,"Actual LOC bill reminder for " +drawDown.getName()+":"+dueDate.getTime()+" today : " + today.getTime());
                }
                else {
                    Log.d(TAG,"Early LOC bill reminder for " +drawDown.getName()+":"+dueDate.getTime()+" today : " + today.getTime());
                }

                if (previousDueDate == null) {
                     previousDueDate = dueDate;
                 } else {
                     // Keep the earliest reminder
                     if (dueDate.before(previousDueDate)) {
                        previousDueDate = dueDate;
                     }
                 }
            }
        }
        if (previousDueDate != null) {
            // AlarmManager is only looked up once a reminder exists, so a missing service makes
            // the method return false only in that case.
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.setAction("com.walnut.app.service.ALARM_BROADCAST");
            myIntent.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5016);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 5016, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC, previousDueDate.getTimeInMillis(), pendingIntent);
            Log.i(TAG, " ##### LOC Bill Alarm set 5016 for : " + previousDueDate.getTime());
            return true;
        }

        return false;
    }

    /**
     * Schedules one alarm, under request code 5005, for the event whose reminder time comes first.
     * It stores that event's UUID in the intent so handleEventAlarmAction can load it. Returns
     * false when there are no events, none qualify, or AlarmManager is unavailable.
     */
    public static boolean setupNextEventAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "Could not get AlarmManager system service");
            return false;
        }
        Calendar currentTime = Calendar.getInstance();

        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.setAction("com.walnut.app.service.ALARM_BROADCAST");
        myIntent.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5005);

        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();
        // The current time is passed as a date argument. Each element is cast to Event in the loop
        // below.
        ArrayList<ShortSms> events = dbHelper.getEvents(null, null, currentTime.getTime(), null, true);
        if (events == null || events.size() <= 0) {
            return false;
        }

        Calendar closeEvent = null;
        long currentTimeMillis = currentTime.getTimeInMillis();
        long closeAlarmTimeMillis = 0;
        String closeEventUUID = null;

        for (ShortSms sms: events) {
            Event ev = (Event)sms;
            long dueTime = ev.getDueDate().getTime();
            long eventReminderTimeSpan = ev.getEventReminderTimeSpan();
            // A negative reminder span means no reminder is wanted. The span is in milliseconds:
            // an event due at 18:00 with a span of 7,200,000 gives an alarm at 16:00.
            if (eventReminderTimeSpan < 0) {
                continue;
            }
            long alarmTime = dueTime - eventReminderTimeSpan;
            // Events whose reminder time has already passed, and events marked as having no time
            // of day, are skipped.
            if (alarmTime < currentTimeMillis || ev.hasNoEventTime()) {
                continue;
            }
            // The comparison is strict, so when two events share a reminder time, the one seen
            // first is kept.
            if (closeEvent == null || (alarmTime < closeAlarmTimeMillis)) {
                closeAlarmTimeMillis = alarmTime;
                closeEvent = Calendar.getInstance();
                closeEvent.setTimeInMillis(alarmTime);
                closeEventUUID = ev.getEventUUID();
            }
        }

        if (closeEvent == null) {
            return false;
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so the alarm always carries the UUID of the event chosen here.
        myIntent.putExtra("walnut.service.WALNUT_EXTRAS_EVENT_UUID", closeEventUUID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 5005, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, closeAlarmTimeMillis, pendingIntent);

        Log.i(TAG, " ##### Event Alarm set 5005 for : " + new Date(closeAlarmTimeMillis));

        return true;
    }

    /**
     * Calls each scheduler in turn and ignores their results, so a false return or a skipped alarm
     * in one does not stop the others.
     */
    public static void setupAlarms(Context context) {
        setupNextWeeklySummaryAlarm(context);
        setupNextSummaryAlarm(context);
        setupNextBillAlarm(context);
        setupNextLOCBillAlarm(context);
        setupNextEventAlarm(context);
    }

    /**
     * Builds and shows the weekly summary notification under ID 5014, then arms the next weekly
     * alarm. Last week's spend total is compared with the week before it to choose the title. The
     * message is replaced by SMS counts when the app is the default SMS app with prioritizing
     * status 2. A chart image of the week's and month's spends is attached.
     */
    private static void handleWeeklySummaryAlarmAction(Context context) {
        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();
        NumberFormat currencyNumberFormat = app.getCurrencyNumberFormat();
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        Log.i(TAG, "##### WEEKLY SUMMARY PENDING ALARM 5013");

        SummaryNotification summaryNotification =
                new SummaryNotification(context,"Walnut Weekly Summary",
                        null,null, R.drawable.ic_logo,null, "1009");


        // weekEndCal moves back one week from now and then to the end of that week, which makes it
        // the end of the previous complete week.
        Calendar weekEndCal = Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(pref, weekEndCal);
        weekEndCal.add(Calendar.WEEK_OF_YEAR,-1);
        Util.DateTimeUtil.setTimeToEndOfWeek(weekEndCal);

        // weekStartCal takes weekEndCal's instant and moves to the start of the same week, so the
        // two calendars bound one full week.
        Calendar weekStartCal=  Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(pref, weekStartCal);
        weekStartCal.setTime(weekEndCal.getTime());
        Util.DateTimeUtil.setTimeToBeginningOfWeek(weekStartCal);

        Log.d(TAG,"mStart:"+weekStartCal.getTime()+" mEnd:"+weekEndCal.getTime());
        double weekTotal = dbHelper.getTransactionsTotal(null, null, weekStartCal.getTime(), weekEndCal.getTime());

        // Despite their names, these two calendars bound the week before weekStartCal, which is
        // the comparison week for lastWeekTotal.
        Calendar yesterdayDayEndCal = Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(pref, yesterdayDayEndCal);
        yesterdayDayEndCal.setTime(weekStartCal.getTime());
        yesterdayDayEndCal.add(Calendar.WEEK_OF_YEAR,-1);
        Util.DateTimeUtil.setTimeToEndOfWeek(yesterdayDayEndCal);

        Calendar yesterdayDayStartCal=  Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(pref, yesterdayDayStartCal);
        yesterdayDayStartCal.setTime(yesterdayDayEndCal.getTime());
        Util.DateTimeUtil.setTimeToBeginningOfWeek(yesterdayDayStartCal);

        double lastWeekTotal = dbHelper.getTransactionsTotal(null,null,yesterdayDayStartCal.getTime(),yesterdayDayEndCal.getTime());

        Log.d(TAG,"yesterdayDayStart:"+yesterdayDayStartCal.getTime()+" yesterdayDayEnd:"+yesterdayDayEndCal.getTime());

        Log.d(TAG,"lastWeekTotal:"+lastWeekTotal+" weekTotal:"+weekTotal);

        String title = context.getString(R.string.millipop_trend_status_default);
        String message = context.getString(R.string.millipop_trend_count_status_default);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        String eventName = "";
        int value = 0;

        if (lastWeekTotal > 0 && weekTotal > 0) {
            // The change is a fraction. With lastWeekTotal 1000 and weekTotal 1500 it is 0.5,
            // which the percent format shows as a 50% increase.
            double percentageChange = (weekTotal - lastWeekTotal) / lastWeekTotal;

            String changeString = "1000%";
            String changePercentageString;
            // A rise of 1000 percent or more shows as "> 1000%" instead of a formatted value.
            // Example: 1000 to 12000 is a change of 11, which is 1100 percent.
            if ((percentageChange * 100) < 1000) {
                NumberFormat numberFormat = app.getPercentNumberFormat();
                changePercentageString = numberFormat.format(Math.abs(percentageChange));
            } else {
                if (percentageChange > 0) {
                    changePercentageString = "> " + changeString;
                } else {
                    changePercentageString = "< " + changeString;
                }
            }

            // Example: 1000 to 1004 is a change of 0.004, which rounds to 0 percent. The title
            // then shows the week total, as when there is no earlier week.
            long roundedPercent = Math.round(percentageChange * 100);
            if (roundedPercent == 0) {
                String roundedWeekTotalString = currencyNumberFormat.format(weekTotal);
                title = context.getString(R.string.millipop_trend_status_zero_change, roundedWeekTotalString);
            } else if (percentageChange > 0) {
                title = context.getString(R.string.millipop_trend_status_increase, changePercentageString);
            } else {
                title = context.getString(R.string.millipop_trend_status_decrease, changePercentageString);
            }
            value = 1;
            eventName = "Spends";
        } else if (weekTotal > 0) {
            String weekTotalString = currencyNumberFormat.format(weekTotal);
            title = context.getString(R.string.millipop_trend_status_zero_change, weekTotalString);

            value = 1;
            eventName = "Spends";
        } else if (weekTotal == 0) {
            message = "\uD83D\uDE0E";
            value = 0;
            eventName = "No spends";
        } else { // negative total
            value = 0;
            eventName = "No spends";
        }

        // Only as default SMS app with prioritizing status 2 is the message replaced by counts
        // over the same week. Example: 3 transactions, 0 unread and 2 spam give "3 new spends, 2
        // spam SMS blocked". When every count is zero, the earlier message stays.
        if (SmsUtil.isDefaultSmsApp(context) && SmsUtil.getPrioritizingStatus(pref) == 2) {
             String summaryString = "";

            int smsCnt = dbHelper.getTransactionCount(null, null, weekStartCal.getTime(), weekEndCal.getTime());
            int unreadCnt = dbHelper.getUnreadCnt(ShortSms.getPriorityThreshold(context), null, true, weekStartCal.getTime(), weekEndCal.getTime());
            int spamCnt = dbHelper.getSpamCount(context, weekStartCal.getTime(), weekEndCal.getTime());

            if (smsCnt > 0 ) {
                summaryString += smsCnt + " new " + ((smsCnt > 1) ? "spends" : "spend");
            }
            if (unreadCnt > 0) {
                if (!TextUtils.isEmpty(summaryString)) {
                    summaryString += ", ";
                }
                summaryString += unreadCnt + " unread SMS";
            }
            if (spamCnt > 0) {
                if (!TextUtils.isEmpty(summaryString)) {
                    summaryString += ", ";
                }
                summaryString += spamCnt + " spam SMS blocked";
            }
            if (!TextUtils.isEmpty(summaryString)) {
                message = summaryString;
            }
        }

        summaryNotification.updateTitle(title);

        //Firebase and BackgroundStats events
        app.sendBackgroundStatsHit("WeeklySummaryNotification", eventName, (long) weekTotal);

        // value is 1 when there was spending this week and 0 otherwise. The same number goes to
        // SummaryActivity as the eventValue extra.
        Bundle firebaseParams = new Bundle();
        firebaseParams.putInt("value", value);
        app.sendFirebaseEvent("WeeklySummaryNotification", firebaseParams);

        inboxStyle.addLine(message);
        summaryNotification.setMessage(message);
        summaryNotification.setSummaryMessage(message);

        // REVIEW and tapping the notification both open SummaryActivity for the week starting at
        // weekStartCal, with its parent stack. FLAG_CANCEL_CURRENT makes a fresh PendingIntent
        // each time.
        Intent summaryActivityIntent = SummaryActivity.launchIntentForWeeklySummary(context,weekStartCal.getTimeInMillis());
        summaryActivityIntent.putExtra("eventValue", value);
        PendingIntent contentIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(summaryActivityIntent)
                .getPendingIntent(5014, PendingIntent.FLAG_CANCEL_CURRENT);

        summaryNotification.addAction(R.drawable.ic_done, "REVIEW", contentIntent);
        // Add Later button that cancels the notification
        Intent intent = new Intent(context, WalnutService.class);
        // WalnutService receives this ID with the cancel action. It matches the notification ID
        // set below, which lets LATER dismiss this notification.
        intent.putExtra("NotificationId", 5014);
        intent.setAction("walnut.service.CancelNotification");
        // The daily summary builds an equal intent with the same request code, -1. The system
        // therefore returns one shared PendingIntent, and FLAG_UPDATE_CURRENT puts the latest
        // NotificationId extra into it.
        PendingIntent cancelNotificationIntent = PendingIntent.getService(context, -1,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        summaryNotification.addAction(R.drawable.ic_close, "LATER", cancelNotificationIntent);

        // The screen width is needed because the chart image is measured to the display width
        // minus 40dp.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wManager.getDefaultDisplay().getMetrics(metrics);

        Calendar monthStartCal = Calendar.getInstance();
        // The month runs from the first day at the start of the day to the last day at the end of
        // the day, whatever the current day of the month.
        monthStartCal.set(Calendar.DAY_OF_MONTH, monthStartCal.getActualMinimum(Calendar.DAY_OF_MONTH));
        Util.DateTimeUtil.setTimeToBeginningOfDay(monthStartCal);
        Calendar monthEndCal = Calendar.getInstance();
        monthEndCal.set(Calendar.DAY_OF_MONTH, monthEndCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Util.DateTimeUtil.setTimeToEndofDay(monthEndCal);
        double monthSpend = dbHelper.getTotalSpends(monthStartCal.getTime(),monthEndCal.getTime());

        View summaryImageView = WalnutResourceFactory.getDialySummaryImage(
                context,
                context.getResources().getColor(R.color.orangeDark),
                3000,//maxLevel
                weekTotal,
                monthSpend, // Monthly Spends
                "This Week");

        // The view is never attached to a window, so it must be measured at exact sizes and laid
        // out before drawing. Above API level M the height is 130dp; otherwise it is 180dp.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            summaryImageView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels - (int)(Util.dpToPx(context, 40)),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(Util.dpToPx(context, 130)), View.MeasureSpec.EXACTLY));
        } else {
            summaryImageView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels - (int)(Util.dpToPx(context, 40)),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(Util.dpToPx(context, 180)), View.MeasureSpec.EXACTLY));
        }

        // The bitmap takes the measured size, so measure must run before this line.
        Bitmap returnedBitmap = Bitmap.createBitmap(summaryImageView.getMeasuredWidth(),
                summaryImageView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
        // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        // draw the view on the canvas
        summaryImageView.layout(0, 0, summaryImageView.getMeasuredWidth(), summaryImageView.getMeasuredHeight());
        summaryImageView.draw(canvas);

        summaryNotification.setContentIntent(contentIntent);
        summaryNotification.setNotificationId(5014);
        summaryNotification.setAlert(true);
        summaryNotification.setPicture(returnedBitmap);
        summaryNotification.show();

        // The alarm that triggered this handler has been used up, so the next weekly one is armed
        // here.
        setupNextWeeklySummaryAlarm(context);
    }

    /**
     * Builds and shows the daily summary notification under ID 5015, then arms the next daily
     * alarm. The title gives spending from yesterday at the configured summary time through the
     * end of today. The message gives the month's total spend, or the SMS counts when the app is
     * the default SMS app with prioritizing status 2.
     */
    private static void handleSummaryAlarmAction(Context context) {
        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();
        NumberFormat currencyNumberFormat = app.getCurrencyNumberFormat();
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        Log.i(TAG, "##### SUMMARY PENDING ALARM 5006");

        long summaryStatTypeValue = pref.getLong("Pref-SummaryStatRemoteConfig", -1);
        // With remote-config summary type 5, no daily notification is shown on Sundays. Only the
        // next alarm is armed.
        if (summaryStatTypeValue == 5) {
            Calendar now = Calendar.getInstance();
            if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                setupNextSummaryAlarm(context);
                return;
            }
        }

        Calendar defaultDueDate = Calendar.getInstance();
        // This read uses the device's default zone, unlike the schedulers, which read the same
        // preference in Asia/Calcutta.
        defaultDueDate.setTimeInMillis(pref.getLong(context.getString(R.string.pref_key_daily_summary_time), 22));

        Calendar startMonthDate = Calendar.getInstance();
        startMonthDate.setTimeInMillis(System.currentTimeMillis());
        String monthName = startMonthDate.getDisplayName(Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        startMonthDate.set(Calendar.HOUR_OF_DAY, defaultDueDate.get(Calendar.HOUR_OF_DAY));
        startMonthDate.set(Calendar.MINUTE, defaultDueDate.get(Calendar.MINUTE));
        startMonthDate.set(Calendar.SECOND, 0);
        startMonthDate.set(Calendar.MILLISECOND, 0);

        SummaryNotification summaryNotification =
                new SummaryNotification(context,"Walnut Daily Summary",
                        null,null, R.drawable.ic_logo,null, "1009");

        // Despite its name, startMonthDate is yesterday at the configured summary hour and minute.
        startMonthDate.add(Calendar.DATE,-1);//previous day

        Log.d(TAG, "#### Summary start date : "+startMonthDate.getTime());

        Calendar dayEndCal =  Calendar.getInstance();
        Util.DateTimeUtil.setTimeToEndofDay(dayEndCal);

        // Example: with a 21:00 setting and the alarm firing on Tuesday, the spend is summed from
        // Monday 21:00 to Tuesday end of day.
        double todaySpends = dbHelper.getTotalSpends(startMonthDate.getTime(),dayEndCal.getTime());


        StringBuilder summaryString = new StringBuilder();
        int value = 0;

        // bitDaily controls the " today" suffix in the title and is false only for summary type 5.
        summaryStatTypeValue = pref.getLong("Pref-SummaryStatRemoteConfig", -1);
        boolean bitDaily = true;
        if (summaryStatTypeValue == 5) {
            bitDaily = false;
        }

         // Example: a sum of 450 gives "₹450 spent today" if the currency format uses the rupee
         // sign. Zero or a negative sum gives "No spends today".
         if (todaySpends  <= 0) {
             summaryNotification.updateTitle(new StringBuilder().append("No spends").append(bitDaily?" today":"").toString());
             value = 0;
         } else {
             summaryNotification.updateTitle(new StringBuilder().append(currencyNumberFormat.format(todaySpends)).append(" spent").append(bitDaily?" today":"").toString());
             value = 1;
         }
        Bundle firebaseParams = new Bundle();
        firebaseParams.putInt("value", value);
        app.sendFirebaseEvent("DailySummaryNotification", firebaseParams);

        Calendar monthStartCal = Calendar.getInstance();
        monthStartCal.set(Calendar.DAY_OF_MONTH, monthStartCal.getActualMinimum(Calendar.DAY_OF_MONTH));
        Util.DateTimeUtil.setTimeToBeginningOfDay(monthStartCal);
        Calendar monthEndCal = Calendar.getInstance();
        monthEndCal.set(Calendar.DAY_OF_MONTH, monthEndCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Util.DateTimeUtil.setTimeToEndofDay(monthEndCal);
        double totalSpends = dbHelper.getTotalSpends(monthStartCal.getTime(),monthEndCal.getTime());

        // A month total of -1 leaves the message empty.
        if (totalSpends != -1) {
            summaryString.append(currencyNumberFormat.format(totalSpends));
            summaryString.append(" in ");
            summaryString.append(monthStartCal.getDisplayName(Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault()));
        }

        // Counts start at startMonthDate and have a null end date. A non-empty count string
        // replaces the month total completely.
        if (SmsUtil.isDefaultSmsApp(context) && SmsUtil.getPrioritizingStatus(pref) == 2) {
            String smsString = "";

            int smsCnt = dbHelper.getTransactionCount(null, null, startMonthDate.getTime(), null);
            int unreadCnt = dbHelper.getUnreadCnt(ShortSms.getPriorityThreshold(context), null, true, startMonthDate.getTime(), null);
            int spamCnt = dbHelper.getSpamCount(context, startMonthDate.getTime(), null);
            if (smsCnt > 0 ) {
                smsString += smsCnt + " new " + ((smsCnt > 1) ? "spends" : "spend");
            }
            if (unreadCnt > 0) {
                if (!TextUtils.isEmpty(smsString)) {
                    smsString += ", ";
                }
                smsString += unreadCnt + " unread SMS";
            }
            if (spamCnt > 0) {
                if (!TextUtils.isEmpty(smsString)) {
                    smsString += ", ";
                }
                smsString += spamCnt + " spam SMS blocked";
            }

            if (!TextUtils.isEmpty(smsString)) {
                summaryString = new StringBuilder(smsString);
            }
        }

         summaryNotification.setMessage(summaryString.toString());
         summaryNotification.setSummaryMessage(summaryString.toString());
         // The activity gets startMonthDate's millis, which is yesterday at the summary time, not
         // the start of the month.
         Intent summaryActivityIntent =    SummaryActivity.launchIntentForDailySummary(context,startMonthDate.getTimeInMillis());
         summaryActivityIntent.putExtra("eventValue", value);
         PendingIntent contentIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(summaryActivityIntent)
                    .getPendingIntent(5008, PendingIntent.FLAG_CANCEL_CURRENT);

        summaryNotification.addAction(R.drawable.ic_done, "REVIEW", contentIntent);

         // Add Later button that cancels the notification
         Intent intent = new Intent(context, WalnutService.class);
         // This ID matches the notification ID set below, so LATER dismisses the daily summary
         // through WalnutService.
         intent.putExtra("NotificationId", 5015);
         intent.setAction("walnut.service.CancelNotification");
         PendingIntent cancelNotificationIntent = PendingIntent.getService(context, -1,
                 intent, PendingIntent.FLAG_UPDATE_CURRENT);
         summaryNotification.addAction(R.drawable.ic_close, "LATER", cancelNotificationIntent);


        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wManager.getDefaultDisplay().getMetrics(metrics);

         // Compared with the weekly image, this uses the light orange color, a max level of 1000,
         // today's range spend and the "Today" label.
         View summaryImageView = WalnutResourceFactory.getDialySummaryImage(
                 context,
                 context.getResources().getColor(R.color.orangeLight),
                 1000,//maxLevel
                 todaySpends,
                 totalSpends, // Monthly Spends
                 "Today");

         if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
             summaryImageView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels - (int)(Util.dpToPx(context,40)),
                     View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(Util.dpToPx(context, 130)), View.MeasureSpec.EXACTLY));
         } else {
             summaryImageView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels - (int)(Util.dpToPx(context,40)),
                     View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(Util.dpToPx(context, 180)), View.MeasureSpec.EXACTLY));
         }


         Bitmap returnedBitmap = Bitmap.createBitmap(summaryImageView.getMeasuredWidth(),
                 summaryImageView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
         // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        // draw the view on the canvas
         summaryImageView.layout(0, 0, summaryImageView.getMeasuredWidth(), summaryImageView.getMeasuredHeight());
         summaryImageView.draw(canvas);


         summaryNotification.setContentIntent(contentIntent);
         summaryNotification.setNotificationId(5015);
         summaryNotification.setAlert(true);
         summaryNotification.setPicture(returnedBitmap);
         summaryNotification.show();
         // Rescheduling happens after show(), so whether this notification was shown has no effect
         // on arming the next daily alarm.
         setupNextSummaryAlarm(context);
    }

    /**
     * Shows a reminder notification for the event whose UUID the alarm carried, then arms the next
     * event alarm. Unknown event types, and types that produce an empty title, show nothing. A
     * Call action is added when the event's contact is a dialable number.
     */
    private static void handleEventAlarmAction(Context context, Intent alarmIntent) {
        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();

        Log.i(TAG, "##### EVENT PENDING ALARM 5005");
        // The UUID comes from the extra that setupNextEventAlarm stored. When no event is found,
        // or its reminder has since been turned off, only the next alarm is armed.
        String eventUUID = alarmIntent.getExtras().getString("walnut.service.WALNUT_EXTRAS_EVENT_UUID");
        Event ev = dbHelper.getEventByUUID(eventUUID);
        if (ev == null || ev.getEventReminderTimeSpan() < 0) {
            setupNextEventAlarm(context);
            return;
        }

        Intent remindersIntent = new Intent(context, ReminderViewActivity.class);
        remindersIntent.setAction("ShowBills");
        remindersIntent.putExtra("walnut.service.WALNUT_EXTRAS_EVENT_DUE_DATE", ev.getDueDate().getTime());
        remindersIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens ReminderViewActivity with the event's due date, through
        // TaskStackBuilder so Back goes to the parent activity.
        PendingIntent contentIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(remindersIntent)
                .getPendingIntent(5005, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "";
        String content = "";
        ArrayList<String> bigTextContentList = new ArrayList<>();

        // The doubled quote puts a literal apostrophe in the output, so a date formats as
        // "05'Mar".
        SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);


        switch(ev.getEventType()) {
            case 1: {
                // Type 1 uses an "ID:" title when a PNR is present and lists location and info.
                // Without a PNR it uses the plain name and location only.
                if (!TextUtils.isEmpty(ev.getPnr())) {
                    title = "ID:" + ev.getPnr() + " - " + ev.getName();
                    if (!TextUtils.isEmpty(ev.getEventLocation())) {
                        bigTextContentList.add(ev.getEventLocation());
                        content = ev.getEventLocation();
                    }
                    if (!TextUtils.isEmpty(ev.getEventInfo())) {
                        bigTextContentList.add(ev.getEventInfo());
                        if (!TextUtils.isEmpty(content)) {
                            content += ", " + ev.getEventInfo();
                        } else {
                            content = ev.getEventInfo();
                        }
                    }
                    break;
                }
                title = ev.getName();
                if (!TextUtils.isEmpty(ev.getEventLocation())) {
                    content = ev.getEventLocation();
                    bigTextContentList.add(content);
                }
                break;
            }

            case 2: {
                // For type 2, when there is no contact the only line is the formatted due date.
                // Otherwise it shows location and contact, plus the info if present.
                title = ev.getPnr() + " - " +ev.getName();
                if (TextUtils.isEmpty(ev.getContact())) {
                    content = "on "+sdf.format(ev.getDueDate());
                    bigTextContentList.add(content);
                } else {
                    content = ev.getEventLocation() + " " + ev.getContact();
                    bigTextContentList.add(content);
                    if (!TextUtils.isEmpty(ev.getEventInfo())) {
                        bigTextContentList.add(ev.getEventInfo());
                        content += ", " + ev.getEventInfo();
                    }
                }
                break;
            }

            case 3: {
                title = "PNR:"+ev.getPnr() + " - " + ev.getName();
                if (!TextUtils.isEmpty(ev.getEventLocation())) {
                    bigTextContentList.add(ev.getEventLocation());
                    content = ev.getEventLocation();
                }
                if (!TextUtils.isEmpty(ev.getEventInfo())) {
                    bigTextContentList.add(ev.getEventInfo());
                    if (!TextUtils.isEmpty(content)) {
                        content += ", " + ev.getEventInfo();
                    } else {
                        content = ev.getEventInfo();
                    }
                }
                break;
            }

            // Type 5 adds location and train number without checking them, so empty values still
            // produce lines.
            case 5: { // Train
                title = "PNR:"+ev.getPnr() + " - " + ev.getName();
                bigTextContentList.add(ev.getEventLocation());
                bigTextContentList.add("Train no: "+ ev.getEventInfo());
                content = ev.getEventLocation() + ", Train no: "+ ev.getEventInfo();
                break;
            }

            // An empty title here makes the check below skip the notification.
            default: {
                title = "";
                content = "";
                break;
            }
        }

        if (TextUtils.isEmpty(title)) {
            setupNextEventAlarm(context);
            return;
        }
        // Turns the reminder span into readable text. When the result is non-empty it becomes the
        // "In ..." summary line.
        String expiryTime = Util.DateTimeUtil.getQualifiedTimeString(ev.getEventReminderTimeSpan());

        SummaryNotification summaryNotification =
                new SummaryNotification(context,title, null,null, R.drawable.ic_logo,eventUUID, "1017");

        // The big view needs at least one line, so the due date is used when no case added any.
        if (bigTextContentList.isEmpty()) {
            content = "on "+sdf.format(ev.getDueDate());
            summaryNotification.addLineToBigView(content);
        } else {
            for (String str : bigTextContentList) {
                summaryNotification.addLineToBigView(str);
            }
        }

        if (!expiryTime.isEmpty()) {
            summaryNotification.setMessage(content);
            summaryNotification.setSummaryMessage("In " + expiryTime);
        } else {
            summaryNotification.setMessage(content);
        }

        summaryNotification.setContentIntent(contentIntent);
        summaryNotification.setAlert(true);

        if (!TextUtils.isEmpty(ev.getContact())) {
            // Spaces are removed, then the whole string must be an optional plus followed by 10 to
            // 12 digits. Example: "12345 67890" becomes ten digits and matches.
            String strPhoneNumber = ev.getContact().replace(" ", "");
            Pattern phonePattern = Pattern.compile("(\\+)?\\d{10,12}");
            Matcher m = phonePattern.matcher(strPhoneNumber);
            if (m.matches()) {
                String uri = "tel:" + strPhoneNumber;
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                // The Call action is added only if some activity can handle ACTION_DIAL. The event
                // ID is the request code, so each event gets its own PendingIntent.
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    PendingIntent callIntent = PendingIntent.getActivity(context, (int)ev.get_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    summaryNotification.addAction(R.drawable.ic_call, "Call", callIntent);
                }
            }
        }
        summaryNotification.show();
        // The next event alarm is armed after show(), which moves the chain past the event just
        // shown.
        setupNextEventAlarm(context);
    }

    /**
     * Always returns a new explicit MainActivity intent with the ShareWalnut action, so the null
     * checks on it always pass.
     */
    public static Intent getShareIntent(Context mContext) {
        Intent shareWalnutIntent = new Intent(mContext, MainActivity.class);
        shareWalnutIntent.setAction("ShareWalnut");
        return shareWalnutIntent;
    }

    /**
     * Shows a notification for unpaid bills due between today and the advance-reminder horizon,
     * then arms the next bill alarm. A single bill gets its own notification ID and tag, a Pay
     * action and possibly an EMI offer. Several bills get one combined notification with ID 90004.
     * A Share action is added unless actions would exceed two on API level M or lower.
     */
    private static void handleBillAlarmAction(Context context) {
        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();
        NumberFormat currencyNumberFormat = app.getCurrencyNumberFormat();
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        Log.i(TAG, "##### BILL PENDING ALARM 5004");

        int reminderDays = pref.getInt(context.getString(R.string.pref_advance_reminder), 2);
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY,0);
        startDate.set(Calendar.MINUTE,0);
        startDate.set(Calendar.SECOND,0);
        startDate.set(Calendar.MILLISECOND,0);
        // Example with reminderDays 2: the window runs from today 00:00 to three days later at
        // 00:00 minus one minute, which is 23:59 two days from now.
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(startDate.getTime());
        endDate.add(Calendar.DATE, reminderDays + 1);
        endDate.add(Calendar.MINUTE, -1);
        int actionCount = 0; // Used to decide if Share action needs to be shown or not

        // New statements for user-created accounts are written before the query, so any whose due
        // date falls in the window show up in this run.
        handleUserCreatedBills(dbHelper);

        Log.d(TAG,"Start / End "+ startDate.getTime() + " / " + endDate.getTime());
        ArrayList<ShortSms> statements = dbHelper.getStatements(null, null, startDate.getTime(), endDate.getTime(), true);
        // With nothing due, only the next alarm is armed.
        if (statements == null || statements.size() <= 0) {
            // Set up the next bill alarm
            setupNextBillAlarm(context);
            return;
        }

        Intent remindersIntent = new Intent(context, ReminderViewActivity.class);
        remindersIntent.setAction("ShowBills");
        remindersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SummaryNotification summaryNotification =
                new SummaryNotification(context,"Bills Due ",null,null, R.drawable.ic_logo,null, "1016");
        StringBuilder expandedContent = new StringBuilder();

        int count = 0;
        ArrayList<String> billSummaryList = new ArrayList<>();
        ArrayList<String> dueDateList = new ArrayList<>();
        Statement billForAction = null;

        for (ShortSms sms: statements) {
            Statement stmt = (Statement)sms;
            // Paid bills and types 5 and 6 are skipped, so count can be zero even when statements
            // were found.
            if (stmt.isPaid()) {
                continue;
            }

            if ((stmt.getStmtType() == 5) ||
                    (stmt.getStmtType() == 6)) {
                continue;
            }
            count++;
            String title = stmt.getAccountDisplayName();

            // Except for type 7, the display PAN is added in brackets when it is present and is
            // not "unknown". Example: "Card (1234) ₹5,000".
            if (stmt.getStmtType() != 7) {
                title = title + ((!TextUtils.isEmpty(stmt.getDisplayPan()) && !("unknown".equalsIgnoreCase(stmt.getDisplayPan())))
                        ? " (" + stmt.getDisplayPan() + ")" : "");
            }

            String message = title+(stmt.getAmount() > 0 ? " "+currencyNumberFormat.format(stmt.getAmount()) : "");

            // The relative span is rounded to whole days. The lowercased result gives lines such
            // as "Due in 2 days" or "Due tomorrow".
            CharSequence relative = DateUtils.getRelativeTimeSpanString(stmt.getDueDate().getTime(), System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS, 0);
            String dueDate = "Due " + relative.toString().toLowerCase();
            billSummaryList.add(message);
            dueDateList.add(dueDate);
            // billForAction ends up as the last qualifying bill. Its per-bill actions are used
            // only when there is exactly one.
            billForAction = stmt;
        }

        if (count > 0) {
            if (count == 1) {
                summaryNotification.updateTitle(billSummaryList.get(0));
                expandedContent.append(dueDateList.get(0));
                summaryNotification.addLineToBigView(dueDateList.get(0));
            } else {
                summaryNotification.updateTitle(count + " Bills Due");
                // With several bills, the collapsed text shows only the first bill. The big view
                // lists every bill with its due phrase.
                expandedContent.append(billSummaryList.get(0)+" "+dueDateList.get(0).toLowerCase());

                for (int i = 0; i < billSummaryList.size(); i++) {
                    summaryNotification.addLineToBigView(billSummaryList.get(i) + " " + dueDateList.get(i).toLowerCase());
                }
            }

            if (count == 1  && billForAction != null) {
                // Set action to bring up statement details
                LoanApplication loanApplication = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();

                // When the EMI option applies on API level M or lower, the Pay action is left out.
                // Only EMI and Share are added, so the notification keeps at most two actions
                // there.
                boolean proposeLoan = billForAction.showEmiOption(context, loanApplication);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && proposeLoan) {
                    // Do nothing

                } else {
                    // Set Pay action
                    Intent payIntent = new Intent(context, BillReviewActivity.class);
                    payIntent.putExtra("startPoint", billForAction.getDueDate().getTime());
                    payIntent.putExtra("accountID", billForAction.getAccountId());
                    payIntent.putExtra("stmtID", billForAction.get_id());
                    payIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent buyIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(payIntent)
                            .getPendingIntent(4455, PendingIntent.FLAG_CANCEL_CURRENT);
                    summaryNotification.addAction(R.drawable.ic_done, context.getString(R.string.stmt_action_pay), buyIntent);
                    actionCount++;
                }

                if (proposeLoan) {
                    Intent emiIntent = new Intent(context, MainActivity.class);
                    emiIntent.setAction("LocDisbursal");
                    emiIntent.putExtra("StmtUUID", billForAction.getUUID());
                    emiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The statement ID is the request code, so each bill's EMI PendingIntent is
                    // separate.
                    PendingIntent emiPendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(emiIntent)
                            .getPendingIntent((int)billForAction.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                    String name = "Prime";

                    summaryNotification.addAction(R.drawable.ic_emi, name, emiPendingIntent);
                    summaryNotification.addLineToBigView(Html.fromHtml(loanApplication.getPrimeBillMessage(context)).toString());
                    actionCount++;
                }

                // A single bill's notification uses the statement ID and body as its ID and tag,
                // so alerts for the same bill replace each other.
                summaryNotification.setNotificationId((int)billForAction.get_id());
                summaryNotification.setTag(billForAction.getBody());

                // For a single bill, tapping opens BillReviewActivity at the bill's due date.
                // Several bills open ReminderViewActivity with the ShowBills action.
                remindersIntent = new Intent(context, BillReviewActivity.class);
                remindersIntent.putExtra("startPoint", billForAction.getDueDate().getTime());
                remindersIntent.putExtra("accountID", billForAction.getAccountId());
            } else {
                // A fixed ID means each combined multi-bill notification replaces the previous
                // one.
                summaryNotification.setNotificationId(90004);
            }

            PendingIntent contentIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(remindersIntent)
                    .getPendingIntent(5007, PendingIntent.FLAG_UPDATE_CURRENT);
            summaryNotification.setMessage(expandedContent.toString());

            // If there are already 2 actions, skip Share action
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && actionCount >= 2) {
                // Do nothing
            } else {
                // Add Share action
                Intent shareIntent = getShareIntent(context);
                if (shareIntent != null) {
                    PendingIntent sharePendingIntent = PendingIntent.getActivity(context,
                            5007, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    summaryNotification.addAction(R.drawable.ic_share, context.getString(R.string.stmt_action_share), sharePendingIntent);
                }
            }

            // Bill large icon
            summaryNotification.setLargeIcon(WalnutResourceFactory.drawableToBitmap(context,
                    WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_bill, context.getResources().getColor(R.color.blue))));

            // Only shown when count is positive. The next alarm below is armed either way.
            summaryNotification.setContentIntent(contentIntent);
            summaryNotification.setAlert(true);
            summaryNotification.show();
        }

        // Set up the next bill alarm
        setupNextBillAlarm(context);
    }

    /**
     * Shows one notification for each valid EMI of each draw-down due between today and the
     * advance-reminder horizon, then arms the next LOC alarm. Each notification uses the EMI's ID
     * and opens MainActivity when tapped.
     */
    private static void handleLOCBillAlarmAction(Context context) {
        WalnutApp app = WalnutApp.getInstance();
        DBHelper dbHelper = app.getDbHelper();
        NumberFormat currencyNumberFormat = app.getCurrencyNumberFormat();
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        Log.i(TAG, "##### LOC BILL PENDING ALARM 5016");

        int reminderDays = pref.getInt(context.getString(R.string.pref_advance_reminder), 2);
        Calendar startDate = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfDay(startDate);
        Calendar endDate = Calendar.getInstance();

        endDate.setTime(startDate.getTime());
        // The window is the same as for bills: today 00:00 through the end of the day reminderDays
        // ahead.
        endDate.add(Calendar.DATE, reminderDays + 1);
        endDate.add(Calendar.MINUTE, -1);


        Log.d(TAG,"Start / End "+ startDate.getTime() + " / " + endDate.getTime());
        ArrayList<LoanDrawDown> locStatements = dbHelper.getSuccessfulDrawDown(startDate.getTime(), endDate.getTime(), true);
        if (locStatements == null || locStatements.size() <= 0) {
            // Set up the next LOC bill alarm
            setupNextLOCBillAlarm(context);
            return;
        }
        Intent remindersIntent = new Intent(context, MainActivity.class);
        remindersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (LoanDrawDown drawDown: locStatements) {
            if (drawDown.getLoanEmiList() == null || drawDown.getLoanEmiList().isEmpty()) {
                continue;
            }
            // Unlike the scheduler, which looks only at the first EMI, this loop notifies for
            // every EMI not marked invalid.
            for(LoanEMI loanEmi: drawDown.getLoanEmiList()) {
                if (loanEmi.isInvalid()) {
                    continue;
                }
                StringBuilder expandedContent = new StringBuilder();
                // Example: an amount of 3000 gives "₹3,000 - name" if the currency format uses the
                // rupee sign. With a zero amount only the name remains, and trim removes any
                // surrounding spaces.
                String message = (loanEmi.getAmount() > 0 ? currencyNumberFormat.format(loanEmi.getAmount())+" - ":"")+drawDown.getName();

                CharSequence relative = DateUtils.getRelativeTimeSpanString(loanEmi.getDueDate(), System.currentTimeMillis(),
                            DateUtils.DAY_IN_MILLIS, 0);
                String dueDate = message.trim() +" due " + relative.toString().toLowerCase();

                SummaryNotification summaryNotification =
                        new SummaryNotification(context, "Prime EMI Due ", null, null, R.drawable.ic_logo, null, "1019");
                summaryNotification.addLineToBigView(dueDate);
                // Using the EMI ID gives each EMI its own notification. Repeat alarms for the same
                // EMI replace it.
                summaryNotification.setNotificationId(loanEmi.get_id());
                // Every EMI notification shares request code 5007 with FLAG_UPDATE_CURRENT, so all
                // of them end up with the same content PendingIntent.
                PendingIntent contentIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(remindersIntent)
                        .getPendingIntent(5007, PendingIntent.FLAG_UPDATE_CURRENT);
                summaryNotification.setMessage(expandedContent.toString());

                // Add Share action
                Intent shareIntent = getShareIntent(context);
                if (shareIntent != null) {
                    PendingIntent sharePendingIntent = PendingIntent.getActivity(context,
                            5007, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    summaryNotification.addAction(R.drawable.ic_share, context.getString(R.string.stmt_action_share), sharePendingIntent);
                }

                summaryNotification.setContentIntent(contentIntent);
                summaryNotification.setAlert(true);
                summaryNotification.show();
            }
        }
        // Set up the next LOC bill alarm
        setupNextLOCBillAlarm(context);
    }

    /**
     * Shows a fixed-text notification with ID 5017 that opens MainActivity with the
     * MiUiAutoStartDialog action. Unlike the other handlers, it arms no follow-up alarm.
     */
    private static void handleMiuiAutoStartAlarmAction(Context context) {
        SummaryNotification summaryNotification =
                new SummaryNotification(context, context.getString(R.string.new_notification_title), null, null, R.drawable.ic_logo, null, "1008");

        Intent miuiAutoStartIntent = new Intent(context, MainActivity.class);
        miuiAutoStartIntent.setAction("MiUiAutoStartDialog");
        miuiAutoStartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent miuiAutoStartPendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(miuiAutoStartIntent).getPendingIntent(5017,
                PendingIntent.FLAG_CANCEL_CURRENT);

        summaryNotification.setMessage(context.getString(R.string.miui_autostart_notification_message));
        summaryNotification.setSummaryMessage(context.getString(R.string.miui_autostart_notification_message));
        summaryNotification.setContentIntent(miuiAutoStartPendingIntent);
        summaryNotification.setNotificationId(5017);
        summaryNotification.setAlert(true);
        summaryNotification.show();
    }

    // Creates the next statement for user created accounts that have an end date
    private static void handleUserCreatedBills(DBHelper dbHelper) {
        WalnutApp app = WalnutApp.getInstance();

        // Only type 13 accounts with a positive end date get a statement. The given DBHelper is
        // passed straight to Account.createNextStatement.
        for (Account account : app.readAllAccounts()) {
            if (account.getType() == 13) {
                if ((account.getEndDate() > 0)) {
                    Account.createNextStatement(dbHelper, account);
                }
            }
        }
    }

    /**
     * Entry point for fired alarms. Dispatches on the request-code extra that the setupNext
     * methods put into the intent. Every handler except the auto-start one ends by arming its own
     * next alarm.
     */
    public static void handleAlarmAction(Intent intent, Context context) {
        int reqCode;
        Bundle extras = intent.getExtras();
        // getInt returns 0 when the extra is missing, which leads to the default branch and is
        // only logged.
        reqCode = extras.getInt("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE");

        switch (reqCode) {
            default: {
                Log.d(TAG, "##### UNKNOWN ALARM REQ CODE : " + reqCode);
                break;
            }
            case 5006: { // Summary
                handleSummaryAlarmAction(context);
                break;
            }
            case 5004: { // Bill due/EMI
                handleBillAlarmAction(context);
                break;
            }

            case 5005: { // Event
                handleEventAlarmAction(context, intent);
                break;
            }

            case 5013: { //weekly summary
                handleWeeklySummaryAlarmAction(context);
                break;
            }

            case 5016: { // Prime due
                handleLOCBillAlarmAction(context);
                break;
            }

            case 5017: { // MIUI Autostart
                handleMiuiAutoStartAlarmAction(context);
                break;
            }
        }

        // The elapsed-realtime stamp is logged after any handler returns, including for unknown
        // codes.
        Log.i(TAG, "##### Completed service @ " + SystemClock.elapsedRealtime());
    }
}
