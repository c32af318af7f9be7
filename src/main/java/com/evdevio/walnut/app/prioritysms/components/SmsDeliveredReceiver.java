/*
 * Handles SMS delivery reports sent with action "InboxSmsDelivered". On success it marks the
 * stored message as delivered in the database. In every valid case it then rebroadcasts the same
 * intent in-process as "InboxSmsDeliveredLocal", carrying the result code.
 */
package com.evdevio.walnut.app.prioritysms.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;

public class SmsDeliveredReceiver extends BroadcastReceiver {
    private static final String TAG = SmsDeliveredReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "SmsDeliveredReceiver "+getResultCode()+" intent "+intent);
        if (!"InboxSmsDelivered".equals(intent.getAction())) {
            Log.e(TAG, " SmsDeliveredReceiver Invalid intent");
            return;
        }
        // A failed report leaves the database untouched but is still rebroadcast below.
        if (getResultCode() != Activity.RESULT_OK) {
            Log.e(TAG, " SmsDeliveredReceiver error :: "+getResultCode());
        } else {
            // The Id extra defaults to -1 when missing; a null lookup result skips the update.
            long id = intent.getLongExtra("Id", -1);
            ShortSms sms = WalnutApp.getInstance().getDbHelper().getSmsById(id);
            if (sms != null) {
                sms.setDelivered(true);
                WalnutApp.getInstance().getDbHelper().updateSmsFlagAndProbability(sms);
            }
        }
        // Reuses the incoming intent, so the Id extra travels with the local broadcast.
        intent.setAction("InboxSmsDeliveredLocal");
        intent.putExtra("resultCode", getResultCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
