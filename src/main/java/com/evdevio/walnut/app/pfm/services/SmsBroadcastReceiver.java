/*
 * Turns an incoming SMS broadcast into a ShortSms and hands it to WalnutService through
 * startWakefulService. The PDUs in the broadcast are joined into one message. The sender comes
 * from the first PDU that has one, the body is the text of every part in order, and the timestamp
 * is taken from the first part. Nothing is forwarded before setup is complete, or when the bundle
 * or PDUs are missing, any part fails to parse, no sender is found, or the body is empty.
 */
package com.evdevio.walnut.app.pfm.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.preference.PreferenceManager;

import com.evdevio.walnut.app.components.ShortSms;

import java.util.Calendar;
import java.util.Date;

import logging.AppLogger;

import receivers.WakefulReceiver;

public class SmsBroadcastReceiver extends WakefulReceiver {
    @Override
    public final void onReceive(Context context,Intent intent) {
        if((intent.getAction() == null) || (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")))
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), 0);

        //If app setup is not done, do nothing
        if(!sharedPreferences.getBoolean("Pref-SetupComplete", false))
            return;

        StringBuilder body = new StringBuilder();
        String sender = null;
        long timeInMillis = 0;
        int errorCode = 0;
        Bundle bundle = intent.getExtras();
        SmsMessage[] msg;
        int simSlot;
        int subId;

        errorCode = intent.getIntExtra("errorCode", errorCode);
        if (bundle == null) {
            AppLogger.info("SmsBroadcastReceiver","Received SMS Intent with a null bundle ");
            return;
        }

        // Both default to -1 when the broadcast carries no SIM information.
        simSlot = bundle.getInt("slot", -1);
        subId = bundle.getInt("subscription", -1);

        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null)
            return;
        msg = new SmsMessage[pdus.length];
        // For every SMS message received
        for (int i=0; i<msg.length; i++) {
            try {
                // An exception while parsing any part drops the whole message, including the parts
                // already read.
                msg[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                if (sender == null) {
                    sender = msg[i].getOriginatingAddress();
                }
                String subString= msg[i].getMessageBody();
                if (subString != null) {
                    body.append(subString);
                }
                // Reads part 0 on every pass, so the time always comes from the first part.
                timeInMillis = msg[0].getTimestampMillis();
            }catch (Exception e){
                AppLogger.error("Exception caught",e.getMessage());
                return;
            }
        }

        String message = body.toString();
        if(message == null){
            message = "";
        }
        else{
            // if it has formfeed, replace it with '\n'
            message = message.replace('\f', '\n');
        }

        AppLogger.info("SmsBroadcastReceiver","Got "+intent.getAction()+" intent : ["+ sender+"] : "+ timeInMillis);
        Calendar calTwoMonthsPrior = Calendar.getInstance();
        calTwoMonthsPrior.setTimeInMillis(System.currentTimeMillis());
        calTwoMonthsPrior.add(Calendar.MONTH, -2);
        // A timestamp at or before two months ago is replaced by the current time. For instance, a
        // message stamped 90 days back is stored with the current time, while one stamped a week
        // back keeps its own.
        if (timeInMillis <= calTwoMonthsPrior.getTimeInMillis()) {
            /* if SMS is more than 2 month old, handle SMS as new but use current timestamp */
            AppLogger.debug("SmsBroadcastReceiver","> 2 month old timestamp");
            timeInMillis = System.currentTimeMillis();
        }

        //if sender is null or Message body is empty, ignore it
        if(sender == null){
            AppLogger.debug("SmsBroadcastReceiver","Sms from: " + sender + " body: " + message + "PDU len:" + pdus.length);
            // A new RuntimeException is reported so that a missing sender shows up in exception
            // reports; the message is then dropped.
            AppLogger.reportException(new RuntimeException());
            return;
        }

        if (message.isEmpty()) {
            return;
        }

        ShortSms sms = new ShortSms(sender, message, new Date(timeInMillis));
        // The slot is shifted by one, so slot 0 becomes 1 and the absent value -1 becomes 0.
        sms.setSimSlotId(simSlot + 1);
        sms.setSimSubscriptionId(subId);

        boolean serviceRunning = WalnutService.isRunning;

        Intent invokeService = new Intent(context, WalnutService.class);
        invokeService.setAction("walnut.service.NEW_DATA");
        invokeService.putExtra("walnut.service.KEY", sms);
        try{
            // Any exception from starting the service is caught and ignored, and the message is
            // not forwarded.
            startWakefulService(context, invokeService);
        }catch (Exception e){}
    }
}
