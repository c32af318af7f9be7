/*
 * Watches posted notifications and, while the hide-duplicate-SMS preference is on, cancels a
 * notification whose text equals the tag of one this app posted. When this app posts a tagged
 * notification, the tag is stored in lastNotificationTag and the active notifications are scanned
 * for a match. If none is found, the tag stays stored, and the next notification from another
 * package with equal text is cancelled on arrival. Any cancellation clears the stored tag, so each
 * tag cancels at most one notification.
 */
package com.evdevio.walnut.app.systemservices;

import android.app.Notification;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;

import logging.AppLogger;

import com.evdevio.walnut.R;

public class WalnutNotificationService extends NotificationListenerService {

    /**
     * Shared across callbacks: set from each of this app's notifications, including to null for an
     * untagged one, and cleared after a match.
     */
    public String lastNotificationTag = null;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String walnutPackage = getPackageName();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String pref = getApplicationContext().getString(R.string.pref_hide_duplicate_sms_notifications_key);
        // Defaults to false, so nothing is cancelled until the preference is turned on.
        if (sp.getBoolean(pref, false)) {
            if (sbn.getPackageName().equals(walnutPackage)) {
                // Get notification id
                int id = sbn.getId();
                // Get notification tag
                lastNotificationTag = sbn.getTag();
                AppLogger.debug("NotificationService", "Got notification from  " + walnutPackage + " with tag \n" + lastNotificationTag);

                if (lastNotificationTag == null) {
                    return;
                }
                // The scan stops at the first match; the id check skips the notification just
                // posted, and also any other app's notification sharing that id.
                for (StatusBarNotification s : getActiveNotifications()) {
                    // Do not check the current notification
                    // If the tag is the same as any other currently visible notification
                    if (s.getId() != id) {
                        CharSequence text = s.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                        if (text != null && lastNotificationTag.equals(text.toString())) {
                            AppLogger.debug("NotificationService", "Found *existing* matching Notification, cancelling" + s.getPackageName());
                            cancelNotification(s.getKey());
                            // Remove processed tag
                            lastNotificationTag = null;
                            break;
                        }
                    }
                }
            } else if (lastNotificationTag != null) {
                CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null && lastNotificationTag.equals(text.toString())) {
                    AppLogger.debug("NotificationService", "Found matching Notification, cancelling");
                    cancelNotification(sbn.getKey());
                    // Remove processed tag
                    lastNotificationTag = null;
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        AppLogger.debug("NotificationService", " -------- onNotificationRemoved ----- ");
    }
}
