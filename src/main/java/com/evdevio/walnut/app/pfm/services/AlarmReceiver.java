/*
 * Passes the app's alarm broadcast on to WalnutJobIntentService as background work, and ignores
 * any other action.
 */
package com.evdevio.walnut.app.pfm.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.AppLogger;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.walnut.app.service.ALARM_BROADCAST".equals(action)) {
            AppLogger.info("AlarmReceiver","Received Intent : "+ intent);

            // WalnutJobIntentService.onHandleWork sends job id 6 to AlarmScheduler.handleAlarm.
            intent.putExtra("jobId", 6);
            WalnutJobIntentService.enqueue(context, intent);
        }
    }
}
