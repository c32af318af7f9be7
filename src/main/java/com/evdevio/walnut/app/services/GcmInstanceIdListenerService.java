package com.evdevio.walnut.app.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GcmInstanceIdListenerService extends FirebaseInstanceIdService {

    private final static String TAG = GcmInstanceIdListenerService.class.getSimpleName();

    /**
     * Called if token is refreshed.
     * Should sync the GCM registrationId.
     *
     */
    @Override
    public void onTokenRefresh()
    {
        Log.i(TAG, "GCM Token Refreshed");

        // The token is stored locally even before setup completes, so it is there later. The
        // server update and the local broadcast wait until setup is done.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");
        Log.d(TAG, "GCM Registration Token obtained");

        // Save the registrationId
        WalnutApp.storeRegistrationId(this, refreshedToken);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // trigger broadcast only if setup is completed
        if(!prefs.getBoolean("Pref-SetupComplete", false)) {
            return;
        }

        // Register the regId with the server
        sendRegistrationToServer(prefs, refreshedToken);

        // Notify listeners that the registrationId is refreshed
        Intent i = new Intent("GcmRegistrationComplete");
        // Listeners for "GcmRegistrationComplete" are told only after the server update call has
        // returned.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Registers the regId with the Walnut server.
     *
     * @param prefs  The default shared preferences object
     * @param regId  The regId to be registered with the Walnut server
     */
    private void sendRegistrationToServer(SharedPreferences prefs, String regId)
    {

        // The uuid is null if it was never stored, and it is passed on as is.
        String deviceUuid = prefs.getString("Pref-Device-Uuid", null);
        Log.d(TAG, "Sending registration token to server");

        WalnutApp.getInstance().updateWalnutUserNotifications(this, regId, deviceUuid);
    }
}
