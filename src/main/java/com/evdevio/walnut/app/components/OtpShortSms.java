/*
 * Models an SMS flagged as an OTP and posts it as a notification. showOtpNotification fills a
 * custom layout with the sender and the code, and wires its copy button to a WalnutService intent
 * that carries the code and the SMS id. When the SMS's account is found in the database, tapping
 * the notification opens the sender's conversation above the inbox. The SMS id is both the request
 * code and the notification id, so a later call for the same SMS replaces its notification.
 */
package com.evdevio.walnut.app.components;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.evdevio.walnut.app.services.WalnutService;

import java.util.Date;

public class OtpShortSms extends ShortSms {
    private String mOtp;
    private boolean mIsWalnutOtp = false;

    public OtpShortSms(String number, String body, Date date) {
        super(number, body, date);
        setOtpSms(true);
    }

    /**
     * Sets only the code, the body and the Walnut flag here, so showOtpNotification, which
     * upper-cases number, needs number to be set before it is called.
     */
    public OtpShortSms(String otp, String body, boolean walnutOtp) {
        this.mOtp = otp;
        this.body = body;
        this.mIsWalnutOtp = walnutOtp;
        setOtpSms(true);
    }

    public String getOtp() {
        return mOtp;
    }

    public void setOtp(String mOtp) {
        this.mOtp = mOtp;
    }

    public boolean isWalnutOtp() {
        return mIsWalnutOtp;
    }

    /**
     * With stealthMode the notification is low priority and passes 0 as defaults, so no sound,
     * vibration or lights are requested. Otherwise it is max priority with all defaults, which
     * lets it show heads-up using the same custom view.
     */
    public void showOtpNotification(Context context, boolean stealthMode) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.otp_notification);
        view.setTextViewText(R.id.otp_sender, number.toUpperCase());
        view.setTextViewText(R.id.otp_copy_tv, mOtp);

        Intent intent = new Intent(context, WalnutService.class);
        intent.setAction("walnut.service.SMSOtpCopyToClipboard");
        intent.putExtra("smsOTP", mOtp);
        intent.putExtra("Id", get_id());
        // Keyed by the SMS id, so each OTP notification keeps its own PendingIntent and its copy
        // button delivers that notification's OTP and id.
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.otp_copy, pendingIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1010");
        builder.setColor(ContextCompat.getColor(context, R.color.notifications_color))
                .setPriority(stealthMode ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setCustomContentView(view)
                .setCustomHeadsUpContentView(view)
                .setDefaults(stealthMode ? 0 : NotificationCompat.DEFAULT_ALL);

        // The tap action is added only when accountId resolves to an account. Without one, the
        // notification has no content intent and only its copy button does anything.
        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        Account account = dbHelper.getAccountById(accountId);
        if (account != null) {
            Intent activityIntent = SmsSenderActivity.launchIntent(context, account.getUuid(), 2);
            activityIntent.putExtra("NotificationId", get_id());

            Intent backIntent = new Intent(context, MainActivity.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            backIntent.putExtra("TabName", "inbox");

            // The back stack is MainActivity on its inbox tab with the sender screen on top, so
            // Back from the sender screen lands in the inbox instead of leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(backIntent);
            stackBuilder.addNextIntent(activityIntent);

            // Keyed by the SMS id, so each notification keeps its own tap intent, like the
            // copy intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) _id, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) _id, builder.build());

    }
}
