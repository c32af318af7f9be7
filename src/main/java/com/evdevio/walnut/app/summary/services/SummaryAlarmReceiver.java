/*
 * Takes the ALARM_BROADCAST action, logs the intent, tags it with job id 6 and queues it through
 * SummaryAlarmJobIntentService.
 */
package com.evdevio.walnut.app.summary.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdevio.walnut.app.utility.AppLogger;

public class SummaryAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

        // Calling equals on the constant keeps a null action from throwing.
        if ("com.walnut.app.service.ALARM_BROADCAST".equals(intent.getAction())) {
            AppLogger.info("SummaryAlarmReceiver", "Received Intent : " + intent);
            intent.putExtra("jobId", 6);
            SummaryAlarmJobIntentService.enqueueSummaryAlarmWork(context, intent);
        }
    }
}
