/*
 * Callers construct it with the fixed parts (context, small icon and channel) and fill in or
 * change the rest through setters, in any order, before calling show. Nothing reaches the system
 * until show builds a new NotificationCompat notification from the current fields. The same object
 * can be changed and shown again, because each show rebuilds everything from scratch. The static
 * cancelNotification removes a posted notification by the same tag and id pair.
 */
package com.evdevio.walnut.app.components;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.evdevio.walnut.app.R;

import java.util.ArrayList;

/**
 * A notification the app builds up piece by piece (a new spend, bill, event or a summary) and then
 * shows. Added lines make it an inbox-style notification, a picture a big-picture one; otherwise
 * the long message is its expanded text. It is posted under its tag and notification id, so a
 * later one with the same pair replaces it.
 */
public class SummaryNotification {
    private final Context mContext;
    private String mTitle;
    private String mMessage;
    private String mLongMessage;
    private String mSummaryMessage;
    private final int mSmallIcon;
    /**
     * Not final, unlike the channel, so setTag can move the notification to another key before
     * show.
     */
    private String mTag;
    private final String mChannelId;
    private Bitmap mLargeIcon;
    private Bitmap mPicture;
    /**
     * Kept in the order they were added; show lists them under the title in that order.
     */
    private final ArrayList<String> mLines = new ArrayList<>();
    /**
     * Actions are only ever added and never removed, so every addAction call before show adds one
     * more button.
     */
    private final ArrayList<NotificationCompat.Action> mActions = new ArrayList<>();
    private PendingIntent mContentIntent;
    /**
     * Stays 0 until setNotificationId is called; together with the tag it forms the key that
     * notify and cancel use.
     */
    private int mNotificationId;
    private boolean mAlert;
    /**
     * -1 means no progress bar; show draws one only when this is at least 0 and the maximum is
     * above 0.
     */
    private int mProgress = -1;
    private int mProgressMax;
    private String mContentInfo;

    public SummaryNotification(Context context, String title, String message, String longMessage,
                               int smallIcon, String tag, String channelId) {
        mContext = context;
        mTitle = title;
        mMessage = message;
        mLongMessage = longMessage;
        mSmallIcon = smallIcon;
        mTag = tag;
        mChannelId = channelId;
    }

    public void updateTitle(String title) {
        mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setSummaryMessage(String summaryMessage) {
        mSummaryMessage = summaryMessage;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        mLargeIcon = largeIcon;
    }

    public void setPicture(Bitmap picture) {
        mPicture = picture;
    }

    public void addLineToBigView(String line) {
        mLines.add(line);
    }

    /**
     * Replaces the first line, or adds it when there is none.
     */
    public void updateLineToBigView(String line) {
        if (mLines.isEmpty()) {
            mLines.add(line);
        } else {
            // Only index 0 is replaced and later lines stay, so a caller can keep a changing first
            // line and still append others.
            mLines.set(0, line);
        }
    }

    public void clearLines() {
        mLines.clear();
    }

    public void addAction(int icon, String title, PendingIntent intent) {
        mActions.add(new NotificationCompat.Action(icon, title, intent));
    }

    public void setContentIntent(PendingIntent contentIntent) {
        mContentIntent = contentIntent;
    }

    public void setNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    /**
     * With alert set the notification sounds and vibrates; otherwise it comes in quietly.
     */
    public void setAlert(boolean alert) {
        mAlert = alert;
    }

    public void setProgress(int progress, int max) {
        mProgress = progress;
        mProgressMax = max;
    }

    public void setContentInfo(String contentInfo) {
        mContentInfo = contentInfo;
    }

    /**
     * Takes away the notification posted under this tag and id.
     */
    public static void cancelNotification(Context context, String tag, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(tag, notificationId);
    }

    public void show() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mChannelId);
        // Auto-cancel makes a tap dismiss the notification; the accent colour comes from the app's
        // notifications_color resource.
        builder.setSmallIcon(mSmallIcon)
                .setColor(ContextCompat.getColor(mContext, R.color.notifications_color))
                .setContentTitle(mTitle)
                .setAutoCancel(true);
        // A null or empty message leaves the collapsed text unset.
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setContentText(mMessage);
        }
        if (mLargeIcon != null) {
            builder.setLargeIcon(mLargeIcon);
        }
        if (mContentIntent != null) {
            builder.setContentIntent(mContentIntent);
        }
        if (mContentInfo != null) {
            builder.setContentInfo(mContentInfo);
        }
        if (mProgress >= 0 && mProgressMax > 0) {
            // The current value is clamped to the maximum, so progress 150 of 100 is drawn as 100
            // of 100; false makes the bar determinate.
            builder.setProgress(mProgressMax, Math.min(mProgress, mProgressMax), false);
        }
        if (mAlert) {
            // DEFAULT_ALL turns on the default sound, vibration and lights, and high priority
            // ranks the notification above normal ones.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // A notification takes only one style, so a picture wins over lines and lines win over the
        // long message; once a picture is set, neither the lines nor the long message are shown.
        if (mPicture != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(mPicture);
            if (mSummaryMessage != null) {
                style.setSummaryText(mSummaryMessage);
            }
            builder.setStyle(style);
        } else if (!mLines.isEmpty()) {
            // The expanded title repeats mTitle, and the summary text, when set, appears under the
            // lines.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(mTitle);
            for (String line : mLines) {
                style.addLine(line);
            }
            if (mSummaryMessage != null) {
                style.setSummaryText(mSummaryMessage);
            }
            builder.setStyle(style);
        } else if (!TextUtils.isEmpty(mLongMessage)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mLongMessage));
        }

        for (NotificationCompat.Action action : mActions) {
            builder.addAction(action);
        }

        // Posting under the tag and id replaces any notification already shown with that pair, so
        // calling show again updates it in place.
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(mTag, mNotificationId, builder.build());
    }
}
