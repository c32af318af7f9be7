package com.evdevio.walnut.app.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import java.text.NumberFormat;

/**
 * Started service that turns each known intent action into a numbered message for one background
 * handler. All work for the service runs there, one message at a time, off the main thread.
 */
public class WalnutService extends Service {

    private WalnutServiceHandler mServiceHandler;
    private SharedPreferences sp;
    private NumberFormat nf;
    final Context context = this;
    private final IBinder mBinder = new LocalBinder();

    private static final String TAG = WalnutService.class.getSimpleName();

    private DBHelper dbhelper;
    private WalnutApp walnutApp;

    private boolean walnutNotificationsEnabled;
    private boolean userNotificationAccessShown;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Set when a READ_DATA or RESTORE_PROFILE_ACTION intent carries the cancel extra. These are
     * static, so they are shared by every instance of the service.
     */
    public static boolean mParseCancelled = false;
    public static boolean mRestoreCancelled = false;

    private int mTxnCount = 0, mStmtCount = 0;
    /**
     * Lock for mForegroundServiceCount; every change to the count in this class is made while
     * holding it.
     */
    private final Object mFSCountLockObj = new Object();
    /**
     * Counts the jobs that still need the foreground notification. Foreground mode is dropped only
     * when a decrement brings this to 0, so each increment must be matched by exactly one
     * decrement or the notification stays.
     */
    private int mForegroundServiceCount = 0;

    @Override
    public void onCreate() {
        Log.i(TAG, "---- onCreate ---- ");

        super.onCreate();

        walnutApp = WalnutApp.getInstance();

        WalnutLocationClient.getInstance(this);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Notifications are on when this app is the default SMS app. Otherwise they follow the
        // preference, which counts as on when it is unset.
        walnutNotificationsEnabled = SmsUtil.isDefaultSmsApp(this) ||
               sp.getBoolean(getString(R.string.npl_enabled), true);

        nf = walnutApp.getCurrencyNumberFormat();

        dbhelper = walnutApp.getDbHelper();

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        // The handler runs on the background looper, so every message sent below is handled in
        // arrival order on that one thread.
        mServiceHandler = new WalnutServiceHandler(mServiceLooper, this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "----- Service starting - startId : " + startId);

        // There is nothing to dispatch without an action, so the start is dropped and the system
        // is told not to recreate the service for it.
        if (intent == null || intent.getAction() == null) {
            Log.i(TAG, "Null Intent or Action");

            return START_NOT_STICKY;
        }

        Log.i(TAG, "-------onStartCommand ------ " + intent.getAction());

        // The message carries this startId and the original intent, so the handler gets both the
        // extras and the start it belongs to.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;

        if (intent.getAction().equals("walnut.service.READ_DATA")) {
            boolean isCancelled = intent.getBooleanExtra("walnut.service.cancel", false);

            // A cancel request only raises the flag and stops this startId. A READ_DATA message
            // already queued or running is not removed here.
            if (isCancelled) {
                mParseCancelled = true;
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            // Persistent foreground notification for UI feedback to the user
            // when reading messages
            Intent fsNotificationIntent = new Intent(this, MainActivity.class);
            fsNotificationIntent.setAction(Intent.ACTION_MAIN);
            fsNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, fsNotificationIntent, 0);

            // The second argument is the notification channel id. Read and restore share it and
            // the foreground id 54321, so whichever starts last replaces the other's notification.
            NotificationCompat.Builder fsBuilder = new NotificationCompat.Builder(context, "1008")
                    .setContentTitle("Walnut Analysing")
                    .setContentText("Click to see progress")
                    .setSmallIcon(R.drawable.ic_app)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Service count is used to keep track of whether we should be
            // removing the foreground service or not
            synchronized (mFSCountLockObj) {
                mForegroundServiceCount++;
            }

            startForeground(54321, fsBuilder.build());
            msg.what = 2;
            mServiceHandler.sendMessage(msg);
            // With START_REDELIVER_INTENT the intent is delivered again if the process dies before
            // this start is stopped, so the job can run twice.
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.NEW_DATA")) {
            msg.what = 1;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (TextUtils.equals(intent.getAction(), "walnut.service.RESTORE_PROFILE_ACTION")) {
            boolean isCancelled = intent.getBooleanExtra("walnut.service.cancel", false);

            // The cancel path undoes one count and leaves foreground mode only when no other job
            // still holds it. stopForeground(true) also removes the notification.
            if (isCancelled) {
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount--;
                    if (mForegroundServiceCount == 0) {
                        stopForeground(true);
                    }
                }
                mRestoreCancelled = true;
                stopSelf(startId);

                return START_NOT_STICKY;
            }

            // Persistent foreground notification for UI feedback to the user
            // while restoring the profile
            Intent fsNotificationIntent = new Intent(this, MainActivity.class);
            fsNotificationIntent.setAction(Intent.ACTION_MAIN);
            fsNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, fsNotificationIntent, 0);

            NotificationCompat.Builder fsBuilder = new NotificationCompat.Builder(context, "1008")
                    .setContentTitle("Walnut Restoring Profile")
                    .setContentText("Click to see progress")
                    .setSmallIcon(R.drawable.ic_app)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Service count is used to keep track of whether we should be
            // removing the foreground service or not
            synchronized (mFSCountLockObj) {
                mForegroundServiceCount++;
            }

            startForeground(54321, fsBuilder.build());
            msg.what = 26;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.ALARM_BROADCAST")) {
            msg.what = 6;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.BOOT_COMPLETE")) {
            msg.what = 4;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.GCM_PUSH")) {
            msg.what = 7;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.SETUP_ALARMS")) {
            msg.what = 8;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.CATEGORIZE")) {
            msg.what = 11;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
            
        } else if(intent.getAction().equals("walnut.service.customAction")) {
            msg.what = 9;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
            
        } else if ( (intent.getAction().equals("walnut.service.ShortQueue")) || (intent.getAction().equals("walnut.service.LongQueue")) ) {
            msg.what = 12;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.NoMoreInfo")) {
            msg.what = 13;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.CancelNotification")) {
            msg.what = 14;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.SmsMarkAsRead")) {
            msg.what = 16;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.ShowTxnSmsNotification")) {
            msg.what = 17;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.SmsSetAsNonPriority")) {
            msg.what = 18;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.SmsSetAsPriority")) {
            msg.what = 24;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.SmsSetAsSpam")) {
            msg.what = 25;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.SmsSpamDontShow")) {
            msg.what = 19;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.AssignProbabilities")) {

            // The count grows only when the sender sets StartForeground to true. startForeground
            // below runs either way.
            boolean isForegroundService = intent.getBooleanExtra("StartForeground", false);

            if (isForegroundService) {
                // Service count is used to keep track of whether we should be
                // removing the foreground service or not
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount++;
                }
            }

            // The same id 54325 is used by the three SMS-reading actions, so they share one
            // foreground notification.
            startForeground(54325, showCleaningSmsInboxNotification(54325));
            msg.what = 22;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.ReadSentSms")) {

            boolean isForegroundService = intent.getBooleanExtra("StartForeground", false);

            if (isForegroundService) {
                // Service count is used to keep track of whether we should be
                // removing the foreground service or not
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount++;
                }
            }

            startForeground(54325, showCleaningSmsInboxNotification(54325));
            msg.what = 20;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.ReadReceivedSms")) {

            boolean isForegroundService = intent.getBooleanExtra("StartForeground", false);

            if (isForegroundService) {
                // Service count is used to keep track of whether we should be
                // removing the foreground service or not
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount++;
                }
            }

            startForeground(54325, showCleaningSmsInboxNotification(54325));
            msg.what = 21;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.ResetPrioritizingStatus")) {

            msg.what = 27;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.ReadDeltaSentSms")) {

            msg.what = 28;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if(intent.getAction().equals("walnut.service.SMSOtpCopyToClipboard")){

            msg.what = 23;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("ResetSetupState")) {
            msg.what = 29;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        }

        // Actions not listed above are ignored, and the service is not restarted for them.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out an empty LocalBinder. Clients get no methods through it, so work is
        // still requested through start intents.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
    }

}
