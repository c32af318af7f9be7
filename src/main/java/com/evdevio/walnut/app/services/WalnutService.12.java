package com.evdevio.walnut.app.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.google.android.gms.location.LocationListener;
import java.util.ArrayList;

public class WalnutService extends Service {
    private static final String TAG = WalnutService.class.getSimpleName();
    private SharedPreferences sp;
    private DBHelper dbhelper;
    private WalnutApp walnutApp;
    private boolean walnutNotificationsEnabled;
    private LocalBroadcastManager localBroadcastManager;

    final Context context = this;

    private class WalnutServiceHandler extends Handler {
        private final String TAG = WalnutServiceHandler.class.getSimpleName();

        /**
         * Holder class for the location and search callbacks.
         * Both callbacks are expected to be called;
         * as soon as both are done, stopSelf is called.
         */
        private class LocAndSearchCallbacks implements HybridMerchantSearch.WalnutSearchCallbacks, LocationListener {
            Transaction txn;
            /**
             * Set by whichever of the two callbacks finishes first; the second one then stops the
             * service, so the order of arrival does not matter.
             */
            boolean done = false;
            int startId;
            boolean userNotificationAccessShown;

            public LocAndSearchCallbacks(Transaction txn, int startId) {
                this.txn = txn;
                this.startId = startId;
                userNotificationAccessShown = sp.getBoolean("Pref-User-Notificaton-Access-Shown", false);
            }

            @Override
            public void onLocationChanged(Location bestKnownLoc) {
                String msg;
                Log.d(TAG, "bestKnownLoc:" + bestKnownLoc);
                if (bestKnownLoc != null) {
                    // 300000 ms is five minutes, checked in either direction. A stale fix is only
                    // logged and is still stored on the transaction and message.
                    if (Math.abs(txn.getDate().getTime() - bestKnownLoc.getTime()) > 300000) {
                        msg = "LOC data too old! Delta: " + (txn.getDate().getTime() - bestKnownLoc.getTime()) + "ms Acc: " + bestKnownLoc.getAccuracy() + "m";
                        Log.w(TAG, msg);
                    }
                    txn.setLocation(bestKnownLoc);
                    ContentValues values = new ContentValues();
                    values.put("lat", bestKnownLoc.getLatitude());
                    values.put("long", bestKnownLoc.getLongitude());
                    values.put("locAccuracy", bestKnownLoc.getAccuracy());
                    dbhelper.updateMessage(txn.getSmsId(), values);
                }
                // stopSelf(startId) stops the service only if no later start request has arrived
                // since this one.
                if (done) {
                    stopSelf(startId);
                } else {
                    done = true;
                }
            }

            @Override
            public void onResults(HybridMerchantSearch hybridMerchantSearch, Transaction txn, ArrayList<LocalMerchant> merchants) {
                String text = "";
                // The log label carries a "local-" prefix for dummy searches, giving labels such
                // as "local-multiple" or "local-" plus the merchant source.
                if (hybridMerchantSearch.isDummy()) {
                    text = "local-";
                }
                if (merchants != null) {
                    // A result is applied only when exactly one merchant matches. Several matches
                    // or a null list leave the transaction unchanged.
                    if (merchants.size() == 1) {
                        LocalMerchant merchant = merchants.get(0);
                        Log.i(TAG, "Found unique, applying result");
                        text += merchant.source;
                        boolean isType18 = txn.getTxnType() == 18;
                        txn.updateFromMerchant(dbhelper, merchant, isType18, hybridMerchantSearch.isOverridePos());
                        sp.edit().putLong("Pref-LastCategorisedTxn", txn.get_id()).apply();
                        // The notification is shown when notifications are enabled, and also when
                        // the notification-access prompt has not been shown yet.
                        if (walnutNotificationsEnabled) {
                            showTransactionNotification(txn, null);
                        } else if (!userNotificationAccessShown) {
                            showTransactionNotification(txn, null);
                        }
                    } else {
                        text += "multiple";
                    }
                } else {
                    text += "unknown";
                }
                // This runs for every result, including ambiguous and empty ones, so it counts as
                // this callback's half of the done handshake.
                finishCheckin(text);
            }

            @Override
            public void onError(HybridMerchantSearch hybridMerchantSearch, Transaction txn, String error) {
                Log.i(TAG, "Error : " + error);
                if (hybridMerchantSearch.isDummy()) {
                    finishCheckin("local-Error");
                }
                // This only applies on MIUI, and only when the error text contains "permission
                // denied" in any letter case.
                if (!TextUtils.isEmpty(WalnutApp.getMiUiVersionProperty()) && !TextUtils.isEmpty(error)
                        && error.toLowerCase().contains("permission denied")) {
                    if (sp.getBoolean("Pref-MIUIInternetPermissionNotiShow", true) && walnutNotificationsEnabled) {
                        showMIUIInternetPermissionNotification();
                    }
                }
                finishCheckin("Error");
            }

            private void finishCheckin(String text) {
                Log.d(TAG, "Checkin source : " + text);
                // This flags a refresh and broadcasts it before the check-in lock is released.
                sp.edit().putBoolean("Pref-NeedsRefresh", true).apply();
                WalnutApp.broadcastUpdate(localBroadcastManager);
                WalnutApp.releaseCheckinlock();
                walnutApp.sendBackgroundStatsHit("AutoCategorised", text, 0);
                if (done) {
                    stopSelf(startId);
                } else {
                    done = true;
                }
            }

            private void showMIUIInternetPermissionNotification() {
                String notificationTitle = "Walnut cannot use network";
                String notificationText = "Tap to change settings";
                NotificationCompat.Builder noti = new NotificationCompat.Builder(context, "1008")
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setSmallIcon(2131231370)
                        .setAutoCancel(true);
                Intent showWalnutPermissionsIntent = WalnutApp.getFirewallManagerIntent(context);
                // The preference is cleared before the intent is checked. The notification is
                // attempted at most once, even when no firewall-manager intent is available.
                sp.edit().putBoolean("Pref-MIUIInternetPermissionNotiShow", false).apply();
                if (showWalnutPermissionsIntent != null) {
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent that uses the same
                    // request code.
                    PendingIntent pendingIntent = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(showWalnutPermissionsIntent)
                            .getPendingIntent(5014, PendingIntent.FLAG_CANCEL_CURRENT);
                    noti.setContentIntent(pendingIntent);
                    noti.addAction(2131230960, "ALLOW", pendingIntent);
                    NotificationManager mNotificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(54327, noti.build());
                }
            }
        }
    }

    public class LocalBinder extends Binder {
    }
}
