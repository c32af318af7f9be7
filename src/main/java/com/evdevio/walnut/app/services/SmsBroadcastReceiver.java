/*
 * Turns incoming SMS broadcasts into a ShortSms and starts WalnutService with it under a wake
 * lock, once setup is complete. It accepts both SMS_RECEIVED and SMS_DELIVER, but when the app is
 * the default SMS app it keeps only SMS_DELIVER, so each message is processed once. The PDUs are
 * joined into one body, and the SIM slot and subscription from the Bundle are attached. For
 * SMS_DELIVER as the default app, the message is also written to the inbox and the resulting URI
 * is stored on the ShortSms.
 */
package com.evdevio.walnut.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsMessage;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

import java.util.Date;

public class SmsBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = SmsBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction() == null || (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") &&
                !intent.getAction().equals("android.provider.Telephony.SMS_DELIVER"))) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // process only if setup is completed
        if(!prefs.getBoolean("Pref-SetupComplete", false)) {
            return;
        }

        // Android sends SMS_DELIVER only to the default SMS app, which also receives SMS_RECEIVED,
        // so dropping RECEIVED here prevents handling the same message twice.
        if(SmsUtil.isDefaultSmsApp(context)) {
            // As the default SMS app, handle the SMS_DELIVER only.
            if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Log.d(TAG, "Ignoring RECEIVED ACTION Intent as default SMS App hence would have got DELIVER_ACTION Intent");
                return;
            }
        }

        String smsSender = null;
        String smsBody = "";
        Bundle bundle = intent.getExtras();
        int smsCard = 0;
        int simSubscriptionId = -1;
        int errorCode = intent.getIntExtra("errorCode", 0);

        if (bundle == null) {
            /* There is nothing for us to do */
            Log.i(TAG, "Received SMS Intent with a null bundle ");
            return;
        }

        // Missing extras default to -1. A missing slot therefore ends up as SIM slot id 0 after
        // the +1 shift below.
        smsCard = bundle.getInt("slot", -1);
        simSubscriptionId = bundle.getInt("subscription", -1);

        // Get pdu s
        Object pdu[] = (Object []) bundle.get("pdus");
        if(pdu == null) {
            return;
        }

        SmsMessage message[] = new SmsMessage[pdu.length];
        StringBuilder body = new StringBuilder();
        long timestamp = 0;

        // Parts are appended in array order, so the parts "Hello " and "world" give the body
        // "Hello world".
        for (int i = 0; i < message.length; i++) {
            try {

                message[i] = SmsMessage.createFromPdu((byte[])pdu[i]);
                if(smsSender == null) {
                    smsSender = message[i].getOriginatingAddress();
                }
                String msgBodyPart = message[i].getMessageBody();
                if (msgBodyPart != null) {
                    body.append(msgBodyPart);
                }
                // The timestamp is always taken from the first PDU, which was parsed on the first
                // pass.
                timestamp = message[0].getTimestampMillis();
            } catch (Exception e) {
                com.evdevio.walnut.app.components.Log.e("Exception caught",e.getMessage());
                return;
            }
        }
        smsBody = replaceFormFeeds(body.toString());
        Log.i(TAG, "Got " + intent.getAction() + " intent : [" + smsSender + "] : " + timestamp);

        // No PDU reported a sender; the message is recorded as a non-fatal report and then
        // dropped.
        if(smsSender == null) {
            Crashlytics.log("Sms from: " + smsSender + " body: " + smsBody + "PDU len:" + pdu.length);
            Crashlytics.logException(new RuntimeException());
            return;
        }

        if(smsBody.isEmpty()) {
            return;
        }

        ShortSms shortSms = new ShortSms(smsSender, smsBody, new Date(timestamp));
        // The slot is stored one-based: bundle slot 0 becomes 1, slot 1 becomes 2, and a missing
        // slot (-1) becomes 0.
        shortSms.setSimSlotId(smsCard + 1);
        shortSms.setSimSubscriptionId(simSubscriptionId);

        // Write the message to local storage as this app is the default SMS app.
        if(intent.getAction().equals("android.provider.Telephony.SMS_DELIVER") && SmsUtil.isDefaultSmsApp(context)) {
            Uri uri = SmsUtil.writeSmsToInbox(context, smsSender, smsBody, timestamp, simSubscriptionId);
            if(uri != null) {
                shortSms.setUri(uri.toString());
            }
        }

        Intent newIntent = new Intent(context, WalnutService.class);
        newIntent.setAction("walnut.service.NEW_DATA");
        newIntent.putExtra("walnut.service.KEY", shortSms);
        // The wake lock is held on behalf of WalnutService, so the device stays awake while the
        // message is handed over.
        startWakefulService(context, newIntent);
    }

    // Some source sent the message separated using form feed instread of new line
    private static String replaceFormFeeds(String str) {
        return str == null ? "" : str.replace('\f', '\n');
    }

}
