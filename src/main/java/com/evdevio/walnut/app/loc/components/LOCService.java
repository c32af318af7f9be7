/*
 * Runs loan-application syncs on a background HandlerThread. The static starters send the sync
 * action with an optional status key, location or foreground flag, and onStartCommand queues each
 * intent as a handler message. Messages are handled one at a time: the LOC config is fetched, then
 * the application is synced and the outcome is broadcast locally. After the work returns, the
 * handler calls stopSelf with that message's start id, and a draw-down action follows the same
 * path with its own broadcast.
 */
package com.evdevio.walnut.app.loc.components;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocConfig;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;

public class LOCService extends Service {
    private static final String TAG = "LOCService";

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    private WalnutApp mWalnutApp;
    private SharedPreferences mSP;
    private LocalBroadcastManager mLocalBroadcastManager;
    private DBHelper mDBHelper;
    private LOCServiceHandler mServiceHandler;

    /**
     * Without a key, the handler sends the update broadcast with no status.
     */
    public static void startServiceToSyncLoanApplication(Context context, String from) {
        Intent i = new Intent(context, LOCService.class);
        i.setAction("walnut.payment.service.SYNC_LOAN_APPLICATION");
        Log.e(TAG, "Sync Loan from " + from);
        context.startService(i);
    }

    /**
     * The location is handed to the application sync call.
     */
    public static void startServiceToSyncLoanApplicationWithLocation(Context context, Location location, String from) {
        Intent i = new Intent(context, LOCService.class);
        i.setAction("walnut.payment.service.SYNC_LOAN_APPLICATION");
        i.putExtra("location", location);
        Log.e(TAG, "Sync Loan from " + from);
        context.startService(i);
    }

    /**
     * With a key, the finishing broadcast carries that key and a status.
     */
    public static void startServiceToSyncLoanApplicationWithStatus(Context context, String key, String from) {
        Intent i = new Intent(context, LOCService.class);
        i.setAction("walnut.payment.service.SYNC_LOAN_APPLICATION");
        i.putExtra("key", key);
        Log.e(TAG, "Sync Loan from " + from);
        context.startService(i);
    }

    /**
     * On Android 8 and later startForegroundService is used, and the flag makes the handler call
     * startForeground before syncing, which that start method requires.
     */
    public static void startForegroundServiceToSyncLoanApplicationWithStatus(Context context, String key, String from) {
        Intent i = new Intent(context, LOCService.class);
        i.setAction("walnut.payment.service.SYNC_LOAN_APPLICATION");
        i.putExtra("key", key);
        i.putExtra("ForegroundService", true);
        Log.e(TAG, "Sync Loan from " + from);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    public static void startServiceToSyncLoanApplicationWithStatusAndLocation(Context context, String key, Location location, String from) {
        Intent i = new Intent(context, LOCService.class);
        i.setAction("walnut.payment.service.SYNC_LOAN_APPLICATION");
        i.putExtra("key", key);
        i.putExtra("location", location);
        Log.d(TAG, "Sync Loan from " + from);
        context.startService(i);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "---- onCreate ---- ");
        super.onCreate();
        mWalnutApp = WalnutApp.getInstance();
        mSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDBHelper = mWalnutApp.getDbHelper();

        // Its own background thread runs the blocking sync calls off the main thread; message 99
        // from onDestroy quits it.
        HandlerThread thread = new HandlerThread("LOCHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new LOCServiceHandler(serviceLooper, this);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        Log.i(TAG, "----- Service starting - startId : " + startId);
        if (i == null || i.getAction() == null) {
            Log.i(TAG, "Null Intent or Action");
            return Service.START_NOT_STICKY;
        } else {
            Log.i(TAG, "-------onStartCommand ------ " + i.getAction());
            if (i.getAction().equals("walnut.payment.service.SYNC_LOAN_APPLICATION")) {
                // arg1 holds the start id for stopSelf, and what selects the handler case (1
                // application, 2 draw-down). START_REDELIVER_INTENT has the intent resent if the
                // process dies before that stopSelf.
                Message msg = mServiceHandler.obtainMessage();
                msg.arg1 = startId;
                msg.obj = i;
                msg.what = 1;
                mServiceHandler.sendMessage(msg);
                return Service.START_REDELIVER_INTENT;
            } else
                if (i.getAction().equals("walnut.payment.service.SYNC_LOAN_DRAW_DOWN")) {
                    Message msg = mServiceHandler.obtainMessage();
                    msg.arg1 = startId;
                    msg.obj = i;
                    msg.what = 2;
                    mServiceHandler.sendMessage(msg);
                    return Service.START_REDELIVER_INTENT;
                } else {
                    return Service.START_NOT_STICKY;
                }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
        // The quit message is queued behind any pending syncs, so those are handled first.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 99;
        mServiceHandler.sendMessage(msg);
    }

    private class LOCServiceHandler extends Handler {
        private final String TAG = LOCServiceHandler.class.getSimpleName();

        private LOCService service;

        public LOCServiceHandler(Looper looper, LOCService service) {
            super(looper);
            this.service = service;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    syncLoanApplication(msg.arg1, (Intent) msg.obj);
                    // The sync runs synchronously, so stopSelf comes only after the work and
                    // broadcast; stopSelf with this id does not stop the service while a later
                    // start id is outstanding.
                    LOCService.this.stopSelf(msg.arg1);
                    break;

                case 2:
                    syncLoanDrawDown(msg.arg1, (Intent) msg.obj);
                    LOCService.this.stopSelf(msg.arg1);
                    break;

                case 99:
                    getLooper().quit();
                    break;
            }
        }

        private void syncLoanApplication(int startId, Intent intent) {
            Log.d(TAG, "----syncLoanApplication-----");
            boolean foregroundService = intent.getBooleanExtra("ForegroundService", false);
            if (foregroundService) {
                // The startId, which the system gives as 1 or higher, doubles as the notification
                // id. The notification goes in the Walnut Prime updates channel, as Android 8 and
                // later require a channel for a foreground service's notification.
                startForeground(startId, new NotificationCompat.Builder(LOCService.this, "1019")
                        .setSmallIcon(R.drawable.ic_walnut_notification_white).build());
            }

            // The application is synced only when this config fetch returns a config.
            WalnutMLocConfig locConfig = LOCApi.GetLOCConfigSync(service);

            String key = intent.getStringExtra("key");
            Location location =  intent.getParcelableExtra("location");
            if (locConfig != null) {
                String locApplication = LOCApi.getSetLoanApplicationSync(service, location);
                // Without a key, a plain update is broadcast. With a key, the status is 1 when the
                // sync returned a string and 0 when it returned null. If the config fetch returned
                // null, the status is 1 with whatever key was given, even null.
                if (key == null || TextUtils.isEmpty(key)) {
                    WalnutApp.broadcastUpdateLoanApplication(mLocalBroadcastManager);
                } else {
                    WalnutApp.broadcastUpdateLoanApplication(mLocalBroadcastManager, key, (locApplication != null) ? 1 : 0);
                }
            } else {
                WalnutApp.broadcastUpdateLoanApplication(mLocalBroadcastManager, key, 1);
            }

            if (foregroundService) {
                // Passing true also removes the notification shown by startForeground.
                stopForeground(true);
            }
        }

        /**
         * Draw-downs are refreshed through the same application sync with no location, followed by
         * a separate draw-down broadcast.
         */
        private void syncLoanDrawDown(int startId, Intent intent) {
            Log.d(TAG, "----syncLoanDrawDown-----");
            LOCApi.getSetLoanApplicationSync(service, null);
            WalnutApp.broadcastUpdateLoanDrawDown(mLocalBroadcastManager);

        }

    }

}
