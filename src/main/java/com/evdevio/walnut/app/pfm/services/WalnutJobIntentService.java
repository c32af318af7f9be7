/*
 * Runs alarm work off the caller's thread. enqueue queues an intent under work id 2001, and
 * onHandleWork later reads its jobId extra to choose an AlarmScheduler action. Nothing runs until
 * app setup is complete.
 */
package com.evdevio.walnut.app.pfm.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import androidx.preference.PreferenceManager;

import logging.AppLogger;

import tasks.AlarmScheduler;

import workers.WorkIntentService;

public class WalnutJobIntentService extends WorkIntentService {

    public static void enqueue(Context context, Intent work) {
        AppLogger.debug("WalnutJobIntentService","enqueueWork " + work);
        WorkIntentService.enqueueWork(context, WalnutJobIntentService.class, 2001, work);
    }

    @Override
    public final void onHandleWork(@NonNull Intent intent) {
        SharedPreferences sharedPreferences = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), 0);

        //If app setup is not done, do nothing
        if(!sharedPreferences.getBoolean("Pref-SetupComplete", false))
            return;

        AppLogger.debug("WalnutJobIntentService","onHandleWork " + intent);

        // A missing extra gives 0, which matches no case; ids other than 6, 4 and 8 are also
        // ignored.
        int jobId = intent.getIntExtra("jobId",0);

        switch (jobId) {
            // AlarmReceiver sets 6; boot (4) and time-zone change (8) both go to resetAlarms.
            case 6 :
                AppLogger.info("WalnutJobIntentService","Launching for ALARM ACTION - resetting alarms");
                AlarmScheduler.handleAlarm(this,intent);      // ACTION_ALARM_BROADCAST
                break;
            case 4 :
                AppLogger.info("WalnutJobIntentService","Launching for BOOT COMPLETE");
                AlarmScheduler.resetAlarms(this);             // ACTION_BOOT_COMPLETED
                break;
            case 8 :
                AppLogger.info("WalnutJobIntentService","Launching for TIMEZONE changed - resetting alarms");
                AlarmScheduler.resetAlarms(this);             // ACTION_TIMEZONE_CHANGED
                break;
        }
    }
}
