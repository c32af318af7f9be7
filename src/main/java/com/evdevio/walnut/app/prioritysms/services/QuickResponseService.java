/*
 * Handles the platform's respond-via-message request, which arrives when an incoming call is
 * answered with a text, and acts on it only while this app is the default SMS app. The first
 * recipient in the intent data gets an account from DBHelper.createAccount. With no body, the
 * composer screen opens for that account. With a body, the message is stored as a sending draft,
 * handed to SmsUtil.sendSms with sent and delivered callbacks, and announced through a local
 * broadcast.
 */
package com.evdevio.walnut.app.prioritysms.services;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.PersonalSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;

import java.util.Calendar;

public class QuickResponseService extends IntentService {

    private static final String TAG = QuickResponseService.class.getSimpleName();

    public QuickResponseService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d(TAG, "onHandleIntent : " + intent);

        // Runs on the IntentService worker thread. Any other action, or this action while another
        // app holds the default SMS role, is only logged.
        if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction()) && SmsUtil.isDefaultSmsApp(this)) {
            String[] recipients = Util.parseRecipientsFromSmsMmsUri(intent.getData());
            if (recipients != null ) {
                String recipient = Util.getFormattedPhoneNo(Util.normalizeNumber(recipients[0]));
                String body = intent.getStringExtra(Intent.EXTRA_TEXT);

                // Without READ_PHONE_STATE or a usable number, the request is dropped and nothing
                // is sent or shown.
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) &&
                        !TextUtils.isEmpty(recipient)) {

                    sendPersonalSms(recipient, body);
                }
            }
        } else {
            Log.w(TAG, "Received unknown intent or not default sms app" + intent.getAction());
        }
    }

    private void sendPersonalSms(String recipient, String body) {

        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        Account personalAccount = dbHelper.createAccount(recipient, "Messages", 98);

        if( TextUtils.isEmpty(body) ) {
            // launch composer screen
            Intent composerIntent = SmsSenderActivity.launchIntent(this, personalAccount.getUuid(), 2);
            // A service has no activity task of its own, so NEW_TASK is needed to start an
            // activity from here. CLEAR_TASK removes activities already in that task.
            composerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(composerIntent);
        } else {
            // send the message directly
            ShortSms shortSms = new PersonalSms(personalAccount.getName(), body, Calendar.getInstance().getTime());
            shortSms.setAccountType(98);
            shortSms.setProbability(3.0d);
            shortSms.setPersonal(true);
            shortSms.setOutgoing(true);
            shortSms.setAccountId(personalAccount.get_id());
            shortSms.setDraft(true);
            shortSms.setSending(true);

            // The row must be written first, because the sent count below and both PendingIntents
            // depend on it and on the id set on the next line.
            long dbid = WalnutApp.getInstance().getDbHelper().writeSmsToDb(this, personalAccount, shortSms, false);
            shortSms.set_id(dbid);
            // The new row is already stored, so a count of exactly one means it is this account's
            // only sent message.
            if ( dbHelper.getSentMsgCountOfAccount(personalAccount.get_id()) == 1) {
                // first time sent to this number. increase priority.
                dbHelper.updatePrioritySmsProbabilityOfAccount(this, personalAccount.get_id(), 3d, true);
            }

            // Offsetting request codes by the row id gives each message its own PendingIntents, so
            // one message does not reuse another's. For id 42 the codes are 8042 and 10042, and
            // the Id extra ties the result back to that row.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(this, (int) (shortSms.get_id() + 8000l),
                    new Intent("InboxSmsSent").putExtra("Id",shortSms.get_id()).setPackage(getPackageName()),
                    0);
            PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(this, (int) (shortSms.get_id() + 10000l),
                    new Intent("InboxSmsDelivered").putExtra("Id",shortSms.get_id()).setPackage(getPackageName()),
                    0);
            SmsUtil.sendSms(this, null, recipient, body, sentPendingIntent, deliveredPendingIntent);

            WalnutApp.broadcastNewSmsUpdate(LocalBroadcastManager.getInstance(this), shortSms);
        }
    }
}
