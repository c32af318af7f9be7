/*
 * Receives SMS_RECEIVED broadcasts once setup is complete and rebuilds the full message text from
 * the Bundle's PDU array. The result is handed to WalnutService as a ShortSms through a wakeful
 * start. Parts are joined in PDU order. The sender comes from the first PDU that reports one, and
 * the timestamp comes from the first PDU. A PDU parse failure, a missing sender or an empty body
 * drops the message.
 */
package com.evdevio.walnut.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsMessage;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;

import java.util.Date;

public class MmsReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = MmsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The null check runs first, so equals is never called on a null action.
        if(intent.getAction() == null || !intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // process only if setup is completed
        if(!prefs.getBoolean("Pref-SetupComplete", false)) {
            return;
        }
        String smsSender = null;
        String smsBody = "";
        Bundle bundle = intent.getExtras();
        int errorCode = intent.getIntExtra("errorCode", 0);

        if (bundle == null) {
            /* There is nothing for us to do */
            Log.i(TAG, "Received SMS Intent with a null bundle ");
            return;
        }

        // Get pdu s
        Object pdu[] = (Object []) bundle.get("pdus");
        if(pdu == null) {
            return;
        }

        SmsMessage message[] = new SmsMessage[pdu.length];
        StringBuilder body = new StringBuilder();
        long timestamp = 0;

        for (int i = 0; i < message.length; i++) {
            try {

                // Each PDU is parsed on its own; the byte-array cast sits inside the try, so a bad
                // element is handled like any other parse error.
                message[i] = SmsMessage.createFromPdu((byte[])pdu[i]);
                if(smsSender == null) {
                    smsSender = message[i].getOriginatingAddress();
                }
                String msgBodyPart = message[i].getMessageBody();
                if (msgBodyPart != null) {
                    body.append(msgBodyPart);
                }
                // The timestamp is read from the first PDU on every pass, so a multipart message
                // gets the first part's time.
                timestamp = message[0].getTimestampMillis();
            } catch (Exception e) {
                com.evdevio.walnut.app.components.Log.e("Exception caught",e.getMessage());
                // Returning here discards the whole message, including any parts already appended.
                return;
            }
        }
        // For example, a body of "Line1\fLine2" becomes "Line1\nLine2".
        smsBody = replaceFormFeeds(body.toString());
        Log.i(TAG, "Got SMS_RECEIVED intent : [" + smsSender + "] : " + timestamp);

        // A null sender means no PDU carried an originating address; this is recorded as a
        // non-fatal report instead of being thrown.
        if(smsSender == null) {
            Crashlytics.log("Sms from: " + smsSender + " body: " + smsBody + "PDU len:" + pdu.length);
            Crashlytics.logException(new RuntimeException());
            return;
        }

        if(smsBody.isEmpty()) {
            return;
        }

        ShortSms shortSms = new ShortSms(smsSender, smsBody, new Date(timestamp));
        Intent newIntent = new Intent(context, WalnutService.class);
        newIntent.setAction("walnut.service.NEW_DATA");
        newIntent.putExtra("walnut.service.KEY", shortSms);
        // startWakefulService holds a wake lock on behalf of WalnutService, so the device stays
        // awake while the message is handed over.
        startWakefulService(context, newIntent);
    }

    // Some source sent the message separated using form feed instread of new line
    private static String replaceFormFeeds(String str) {
        return str == null ? "" : str.replace('\f', '\n');
    }

}
