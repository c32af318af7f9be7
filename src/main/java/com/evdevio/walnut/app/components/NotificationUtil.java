/*
 * Wrappers around NotificationManager's channel calls, marked for API 26, each logging its
 * arguments first. A channel joins a group only when a non-empty groupId is passed; groups are
 * created through createNotificationChannelGroup.
 */
package com.evdevio.walnut.app.components;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.text.TextUtils;

public class NotificationUtil {
    private static final String TAG = NotificationUtil.class.getSimpleName();

    @TargetApi(26)
    public static void createNotificationChannel(NotificationManager nm, String channelId, String name, String description, int importance, String groupId) {
        Log.d(TAG, "Creating notification channel channelId: " + channelId + " channelName:" + name + " description:" + description + " importance:" + importance);
        // -1 means "use the default": it becomes IMPORTANCE_DEFAULT, and any other value passes
        // through unchanged.
        importance = (importance == -1)?NotificationManager.IMPORTANCE_DEFAULT:importance;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        if (!TextUtils.isEmpty(groupId))
            channel.setGroup(groupId);
        nm.createNotificationChannel(channel);
    }

    @TargetApi(26)
    public static void createNotificationChannelGroup(NotificationManager nm, String groupId, String name) {
        Log.d(TAG, "Creating notification channel groupId: " + groupId + " groupName:" + name);
        nm.createNotificationChannelGroup(new NotificationChannelGroup(groupId, name));
    }

    @TargetApi(26)
    public static void deleteNotificationChannel(NotificationManager nm, String channelId) {
        Log.d(TAG, "Deleting notification channel channelId: " + channelId);
        // The channel is identified only by channelId, so the same id must be used here as when it
        // was created.
        nm.deleteNotificationChannel(channelId);
    }
}
