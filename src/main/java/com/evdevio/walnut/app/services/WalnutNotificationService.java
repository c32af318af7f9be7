/*
 * Watches posted and removed status-bar notifications to keep a message from showing twice. When
 * the app posts a tagged notification, the tag and the current time are remembered, and one other
 * active notification whose text equals the tag is cancelled. Within the next 5 seconds, a
 * notification from another package whose text is contained in the tag is also cancelled. The
 * first foreign notification that arrives after that window clears the remembered tag. Each cancel
 * runs after a 1.5-second delay on a short-lived looper thread, and removing notification id 5018
 * clears a stored preference.
 */
package com.evdevio.walnut.app.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.evdevio.walnut.app.components.Log;

import java.util.ArrayList;

/**
 * Service to handle onNotificationPosted and onNotificationRemoved events.
 */
@TargetApi(19)
public class WalnutNotificationService extends NotificationListenerService
{
    private final static String TAG = WalnutNotificationService.class.getSimpleName();
    /**
     * Compared with the absolute gap from the remembered timestamp: a foreign notification 3000 ms
     * later qualifies, one at 5000 ms does not.
     */
    private static long NOTIFICATION_CANCEL_DELAY_THRESHOLD = 5000; //in milliseconds
    /**
     * Holds the tag of the most recent notification this app posted; null means there is nothing
     * to match.
     */
    private String tag = null;
    /**
     * Wall-clock time at which tag was set, or 0 after it has been cleared.
     */
    private long timestamp = 0;
    private ArrayList<Integer> notificationIds = new ArrayList<>(); // ids of posted notifications that are still shown
    @Override
    public void onCreate() {
        Log.d(TAG, WalnutNotificationService.class.getSimpleName() + " Created");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        Log.d(WalnutNotificationService.class.getSimpleName(), " -------- onNotificationPosted ----- from : " + sbn.getPackageName() + " \n" + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));

        // Ids are kept as boxed Integers, and contains compares them by value, so the same id is
        // never added twice.
        if(!notificationIds.contains(sbn.getId())) {
            notificationIds.add(sbn.getId());
            Log.d(TAG, " Added id " + sbn.getId());
        }

        if(!sbn.getPackageName().equals(getPackageName())) {

            // If notification from another package, check if it matches the content we want to suppress, if yes and the message is from the last 5 Seconds, then suppress
            if(tag != null) {
                CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                // Matching is by containment: the other app's text must be a substring of the tag,
                // so the text "Hi" matches the tag "Hi there".
                if(text != null && tag.contains(text.toString())) {
                    if(Math.abs(timestamp - System.currentTimeMillis()) < NOTIFICATION_CANCEL_DELAY_THRESHOLD) {
                        Log.d(TAG, "Found matching Notification, cancelling");
                        cancelNotificationCompat(sbn);
                    }
                }

                // Once the window has passed, the tag is cleared, so later foreign notifications
                // are not compared. This only happens when a foreign notification arrives.
                if(Math.abs(timestamp - System.currentTimeMillis())  >= NOTIFICATION_CANCEL_DELAY_THRESHOLD) {
                    Log.d(TAG, "Resetting tag");
                    tag = null;
                    timestamp = 0;
                }
            }
            return;
        }

        // If notification from my package, check if an older notification with same content exists, if yes cancel the older one
        int sbnId = sbn.getId();
        // The tag is overwritten on every notification this app posts, even with null, which stops
        // matching of foreign notifications.
        tag = sbn.getTag();
        Log.d(TAG, "Got notification from  " + getPackageName() + " with tag \n" + tag);
        if(tag != null) {
            timestamp = System.currentTimeMillis();
            StatusBarNotification barNotifications[] = getActiveNotifications();
            if(barNotifications != null) {
                for (StatusBarNotification barNotification : barNotifications) {
                    // Do not match the notification we are processing
                    if(barNotification.getId() != sbnId) {
                        CharSequence text = barNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                        // Unlike the containment test used for foreign notifications, this match
                        // needs exact equality, and the break cancels at most one notification.
                        if(text != null && tag.equals(text.toString())) {
                            Log.d(TAG, "Found *existing* matching Notification, cancelling");
                            cancelNotificationCompat(barNotification);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void cancelNotificationCompat(final StatusBarNotification sbn) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // Before Lollipop a notification is cancelled by package, tag and id; from
                    // Lollipop on it is cancelled by its key.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                    } else {
                        cancelNotification(sbn.getKey());
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, e.toString());
                    Log.logCrashlyticsException(e);
                }
            }
        };

        // Cancel after a short delay on a separate looper thread
        Thread cancelNotificationThread = new Thread() {
            @Override public void run() {
                // The new thread needs its own Looper before a Handler can be created on it.
                Looper.prepare();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        runnable.run();
                        handler.removeCallbacks(this);
                        // Quitting the looper ends Looper.loop, so the thread exits after its
                        // single delayed cancel.
                        Looper.myLooper().quit();
                    }
                }, 1500);
                Looper.loop();
            }
        };
        cancelNotificationThread.start();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        Log.d(WalnutNotificationService.class.getSimpleName(), " -------- onNotificationRemoved ----- ");
// Clear the stored low-priority SMS UUIDs when their notification is removed
        if(sbn != null) {
            Log.d(TAG, "removed id " + sbn.getId());
            if(notificationIds.contains(sbn.getId())) {
                // The cast to Integer selects remove(Object); without it, remove(int) would remove
                // the element at that position instead.
                notificationIds.remove((Integer)sbn.getId());
            }
            if(sbn.getId() == 5018) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // In SharedPreferences, putString with null removes the key.
                prefs.edit().putString("Pref-defaultSmsLowPriorityUUIDs", null).apply();
            }
        }
    }
}
