/*
 * Runs loan sync work for two intent actions on a background handler thread instead of the main
 * thread. startLoanSync starts the service with the application-sync action. onStartCommand turns
 * each recognised action into a message carrying the start id and the intent, and the handler
 * processes messages one at a time in queue order before calling stopSelf with that id.
 * Application-sync requests may move the service to the foreground, and a lock-guarded counter
 * keeps the notification until the last such request finishes. Results reach listeners as local
 * broadcasts, and onDestroy queues a message that quits the looper once earlier work has run.
 */
package com.evdevio.walnut.app.loc.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import broadcast.LocalBroadcaster;

import events.BroadcastHelper;

import loan.LoanUtils;

import loanmodel.WalnutPrimeLoanApp;

import logging.AppLogger;

import notification.NotificationHelper;

import com.evdevio.walnut.app.apimodels.ApiPrimeMLocConfig;
import com.evdevio.walnut.app.database.WalnutDatabase;

public class LOCService extends Service {

    /**
     * Assigned in onCreate and used from the handler thread to send every result broadcast.
     */
    public LocalBroadcaster localBroadcastManager;

    /**
     * Guards foregroundCount, which onStartCommand raises on the main thread and the handler
     * lowers on its own thread.
     */
    public final Object lock = new Object();
    public int foregroundCount = 0;

    private static final String LogFile = "LOCService";

    public LOCService() {
        super();
    }

    /**
     * The from value only goes to the log. An IllegalStateException from startService, as Android
     * throws when a background app may not start services, is logged and swallowed, so the caller
     * cannot tell that no sync was started.
     */
    public static void startLoanSync(Context context, String from) {
        Intent intent = new Intent(context, LOCService.class);
        intent.setAction("walnut.payment.service.SYNC_LOAN_APPLICATION");
        AppLogger.log(LogFile, "Sync Loan from " + from);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AppLogger.log(LogFile, e.getMessage());
        }
    }

    /**
     * Created in onCreate, so onStartCommand and onDestroy depend on onCreate having run first.
     */
    public LocHandler handler;
    public final LocBinder binder = new LocBinder();

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        AppLogger.log(LogFile , "---- onCreate ---- ");

        super.onCreate();
        localBroadcastManager = LocalBroadcaster.from(this);

        // A dedicated background-priority thread keeps the sync work off the main thread, where
        // onStartCommand and onDestroy run.
        HandlerThread thread = new HandlerThread("LOCHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        handler = new LocHandler(serviceLooper, this);
    }

    @Override
    public final void onDestroy() {
        AppLogger.log(LogFile , "Service destroyed");
        super.onDestroy();
        // The stop is queued rather than done directly, so messages already in the queue are
        // handled before the looper quits.
        Message msg = handler.obtainMessage();
        msg.what = LocHandler.DEFERRED_STOP;
        handler.sendMessage(msg);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.log(LogFile, "----- Service starting - startId : " + startId);
        if (intent != null && intent.getAction() != null) {
            AppLogger.log(LogFile, "-------onStartCommand ------ " + intent.getAction());

            if (intent.getAction().equals("walnut.payment.service.SYNC_LOAN_APPLICATION")) {
                Message msg = handler.obtainMessage();
                // The start id travels with the message so that stopSelf(startId) later stops the
                // service only if no newer start request has arrived.
                msg.arg1 = startId;
                msg.obj = intent;
                msg.what = LocHandler.MSG_SYNC_LOAN_APPLICATION;
                // Example: foreground requests with start ids 3 and 4 raise the count to 2.
                // Finishing id 3 leaves 1, so the notification stays, and finishing id 4 reaches 0
                // and calls stopForeground.
                if(intent.getBooleanExtra("ForegroundService", false)) {
                    synchronized (lock) {
                        ++foregroundCount;
                    }
                    NotificationHelper notificationHelper =
                            new NotificationHelper(this, "1023");
                    Notification notification = notificationHelper.build();
                    startForeground(startId, notification);
                }
                handler.sendMessage(msg);
                // If the process dies before stopSelf runs for this id, the system restarts the
                // service and delivers the same intent again, so the sync is retried.
                return START_REDELIVER_INTENT;

            } else if (intent.getAction().equals("walnut.payment.service.SYNC_LOAN_DRAW_DOWN")) {
                Message msg = handler.obtainMessage();
                msg.arg1 = startId;
                msg.obj = intent;
                msg.what = LocHandler.MSG_SYNC_DRAWDOWN;
                handler.sendMessage(msg);
                return START_REDELIVER_INTENT;

            } else {
                // Unknown actions are never queued, and the system will not restart the service
                // for them.
                return Service.START_NOT_STICKY;
            }
        } else {
            AppLogger.log(LogFile, "Null Intent or Action");
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public final class LocBinder extends Binder {}

    /**
     * Runs on the looper from onCreate. Each sync case ends with stopSelf using the start id
     * carried in arg1.
     */
    public final class LocHandler extends Handler {
        public final LOCService service;

        public final String tag = LocHandler.class.getSimpleName();

        private static final int MSG_SYNC_LOAN_APPLICATION = 1;
        private static final int MSG_SYNC_DRAWDOWN = 2;
        /**
         * Only onDestroy sends this code.
         */
        private static final int DEFERRED_STOP = 99;

        public LocHandler(Looper looper, LOCService service) {
            super(looper);
            this.service = service;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC_DRAWDOWN: {
                    Intent intent = (Intent) msg.obj;
                    AppLogger.debug(tag, "----syncLoanDrawDown-----");
                    // The draw-down case reads nothing from the intent. It clears loan data and
                    // sends an update broadcast with no extras.
                    LoanUtils.clear(service, null, null);
                    BroadcastHelper.send("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN", localBroadcastManager);
                    stopSelf(msg.arg1);
                    break;
                }
                case MSG_SYNC_LOAN_APPLICATION: {
                    Intent intent = (Intent) msg.obj;
                    AppLogger.debug(tag, "----syncLoanApplication-----");

                    // When this fetch returns null, the branch at the end still broadcasts Status
                    // 1 with the caller's key, and no location sync or data clearing happens.
                    ApiPrimeMLocConfig apiPrimeMLocConfig = new LoanUtils.ConfigFetcher(service, null).fetch();
                    String key = intent.getStringExtra("key");
                    boolean getAppData = intent.getBooleanExtra("FetchConfig", false);
                    Location location = intent.getParcelableExtra("location");

                    if(apiPrimeMLocConfig != null) {
                        // A stored time of 0, which is also the default when the preference is
                        // absent, marks the first sync.
                        long lastSyncTime = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).getLong
                                ("Pref-LoanApplicationLastSyncTime", 0);
                        boolean firstSync = lastSyncTime == 0;

                        // The result is only checked for null. A non-null value gives Status 1 in
                        // the keyed broadcast and null gives Status 0.
                        String sync = new LoanUtils.LocationSyncer(service, location).sync();

                        // A caller that supplies a key gets a broadcast with that key and a Status
                        // extra. Without a key, a plain update broadcast is sent.
                        if (!TextUtils.isEmpty(key)) {
                            WalnutPrimeLoanApp loanApplication = WalnutDatabase.getInstance(service).getLoanApplication();
                            if (getAppData && loanApplication != null) {
                                // The configuration is fetched again only when the FetchConfig
                                // extra is true and drawDownStatus is 3 or 4, and the returned
                                // value is not used.
                                if (loanApplication.drawDownStatus == 3
                                        || loanApplication.drawDownStatus == 4) {
                                    new LoanUtils.ConfigFetcher(service, null).fetch();
                                }
                            }
                            // Loan data is cleared only on the first sync and only for status 8.
                            // Unlike the no-key branch, this one does not check the loan type.
                            if (firstSync && loanApplication != null && loanApplication.status == 8) {
                                LoanUtils.clear(service, null, null);
                            }
                            int status = sync != null ? 1 : 0;
                            Intent statusIntent = new Intent("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
                            statusIntent.putExtra("key", key);
                            statusIntent.putExtra("Status", status);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        } else {
                            if(firstSync) {
                                WalnutPrimeLoanApp walnutLoanApplication = WalnutDatabase.getInstance(service).getLoanApplication();
                                if(walnutLoanApplication != null) {
                                    String loanType = walnutLoanApplication.loanType;
                                    int status = walnutLoanApplication.status;
                                    // Here the clear also requires the loan type to be exactly
                                    // "LOC".
                                    if(loanType != null && TextUtils.equals(loanType, "LOC") && status == 8) {
                                        LoanUtils.clear(service, null, null);
                                    }
                                }
                            }

                            BroadcastHelper.send("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION", localBroadcastManager);
                        }
                    } else {
                        int status = 1;
                        Intent statusIntent = new Intent("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
                        statusIntent.putExtra("key", key);
                        statusIntent.putExtra("Status", status);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }

                    // The same extra that raised the counter in onStartCommand lowers it here, so
                    // each foreground request is counted out exactly once when its message is
                    // handled.
                    boolean foregroundService = intent.getBooleanExtra("ForegroundService", false);
                    if (foregroundService) {
                        synchronized (lock) {
                            --foregroundCount;
                            if (foregroundCount == 0) {
                                service.stopForeground(true);
                            }
                        }
                    }

                    stopSelf(msg.arg1);
                    break;
                }

                case DEFERRED_STOP: {
                    // Ends the thread started in onCreate.
                    getLooper().quit();
                    break;
                }

                default:
                    break;
            }
        }
    }
}
