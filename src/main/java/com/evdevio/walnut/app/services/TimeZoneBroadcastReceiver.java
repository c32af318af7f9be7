/*
 * Forwards every broadcast it receives, whatever its action, to WalnutJobIntentService. Each one
 * is tagged with job id 8, which makes the service set up the alarms again.
 */
package com.evdevio.walnut.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdevio.walnut.app.components.Log;

public class TimeZoneBroadcastReceiver extends BroadcastReceiver
{
    private final static String TAG = TimeZoneBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"Received Intent : " + intent);
        intent.putExtra(WalnutJobIntentService.kJOB_ID, 8);
        WalnutJobIntentService.enqueueWork(context, intent);
    }
}
