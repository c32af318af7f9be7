/*
 * Fetches this install's push token on the service's worker thread, keeps it as the registration
 * id, and, only once setup has completed, reports it to the app's server with the device UUID and
 * announces it in-process. The token is stored before the setup check, so a token fetched during
 * setup is kept even though nothing is sent or broadcast yet.
 */
package com.evdevio.walnut.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ExecutionException;

/**
 * Registers this install for push messages when no registration id is stored: fetches the token,
 * stores it as the registration id and, once setup is complete, sends it to the Walnut server.
 * Later token changes arrive through GcmInstanceIdListenerService.
 */
public class GcmRegistrationIntentService extends IntentService {

    private static final String TAG = GcmRegistrationIntentService.class.getSimpleName();

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        // On any of these three failures nothing is stored, sent or broadcast.
        // IllegalStateException also covers Tasks.await being called on the main thread.
        try {
            // Blocks this worker thread until the token is issued.
            token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
        } catch (ExecutionException | InterruptedException | IllegalStateException e) {
            Log.e(TAG, "GCM Registration failed", e);
            return;
        }
        Log.d(TAG, "GCM Registration Token obtained");

        WalnutApp.storeRegistrationId(this, token);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("Pref-SetupComplete", false)) {
            return;
        }

        // The device UUID is null if it was never stored, and it is passed on as it is.
        WalnutApp.getInstance().updateWalnutUserNotifications(this, token,
                prefs.getString("Pref-Device-Uuid", null));

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GcmRegistrationComplete"));
    }
}
