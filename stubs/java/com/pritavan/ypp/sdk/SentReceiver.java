// Stand-in for the YPP SDK's SentReceiver (com.pritavan.ypp.sdk): notes whether the binding SMS left the phone
// (SMS_SENT_ACTION with the radio's result code), which the SDK reports to the server.
package com.pritavan.ypp.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SentReceiver extends BroadcastReceiver {

    private final SendOutwardSMSActivity activity;

    public SentReceiver(SendOutwardSMSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.smsSent = getResultCode() == Activity.RESULT_OK;
        activity.smsSentResultCode = String.valueOf(getResultCode());
    }
}
