package com.evdevio.walnut.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.AtmInfo;
import com.evdevio.walnut.app.components.AtmSearchApi;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.evdevio.walnut.app.network.WalnutCategorise;
import com.google.android.gms.location.LocationListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Background service whose handler reparses stored SMS, schedules the summary, bill, loan and
 * event alarms, and reports ATM locations.
 */
public class WalnutService extends Service {

    private static final String TAG;

    final Context context = this;

    private WalnutApp walnutApp;

    private DBHelper dbhelper;

    private SharedPreferences sp;

    public static boolean mParseCancelled;

    private LocalBroadcastManager localBroadcastManager;

    private class WalnutServiceHandler extends Handler {
        private final String TAG = WalnutServiceHandler.class.getSimpleName();

        /**
         * Reparses every stored SMS selected by flag and stores the categorised results. It
         * returns the date of the last message examined, or 0 when there are none.
         */
        private long parseAllSmsFromWalnutDb(SparseArray<Transaction> txnArray, boolean flag) {
            ArrayList<ShortSms> parsedSms = new ArrayList<>();
            ArrayList<ShortSms> allSms = dbhelper.getAllSms(flag);
            int total = allSms.size();
            long lastDate = 0;
            int count = 0;
            if (allSms.size() > 0) {
                // Parsing rules are set up once, and only when there is at least one message.
                walnutApp.setupRules();
                int progress = 0;
                for (ShortSms sms : allSms) {
                    // Cancellation is checked before each message. Results gathered before the
                    // cancel are still stored below.
                    if (mParseCancelled) {
                        break;
                    }
                    lastDate = sms.getDate().getTime();
                    ArrayList<ShortSms> results = reParse(sms);
                    if (results != null && !results.isEmpty()) {
                        for (ShortSms result : results) {
                            if (result != null && result.isParsed()) {
                                parsedSms.add(result);
                            }
                        }
                    }
                    progress++;
                    WalnutApp.broadcastProgress(localBroadcastManager, progress + "/" + total);
                    count++;
                }
            }
            Log.d(TAG, "Restored " + 0 + " entries");
            // Storing happens only after the whole loop, so progress broadcasts cover parsing
            // alone.
            for (ShortSms sms : parsedSms) {
                storeToDB(sms, sms, false);
            }
            if (total != 0) {
                String msg = "SMS Parser read " + total + " records and  found " + count + " transactional SMSs";
                WalnutApp.broadcastToast(localBroadcastManager, msg);
            }
            return lastDate;
        }

        // Parses the stored SMS again and keeps only the categorised results
        private ArrayList<ShortSms> reParse(ShortSms sms) {
            ArrayList<ShortSms> results = ParseSms.Parse(WalnutService.this, sms.getNumber(), sms.getBody(), sms.getDate(), false);
            if (results != null && !results.isEmpty()) {
                ArrayList<ShortSms> categorised = new ArrayList<>();
                for (ShortSms result : results) {
                    // Each result keeps the stored message's SMS id and row id.
                    result.setSmsId(sms.getSmsId());
                    result.set_id(sms.get_id());
                    if (result.getCategory() != null) {
                        categorised.add(result);
                    }
                }
                // A list with no categorised results gives null rather than an empty list. The
                // caller checks for both.
                if (!categorised.isEmpty()) {
                    return categorised;
                }
                return null;
            }
            return null;
        }

        private void handlePendingSMSFromProvider(ShortSms sms) {
            // With no saved position, the position is taken from the newest stored SMS whose flag
            // bits 8 and 4 are both clear, and it is persisted right away.
            long lastRead = sp.getLong("Pref-LastReadSMS", -1);
            if (lastRead == -1) {
                ArrayList<ShortSms> lastSms = dbhelper.getMessagesWithQuery("Select *, MAX(_id) from walnutSms where smsFlags & 8 =0 AND smsFlags & 4 =0");
                if (lastSms.size() > 0) {
                    lastRead = lastSms.get(0).getDate().getTime();
                    sp.edit().putLong("Pref-LastReadSMS", lastRead).apply();
                    Log.i(TAG, "Read lastRead from Walnut SMS DB : " + lastRead);
                }
            }
            long parsedUpTo = parseAllSmsFromProvider(lastRead, sms);
            // The saved position only moves forward. The finish, battery card and missed-SMS
            // broadcasts are sent only when the parse went past it.
            if (parsedUpTo > lastRead) {
                Log.i(TAG, "Parsed backlog from " + lastRead + " to " + parsedUpTo);
                sp.edit().putLong("Pref-LastReadSMS", parsedUpTo).apply();
                WalnutApp.broadcastFinish(localBroadcastManager);
                sp.edit().putBoolean("Pref-ShowBatteryOptimizeCard", true).apply();
                WalnutApp.broadcastSmsMissed(localBroadcastManager);
            }
            // This always runs, whether or not the backlog advanced.
            handleReadDeltaSentSmsData();
        }

        private boolean setupNextWeeklySummaryAlarm () {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            Calendar summaryCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
            // The stored value is epoch millis read in the Asia/Calcutta zone, and only its hour
            // and minute are used. The default 22L falls 22 ms after the epoch, which is 05:30 in
            // that zone.
            summaryCal.setTimeInMillis(sp.getLong(getString(R.string.pref_weekly_summary_time), 22L));
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5013);
            // The toggle defaults to true here. Cancelling needs the same action and request code
            // as the alarm set below, or the system finds no match.
            if(!sp.getBoolean(getString(R.string.pref_weekly_summary_toggle_key), true)){
                am.cancel(PendingIntent.getBroadcast(WalnutService.this.context, 5013, i, PendingIntent.FLAG_UPDATE_CURRENT));
                Log.i(TAG, " ##### Summary Alarm cancelled " + 5013);
                return false;
            }
            // These hour and minute values are copied as plain numbers onto a calendar in the
            // device's default zone.
            calendar.set(Calendar.HOUR_OF_DAY, summaryCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, summaryCal.get(Calendar.MINUTE));
            int day = Calendar.SUNDAY;
            // A remote config value of 4 moves the weekly summary to Saturday; any other value,
            // including the -1 default, keeps Sunday.
            long summaryType = sp.getLong("Pref-SummaryStatRemoteConfig", -1);
            if(summaryType  == 4L){
                day = Calendar.SATURDAY;
            }
            calendar.set(Calendar.DAY_OF_WEEK, day);
            // If this week's slot has already passed, the alarm moves a week ahead. The weekday is
            // set again after the add so the result stays on the chosen day.
            if(calendar.getTimeInMillis()<System.currentTimeMillis()){
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
                calendar.set(Calendar.DAY_OF_WEEK, day);
            }
            Log.i(TAG, " ##### Weekly Summary Alarm set " + 5013 + " for : " + calendar.getTime());
            Log.i(TAG, "WEEKLY SUMMARY::before weekly summary at  : " + calendar.getTime());
            // The random seconds are added after the past-time check, so the offset does not
            // decide whether the slot rolls over.
            calendar.add(Calendar.SECOND, Util.getRandomSecondsForSummary(sp));
            Log.i(TAG, "WEEKLY SUMMARY::setup weekly summary at  : " + calendar.getTime());

            PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5013, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC, calendar.getTime().getTime(), pi);
            return true;
        }

        private boolean setupNextSummaryAlarm() {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            Calendar summaryCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
            summaryCal.setTimeInMillis(sp.getLong(getString(R.string.pref_summary_time), 22L));
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5006);
            // The daily toggle defaults to false, so the daily summary is off until enabled.
            if(!sp.getBoolean(getString(R.string.pref_summary_toggle_key), false)){
                am.cancel(PendingIntent.getBroadcast(WalnutService.this.context, 5006, i, PendingIntent.FLAG_UPDATE_CURRENT));
                Log.i(TAG, " ##### Summary Alarm cancelled " + 5006);
                return false;
            }
            Log.i(TAG, " ##### Summary duration daily");

            Log.d(TAG, "#### DAY: " + summaryCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.HOUR_OF_DAY, summaryCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, summaryCal.get(Calendar.MINUTE));
            // Seconds and millis are zeroed so the past-time check compares the exact minute of
            // the slot.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // If today's slot has passed, the alarm moves to the same time tomorrow.
            if(calendar.getTimeInMillis()<System.currentTimeMillis()) {
                Log.i(TAG, " ##### Adding a day to Summary Alarm");
                calendar.add(Calendar.DATE, 1);
            }
            Log.i(TAG, "DAILY SUMMARY:: before at  : " + calendar.getTime());
            calendar.add(Calendar.SECOND, Util.getRandomSecondsForSummary(sp));
            Log.i(TAG, "DAILY SUMMARY::setup daily summary at  : " + calendar.getTime());
            Log.i(TAG, " ##### Daily Summary Alarm set " +  5006 + " for : " + calendar.getTime());

            PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5006, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC, calendar.getTime().getTime(), pi);
            return true;

        }

        private boolean setupNextBillAlarm () {

            int alert_hours = sp.getInt(getString(R.string.pref_bill_time), 2);
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.set(Calendar.HOUR_OF_DAY, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);

            Calendar todayCalendar = Calendar.getInstance();

            ArrayList<ShortSms> statements = dbhelper.getStatementsIncludeDeleted(null, null, calendarToday.getTime(), null, true);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5004);
            if(statements!=null && statements.size()>0){
                Calendar calendar = null;
                for(ShortSms s : statements){
                    Statement st = (Statement) s;
                    // Statements of type 5 or 6 never get a bill reminder.
                    if(st.getStmtType() == 6 || st.getStmtType() == 5) {
                        continue;
                    }
                    Log.d(TAG, "Bill - " + st.getCategory() + ":" + st.getDueDate());
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTime(st.getDueDate());
                    // Each reminder is anchored at 09:00 on the due date. A due time already past
                    // now is skipped.
                    calendar1.set(Calendar.HOUR_OF_DAY, 9);
                    calendar1.set(Calendar.MINUTE, 0);
                    calendar1.set(Calendar.SECOND, 0);
                    calendar1.set(Calendar.MILLISECOND, 0);
                    if(calendar1.before(todayCalendar)){
                        continue;
                    }
                    // The pref_bill_time value moves the reminder back by that many days. If that
                    // earlier time is not after now, the reminder goes back to the due date
                    // itself. Example: due on the 10th with value 2 gives the 8th at 09:00, but on
                    // the 9th it gives the 10th at 09:00.
                    calendar1.add(Calendar.DATE, -alert_hours);
                    if(!calendar1.after(todayCalendar)){
                        calendar1.add(Calendar.DATE, alert_hours);
                        Log.d(TAG, "Actual bill reminder for " + st.getCategory() + ":" + calendar1.getTime());
                    }
                    else {
                        Log.d(TAG, "Early bill reminder for " + st.getCategory() + ":" + calendar1.getTime());
                    }
                    // Only the earliest reminder across all statements is scheduled.
                    // FLAG_UPDATE_CURRENT with request code 5004 replaces any earlier one, so
                    // there is one pending bill alarm at a time.
                    if(calendar==null){
                        calendar = calendar1;
                    }
                    else {
                        if(calendar1.before(calendar)){
                            calendar = calendar1;
                        }
                    }
                }
                if(calendar!=null) {
                    PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5004, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.set(AlarmManager.RTC, calendar.getTime().getTime(), pi);
                    Log.i(TAG, " ##### Bill Alarm set " + 5004 + " for : " + calendar.getTime());
                    return true;
                }
            }
            Log.i(TAG, " ##### No Bill Alarm set " +  5004);
            return false;
        }

        private boolean setupNextLOCBillAlarm () {

            int alert_hours = sp.getInt(getString(R.string.pref_bill_time), 2);
            // Draw-downs are read from the start of today to the end of the day 60 days ahead.
            Calendar calendarToday = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfDay(calendarToday);
            Calendar toCalendar = Calendar.getInstance();
            toCalendar.add(Calendar.DAY_OF_YEAR, 60);
            Util.DateTimeUtil.setTimeToEndofDay(toCalendar);

            ArrayList<LoanDrawDown> loanDrawDowns = dbhelper.getSuccessfulDrawDown(calendarToday.getTime(), toCalendar.getTime(), true);

            if(loanDrawDowns.size() == 0){
                return false;
            }

            Calendar calendar = null;
            Calendar todayCalendar = Calendar.getInstance();
            for(LoanDrawDown loanDD : loanDrawDowns){
                if(loanDD.getLoanEmiList() == null || loanDD.getLoanEmiList().isEmpty())
                    continue;
                // Reminder is based on the first EMI in the list
                LoanEMI loanEMI = loanDD.getLoanEmiList().get(0);
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(loanEMI.getDueDate());
                calendar1.set(Calendar.HOUR_OF_DAY, 9);
                calendar1.set(Calendar.MINUTE, 0);
                calendar1.set(Calendar.SECOND, 0);
                calendar1.set(Calendar.MILLISECOND, 0);
                if(calendar1.before(todayCalendar)){
                    continue;
                }
                // This uses the same early-or-actual rule as setupNextBillAlarm, counted in days,
                // with 09:00 on the EMI due date as the anchor.
                calendar1.add(Calendar.DATE, -alert_hours);
                if(!calendar1.after(todayCalendar)){
                    calendar1.add(Calendar.DATE, alert_hours);
                    Log.d(TAG, "Actual LOC bill reminder for " + loanDD.getName() + ":" + calendar1.getTime() + " today : " + todayCalendar.getTime());
                }
                else {
                    Log.d(TAG, "Early LOC bill reminder for " + loanDD.getName() + ":" + calendar1.getTime()+ " today : " + todayCalendar.getTime());
                }

                if(calendar==null){
                    calendar = calendar1;
                }
                else {
                    if(calendar1.before(calendar)){
                        calendar = calendar1;
                    }
                }
            }
            if(calendar!=null){
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if(am == null){
                    Log.e(TAG, "Could not get AlarmManager system service");
                    return false;
                }
                Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
                i.setAction("com.walnut.app.service.ALARM_BROADCAST");
                i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5016);
                PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5016, i, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pi);
                Log.i(TAG, " ##### LOC Bill Alarm set " + 5016 + " for : " + calendar.getTime());
                return true;
            }

            return false;
        }

        private boolean setupNextEventAlarm () {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Calendar calendarToday = Calendar.getInstance();
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5005);
            ArrayList<ShortSms> events = dbhelper.getEvents(null, null, calendarToday.getTime(), null, true);
            if(events!=null && events.size()>0){
                Event e = null;
                long triggerTime = 0;
                long now = calendarToday.getTimeInMillis();
                for(ShortSms s : events){
                    Event event = (Event) s;
                    long ts = event.getDueDate().getTime();
                    long es = event.getEventReminderTimeSpan();
                    // A negative reminder span means no reminder. The trigger is the due time
                    // minus the span, and it must not be earlier than now.
                    if(es>=0) {
                        long l = ts - es;
                        // Events without a time of day are skipped. Among the rest, the earliest
                        // trigger wins.
                        if(l >= now && !event.hasNoEventTime()){
                            if(e==null || l<triggerTime){
                                e = event;
                                triggerTime = l;
                            }
                        }
                    }
                }
                if(e!=null){
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the
                    // receiver gets the UUID of the event chosen now.
                    i.putExtra("walnut.service.WALNUT_EXTRAS_EVENT_UUID", e.getEventUUID());
                    PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5005, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.set(AlarmManager.RTC, triggerTime, pi);
                    Log.i(TAG, " ##### Event Alarm set " + 5005 + " for : " + new Date(triggerTime));
                    return true;
                }
            }
            return false;
        }

        /**
         * Schedules only the alarms missing from the system. FLAG_NO_CREATE returns null when no
         * PendingIntent with this intent and request code is alive. The request code separates the
         * alarms, since intent matching ignores extras.
         */
        private void setupAlarmIfNotSet () {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");

            // The daily summary is checked only when its toggle is on, which defaults to false,
            // matching setupNextSummaryAlarm.
            if(sp.getBoolean(getString(R.string.pref_summary_toggle_key), false)){
                PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5006, i, PendingIntent.FLAG_NO_CREATE);
                if(pi == null) {
                    setupNextSummaryAlarm();
                }
            }

            PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5005, i, PendingIntent.FLAG_NO_CREATE);
            if(pi == null) {
                setupNextEventAlarm();
            }

            pi = PendingIntent.getBroadcast(WalnutService.this.context, 5004, i, PendingIntent.FLAG_NO_CREATE);
            if(pi == null) {
                setupNextBillAlarm();
            }

            pi = PendingIntent.getBroadcast(WalnutService.this.context, 5016, i, PendingIntent.FLAG_NO_CREATE);
            if(pi == null) {
                setupNextLOCBillAlarm();
            }

            if(sp.getBoolean(getString(R.string.pref_weekly_summary_toggle_key), true)){
                pi = PendingIntent.getBroadcast(WalnutService.this.context, 5013, i, PendingIntent.FLAG_NO_CREATE);
                if(pi != null) {
                    setupNextWeeklySummaryAlarm();
                }
            }
        }

        private class CategoriseCallbacks implements WalnutCategorise.WalnutCategoriseCallbacks {

            @Override
            public void onResults(WalnutCategorise categorise, boolean updated) {
                // The ready broadcast goes out on both success and error. A sync is requested only
                // on success.
                WalnutApp.broadcastReady(localBroadcastManager);
                if (updated) {
                    WalnutApp.broadcastUpdate(localBroadcastManager);
                }
                WalnutApp.requestSync(WalnutService.this);
                Log.d(TAG, "Categorization Done");
            }

            @Override
            public void onError(WalnutCategorise categorise, boolean updated, String error) {
                WalnutApp.broadcastReady(localBroadcastManager);
                if (updated) {
                    WalnutApp.broadcastUpdate(localBroadcastManager);
                }
                Log.d(TAG, "Categorization Failed");
            }

            @Override
            public void onProgress(float progress, float processed, float total, long remaining) {
                WalnutApp.broadcastBusy(localBroadcastManager, processed, total, remaining);
            }
        }

        /**
         * Gathers location fixes for one ATM transaction, reports the best one and then stops the
         * service for its start id.
         */
        private class AtmLocationListener implements AtmSearchApi.OnCompleteListener, WalnutLocationClient.UpdateLocationListener,
                LocationListener {

            private AtmInfo mATMInfo = null;
            private int mStartId;
            private Location mLocation = null;

            public AtmLocationListener (AtmInfo atmInfo, int startId)  {
                mATMInfo = atmInfo;
                mStartId = startId;
            }

            /**
             * The refresh flag is written before the update broadcast so listeners see it.
             * stopSelf(startId) stops the service only if no newer start request has arrived.
             */
            public void stopServiceHandler () {
                sp.edit().putBoolean("Pref-NeedsRefresh", true).apply();
                WalnutApp.broadcastUpdate(localBroadcastManager);
                WalnutService.this.stopSelf(mStartId);
            }

            public void onLocationChanged(Location location) {
                // The first call is taken as it is. After that, a fix replaces the kept one when
                // its accuracy is equal or better, so a newer fix wins a tie.
                if (mLocation == null) {
                    mLocation = location;
                } else {
                    if (location != null && location.getAccuracy() <= mLocation.getAccuracy()) {
                        mLocation = location;
                    }
                }
            }

            public void onUpdatesComplete() {
                if (mLocation != null) {
                    Log.d(TAG, "onUpdatesComplete " + mLocation.getAccuracy());
                    WalnutService.this.showToast("Got the best location with accuracy " + mLocation.getAccuracy());
                }
                // Accuracy is in meters. Fixes of 1000 m or worse are dropped and the service
                // stops without reporting.
                if (mLocation != null && mLocation.getAccuracy() < 1000) {
                    AtmInfo atmInfo = null;
                    // Reading, updating and storing the AtmInfo happens under the app instance
                    // lock. Only records in state 0 get the new coordinates.
                    synchronized (WalnutApp.getInstance()) {
                        atmInfo = AtmInfo.Get(sp, mATMInfo.mTxnUUID);
                        if (atmInfo != null && atmInfo.mState == 0) {
                            atmInfo.mLat = mLocation.getLatitude();
                            atmInfo.mLong = mLocation.getLongitude();
                            atmInfo.mAccuracy = mLocation.getAccuracy();
                            atmInfo.mLocationTime = System.currentTimeMillis();
                            atmInfo = AtmInfo.StoreAndGet(sp, atmInfo);
                        }
                    }
                    if (atmInfo != null) {
                        AtmSearchApi.reportATM(context, atmInfo.mTxnUUID, this);
                    } else {
                        stopServiceHandler();
                    }
                } else {
                    stopServiceHandler();
                }
            }

            /**
             * The service stops after the report whether or not it succeeded.
             */
            public void OnComplete(int error, Object data) {
                if (error == 0) {
                    mATMInfo = (AtmInfo) data;
                    WalnutService.this.showToast("Location reported to backend ");
                }
                stopServiceHandler();
            }
        }
    }
}
