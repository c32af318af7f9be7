/*
 * Forwards alarm broadcasts with one specific action to WalnutJobIntentService. Each forwarded
 * Intent is tagged with job id 6, so the service routes it to alarm handling.
 */
package com.evdevio.walnut.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdevio.walnut.app.components.Log;

public class AlarmReceiver extends BroadcastReceiver
{
    private final static String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant avoids a crash when the action is null, and any other
        // action is ignored.
        if ("com.walnut.app.service.ALARM_BROADCAST".equals(intent.getAction())) {
            Log.i(TAG,"Received Intent : " + intent);
            intent.putExtra(WalnutJobIntentService.kJOB_ID, 6);
            WalnutJobIntentService.enqueueWork(context, intent);
        }
    }
}
