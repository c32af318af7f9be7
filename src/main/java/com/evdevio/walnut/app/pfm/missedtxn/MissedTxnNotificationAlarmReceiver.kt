/*
 * Forwards only the missed-transaction alarm broadcast to the job service, tagged with jobId 33 so
 * that the service runs its sweep.
 */
package com.evdevio.walnut.app.pfm.missedtxn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evdevio.walnut.app.utility.AppLogger

class MissedTxnNotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if ("com.walnut.app.service.MISSED_TXN_NOTIFICATION_ALARM_ACTION" == intent.action) {
            AppLogger.info("MissedTxnNotificationAlarmReceiver", "Received Intent : $intent")
            // The same intent is enqueued with its action intact, so the service's action check
            // still matches.
            intent.putExtra("jobId", 33);
            MissedTxnNotificationAlarmJobIntentService.enqueueWork(context, intent);
        }
    }
}
