/*
 * Runs queued background work for boot, alarm and time-zone events. The kind of work is chosen by
 * the integer under the jobId extra that the broadcast receivers attach. Receivers call the static
 * enqueueWork, and JobIntentService later calls onHandleWork on a background thread for each
 * queued Intent. Work is dropped until setup is complete, and for the boot case, messages still
 * flagged as sending are reset before the alarms are set up.
 */
package com.evdevio.walnut.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.WalnutAlarmManager;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.List;

public class WalnutJobIntentService extends JobIntentService {

    /**
     * This key is shared with AlarmReceiver and TimeZoneBroadcastReceiver; because it is
     * package-private, only classes in this package can use it.
     */
    final static String kJOB_ID = "jobId";

    public static void enqueueWork(Context context, Intent work) {
        Log.d("WalnutJobIntentService", "enqueueWork " + work);
        // JobIntentService needs one fixed job id per service class, so all work goes through 2001
        // whatever the jobId extra holds.
        enqueueWork(context, WalnutJobIntentService.class, 2001, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // handle work only if setup is completed
        if(!prefs.getBoolean("Pref-SetupComplete", false)) {
            return;
        }
        Log.d("WalnutJobIntentService", "onHandleWork " + intent);
        int jobId = 0;
        // A missing extra gives 0, which matches no case, so that Intent is ignored; 6 comes from
        // AlarmReceiver and 8 from TimeZoneBroadcastReceiver.
        switch ((jobId = intent.getIntExtra(kJOB_ID, 0))) {
            case 4:
                Log.i("WalnutJobIntentService", "Launching for BOOT COMPLETE");
                // Runs before setupAlarms, so stored messages still flagged as sending at boot are
                // reset first.
                markSendingSmsAsNotSent();
                WalnutAlarmManager.setupAlarms(WalnutJobIntentService.this);
                break;
            case 6:
                Log.i("WalnutJobIntentService", "Launching for ALARM ACTION - resetting alarms");
                WalnutAlarmManager.handleAlarmAction(intent, WalnutJobIntentService.this);
                break;
            case 8:
                Log.i("WalnutJobIntentService", "Launching for TIMEZONE changed - resetting alarms");
                WalnutAlarmManager.setupAlarms(WalnutJobIntentService.this);
                break;
        }
    }


    private void markSendingSmsAsNotSent() {
        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        // Get the list of messages that are marked as sending

        final String TAG = "WalnutJobIntentService";
        Log.d(TAG, "markSendingSmsAsNotSent");
        List<ShortSms> unsentSmslist = dbHelper.getAllSendingSms();
        // Each message gets sending=false and is written back through updateSmsUriDateAndFlags; an
        // empty list leaves the database untouched.
        for (ShortSms sms : unsentSmslist) {
            Log.d(TAG, "unsent sms :: " + sms);
            sms.setSending(false);
            dbHelper.updateSmsUriDateAndFlags(sms);
        }
    }
}
