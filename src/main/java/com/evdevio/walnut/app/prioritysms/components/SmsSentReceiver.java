/*
 * Handles sent-status broadcasts with action "InboxSmsSent" for a message stored under the Id
 * extra. On failure the message is marked as a draft that is no longer sending. On success it is
 * marked sent and stamped with the current time. When the app is the default SMS app, it is also
 * written to the system sent box and that URI is saved. The update is then rebroadcast in-process
 * as "InboxSmsSentLocal" with the result code. Unlike the delivery receiver, nothing is
 * rebroadcast when no stored message matches the Id.
 */
package com.evdevio.walnut.app.prioritysms.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.Calendar;

public class SmsSentReceiver extends BroadcastReceiver {
    private static final String TAG = SmsSentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, " SmsSentReceiver "+getResultCode()+" intent "+intent);
        if (!"InboxSmsSent".equals(intent.getAction())) {
            Log.e(TAG, " SmsSentReceiver Invalid intent");
            return;
        }
        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        long id = intent.getLongExtra("Id", -1);
        ShortSms sms = dbHelper.getSmsById(id);
        if (sms != null) {
            // A failed send keeps the message as a draft, with its date and URI unchanged.
            if (getResultCode() != Activity.RESULT_OK) {
                sms.setSending(false);
                sms.setDraft(true);
                dbHelper.updateSmsUriDateAndFlags(sms);
                Log.e(TAG, "sending sms failed :: "+getResultCode());
            }
            else {
                // Android lets only the default SMS app write to the system SMS store, so other
                // apps skip this and keep the existing URI.
                if (SmsUtil.isDefaultSmsApp(context)) {
                    Uri uri = SmsUtil.writeSmsToSent(context, sms.getNumber(), sms.getBody(), System.currentTimeMillis());
                    if (uri != null) {
                        sms.setUri(uri.toString());
                    }
                }
                sms.setSending(false);
                sms.setDraft(false);
                // The stored date becomes the moment the send succeeded.
                sms.setDate(Calendar.getInstance().getTime());
                dbHelper.updateSmsUriDateAndFlags(sms);
                Log.d(TAG, "sending sms success " + getResultCode());
            }
            // Reached only when the message was found; the Id extra stays on the reused intent.
            intent.setAction("InboxSmsSentLocal");
            intent.putExtra("resultCode", getResultCode());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
