/*
 * Requests a sync each time the active network is a connected wifi network. Any other connectivity
 * change does nothing, whether it is mobile data, a network still connecting or no network at all.
 */
package com.evdevio.walnut.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;

/**
 * Enabled by the backup settings only while photos are backed up on wifi alone. When a wifi
 * network connects it requests a sync, and the sync adapter uploads the photos that waited for it.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the check below treats
        // that as not wifi.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                && activeNetwork.isConnected()) {
            Log.d(TAG, "Connected to wifi, requesting sync");
            WalnutApp.requestSync(context);
        }
    }
}
