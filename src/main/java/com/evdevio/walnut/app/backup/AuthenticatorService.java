/*
 * Hosts an Authenticator so clients binding to this service can reach it. onCreate builds it once
 * and logs the app's UID. onBind hands each binding client that authenticator's binder, relying on
 * the service lifecycle running onCreate before any bind.
 */
package com.evdevio.walnut.app.backup;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.evdevio.walnut.app.components.Log;

public class AuthenticatorService extends Service {
    private final String TAG = AuthenticatorService.class.getSimpleName();
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);

        try {
            // The UID lookup only feeds a log line; if it fails, the failure is logged and
            // creation still completes.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Log.i(TAG, "UID for AuthenticatorService is " + app.uid);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "PackageManager.NameNotFoundException");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
