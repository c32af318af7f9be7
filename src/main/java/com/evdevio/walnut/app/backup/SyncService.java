/*
 * Creates the process's single SyncAdapter the first time the service is created and returns that
 * adapter's binder on every bind.
 */
package com.evdevio.walnut.app.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the sync framework binds for the app's sync account: it hands over the binder of
 * the one SyncAdapter of the process, which backs up data and sends export requests.
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static lock makes creation happen once per process, even if the service is created
        // again. Later onCreate calls reuse the existing adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // Uses the application context, so the static adapter does not hold on to this
                // service instance after it is destroyed.
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The framework runs onCreate before onBind, so the adapter already exists when this is
        // called.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
