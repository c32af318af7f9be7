/*
 * Runs the app's background SMS work on one HandlerThread. onStartCommand maps each intent action
 * to a message code, and WalnutServiceHandler.handleMessage runs the matching job in arrival
 * order; each job ends with stopSelf for its own start id. Messages flow from the SMS provider or
 * an incoming intent through parseAndStoreToDB and storeToDB into DBHelper, and then on to
 * notifications, bill and event alarms and merchant searches. Long jobs hold foreground mode
 * through mForegroundServiceCount under mFSCountLockObj. The static cancel flags let a later
 * intent stop a read or restore that is already running. Shared preferences carry progress and
 * onboarding state from one run to the next.
 */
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
import com.evdevio.walnut.app.api.AxioApiInterface;
import com.evdevio.walnut.app.apimodels.ApiPfmMBackupObject;
import com.evdevio.walnut.app.apimodels.ApiPfmMDataCursor;
import com.evdevio.walnut.app.apimodels.ApiPfmMGetBackup;
import com.evdevio.walnut.app.apimodels.SyncProfileRequest;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import java.text.NumberFormat;
import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.SparseArray;
import android.widget.RemoteViews;
import android.widget.Toast;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDataCursor;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGetBackup;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.AppPrefNotificationFragment;
import com.evdevio.walnut.app.BillReviewActivity;
import com.evdevio.walnut.app.MapATMActivity;
import com.evdevio.walnut.app.ReminderViewActivity;
import com.evdevio.walnut.app.ShowTxnActivity;
import com.evdevio.walnut.app.TxnListActivity;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.AtmInfo;
import com.evdevio.walnut.app.components.AtmSearchApi;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.ChainingRule;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.ConversionRate;
import com.evdevio.walnut.app.components.CurrencyConversionApi;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.MissedTxn;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.OtpShortSms;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.SummaryNotification;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutAlarmManager;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.db.AccountTable;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.evdevio.walnut.app.network.AxioApiFactory;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.evdevio.walnut.app.network.WalnutCategorise;
import com.evdevio.walnut.app.network.WalnutRuleHit;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.pfm.missedtxn.MissedTxnNotificationAlarmReceiver;
import com.evdevio.walnut.app.prioritysms.components.PersonalSms;
import com.evdevio.walnut.app.prioritysms.components.PrioritySmsRegex;
import com.evdevio.walnut.app.prioritysms.components.UserSmsRegex;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.evdevio.walnut.app.prioritysms.views.SmsSpamActivity;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import retrofit2.HttpException;

/**
 * Only startService intents drive the work. onBind hands out LocalBinder, which declares no
 * members, so binding gives a client no handle on the jobs or their state.
 */
public class WalnutService extends Service {

    /**
     * Created in onCreate on the looper of a background-priority HandlerThread. Every action that
     * onStartCommand accepts becomes one Message on this handler, so those jobs run one at a time
     * in arrival order and never on the main thread. Callbacks from location, merchant search and
     * currency lookups can still finish a job later.
     */
    private WalnutServiceHandler mServiceHandler;
    /**
     * Default shared preferences, used as the service's lasting memory. Onboarding state,
     * last-read SMS times, the status and counters of each prioritizing stage, alarm settings and
     * merged-account markers all live here and survive the process.
     */
    private SharedPreferences sp;
    /**
     * Currency formatter taken from the application at creation. showTransactionNotification
     * formats the month's spend and the outstanding totals with it.
     */
    private NumberFormat nf;
    /**
     * The service itself as a Context. It is final so that the inner handler, the listener classes
     * and the anonymous Runnables can reach it without writing WalnutService.this.
     */
    final Context context = this;
    private final IBinder mBinder = new LocalBinder();

    private static final String TAG = WalnutService.class.getSimpleName();

    /**
     * Reads the SMS that arrived since the last read (the other versions' home starts it so).
     */
    public static void start(Context context) {
        // NEW_DATA is dispatched as code 1, which runs handleNewDataAction on the handler thread.
        // That job first reads the backlog from the provider and then handles the SMS in the
        // walnut.service.KEY extra, if there is one.
        Intent intent = new Intent(context, WalnutService.class);
        intent.setAction("walnut.service.NEW_DATA");
        context.startService(intent);
    }

    /**
     * Reads the SMS from the provider again from timestamp (-1: all), keeping the stored data
     * when continuing after a restore; as the home does after the service-SMS permission.
     */
    public static void rescan(Context context, long timestamp, boolean continueFromRestore) {
        WalnutApp.startServiceToReadData(1, timestamp, continueFromRestore);
    }

    /**
     * Goes on reading the SMS after a profile restore: from timestamp when the read had started
     * (isStart), else from the start, keeping the restored data.
     */
    public static void resumeRestore(Context context, long timestamp, boolean isStart) {
        WalnutApp.startServiceToReadData(1, isStart ? timestamp : -1L, true);
    }

    /**
     * The application's shared DBHelper. Every job on the handler thread writes through this
     * helper, and so does the static checkSimilarSmsAndUpdateProbability, which fetches the same
     * helper through WalnutApp.
     */
    private DBHelper dbhelper;
    private WalnutApp walnutApp;

    /**
     * Decides whether transaction, bill and event notifications go out. It is always true when
     * this app is the default SMS app. Otherwise onCreate and storeToDB's event branch read the
     * npl_enabled preference, while handleNewDataAction reads pref_key_new_txn_notification, so
     * its value depends on which step set it last. updateTxnConversionRate and
     * LocAndSearchCallbacks read whatever value it holds at that moment.
     */
    private boolean walnutNotificationsEnabled;
    /**
     * Mirrors the Pref-User-Notificaton-Access-Shown preference and is refreshed by
     * handleNewDataAction for each result. While it is false, updateTxnConversionRate shows a
     * foreign-currency notification even when notifications are off.
     */
    private boolean userNotificationAccessShown;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Static, so that a later READ_DATA intent carrying walnut.service.cancel can stop a read that
     * is running. onStartCommand sets it on the main thread. parseAllSmsFromProvider and
     * parseAllSmsFromWalnutDb check it before each SMS on the handler thread. handleReadDataAction
     * clears it when a read starts, and skips the completion notification and the onboarding step
     * when it is set.
     */
    public static boolean mParseCancelled = false;
    /**
     * Static cancel request for restoreProfile, set from onStartCommand. It is checked before each
     * backup object and after each page. A cancelled restore keeps what was already written and
     * does not move the onboarding state. restoreProfile clears the flag as its last step.
     */
    public static boolean mRestoreCancelled = false;

    /**
     * Running totals for the ranged read (mode 4), shown in its closing toast. Nothing resets
     * them, so they count across every ranged read done by this service instance.
     */
    private int mTxnCount = 0, mStmtCount = 0;
    /**
     * Guards mForegroundServiceCount. onStartCommand changes the count on the main thread and the
     * jobs change it on the handler thread.
     */
    private final Object mFSCountLockObj = new Object();
    /**
     * How many started jobs currently rely on foreground mode. READ_DATA and RESTORE always add
     * one; the three SMS-cleaning actions add one only when StartForeground is true. Each job
     * subtracts one when it ends (the cleaning jobs only when StopForeground is true). Whichever
     * job brings the count to 0 calls stopForeground(true), which removes the progress
     * notification.
     */
    private int mForegroundServiceCount = 0;

    @Override
    public void onCreate() {
        Log.i(TAG, "---- onCreate ---- ");

        super.onCreate();

        walnutApp = WalnutApp.getInstance();

        // Creates the location client singleton now, with the service context. The returned
        // instance is not kept; later steps fetch it again through getInstance.
        WalnutLocationClient.getInstance(this);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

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
        // The handler keeps a reference to this service so that handler-side jobs can call
        // service.stopSelf with their start id.
        mServiceHandler = new WalnutServiceHandler(mServiceLooper, this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "----- Service starting - startId : " + startId);

        // A null intent or action has nothing to dispatch. Returning START_NOT_STICKY for it means
        // the system does not recreate the service for this start if the process dies. No stopSelf
        // is issued for this start id.
        if (intent == null || intent.getAction() == null) {
            Log.i(TAG, "Null Intent or Action");

            return START_NOT_STICKY;
        }

        Log.i(TAG, "-------onStartCommand ------ " + intent.getAction());

        // Every dispatched message carries the start id in arg1 and the intent in obj. Jobs finish
        // with stopSelf(arg1). The platform stops the service only when that id is the most recent
        // start, so a job that ends while newer intents are queued leaves the service running for
        // them.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;

        // Full SMS read, dispatched as code 2 to handleReadDataAction. It runs under foreground
        // notification 54321 and is redelivered if the process dies before its stopSelf.
        if (intent.getAction().equals("walnut.service.READ_DATA")) {
            boolean isCancelled = intent.getBooleanExtra("walnut.service.cancel", false);

            // A cancel only flags the running read and ends its own start; nothing is queued, so
            // the read's own final step still releases its foreground count. When the cancel is
            // the newest start, stopSelf(startId) lets the service stop, and onDestroy then queues
            // code 10 behind the running job.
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
            // Request code 0 with flags 0. Without FLAG_UPDATE_CURRENT, a PendingIntent that
            // already exists for an equal intent is returned unchanged.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, fsNotificationIntent, 0);

            // Channel id 1008 is the channel that every NotificationCompat.Builder in this service
            // uses.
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

            // READ_DATA and RESTORE share id 54321. A second job started while one is running
            // therefore replaces the progress notification's text instead of adding another
            // notification. The counter above, not the notification, decides when foreground mode
            // ends.
            startForeground(54321, fsBuilder.build());
            msg.what = 2;
            mServiceHandler.sendMessage(msg);
            // With START_REDELIVER_INTENT, if the process is killed before this start id is
            // stopped, the system redelivers the same intent and the job runs again from the
            // beginning. restoreProfile clears its restore-time tables first, and a mode-1 read
            // without continueFromRestore clears the parsed tables first.
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.NEW_DATA")) {
            // New-SMS path: code 1, with no foreground notification. handleNewDataAction releases
            // this start id itself, possibly only after a merchant search or an ATM location
            // lookup completes.
            msg.what = 1;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (TextUtils.equals(intent.getAction(), "walnut.service.RESTORE_PROFILE_ACTION")) {
            boolean isCancelled = intent.getBooleanExtra("walnut.service.cancel", false);

            // The cancel path only raises the flag. The restore job releases its own count when it
            // ends, and foreground mode is left only when no other job still holds it.
            if (isCancelled) {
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
            // Code 26 runs restoreProfile, which pages through the backup and releases this
            // foreground count when it ends, whether it succeeded, failed or was cancelled.
            msg.what = 26;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.ALARM_BROADCAST")) {
            // Alarm fired: code 6 first parses any SMS the provider holds beyond Pref-LastReadSMS,
            // then hands the intent to WalnutAlarmManager.handleAlarmAction.
            msg.what = 6;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.BOOT_COMPLETE")) {
            msg.what = 4;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.GCM_PUSH")) {
            // Code 7 only releases this start id.
            msg.what = 7;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.SETUP_ALARMS")) {
            // Code 8 catches up on pending SMS, then reinstalls the alarms through
            // WalnutAlarmManager.setupAlarms.
            msg.what = 8;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("com.walnut.app.service.CATEGORIZE")) {
            // Code 11 starts WalnutCategorise. Its callbacks broadcast busy, ready and update
            // states and request a sync on success.
            msg.what = 11;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
            
        } else if(intent.getAction().equals("walnut.service.customAction")) {
            // Code 9 reads the custom request code extra, logs it and releases the start id.
            msg.what = 9;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
            
        } else if ( (intent.getAction().equals("walnut.service.ShortQueue")) || (intent.getAction().equals("walnut.service.LongQueue")) ) {
            // Both queue answers share code 12. showShareMoreAtmInfoNotification tells them apart
            // by the action string and records short or long.
            msg.what = 12;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.NoMoreInfo")) {
            // This is the Done button of the queue follow-up notification. Code 13 reloads the ATM
            // record and posts the share notification for it.
            msg.what = 13;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.CancelNotification")) {
            // Code 14 cancels the notification whose id is in the NotificationId extra.
            msg.what = 14;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.SmsMarkAsRead")) {
            // The next four actions come from buttons on the SMS notifications built in
            // handleNewDataAction: mark read, Not Important, Important and Spam. Each carries
            // smsUUID and maps to its own handler code.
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
            // Code 19 comes from the Don't Show button on spam notifications and turns spam
            // notifications off.
            msg.what = 19;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.AssignProbabilities")) {

            // The three SMS-cleaning stages always enter foreground under id 54325 with the
            // cleaning notification. They count toward mForegroundServiceCount only when
            // StartForeground is set, and their handlers subtract only when StopForeground is set.
            boolean isForegroundService = intent.getBooleanExtra("StartForeground", false);

            if (isForegroundService) {
                // Service count is used to keep track of whether we should be
                // removing the foreground service or not
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount++;
                }
            }

            // Id 54325 is shared by all three stages, so they show a single notification.
            // handleReadSentSmsDataAction either replaces it with the result or cancels it.
            startForeground(54325, showCleaningSmsInboxNotification(54325));
            // Code 22 scores the SMS already stored in the app through assignProbabilities. Codes
            // 21 and 20 below read received and sent SMS from the provider.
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

            // Code 27 resets each prioritizing stage that has not reached status 2 and starts it
            // again.
            msg.what = 27;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("walnut.service.ReadDeltaSentSms")) {

            // Code 28 reads sent SMS newer than Pref-SentSmsLastScanTime, and only when this is
            // the default SMS app and the sent stage has finished.
            msg.what = 28;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if(intent.getAction().equals("walnut.service.SMSOtpCopyToClipboard")){

            // Code 23 copies the OTP from the smsOTP extra to the clipboard and reposts the OTP
            // notification.
            msg.what = 23;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("ResetSetupState")) {
            // Code 29 repairs an onboarding state left behind by a read or restore that did not
            // finish.
            msg.what = 29;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals("SyncProfileAndCompletePFMOnboard")) {
            // Code 30 syncs the profile as PFM-activated, then broadcasts finish whether or not
            // the sync succeeded.
            msg.what = 30;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        }

        // Unknown actions are neither queued nor stopped. Their start id stays open until a later
        // stopSelf with a newer id stops the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive LocalBinder, which gives them no access to the service.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * A balance the bank reports that does not follow from the account's previous one and the
     * transactions since is kept as a missed credit (or debit) between the transaction that
     * carried the previous balance and this one, and the nudge alarm is set to check it.
     */
    private void storeMissedTxn(Account account, AccountBalance previous, Transaction current, boolean isFreshSms) {
        // Double.MIN_VALUE is the marker storeToDB writes for a balance that was not newer, and a
        // null balSyncDate means there is no earlier balance. Either way there is nothing to
        // reconcile against.
        if(previous.getBalance() == Double.MIN_VALUE || previous.getBalSyncDate() == null
                || current.getBalance() == null || current.getBalance().getBalance() == Double.MIN_VALUE)
            return;
        double calculated = previous.getBalance();
        Transaction base = null;
        // Newest SMS first (the list comes by the SMS text's date, which a day's SMS share): this
        // transaction and those whose SMS came after the previous balance, down to the one that
        // carried it. Flag 16 marks deleted transactions and also the stored credits and balance
        // updates; of those only the credits move the balance.
        ArrayList<ShortSms> txns = dbhelper.getTransactions(new int[]{account.get_id()}, null, null, null, null, true);
        // Sorted newest first by SMS date. The current transaction was written to the database
        // just before this call, so it is in this list and its own amount is netted like the
        // others.
        Collections.sort(txns, (a, b) -> b.getDate().compareTo(a.getDate()));
        for(ShortSms sms : txns) {
            Transaction txn = (Transaction) sms;
            // The first transaction not after the previous balance's sync date ends the walk and
            // becomes base, the lower end of the gap. If no such transaction is found, base stays
            // null and nothing is stored.
            if(!txn.getDate().after(previous.getBalSyncDate())) {
                base = txn;
                break;
            }
            // Worked example: the previous balance is 10,000, and after it came a debit of 2,000
            // and a credit of 500, so calculated = 10,000 - 2,000 + 500 = 8,500. If this SMS
            // reports 9,000, missed is +500 and a credit of 500 is recorded between base and this
            // transaction.
            if((txn.getFlags() & 16) == 0 || txn.isCredit())
                calculated += txn.isCredit() ? txn.getAmount() : -txn.getAmount();
        }
        double missed = current.getBalance().getBalance() - calculated;
        // Up to 1 apart counts as the same balance, as the nudge's own netting takes it.
        if(base == null || Math.abs(missed) <= 1)
            return;
        // The gap is stored as the credit or debit type with its absolute amount, bounded by base
        // and the current transaction, with no status yet, marked fresh or not, and dated at the
        // current transaction's date. The nudge uses the fixed request code 5021 with
        // FLAG_UPDATE_CURRENT, so it is always the same PendingIntent. AlarmManager.set with an
        // existing PendingIntent replaces that alarm, so each new gap moves the single nudge to an
        // hour after the latest gap.
        WalnutDatabase.getInstance(this).updateMissedTxn(new MissedTxn(UUID.randomUUID().toString(),
                missed > 0 ? MissedTxn.MISSED_TXN_CREDIT_TYPE : MissedTxn.MISSED_TXN_DEBIT_TYPE, account.getUuid(),
                Math.abs(missed), base.getUUID(), current.getUUID(), MissedTxn.MISSED_TXN_NO_STATUS, isFreshSms,
                false, false, current.getTxnDate().getTime()));
        // An hour on, so that an SMS of the missing transaction that comes late is stored first.
        Intent nudge = new Intent(this, MissedTxnNotificationAlarmReceiver.class)
                .setAction("com.walnut.app.service.MISSED_TXN_NOTIFICATION_ALARM_ACTION");
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                PendingIntent.getBroadcast(this, 5021, nudge, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Writes one parser result. The raw message row is created, or reused on the reparse path,
     * where shortSMSForLaterUpdation is the row already stored. The Transaction, Statement, Event
     * or plain-message branch then links the record to its account, chains it with an earlier
     * matching record, updates balances or checks duplicates, and marks the row parsed. isFreshSms
     * means the SMS just arrived; only then are analytics hits sent and rule hits counted.
     */
    private void storeToDB(ShortSms shortSms, ShortSms shortSMSForLaterUpdation, boolean isFreshSms) {
        ShortSms storedSms = shortSms;
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        Account account;

        // parseAllSmsFromWalnutDb is the only caller that passes a second argument, and it keeps
        // only results whose isParsed is true. On that path this guard therefore drops nothing.
        if( !shortSms.isParsed() && shortSMSForLaterUpdation != null )
            return;

        // The raw message is first filed under an account named by the parser's category, with
        // type 99 if the parser set it and 9 otherwise. The typed branches below then choose the
        // account the record itself belongs to.
        if(shortSms.getAccountType() == 99) {
            account=dbhelper.createAccount(shortSms.getCategory(),"Messages", 99);
        } else {
            account=dbhelper.createAccount(shortSms.getCategory(),"Messages", 9);
        }
        shortSms.setAccountId(account.get_id());
        long rowID;

        ContentValues cv = new ContentValues();
        // For a new message the row is written now and its id becomes rowID. On reparse the
        // existing row's id is used, and only its accountId is queued in cv, to be written
        // together with parsed=true by a branch below.
        if(shortSMSForLaterUpdation == null) {
            rowID = dbhelper.writeSmsToDb(context, account, shortSms, false);
            shortSms.set_id(rowID);
        } else {
            //update the row
            rowID = shortSMSForLaterUpdation.get_id();
            cv.put("accountId", account.get_id());
            storedSms = shortSMSForLaterUpdation;
        }
        if(shortSms instanceof Transaction) {
            Transaction t1 = (Transaction) shortSms;
            // The record points at the raw message row; on the reparse path that is the original
            // row, not a new one.
            t1.setSmsId(storedSms.get_id());
            // Chaining lets a later SMS complete or replace an earlier one. The last matching
            // transaction among accounts with this category name becomes the parent;
            // updateTransaction merges fields and flags between the two, and the parent's
            // notification is cancelled. With no parent, the rule's shouldDeleteChild alone sets
            // or clears bit 0x10 on this transaction.
            if(t1.isChainingEnabled()) {
                ArrayList<ChainingRule.MatchingCriteria> criteriaList = t1.getParentSelectionCriteriaList();
                ArrayList<Account> parentAccount = dbhelper.getAccountsByName(t1.getCategory());
                Transaction lastMatchingTransaction = dbhelper.getLastMatchingTransaction(parentAccount, criteriaList, t1);
                if(lastMatchingTransaction != null){
                    updateTransaction(t1, lastMatchingTransaction);
                    cancelNotification(lastMatchingTransaction, (int) lastMatchingTransaction.get_id(), shortSms);
                } else {
                    if(t1.shouldDeleteChild()) {
                        // Bit 0x10 is the bit updateTransaction sets for a deleted child.
                        // showTransactionNotification treats it as suppressed for every type
                        // except 12 and 17.
                        t1.setFlags(t1.getFlags() | 0x10);
                    } else {
                        t1.setFlags(t1.getFlags() & ~0x10);
                    }
                }
            }
            // Txn types 12 and 17 use the plain account postfix
            if(t1.getTxnType() == 12 || t1.getTxnType() == 17){
                // Types 12 and 17 take the plain account postfix for the account type. Every other
                // type takes a postfix chosen from both the transaction type and the account type,
                // so one category can map to separate accounts for different transaction types.
                account = dbhelper.createAccount(t1.getCategory() + " " + Account.getAccountNamePostfix(t1.getAccountType()),
                        t1.getPanNo(), t1.getAccountType(), t1.isExpenseAccount(), t1.getAccountOverrideName());
            } else
            account = dbhelper.createAccount(t1.getCategory() + " " + Transaction.getAccountNamePostfix(t1.getTxnType(),
                    t1.getAccountType()), t1.getPanNo(), t1.getAccountType(), t1.isExpenseAccount(), t1.getAccountOverrideName());

            // A first-seen account is offered to checkAccountsForAutolinking, which may merge it
            // with a related account of the same name.
            if(account.newlyAdded)
                checkAccountsForAutolinking(account);

            // The transaction takes the account's id, enabled state, masked number and display
            // name. A disabled account also marks the transaction with bit 8, and
            // showTransactionNotification returns early for transactions whose account is not
            // enabled.
            t1.setAccountId(account.get_id());
            t1.setIsAccountEnabled(account.isEnabled());
            t1.setDisplayPan(account.getDisplayPan());
            t1.setAccountDisplayName(account.getDisplayName());
            if(!account.isEnabled()) {
                t1.setFlags(t1.getFlags() | 8);
            }

            // Stays null unless this SMS's balance is newer than the stored one; only then is
            // storeMissedTxn asked to reconcile.
            AccountBalance previousBalance = null;
            if(t1.getBalance() != null) {
                // Balances are kept on the top-level account, so a linked child account hands the
                // update to its parent.
                Account parentAccount = dbhelper.getParentAccount(account.get_id());
                if(parentAccount != null)
                    account = parentAccount;

                // isLatest compares this SMS's date with each sync date separately. An SMS that
                // arrives late can therefore still supply an outstanding balance even when its
                // plain balance is older. When the account has no balance info, both values count
                // as newer.
                boolean updateAccBal = true, updateAccOutBal = true;
                if(account.getBalanceInfo() != null) {
                    updateAccBal = (AccountBalance.isLatest(t1.getDate(), account.getBalanceInfo().getBalSyncDate()));
                    updateAccOutBal = (AccountBalance.isLatest(t1.getDate(), account.getBalanceInfo().getOutbalSyncdate()));
                }
                // A fresh AccountBalance replaces the account's own. It holds only the values this
                // SMS may update; every other field carries the Double.MIN_VALUE marker.
                AccountBalance accountBalance = new AccountBalance();
                ContentValues accountCV = new ContentValues();

                if(updateAccBal) {
                    previousBalance = account.getBalanceInfo();
                    accountBalance.setBalance(t1.getBalance().getBalance());
                    accountBalance.setBalSyncDate(t1.getDate());
                } else {
                    // Double.MIN_VALUE marks a field that this SMS must not overwrite.
                    accountBalance.setBalance(Double.MIN_VALUE);
                }
                if(updateAccOutBal) {
                    accountBalance.setOutstandingBalance(t1.getBalance().getOutstandingBalance());
                    accountBalance.setOutbalSyncdate(t1.getDate());
                } else {
                    accountBalance.setOutstandingBalance(Double.MIN_VALUE);
                }
                account.setBalanceInfo(accountBalance);

                AccountTable.putBalance(accountCV, account.getBalanceInfo());
                // When putBalance wrote nothing, the SMS's balance is dropped from the transaction
                // as well. showTransactionNotification then skips types 12 and 17, which it shows
                // only when a balance is present.
                if(accountCV.size() > 0) {
                    accountCV.put("updatedTime", System.currentTimeMillis());

                    // Account bit 4 follows the balance column and bit 8 follows the outstanding
                    // column. Each bit is cleared when this update writes the value and set when
                    // it does not.
                    int flags = account.getFlags();
                    if (accountCV.containsKey("balance"))
                        flags = flags & ~4;
                    else
                        flags |= 4;

                    if (accountCV.containsKey("outstandingBalance"))
                        flags = flags & ~8;
                    else
                        flags |= 8;

                    account.setFlags(flags);
                    accountCV.put("flags", flags);
                    dbhelper.updateAccount(account, accountCV);
                } else {
                    t1.setBalance(null);
                }

            } else {
                // Account can also be a parent / top level account
                Account parentAccount = dbhelper.getParentAccount(account.get_id());
                if(parentAccount != null)
                    account = parentAccount;

                // With no balance in the SMS, bits 4 and 8 are set for whichever sync date this
                // transaction's own date is not older than. These are the same bits the balance
                // branch clears when it writes a value. This branch compares the transaction date,
                // while the balance branch compares the SMS date.
                int accountFlags = account.getFlags();

                boolean updateAccBal = true, updateAccOutBal = true;
                if(account.getBalanceInfo() != null) {
                    updateAccBal = (AccountBalance.isLatest(t1.getTxnDate(), account.getBalanceInfo().getBalSyncDate()));
                    updateAccOutBal = (AccountBalance.isLatest(t1.getTxnDate(), account.getBalanceInfo().getOutbalSyncdate()));
                }
                if(updateAccBal) {
                    accountFlags |= 4;
                }
                if(updateAccOutBal) {
                    accountFlags |= 8;
                }
                account.setFlags(accountFlags);

                ContentValues accountCV = new ContentValues();
                accountCV.put("updatedTime", System.currentTimeMillis());
                accountCV.put("flags", accountFlags);
                dbhelper.updateAccount(account, accountCV);
            }

            // Types 12 and 17 get their flags replaced by exactly 16 (0x10), which drops any bit 8
            // set above. showTransactionNotification still lets these two types through despite
            // that bit.
            if(t1.getTxnType() == 12 || t1.getTxnType() == 17){
                t1.setFlags(16);
            }

            // The expense logic runs only when the parser gave categories and the rule does not
            // override it. categories keeps the value from before these changes, so the bill check
            // below still sees the original category. Example with the default limit of 10,000: a
            // type 4 of 2,500 becomes an expense filed under bills, a type 18 of 15,000 becomes a
            // transfer that is not an expense, and type 5 is always an expense.
            String categories = t1.getTxnCategories();
            if(! TextUtils.isEmpty(categories)) {
                if(! t1.isOverrideAppExpenseLogic()) {
                    int midThresh = sp.getInt(getString(R.string.upiNetbankingLimitPrefKey), 10000);
                    if ((t1.getTxnType() == 4 ||
                            t1.getTxnType() == 18) && t1.getAmount() < midThresh) {
                        t1.setIsExpense();
                        if (t1.getTxnType() == 4) {
                            t1.setTxnCategories(getString(R.string.category_bills));
                        }
                    } else if ((t1.getTxnType() == 4
                            || t1.getTxnType() == 18) && t1.getAmount() >= midThresh) {
                        t1.setIsNotAnExpense();
                        t1.setTxnCategories(getString(R.string.transfer_category));
                    } else if (t1.getTxnType() == 5) {
                        t1.setIsExpense();
                    } else if (Transaction.isNotExpenseTxnTypes(t1.getTxnType()) && categories.equals(getString(R.string.category_unspecified))) {
                        t1.setIsNotAnExpense();
                    }
                }
                if(Transaction.isBillTxnTypes(t1.getTxnType()) && categories.equals(getString(R.string.category_unspecified))){
                    t1.setTxnCategories(getString(R.string.category_bills));
                }
            }

            // The transaction row is written first so that storeMissedTxn, which lists the
            // account's transactions, includes it.
            t1.set_id(dbhelper.writeTransactionToDb(t1));
            if(previousBalance != null)
                storeMissedTxn(account, previousBalance, t1, isFreshSms);
            // Only now, with the record stored, is the raw message marked parsed. An exception
            // above leaves it unparsed.
            cv.put("parsed", true);
            dbhelper.updateMessage(rowID, cv);

            // Analytics and the per-rule hit counter count only SMS that just arrived, not rescans
            // or restores. The event carries the rule, the account type, the transaction type and
            // the amount cut to a whole number.
            if(isFreshSms) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("SpendStats")
                        .setAction(String.valueOf(shortSms.getRule().getPatternUID()))
                        .setLabel(shortSms.getRule().getName() + "-" + Account.getAccountType(t1.getAccountType()) + "-" + Transaction.getTransactionType(t1.getTxnType()))
                        .setValue((long) t1.getAmount())
                        .setNonInteraction(true)
                        .build());
                new WalnutRuleHit(shortSms.getRule().getPatternUID()).hit();
            }
        } else if(shortSms instanceof Statement) {
            Statement statement = (Statement) shortSms;

            // Statements name their account by category plus a postfix taken from the statement
            // type.
            account = dbhelper.createAccount(statement.getCategory() + " " + Statement.getAccountNamePostfix(statement.getStmtType()),
                    statement.getPanNo(), statement.getAccountType(), statement.isExpenseAccount(), statement.getAccountOverrideName());
            statement.setSmsId(storedSms.get_id());
            statement.setAccountId(account.get_id());
            statement.setIsAccountEnabled(account.isEnabled());
            statement.setAccountColorIndex(account.getColorIndex());
            statement.setAccountDisplayName(account.getDisplayName());
            statement.setDisplayPan(account.getDisplayPan());

            // An invalid statement is neither written nor marked parsed, although the analytics
            // hit below is still sent for a fresh SMS.
            if(isStatementValid(statement, isFreshSms)) {
                // A txnAmount other than -1 also creates a linked transaction through
                // createTransactionForStatement, before chaining and the duplicate check.
                if(statement.getTxnAmount() != -1) {
                    dbhelper.createTransactionForStatement(statement, account, this);
                }
                // Statement chaining mirrors the transaction case, with bit 2 as the delete bit.
                // The parent's notification is cancelled only when the new statement is not itself
                // marked deleted.
                if(statement.isChainingEnabled()) {
                    ArrayList<ChainingRule.MatchingCriteria> criteriaList = statement.getParentSelectionCriteriaList();
                    Statement lastMatchingStatement = dbhelper.getLastMatchingStatement(criteriaList, statement);
                    if(lastMatchingStatement != null){
                        updateStatement(statement, lastMatchingStatement);
                        if((statement.getFlags() & 2) == 0) {
                            cancelNotification(lastMatchingStatement, (int) lastMatchingStatement.get_id(), shortSms);
                        }
                    } else {
                        if(statement.shouldDeleteChild()) {
                            statement.setFlags(statement.getFlags() | 2);
                        } else {
                            statement.setFlags(statement.getFlags() & ~2);
                        }
                    }
                }

                // A duplicate is not written and gets id -1, which showBillNotification checks in
                // order to post nothing.
                if(!dbhelper.isStmtDuplicate(statement, account)) {
                    statement.set_id(dbhelper.writeStatementToDb(statement));
                } else { // Duplicate
                    statement.set_id(-1L);
                }

                cv.put("parsed", true);
                dbhelper.updateMessage(rowID, cv);
            }

            if(isFreshSms) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("BillStats")
                        .setAction(String.valueOf(shortSms.getRule().getPatternUID()))
                        .setLabel(shortSms.getRule().getName() + "-" + Account.getAccountType(statement.getAccountType()) + "-" + Statement.getStatementType(statement.getStmtType()))
                        .setValue((long) statement.getAmount())
                        .setNonInteraction(true)
                        .build());
                new WalnutRuleHit(shortSms.getRule().getPatternUID()).hit();
            }
        } else if(shortSms instanceof Event){
            Event event = (Event) shortSms;
            event.setSmsId(storedSms.get_id());

            // Events chain only when the rule gives parent criteria. A parent without bit 1 marks
            // this event as an update of it before updateEvent copies fields across.
            if(event.isChainingEnabled()) {
                ArrayList<ChainingRule.MatchingCriteria> criteriaList = event.getParentSelectionCriteriaList();
                if (criteriaList != null && !criteriaList.isEmpty()) {
                    Event lastMatchingEvent = dbhelper.getLastMatchingEvent(criteriaList, event);
                    if (lastMatchingEvent != null) {
                        if((lastMatchingEvent.getFlags() & 1) == 0) {
                            event.setIsEventUpdated(true);
                        }
                        updateEvent(event, lastMatchingEvent);
                        cancelNotification(lastMatchingEvent, (int) lastMatchingEvent.get_id(), shortSms);
                    } else {
                        if (event.shouldDeleteChild()) {
                            event.setFlags(event.getFlags() | 1);
                        } else {
                            event.setFlags(event.getFlags() & ~1);
                        }
                    }
                }
            }

            // Only new events are written. An event with a nonzero amount whose rule asks for it
            // also becomes a transaction, which is notified at once for a fresh SMS. The flag is
            // re-read here from npl_enabled because storeToDB also runs from the provider reads,
            // outside handleNewDataAction's loop.
            if(!dbhelper.isEventDuplicate(event)) {
                event.set_id(dbhelper.writeEventToDb(event));
                if (event.getAmount() != 0 && event.isCreateTxnForEvent()) {
                    Transaction transaction = dbhelper.createTransactionForEvent(event, this);
                    walnutNotificationsEnabled = (SmsUtil.isDefaultSmsApp(this) || sp.getBoolean(getString(R.string.npl_enabled), true));
                    if (walnutNotificationsEnabled && isFreshSms)
                        showTransactionNotification(transaction, null);
                }
            }

            // Unlike statements, duplicate events still mark the raw message parsed.
            cv.put("parsed", true);
            dbhelper.updateMessage(rowID, cv);

            if(isFreshSms) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("EventStats")
                        .setAction(String.valueOf(shortSms.getRule().getPatternUID()))
                        .setLabel(shortSms.getRule().getName() + "-" + Account.getAccountType(event.getAccountType()) + "-" + Event.getEventType(event.getEventType()))
                        .setNonInteraction(true)
                        .build());
                new WalnutRuleHit(shortSms.getRule().getPatternUID()).hit();
            }
        } else { // short sms
            // Among plain messages, only OTPs are marked parsed here.
            if(shortSms instanceof OtpShortSms) {
                cv.put("parsed", true);
                dbhelper.updateMessage(rowID, cv);
            }
            // The sender account's name may not yet be resolved from an SMS and may not end in ten
            // digits (the regex allows trailing spaces, so 0123456789 matches). In that case
            // getCompleteSender may supply a fuller sender name from this SMS, which is saved once
            // together with the resolved flag.
            String name = Util.normalizeNumber(account.getDisplayName());
            if(!account.isNameResolvedViaSms() && !name.matches("(?i).*[0-9]{10}\\s*")) {
                String resolvedName = shortSms.getCompleteSender(account.getDisplayName());
                if (resolvedName != null) {
                    Log.d(TAG, "resolvedName " + resolvedName);
                    account.setDisplayName(resolvedName);
                    account.setNameResolvedViaSms();
                    dbhelper.updateAccountDisplayNameAndFlags(account);
                }
            }

            // As default SMS app, a message scored below the spam threshold S from a sender in the
            // priority or personal lists, but not below the super-spam threshold, is lifted to the
            // midpoint (P + S) / 2 of the priority and spam thresholds. For example, P = 1 and S =
            // -1 gives 0. The message is also flagged as prioritized by sender.
            if(SmsUtil.isDefaultSmsApp(context) &&
                    shortSms.getProbability() < ShortSms.getSpamThreshold(context) &&
                    dbhelper.getPriorityAndPersonalSenders(context, account.get_id(), 0, false, false).size() > 0) {
                if(shortSms.getProbability() >= ShortSms.getSuperSpamThreshold(context)) {
                    shortSms.setProbability((ShortSms.getPriorityThreshold(context) + ShortSms.getSpamThreshold(context)) / 2.0f);
                    shortSms.setPrioritizedBySenderInPrio(true);
                    dbhelper.updateSmsFlagAndProbability(shortSms);
                }
            }
        }
    }

    /**
     * @param s statement to be validated
     * @return
     *      true, if statement is valid
     *      false, if statement is invalid
     */
    private boolean isStatementValid(Statement s, boolean isFreshSms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(s.getDate());
        // Lower bound: the statement date minus one day, keeping the statement's time of day.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String smsUUID = dbhelper.getSmsUUID(s.getSmsId());

        // Due date must lie between 1 day before and 2 months after the statement date
        if(s.getDueDate().before(calendar.getTime())) {
            // Stats are sent only for fresh SMS. showBillNotification re-validates with false, so
            // it never sends them.
            if (isFreshSms) {
                walnutApp.sendBackgroundStatsHit("WrongDatePast", smsUUID, s.getRule().getPatternUID());
            }
            return false;
        }

        // Upper bound: back to the statement date, then two months on. Example: a statement on day
        // 10 of a month gives bounds of day 9 of that month and day 10 two months later. A due
        // date on day 5 of that month fails as WrongDatePast; one three weeks after the statement
        // passes.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 2);

        if(s.getDueDate().after(calendar.getTime())) {
            if (isFreshSms) {
                walnutApp.sendBackgroundStatsHit("WrongDateFuture", smsUUID, s.getRule().getPatternUID());
            }
            return false;
        }
        return true;
    }


    /**
     * Posts the notification for a stored transaction. Suppressed cases return first. The rest
     * builds a SummaryNotification whose content, big-view lines and actions depend on the type.
     * Spends get the month's total and budget progress. Special cases get one corrective action:
     * conversion rate, not duplicate, not a bill, expense toggles, recurring reminder, split,
     * share or categorise. Balance types 12 and 17 open the account's transaction list instead.
     */
    private void showTransactionNotification(Transaction txn, Statement stmt)
    {
        if (!txn.showNotification())
        {
            return;
        }

        // Flagged transactions are only notified for the balance / credit card info types (12, 17)
        if ((txn.getFlags() & 0x10) != 0 && (txn.getTxnType() != 12) && (txn.getTxnType() != 17)) {
            return;
        }
        // A balance or credit-info transaction without a balance has nothing to show; storeToDB
        // drops the balance when it was not newer.
        if((txn.getTxnType() == 12 || txn.getTxnType() == 17) && (txn.getBalance() == null)){
            return;
        }

        if(!txn.isAccountEnabled())
        {
            return;
        }

        SummaryNotification notification = Transaction.buildNotification(txn, context);
        Log.d(TAG, "Found TXN SMS");
        // The content intent opens this transaction. The PendingIntents below all use the
        // transaction id as request code with FLAG_UPDATE_CURRENT. They stay distinct because each
        // intent has its own action, and the action takes part in PendingIntent matching while
        // extras do not.
        Intent txnIntent = new Intent(context, ShowTxnActivity.class);
        txnIntent.setAction("StaTxnCat");
        txnIntent.putExtra("StaTxnId", txn.get_id());
        txnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent txnPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(txnIntent)
                .getPendingIntent((int)txn.get_id(),PendingIntent.FLAG_UPDATE_CURRENT);

        // Home-currency spends of types 1, 2, 3 and 15 also show how the month stands. The month
        // is the one containing the transaction date, from the first day at its beginning to the
        // last day at its end.
        if((txn.getTxnType() == 1 || txn.getTxnType() == 2 || txn.getTxnType() == 3 || txn.getTxnType() == 15) && !txn.isForeignCurrencyTxn())
        {
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(txn.getTxnDate().getTime());
            startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
            Util.DateTimeUtil.setTimeToBeginningOfDay(startDate);

            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(txn.getTxnDate().getTime());
            endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            Util.DateTimeUtil.setTimeToEndofDay(endDate);

            // A result of -1.0 means no total was available, and the notification is left without
            // the spend lines.
            double monthlySpend = dbhelper.getTotalSpends(startDate.getTime(), endDate.getTime());
            notification.clearLines();
            if(monthlySpend != -1.0)
            {
                notification.setMessage(notification.getMessage() + " [ " + nf.format(monthlySpend) + " ]");
                int budget = sp.getInt("Pref-Credit-Limit", -1);
                // The budget comes from Pref-Credit-Limit; a missing or non-positive value skips
                // the progress bar and the per-day line. Example: 6,000 spent of a 20,000 budget
                // shows 30%.
                if(budget > 0)
                {
                    notification.setProgress((int)monthlySpend,budget);
                    double spendPercent = 100.0 * monthlySpend / budget;
                    int spendPercentInt = (int)spendPercent;
                    notification.setContentInfo(String.valueOf(spendPercentInt) + "%");
                    budget = sp.getInt("Pref-Credit-Limit", 0 );

                    // Days are counted from today, not from the transaction date. In a 30-day
                    // month on day 10, daysLeft = 20; with 14,000 left the line offers 14,000 /
                    // 21, about 666.67 a day, because dividing by daysLeft + 1 counts today. On
                    // the last day daysLeft is 0 and the whole remainder is shown.
                    Calendar cold = Calendar.getInstance();
                    int daysOver = cold.get(Calendar.DAY_OF_MONTH);

                    double remainingAmount = budget - (monthlySpend);
                    int daysLeft = endDate.get(Calendar.DAY_OF_MONTH) - daysOver;
                    String remaining;
                    Log.d(TAG, daysLeft + "daysLeft " + daysOver + "daysOver" +budget + "budget " +  monthlySpend + "monthlySpend " + remainingAmount + "remainingAmount");
                    GraphValueAmountFormatter graphValueAmountFormatter = new GraphValueAmountFormatter(WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat());

                    if (remainingAmount > 0)
                    {
                        if (daysLeft > 0)
                        {
                            remainingAmount = remainingAmount / (daysLeft + 1);
                        }

                        String remainingText = graphValueAmountFormatter.getFormattedValue((float) remainingAmount);
                        remaining = "Safe to spend " + remainingText + " per day";
                    }
                    else if (remainingAmount < 0)
                    {
                        // Over budget, the line shows the absolute overspend. Spending exactly the
                        // budget shows no line.
                        remainingAmount = Math.abs(remainingAmount);
                        String remainingText = graphValueAmountFormatter.getFormattedValue((float)remainingAmount);
                        remaining = "Over spent by " + remainingText;
                    }
                    else
                    {
                        remaining = null;
                    }

                    if (!TextUtils.isEmpty(remaining))
                    {
                        notification.addLineToBigView(remaining);
                    }

                    // Above API 23 the one-line message is emptied and the big-view lines carry
                    // the information.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    {
                        notification.setMessage("");
                    }
                }
                notification.addLineToBigView("Total " + nf.format(monthlySpend) +" spent in " +
                        startDate.getDisplayName(Calendar.MONTH,Calendar.LONG, Locale.getDefault()));
            }
        }

        notification.setContentIntent(txnPendingIntent);
        notification.setNotificationId((int) txn.get_id());
        WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
        // Every type except 12 and 17 takes exactly one branch: foreign currency, duplicate, bill
        // payment, non-expense types, or ordinary spends.
        if((txn.getTxnType() != 12  && txn.getTxnType() != 17)) {

            if (txn.isForeignCurrencyTxn()) {
                Intent currencyIntent = new Intent(context, ShowTxnActivity.class);
                currencyIntent.setAction("StaAddConversionRate");
                currencyIntent.putExtra("StaTxnId", txn.get_id());
                currencyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent currencyPendingIntent = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(currencyIntent)
                        .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addLineToBigView("Foreign currency detected (" + txn.getCurrencySymbol() + ")");
                // A conversion rate of 0 means none is set yet. Any other value is shown and
                // offered for change.
                if (txn.getConversionRate() != 0)
                {

                    notification.addLineToBigView(getString(R.string.add_conversion_rate_big, txn.getCurrencySymbol(),
                            txn.getConversionRate()));
                    notification.addAction(R.drawable.ic_action_dup, "Change conversion rate", currencyPendingIntent);
                } else {
                    notification.addAction(R.drawable.ic_action_dup, "Add conversion rate", currencyPendingIntent);
                }
            }
            else if(txn.isDuplicate())
            {
                Intent notDuplicateIntent = new Intent(context, ShowTxnActivity.class);
                notDuplicateIntent.setAction("StaTxnNotDuplicate");
                notDuplicateIntent.putExtra("StaTxnId", txn.get_id());
                notDuplicateIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent notDuplicatePendingIntent = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(notDuplicateIntent)
                        .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addLineToBigView("Duplicate detected - not an expense");
                notification.addAction(R.drawable.ic_action_undo, "Not Duplicate", notDuplicatePendingIntent);
            }
            else if(stmt != null)
            {
                // A matched bill statement gets this transaction's UUID linked to it. For
                // statement type 7, an account with recursion flag 2 also tags this transaction
                // with its recurring account.
                Intent notBillIntent = new Intent(context, ShowTxnActivity.class);
                notBillIntent.setAction("StaTxnNotBill");
                notBillIntent.putExtra("StaTxnId", txn.get_id());
                notBillIntent.putExtra("StaStmtId", stmt.get_id());
                notBillIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                stmt.setTxnUUID(txn.getUUID());
                dbhelper.updateStatementLinkedTxnUUID(stmt);

                if(stmt.getStmtType() == 7)
                {
                    int accountId = stmt.getAccountId();
                    Account account = dbhelper.getAccountById(accountId, true);

                    if((account != null) && (account.getRecursionFlag() == 2))
                    {
                        ArrayList<Transaction> transactions = new ArrayList<>();
                        transactions.add(txn);
                        dbhelper.updateTransactionsForRecursion(transactions, account.getUuid());
                        txn.setRecursionAccountUUID(account.getUuid());
                    }
                }

                // This action's request code is the statement id, unlike the other actions, which
                // are keyed by the transaction id.
                PendingIntent notBillPendingIntent = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(notBillIntent)
                        .getPendingIntent((int) stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addLineToBigView("Paid " + stmt.getAccountDisplayName() + (TextUtils.isEmpty(stmt.getDisplayPan()) || TextUtils.equals("Unknown", stmt.getDisplayPan()) ? "" : " (" + stmt.getDisplayPan() + ") ") + "Bill");
                // Payments made through the app's own UPI flow do not offer Not a Bill Payment.
                if (!txn.isTxnPayment())
                {
                    notification.addAction(R.drawable.ic_action_undo, "Not a Bill Payment", notBillPendingIntent);
                }
            }
            else if (Transaction.isNotExpenseTxnTypes(txn.getTxnType()))
            {
                // For non-expense types, a detected recurrence offers a reminder. Otherwise there
                // is a categorise action plus a toggle that opposes the current expense state.
                Cluster cluster  = getCluster(txn);
                notification.addLineToBigView(notification.getMessage());
                if(cluster == null)
                {
                    notification.addAction(R.drawable.ic_action_dup, getString(R.string.categorise_expense), txnPendingIntent);
                    if(txn.isNotAnExpense())
                    {
                        Intent expenseThisIntent = new Intent(context, ShowTxnActivity.class);
                        expenseThisIntent.setAction("StaTxnAsAnExpense");
                        expenseThisIntent.putExtra("StaTxnId", txn.get_id());
                        expenseThisIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent expenseThisPendingIntent = TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(expenseThisIntent)
                                .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.addAction(R.drawable.ic_action_done, "Expense this", expenseThisPendingIntent);
                    }
                    else
                    {
                        Intent notAnExpenseIntent = new Intent(context, ShowTxnActivity.class);
                        notAnExpenseIntent.setAction("StaTxnAsNotAnExpense");
                        notAnExpenseIntent.putExtra("StaTxnId", txn.get_id());
                        notAnExpenseIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent notAnExpensePendingIntent = TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(notAnExpenseIntent)
                                .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.addAction(R.drawable.ic_action_done, "Not An Expense", notAnExpensePendingIntent);
                    }
                }
                else
                {
                    Intent recurringExpIntent = new Intent(context,ShowTxnActivity.class);
                    recurringExpIntent.putExtra("dayCycle",cluster.getRecursionTime());
                    recurringExpIntent.putExtra("StaTxnId", txn.get_id());
                    recurringExpIntent.putExtra("clusterAmount",cluster.getClusterAmount());
                    recurringExpIntent.setAction("NewReminder");
                    recurringExpIntent.putExtra("AccountUUID",cluster.getRecursionAccountUUID());

                    PendingIntent recurringExpPendingIntent = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(recurringExpIntent)
                            .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.addLineToBigView(getResources().getString(R.string.recurring_exp_body,Cluster.ClusterRecursion.getRecursionTypeForNotification(cluster.getRecursionTime())));

                    notification.addAction(R.drawable.ic_recurring_notification_action, getString(R.string.recurring_exp_title), recurringExpPendingIntent);
                    WalnutApp.getInstance().sendBackgroundStatsHit("NewRecurringTxnNotification", cluster.getRecursionType() + "-" + Util.toCamelCase(txn.getPlaceNameOrPos()), (long) cluster.getClusterAmount());
                }
            }
            else
            {
                // For ordinary spends, a recurrence tied to a recurring account offers a reminder.
                // Otherwise Split is offered unless OTP verification is still required or the
                // spend is an app payment, followed by either share or categorise.
                Cluster cluster = getCluster(txn);
                if(cluster != null && !TextUtils.isEmpty(cluster.getRecursionAccountUUID()))
                {
                    Intent newRecurringIntent = new Intent(context,ShowTxnActivity.class);
                    newRecurringIntent.putExtra("dayCycle",cluster.getRecursionTime());
                    newRecurringIntent.putExtra("StaTxnId", txn.get_id());
                    newRecurringIntent.putExtra("clusterAmount",cluster.getClusterAmount());
                    newRecurringIntent.putExtra("AccountUUID",cluster.getRecursionAccountUUID());
                    newRecurringIntent.setAction("NewReminder");

                    PendingIntent recurringRemindPendingIntent = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(newRecurringIntent)
                            .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                    notification.addLineToBigView(getResources().getString(R.string.recurring_exp_body,Cluster.ClusterRecursion.getRecursionTypeForNotification(cluster.getRecursionTime())));
                    notification.addAction(R.drawable.ic_recurring_notification_action, getString(R.string.recurring_exp_title), recurringRemindPendingIntent);
                    WalnutApp.getInstance().sendBackgroundStatsHit("NewRecurringTxnNotification", cluster.getRecursionType() + "-" + Util.toCamelCase(txn.getPlaceNameOrPos()), (long) cluster.getClusterAmount());
                }
                else
                {
                    if (!Otp.isVerificationRequired(context) && !txn.isTxnPayment())
                    {
                        //Split
                        Intent splitIntent = new Intent(context, ShowTxnActivity.class);
                        splitIntent.setAction("StaTxnSplit");
                        splitIntent.putExtra("StaTxnId", txn.get_id());
                        splitIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent splitPendingIntent = TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(splitIntent)
                                .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.addAction(R.drawable.ic_callsplit_24dp, "Split", splitPendingIntent);
                    }

                    // With a known place or POS, the number of non-duplicate positive transactions
                    // under that place feeds the place-visit line and a share action. When none
                    // are found, or the amount is zero, the categorise action is used instead.
                    if(txn.hasPos())
                    {
                        ArrayList<ShortSms> transactions;
                        // A place name takes precedence over the raw POS when looking up earlier
                        // transactions.
                        if(!TextUtils.isEmpty(txn.getPlaceName())) {
                                 transactions = DBHelper.getInstance(this).getTransactions(null,
                                null,null,null,false, txn.getPlaceName());
                        }
                        else {
                                 transactions = DBHelper.getInstance(this).getTransactions(null, null,
                                txn.getPos(), null, null, false);
                        }

                        if (transactions != null && transactions.size() > 0 && txn.getAmount() > 0.0)
                        {
                            int otherUsers = 0;
                            for (ShortSms trans : transactions)
                            {
                                Transaction transaction = (Transaction) trans;
                                if (!transaction.isDuplicate() && transaction.getAmount() > 0.0) {
                                    otherUsers++;
                                }
                            }


                            String msg = txn.getPlaceVisitNotificationMessage(otherUsers);
                            notification.addLineToBigView(msg);

                            Intent shareIntent = new Intent(this, ShowTxnActivity.class);
                            shareIntent.setAction("StaTxnShare");
                            shareIntent.putExtra("StaTxnId", txn.get_id());
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent sharePendingIntent = TaskStackBuilder.create(this)
                                    .addNextIntentWithParentStack(shareIntent)
                                    .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                            notification.addAction(R.drawable.ic_action_share_black, getString(R.string.share_expense), sharePendingIntent);
                        }
                        else
                        {

                            notification.addAction(R.drawable.ic_action_dup, getString(R.string.categorise_expense), txnPendingIntent);
                        }
                    }
                    else
                    {

                        notification.addAction(R.drawable.ic_action_dup, getString(R.string.categorise_expense), txnPendingIntent);
                    }
                }
            }
        }
        else {
            // Types 12 and 17 open the parent account's transaction list for the current period:
            // the bill cycle containing today for type 3 accounts, and the calendar month
            // otherwise.
            Account acc = dbhelper.getParentAccount(txn.getAccountId());
            String accountName = acc.getDisplayFullName();
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            String duration = null;
            // Credit card account: use the current bill cycle as the range
            if(acc.getType() == 3)
            {
                String accName = acc.getName() + "-" + acc.getPan();
                // The cycle day comes from a preference keyed by name-pan, default 1. With cycle
                // day 15, on day 10 the range runs from day 15 of the previous month to day 14 of
                // this month. On day 20 it runs from day 15 of this month to day 14 of the next.
                acc.setBillCycleDay(sp.getInt(accName, 1));

                if (end.get(Calendar.DAY_OF_MONTH) < acc.getBillCycleDay()) {
                    end.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    start.add(Calendar.MONTH, -1);
                    start.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                }
                else
                {
                    end.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                    end.add(Calendar.MONTH, 1);
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    start.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                }
                Util.DateTimeUtil.setTimeToBeginningOfDay(start);
                Util.DateTimeUtil.setTimeToEndofDay(end);
                // The end of the range reaches the list only in this display text; TxnListActivity
                // gets the start time and -1 as its end.
                duration = start.get(Calendar.DAY_OF_MONTH) + " "+ start.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)+ " - " + end.get(Calendar.DAY_OF_MONTH)+ " "+ end.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.ENGLISH);
            }
            else {
                Util.DateTimeUtil.setTimeToBeginningOfMonth(start);
                duration = start.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.ENGLISH);
            }
            Intent txnListIntent = TxnListActivity.launchIntent(context, acc.get_id(), start.getTimeInMillis(), -1L, accountName, duration);
            PendingIntent pendingTxnListIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(txnListIntent)
                    .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingTxnListIntent);

            // A type 3 account with a balance gets a summary of the outstanding total when both
            // values are present. Its message says balance or due depending on which value is set.
            // Other cases report a plain update for the account.
            if ((txn.getAccountType() == 3) && (txn.getBalance() != null))
            {
                String msg = getString(R.string.balance_update);
                if ((txn.getBalance().getBalance() != Double.MIN_VALUE) && (txn.getBalance().getOutstandingBalance() != Double.MIN_VALUE))
                {
                    notification.setSummaryMessage(getString(R.string.balance_total) + " " + nf.format(txn.getBalance().getOutstandingBalance()));
                    msg = getString(R.string.balance_update);
                }
                else if (txn.getBalance().getBalance() != Double.MIN_VALUE)
                {
                    msg = getString(R.string.balance_update);
                }
                else if (txn.getBalance().getOutstandingBalance() != Double.MIN_VALUE)
                {
                    msg = getString(R.string.due_update);
                }
                notification.setMessage(msg + " " + txn.getAccountDisplayName() + " (" + txn.getDisplayPan() + ")");
                notification.updateLineToBigView(msg + " " + txn.getAccountDisplayName() + " (" + txn.getDisplayPan() + ")");
            }
            else
            {
                String msg = getString(R.string.txn_update) + " " + txn.getAccountDisplayName();
                if(!"Unknown".equalsIgnoreCase(txn.getDisplayPan()))
                {
                    msg += "(" + txn.getDisplayPan() + ")";
                }
                notification.setMessage(msg);
                notification.updateLineToBigView(msg);
            }
            // Type 12 is posted under the account id with the SMS body as tag, and type 17 under
            // the account id with the tag credit, replacing the transaction id set earlier.
            if (txn.getTxnType() == 12)
            {
                String content = txn.getBody();
                notification.setTag(content);
                notification.setNotificationId(txn.getAccountId());
            }
            else if(txn.getTxnType() == 17)
            {
                notification.setTag("credit");
                notification.setNotificationId(txn.getAccountId());
            }
        }
        // The Show SMS action is added for every non-balance type, and for balance types only when
        // this is the default SMS app.
        if(SmsUtil.isDefaultSmsApp(this) || (txn.getTxnType() != 12 && txn.getTxnType() != 17))
        {
            addShowSmsAction(txn,notification);
        }

        // Sound alerts are turned on only when this is the default SMS app and the prioritizing
        // status is 2.
        if (SmsUtil.isDefaultSmsApp(context) && SmsUtil.getPrioritizingStatus(sp) == 2)
        {
            notification.setAlert(true);
        }

        notification.show();
    }


    /**
     * Tries each recurrence period in RECURSION_TIME order and acts on the first cluster found. If
     * the newest clustered transaction's recurring account reports a nonzero flag, a new user
     * recurring account is created, the whole cluster is tagged with it, and the cluster is
     * returned so the caller offers a reminder. Otherwise the new transaction joins the newest
     * one's recurring account and null is returned, so no reminder is offered.
     */
    private Cluster getCluster(Transaction txn)
    {
        for(int i = 0; i < Cluster.ClusterRecursion.RECURSION_TIME.length; i++)
        {
            Cluster cluster = Cluster.getCluster(this, txn, Cluster.ClusterRecursion.RECURSION_TIME[i], Cluster.CLUSTER_AMOUNT_VARIATION_FACTOR
                    , Cluster.ClusterRecursion.getRecursionDeltaByType(Cluster.ClusterRecursion.RECURSION_TIME[i])
                    , Cluster.CLUSTER_MAX_CHECK, Cluster.CLUSTER_MIN_CHECK);
           if(cluster != null)
            {
                ArrayList<Transaction> sortedTxns = cluster.getSortedTransactions();
                if(dbhelper.getRecursionFlag(sortedTxns.get(sortedTxns.size()-1).getRecursionAccountUUID()) != 0)
                {
                    String uuid = Util.createRecurringUserCreatedAccount(txn.getPlaceNameOrPos(),cluster.getClusterAmount(), cluster.getRecursionTime(), context, txn.getTxnDate());
                    cluster.setRecursionAccountUUID(uuid);
                    dbhelper.updateTransactionsForRecursion(sortedTxns,cluster.getRecursionAccountUUID());
                    return cluster;
                }
                else // Link the new transaction to the recurring account of the latest clustered transaction
                {
                    cluster.setRecursionAccountUUID(sortedTxns.get(sortedTxns.size()-1).getRecursionAccountUUID());
                    String uuid = cluster.getRecursionAccountUUID();
                    ArrayList<Transaction> transactions = new ArrayList<>(Arrays.asList(txn));
                    dbhelper.updateTransactionsForRecursion(transactions,uuid);
                    return null;
                }
            }

        }

        return null;
    }

    /**
     * Adds an action that opens MainActivity on this SMS by UUID. Its request code is the record's
     * id and its intent targets another activity, so it does not collide with the transaction's
     * other actions.
     */
    private void addShowSmsAction(ShortSms sms, SummaryNotification notification)
    {
        Intent showSmsIntent = new Intent(context, MainActivity.class);
        showSmsIntent.setAction("ShowSms");
        showSmsIntent.putExtra("smsUUID", sms.getSmsUUID());
        showSmsIntent.putExtra("StaTxnId", sms.get_id());
        showSmsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent showSmsPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(showSmsIntent)
                .getPendingIntent((int) sms.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

        notification.addAction(R.drawable.ic_sms_black_24dp, "Show SMS", showSmsPendingIntent);
    }

	/**
	 * Posts a bill reminder. It stays silent for statements outside the due-date window,
	 * duplicates (id -1), disabled accounts and statements with delete bit 2. The actions are
	 * Prime when showEmiOption allows it for the latest loan application, Show SMS when this is
	 * the default app, and then Review.
	 */
	private void showBillNotification(Statement stmt) {
		Log.d(TAG, "Found Statement");

		if(! stmt.showNotification()) return;

		int actionCount = 0;
		if (! isStatementValid(stmt, false) || stmt.get_id() == -1
				|| ! stmt.isAccountEnabled() || (stmt.getFlags() & 2) != 0) {
			return;
		}

		Intent reviewIntent = new Intent(context, BillReviewActivity.class);
		reviewIntent.putExtra("startPoint", stmt.getDueDate().getTime());
		reviewIntent.putExtra("accountID", stmt.getAccountId());
		reviewIntent.putExtra("stmtID", stmt.get_id());
		reviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		LoanApplication app = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();

		boolean primeNotification = stmt.showEmiOption(this, app);

		SummaryNotification not = Statement.buildNotification(stmt, this);
		not.setNotificationId((int)stmt.get_id());

		if(primeNotification) {
			Intent primeIntent = new Intent(context, MainActivity.class);
			primeIntent.setAction("LocDisbursal");
			primeIntent.putExtra("StmtUUID", stmt.getUUID());
			primeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pIntent = TaskStackBuilder.create(context)
					.addNextIntentWithParentStack(primeIntent)
					.getPendingIntent((int)stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

			// The Prime line is the loan application's HTML message with its markup removed by
			// Html.fromHtml.
			not.addLineToBigView(Html.fromHtml(app.getPrimeBillMessage(context)).toString());
			not.addAction(R.drawable.ic_stat_prime, "Prime", pIntent);
			++actionCount;
		}

		if(SmsUtil.isDefaultSmsApp(this)) {
			addShowSmsAction(stmt, not);
			++actionCount;
		}

		// Only Prime and Show SMS raise actionCount here, so it never reaches 3 and the Review
		// action is always added.
		if((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) && actionCount >= 3) {
			// no more actions
		} else {
			Intent reviewActionIntent = new Intent(context, BillReviewActivity.class);
			reviewActionIntent.putExtra("startPoint", stmt.getDueDate().getTime());
			reviewActionIntent.putExtra("accountID", stmt.getAccountId());
			reviewActionIntent.putExtra("stmtID", stmt.get_id());
			reviewActionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pIntent = TaskStackBuilder.create(context)
					.addNextIntentWithParentStack(reviewActionIntent)
					.getPendingIntent((int)stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

			not.addAction(R.drawable.ic_stat_review, getString(R.string.bill_not_action_review), pIntent);
		}

		PendingIntent pIntent = TaskStackBuilder.create(context)
				.addNextIntentWithParentStack(reviewIntent)
				.getPendingIntent((int)stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
		not.setContentIntent(pIntent);
		not.show();
	}

	/**
	 * Event reminders skip events that chaining marked deleted (bit 1). The content opens the
	 * reminder list at the event's due date.
	 */
	private void showEventNotification(Event event) {
		if(event.showNotification() && ((event.getFlags() & 1) == 0)) {

			Log.d(TAG, "Found Event");

			Intent viewRemindersIntent = new Intent(context, ReminderViewActivity.class);
			viewRemindersIntent.setAction("ShowBills");
			viewRemindersIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			viewRemindersIntent.putExtra("walnut.service.WALNUT_EXTRAS_EVENT_DUE_DATE", event.getDueDate().getTime());

			PendingIntent pIntent = TaskStackBuilder.create(context)
					.addNextIntentWithParentStack(viewRemindersIntent)
					.getPendingIntent((int) event.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

			SummaryNotification not = Event.buildNotification(event, this);
			not.setNotificationId((int) event.get_id());
			not.setContentIntent(pIntent);

			// show call button when the contact is a phone number
			if (((event.getFlags() & 8) == 0)
					&& !TextUtils.isEmpty(event.getContact()) && event.getAmount() == 0.0) {
				String contact = event.getContact().replace(" ", "");
				// Spaces are removed before matching an optional plus and 10 to 12 digits, so +91
				// 12345 67890 becomes +911234567890 and matches. The Call action is added only
				// when some activity resolves ACTION_DIAL for that number.
				Pattern pattern = Pattern.compile("(\\+)?\\d{10,12}");
				Matcher matcher = pattern.matcher(contact);
				if (matcher.matches()) {
					contact = "tel:" + contact;
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(contact));
					ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
					if (resolveInfo != null) {
						PendingIntent call = PendingIntent.getActivity(context, (int) event.get_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
						not.addAction(R.drawable.ic_stat_call_button, "Call", call);
					}
				}
			}

			// show add sms action if this is default sms app
			if (SmsUtil.isDefaultSmsApp(this)) {
				addShowSmsAction(event, not);
			}

			not.show();
		}
	}

	/**
	 * Static, so it can be called without a service instance, using the caller's context for the
	 * notification manager.
	 */
	public static void showOtpValidateNotification(Context context, String msg, String title) {
        String chanId="1008";
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, chanId)
                .setContentTitle(title)      // title for notification
                .setSmallIcon(R.drawable.ic_logo)
                .setAutoCancel(true);     // clear notification after click
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under tag msg and id 54324.
        nm.notify(msg, 54324, nb.build());
        // A failed validation also clears the untagged notification with id 5010.
        if (title != null && title.equals(context.getString(R.string.ap_validation_failed))) {
            int otpFailedId = 5010;
            nm.cancel(otpFailedId);
        }
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Service destroyed");
		super.onDestroy();

		Message msg = mServiceHandler.obtainMessage();
		msg.what = 10;
		mServiceHandler.sendMessage(msg);
	}

	/**
	 * Merges a chained transaction pair. Override criteria decide whether the parent and the child
	 * are marked deleted (0x10) or incomplete (0x100), and each child criterion copies one parent
	 * field into the child. The child changes only in memory; storeToDB writes it afterwards. The
	 * parent is written now: a kept parent is repointed at the child's SMS row, and the child's
	 * message row records the parent message's UUID as previousUUID.
	 */
	private void updateTransaction(Transaction child, Transaction parent) {
		Log.d(TAG, "updateTransaction");

		ChainingRule chainingRule = child.getChainingRule();
		boolean deleteParent = false;
		boolean incompleteParent = false;
		boolean deleteChild = false;
		boolean incompleteChild = false;
		if(chainingRule != null) {
			ChainingRule.ParentMatchStatus parentMatch = chainingRule.getParentMatch();
			if(parentMatch != null) {
				// Any criterion carrying an override sets the flag, and a later criterion without
				// it does not clear it.
				for(ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getParentOverride()) {
					if(matchingCriteria.isOverrideDeleted()) {
						deleteParent = matchingCriteria.isOverrideDeleted();
					}

					if(matchingCriteria.isOverrideIncomplete()) {
						incompleteParent = matchingCriteria.isOverrideIncomplete();
					}
				}

				ArrayList<ChainingRule.MatchingCriteria> childOverrideArray = parentMatch.getChildOverride();
				if(childOverrideArray != null) {
					for(ChainingRule.MatchingCriteria matchingCriteria : childOverrideArray) {
						if(matchingCriteria.isOverrideDeleted()) {
							deleteChild = matchingCriteria.isOverrideDeleted();
						}

						if(matchingCriteria.isOverrideIncomplete()) {
							incompleteChild = matchingCriteria.isOverrideIncomplete();
						}

						String parentFieldValue = parent.getFieldValue(matchingCriteria.getParentField());
						child.setFieldValue(matchingCriteria.getChildField(), parentFieldValue);
					}
				}
			}
		}

		int newTxnFlags = child.getFlags();

		if(deleteChild) {
			newTxnFlags |= 0x10;
		} else {
			newTxnFlags &= ~0x10;
		}

		if(incompleteChild) {
			newTxnFlags |= 0x100;
		} else {
			newTxnFlags &= ~0x100;
		}
		child.setFlags(newTxnFlags);

		// set new flags
		newTxnFlags = parent.getFlags();
		if(incompleteParent) {
			newTxnFlags |= 0x100;
		} else {
			newTxnFlags &= ~0x100;
		}

		if(deleteParent) {
			newTxnFlags |= 0x10;
			parent.setFlags(newTxnFlags);
			ContentValues cv = new ContentValues();
			cv.put("flags", newTxnFlags);
			dbhelper.updateTransaction(parent, cv);

		} else {
			newTxnFlags &= ~0x10;
			parent.setFlags(newTxnFlags);
			ContentValues cv = new ContentValues();
			cv.put("flags", newTxnFlags);
			cv.put("WalnutSmsId", child.getSmsId());
			dbhelper.updateTransaction(parent, cv);
		}

		long smsId = parent.getSmsId();
		ShortSms parentMessage = dbhelper.getSmsById(smsId);
		ContentValues cv = new ContentValues();
		cv.put("previousUUID", parentMessage.getSmsUUID());
		dbhelper.updateMessage(child.getSmsId(), cv);
   }

	/**
	 * Event version of the chaining merge, with bit 1 as the delete bit. Both loops stop at the
	 * first deleting criterion, so for child criteria [A, B deleting, C] only A's field is copied.
	 * A deleted parent gets bits 4 and 1, and the child message stores the parent's UUID. A kept
	 * parent is left untouched and unlinked.
	 */
	private void updateEvent(Event child, Event parent) {
		Log.d(TAG, "updateEvent");

		ChainingRule chainingRule = child.getChainingRule();
		boolean deleteParent = false;
		boolean deleteChild = false;
		if(chainingRule != null) {
			ChainingRule.ParentMatchStatus parentMatch = chainingRule.getParentMatch();
			if(parentMatch != null) {
				for (ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getParentOverride()) {
					if (matchingCriteria.isOverrideDeleted()) {
						deleteParent = matchingCriteria.isOverrideDeleted();
						break;
					}
				}
				for (ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getChildOverride()) {
					if (matchingCriteria.isOverrideDeleted()) {
						deleteChild = matchingCriteria.isOverrideDeleted();
						break;
					}
					String parentFieldValue = parent.getFieldValue(matchingCriteria.getParentField());
					child.setFieldValue(matchingCriteria.getChildField(), parentFieldValue);
				}
			}
		}

		if(deleteChild) {
			child.setFlags(child.getFlags() | 1);
		} else {
			child.setFlags(child.getFlags() & ~1);
		}

		if(deleteParent) {

			int newFlags = parent.getFlags() | 4 | 1;

			parent.setFlags(newFlags);
			ContentValues cv = new ContentValues();
			cv.put("flags", newFlags);
			dbhelper.updateEvent(parent, cv);

			long smsId = parent.getSmsId();
			ShortSms parentMessage = dbhelper.getSmsById(smsId);
			ContentValues cv2 = new ContentValues();
			cv2.put("previousUUID", parentMessage.getSmsUUID());
			dbhelper.updateMessage(child.getSmsId(), cv2);
		}
	}

	/**
	 * Statement version of the merge. Bit 2 marks deletion and the flags go to the status column.
	 * As with transactions, a kept parent is repointed at the child's SMS row, and the child's
	 * message always stores the parent message's UUID.
	 */
	private void updateStatement(Statement child, Statement parent) {

		ChainingRule chainingRule = child.getChainingRule();
		boolean deleteParent = false;
		boolean deleteChild = false;
		if(chainingRule != null) {
			ChainingRule.ParentMatchStatus parentMatch = chainingRule.getParentMatch();
			if(parentMatch != null) {
				for(ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getParentOverride()) {
					if(matchingCriteria.isOverrideDeleted()) {
						deleteParent = matchingCriteria.isOverrideDeleted();
					}
				}

				ArrayList<ChainingRule.MatchingCriteria> childOverrideArray = parentMatch.getChildOverride();
				if(childOverrideArray != null) {
					for(ChainingRule.MatchingCriteria matchingCriteria : childOverrideArray) {
						if(matchingCriteria.isOverrideDeleted()) {
							deleteChild = matchingCriteria.isOverrideDeleted();
						}

						String parentFieldValue = parent.getFieldValue(matchingCriteria.getParentField());
						child.setFieldValue(matchingCriteria.getChildField(), parentFieldValue);
					}
				}
			}
		}

		int newStmtFlags = child.getFlags();
		if(deleteChild) {
			newStmtFlags |= 2;
		} else {
			newStmtFlags &= ~2;
		}
		child.setFlags(newStmtFlags);


		// set new flags
		newStmtFlags = parent.getFlags();
		if(deleteParent) {
			newStmtFlags |= 2;
			parent.setFlags(newStmtFlags);
			ContentValues cv = new ContentValues();
			cv.put("status", newStmtFlags);
			dbhelper.updateStatement(parent, cv);

		} else {
			newStmtFlags &= ~2;
			parent.setFlags(newStmtFlags);
			ContentValues cv = new ContentValues();
			cv.put("status", newStmtFlags);
			cv.put("WalnutSmsId", child.getSmsId());
			dbhelper.updateStatement(parent, cv);
		}

		long smsId = parent.getSmsId();
		ShortSms parentMessage = dbhelper.getSmsById(smsId);
		ContentValues cv = new ContentValues();
		cv.put("previousUUID", parentMessage.getSmsUUID());
		dbhelper.updateMessage(child.getSmsId(), cv);
	}

	/**
	 * Cancels the earlier record's notification when the new SMS is not that very message. The
	 * cancel is skipped only when the stored body equals the new body and both have the same
	 * timestamp. The earlier SMS body is passed as the notification tag.
	 */
	private void cancelNotification(ShortSms child, int notificationID, ShortSms parentData) {

		long smsId = child.getSmsId();
		ShortSms parentMessage = dbhelper.getSmsById(smsId);
		String addressParent = parentMessage.getBody();
		String addressChild = parentData.getBody();

		if(!TextUtils.equals(addressParent, addressChild) || (TextUtils.equals(addressParent, addressChild) &&
				parentMessage.getDate().getTime() != parentData.getDate().getTime())) {
			SummaryNotification.cancelNotification(context, addressParent, notificationID);
		}
	}

	// Asks for access unless this is the default SMS app
	private void showUserNotificationAccessNotification() {
		// Below API 18 no prompt is shown. The notification uses 4471 as both request code and id,
		// so a repeat replaces it.
		if(SmsUtil.isDefaultSmsApp(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		NotificationCompat.Builder notificationBuilder = null;

		notificationBuilder = new NotificationCompat.Builder(context, "1008")
				.setContentTitle(getString(R.string.notification_sms_permission_title))
				.setSmallIcon(R.drawable.ic_logo)
				.setContentText(getString(R.string.notification_sms_permission_body))
				.setAutoCancel(true)
				.setColor(ContextCompat.getColor(context, R.color.primary));
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(getString(R.string.notification_sms_permission_body));
		notificationBuilder.setStyle(bigTextStyle);

		Intent intent = new Intent(context, MainActivity.class);
		// Tab 0 of MainActivity is opened, the same extra the cleaning notifications use.
		intent.putExtra("ShowTab", 0);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		PendingIntent pendingIntent = stackBuilder.addNextIntentWithParentStack(intent).getPendingIntent(4471, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);

		Notification notification = notificationBuilder.build();
		if (notification != null) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(4471, notification);
		}
	}

	/**
	 * Reads the ATM record named by TxnUUID under the application object's monitor, the lock used
	 * around most AtmInfo reads and writes here, and posts the share variant.
	 */
	private void shareAtmNotification(Context context, Intent intent){

		Bundle bundle = intent.getExtras();
		String uuid = bundle.getString("TxnUUID");

		synchronized (WalnutApp.getInstance()) {
			AtmInfo atmInfo = AtmInfo.Get(sp, uuid);

			if(atmInfo != null) {
				showAtmQueueNotification(context, atmInfo, true);
			}
		}
	}

	/**
	 * The notification id is the transaction id, so the queue question and the share prompt for
	 * one ATM withdrawal replace each other. shareStatus true offers only Share. False asks for a
	 * short or long queue through MapATMActivity, each button with its own request code (90012,
	 * 90011), and uses the map as content.
	 */
	private void showAtmQueueNotification(Context context, final AtmInfo atmInfo, boolean shareStatus){
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "1008")
				.setSmallIcon(R.drawable.ic_logo)
				.setAutoCancel(true)
				.setColor(context.getResources().getColor(R.color.primary));

		if(shareStatus) {

			showToast("share selected ");
			String title = context.getResources().getString(R.string.walnut_share_atms_title);
			String message = context.getResources().getString(R.string.walnut_share_atms_text);

			notificationBuilder.setContentTitle(title)
			.setContentText(message)
			.setTicker(title + " " + message);

			Intent mapAtmIntent = getMapAtmIntent(atmInfo);
			mapAtmIntent.setAction("StaTxnShareAtmInfo");
			PendingIntent pendingIntent;
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(mapAtmIntent).getPendingIntent(90013, PendingIntent
					.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(0, getString(R.string.action_share), pendingIntent);
			notificationBuilder.setContentIntent(pendingIntent);

		}
		else {
			String message = context.getResources().getString(R.string.walnut_update_atm_status_text);
			String title = context.getResources().getString(R.string.walnut_update_atm_status_title);

			notificationBuilder.setContentTitle(title)
					.setContentText(message)
					.setTicker(title + " " + message);

			Intent shortQueueIntent = new Intent(this, MapATMActivity.class);
			shortQueueIntent.setAction("walnut.service.ShortQueue");
			shortQueueIntent.putExtra("TxnUUID", atmInfo.mTxnUUID);
			shortQueueIntent.putExtra("StaTxnId", atmInfo.mTxnId);

			PendingIntent pendingIntent;
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(shortQueueIntent).getPendingIntent(90012, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(0, context.getResources().getString(R.string.atm_status_short), pendingIntent);

			Intent longQueueIntent = new Intent(this, MapATMActivity.class);
			longQueueIntent.setAction("walnut.service.LongQueue");
			longQueueIntent.putExtra("TxnUUID", atmInfo.mTxnUUID);
			longQueueIntent.putExtra("StaTxnId", atmInfo.mTxnId);

			stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(longQueueIntent).getPendingIntent(90011, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(0, context.getResources().getString(R.string.atm_status_long), pendingIntent);


			Intent mapAtmIntent = getMapAtmIntent(atmInfo);
			mapAtmIntent.setAction("StaTxnShareAtmInfo");
			stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(mapAtmIntent).getPendingIntent(90013, PendingIntent
					.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);
		}

		Notification notification = notificationBuilder.build();

		int atmQueueNotifyID = (int) atmInfo.mTxnId;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(atmQueueNotifyID, notification);
	}

	private android.content.Intent getMapAtmIntent(AtmInfo atmInfo) {
		Intent mapAtmIntent = MapATMActivity.launchIntent(this);
		mapAtmIntent.putExtra("TxnUUID", atmInfo.mTxnUUID);
		mapAtmIntent.putExtra("StaTxnId", atmInfo.mTxnId);
		mapAtmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return  mapAtmIntent;
	}

	/**
	 * Records the reported queue and decides when to report the ATM. In state 0 the answer is only
	 * stored. In state 2 it is stored and reported now. In state 1 a one-time listener waits for
	 * the next change of Pref-NewlyDetectedAtm and reports then if the record has reached state 2.
	 * A follow-up then asks for more information, unless no record exists.
	 */
	private void showShareMoreAtmInfoNotification(Context context, Intent intent){
		String title = context.getResources().getString(R.string.display_notification_share_atm_info_title);
		String message = context.getResources().getString(R.string.display_notification_share_atm_info_message);

		final String queueStatus;
		if(TextUtils.equals(intent.getAction(), "walnut.service.ShortQueue")) {
			queueStatus = "short";
		} else {
			queueStatus = "long";
		}

		final String uuid = intent.getExtras().getString("TxnUUID", null);

		walnutApp.sendBackgroundStatsHit("AtmQueueStatusReported", queueStatus, 0L);

		showToast("Queue selected " + queueStatus + " UUID " + uuid);

		final boolean update;
		final AtmInfo atmInfo;
		synchronized (WalnutApp.getInstance()) {
			atmInfo = AtmInfo.Get(sp, uuid);
			if (atmInfo != null && atmInfo.mState == 0) {
				atmInfo.mQueueStatus = queueStatus;
				AtmInfo.StoreAndGet(sp, atmInfo);
				update = false;
			} else if (atmInfo != null && atmInfo.mState == 2) {
				atmInfo.mQueueStatus = queueStatus;
				AtmInfo.StoreAndGet(sp, atmInfo);
				update = true;
			} else {
				update = false;
				if (atmInfo != null && atmInfo.mState == 1) {
					// report the queue status once the newly detected ATM reaches the update state
					sp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                            if (TextUtils.equals(key, "Pref-NewlyDetectedAtm")) {
                                // The listener unregisters on the first change of that key
                                // whatever the new state is, so it reports at most once.
                                sp.unregisterOnSharedPreferenceChangeListener(this);
                                boolean fire = false;
                                AtmInfo new_AtmInfo;
                                synchronized (WalnutApp.getInstance()) {
                                    new_AtmInfo = AtmInfo.Get(sp, uuid);
                                    if (new_AtmInfo != null && new_AtmInfo.mState == 2) {
                                        fire = true;
                                    }
                                }

                                if (fire && (new_AtmInfo != null)) {
                                    new_AtmInfo.mQueueStatus = queueStatus;
                                    AtmInfo.StoreAndGet(sp, new_AtmInfo);
                                    AtmSearchApi.reportATM(WalnutApp.getInstance(), new_AtmInfo.mTxnUUID, null);
                                }
                            }
						}
					});
				}
			}
		}

		// The report happens outside the lock, after the record with its queue status has been
		// saved.
		if ((update == true) && (atmInfo != null)) {
			AtmSearchApi.reportATM(context, uuid, null);
		}

		if (atmInfo == null) {
			return;
		}

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context, "1008")
						.setContentText(message)
				        .setSmallIcon(R.drawable.ic_logo)
				        .setAutoCancel(true)
				        .setColor(context.getResources().getColor(R.color.primary));

		notificationBuilder.setContentTitle(title)
		.setTicker(title + " " + message);

		// Done comes back to this service as NoMoreInfo (code 13), which posts the share
		// notification.
		Intent noMoreInfoIntent = new Intent(this, WalnutService.class);
		noMoreInfoIntent.setAction("walnut.service.NoMoreInfo");
		noMoreInfoIntent.putExtra("TxnUUID", uuid);
		PendingIntent pendingIntent = PendingIntent.getService(context, 90014, noMoreInfoIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.addAction(0, context.getResources().getString(R.string.action_done), pendingIntent);

		Intent mapAtmIntent = getMapAtmIntent(atmInfo);
		mapAtmIntent.setAction("MoreAtmInfo");
		mapAtmIntent.putExtra("TxnUUID", uuid);
		pendingIntent = PendingIntent.getActivity(context, 90015, mapAtmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.addAction(0, context.getResources().getString(R.string.atm_show_more), pendingIntent);

		// The content intent repeats Show more through a task stack with its own request code,
		// 90016.
		mapAtmIntent = getMapAtmIntent(atmInfo);
		mapAtmIntent.setAction("MoreAtmInfo");
		mapAtmIntent.putExtra("TxnUUID", uuid);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		pendingIntent = stackBuilder.addNextIntentWithParentStack(mapAtmIntent).getPendingIntent(90016,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.setContentIntent(pendingIntent);

		Notification notification = notificationBuilder.build();

		int atmQueueNotifyID = (int) atmInfo.mTxnId;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(atmQueueNotifyID, notification);
	}

	/**
	 * True when the GPS or network provider is enabled. An exception from either check counts as
	 * disabled.
	 */
	private boolean isLocationAvailable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception ex) {
		}

		return (gps_enabled || network_enabled);
	}

	private void cancelNotification(Context context, Intent intent){
		final Bundle bundle = intent.getExtras();
		// getInt returns 0 when the extra is missing, so only an explicit -1 skips the cancel.
		int notifyId = bundle.getInt("NotificationId");

		if(notifyId != -1) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notifyId);
		}
	}

    public void showToast (String message)
    {
    }


    /**
     * Applies a conversion rate: the amount becomes amount times rate, rounded to two decimals.
     * The format is pinned to Locale.US so the text uses a dot, which Double.valueOf can parse;
     * with a comma separator parsing would fail. Example: 20 at 83.25 gives 1665.00, stored as
     * 1665.0. The notification is then shown again, the UI is told to refresh, and the currency
     * and the rate cut to a whole number are logged.
     */
    private void updateTxnConversionRate(Transaction transaction, double txnRate)
    {
        transaction.setConversionRate(txnRate);
        double partialPrice = transaction.getAmount() * txnRate;

        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        transaction.setAmount(Double.valueOf(df.format(partialPrice)));

        dbhelper.updateTransactionConversionRate(transaction);

        if(walnutNotificationsEnabled || !userNotificationAccessShown)
        {
            showTransactionNotification(transaction, null);
        }

        WalnutApp.broadcastUpdate(localBroadcastManager);

        WalnutApp.getInstance().sendBackgroundStatsHit("ForeignTxnDetected", transaction.getCurrencySymbol(), (long)txnRate);

    }

    /**
     * Marks the tapped SMS read in the app's table, and in the provider too when it has a URI,
     * then clears its notification. Personal or non-spam messages are cleared by their id. Spam
     * clears the shared id 5018 after recording when spam was last seen. prevSmsUUID,
     * colon-separated, marks earlier grouped messages read without touching notifications.
     */
    private void markSmsAsRead(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        String prevSmsUUID = intent.getStringExtra("prevSmsUUID");

        Log.d(TAG, "markSmsAsRead >> smsUUID " + smsUUID + " prevSmsUUID " + prevSmsUUID);

        if(smsUUID != null)
        {
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);
            if(sms != null)
            {
                // Only messages with a provider URI are updated in the provider; records that
                // exist only in the app are marked in the table alone.
                if(sms.getUri() != null)
                {
                    SmsUtil.markSmsAsRead(context, sms);
                }

                dbhelper.markSmsAsRead(sms);

                // Toasts are posted to the main looper because this method runs on the handler
                // thread.
                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked as Read", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

                Log.d(TAG, "SMS For " + sms);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Personal or non-spam messages were notified under their own id; spam shares id
                // 5018.
                if (sms.isPersonal() || sms.getProbability() >= ShortSms.getSpamThreshold(context))
                {
                    Log.d(TAG, "Cancelling notification with " + sms.get_id());
                    mNotificationManager.cancel((int) sms.get_id());
                }
                else {
                    sp.edit().putLong("Pref-LastSpamSeenTime", System.currentTimeMillis()).apply();
                    mNotificationManager.cancel(5018);
                }

                WalnutApp.broadcastUnreadSmsUpdate(LocalBroadcastManager.getInstance(this));

            }
        }

        if(prevSmsUUID != null)
        {
            Log.d(TAG, "prevSmsUUID " + prevSmsUUID);
            String[] uuidArray = prevSmsUUID.split(":");

            for(String uuid : uuidArray)
            {
                ShortSms sms = dbhelper.getSmsByUUID(uuid);
                if(sms != null)
                {
                    if(sms.getUri() != null)
                    {
                        SmsUtil.markSmsAsRead(context, sms);
                    }

                    dbhelper.markSmsAsRead(sms);
                }
            }

            WalnutApp.broadcastUnreadSmsUpdate(LocalBroadcastManager.getInstance(this));
        }
    }

    /**
     * Re-posts the SMS as an Important notification in the priority group, opening its sender's
     * conversation.
     */
    private void showTxnSmsNotification(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                sms.getNotificationBuilder(context)
                        .setGroup("PriorityGroupKey")
                        .setPriorityText("Important")
                        .soundVibrateAll()
                        .setContentIntentWithMainStack(context,
                                SmsSenderActivity.launchIntent(context,
                                        dbhelper.getAccountById(sms.getAccountId()).getUuid(),
                                        2),
                                null)
                        .show();

            }
        }
    }

    /**
     * Not Important: the score is set to the midpoint between the priority and spam thresholds and
     * marked as the user's choice. It is remembered for similar SMS through
     * updateUserSMSPreference, and its notification is removed.
     */
    private void setSmsAsNonPriority(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                // With a priority threshold of 1 and a spam threshold of -1, for example, the
                // stored score becomes 0, so the message falls in the low-priority band.
                float spamPriorityThreshold = (ShortSms.getPriorityThreshold(context)
                        + ShortSms.getSpamThreshold(context))/2.0F;

                sms.setProbability(spamPriorityThreshold);
                sms.setPrioritizedByUser(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                updateUserSMSPreference(sms);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) sms.get_id());

                WalnutApp.broadcastSmsPriorityChangedUpdate(LocalBroadcastManager.getInstance(this));

                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked message as Not Important", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

            }
        }
    }

    /**
     * Important: 3.0, the same score this service gives to personal, known-contact and sent
     * messages.
     */
    private void setSmsAsPriority(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                sms.setProbability(3.0);
                sms.setPrioritizedByUser(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                updateUserSMSPreference(sms);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.cancel((int) sms.get_id());

                WalnutApp.broadcastSmsPriorityChangedUpdate(LocalBroadcastManager.getInstance(this));

                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked message as Important", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

            }
        }
    }

    /**
     * Spam: -3.0, kept for this sender and text through updateUserSMSPreference.
     */
    private void setSmsAsSpam(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                sms.setProbability(-3.0);
                sms.setPrioritizedByUser(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                updateUserSMSPreference(sms);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) sms.get_id());

                WalnutApp.broadcastSmsPriorityChangedUpdate(LocalBroadcastManager.getInstance(this));

                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked message as Spam", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

            }
        }
    }

    /**
     * Remembers a user's score for SMS like this one from the same sender. If personal regexes
     * (type 2) exist, their matches are blanked and the first seven space-separated words,
     * regex-escaped, are joined with .*; otherwise the parser's own regex is used.
     * checkSimilarSmsAndUpdateProbability builds the key the same way and looks it up by exact
     * text, so the two builders must stay identical.
     */
    private void updateUserSMSPreference(ShortSms sms)
    {
        Account account = dbhelper.getAccountById(sms.getAccountId());
        if(account == null)
            return;

        String regex = null;

        ArrayList<PrioritySmsRegex> personRegexList =
                dbhelper.getAllPrioritySmsRegexesByType(2);
        if(personRegexList != null && personRegexList.size() > 0)
        {
            String smsBody = sms.getBody();
            for(PrioritySmsRegex prioritySmsRegex : personRegexList)
            {
                smsBody = smsBody.replaceAll(prioritySmsRegex.regex, " ");
            }

            // build a loose regex from the first few remaining words
            String[] lines = smsBody.trim().split(" ");
            if (lines.length > 0)
            {
                StringBuilder regexBuilder = new StringBuilder();
                regexBuilder.append(".*");

                // Example: Your order 12 has shipped via courier today gives
                // .*Your.*order.*12.*has.*shipped.*via.*courier.*, and a word like Rs.500 would be
                // escaped to Rs\.500. Double spaces leave empty words, which add an extra .* and
                // count toward the seven.
                for(int i=0; (i < 7) && (i < lines.length); i++)
                {
                    regexBuilder.append(lines[i].replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"));
                    regexBuilder.append(".*");
                }

                regex = regexBuilder.toString();

            }

        }
        else
        {
            regex = sms.getRegEx() ;
        }

        UserSmsRegex userSmsRegex = new UserSmsRegex();
        userSmsRegex.sender = account.getName();
        userSmsRegex.senderUUID = account.getUuid();
        userSmsRegex.regex = regex;
        userSmsRegex.uuid = UUID.randomUUID().toString();
        userSmsRegex.probability = sms.getProbability();

        dbhelper.createOrUpdateUserSmsRegex(userSmsRegex);
    }

    /**
     * Turns off spam notifications, logs the change, and clears the shared spam notification 5018.
     */
    private void setSpamDontShow(Context context, Intent intent)
    {
        SmsUtil.setShowSpamNotification(context, false);

        WalnutApp.getInstance().sendAppStatsHit("SpamNotification", "Disabled", 0L);

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(5018);
    }

    /**
     * Copies the OTP to the clipboard; before API 11 only the old text clipboard exists. With an
     * Id extra, the stored SMS is rebuilt as an OtpShortSms carrying this OTP, and its
     * notification is shown again with true.
     */
    private void smsOtpCopyToClipboard(Context context, Intent intent)
    {
        String otp = intent.getStringExtra("smsOTP");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(otp);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("SMS", otp);
            clipboard.setPrimaryClip(clip);
        }

        new Handler(Looper.getMainLooper()).post(
                new Runnable()
                {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(),
                                "OTP Copied", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        long smsId = intent.getLongExtra("Id", -1L);
        // -1 means no stored SMS is attached, and only the copy and the toast happen.
        if(smsId > -1L)
        {
            ShortSms sms = dbhelper.getSmsById(smsId);
            if(sms != null)
            {
                OtpShortSms otpShortSms = new OtpShortSms(sms.getNumber(), sms.getBody(), sms.getDate());
                otpShortSms.set_id(sms.get_id());
                otpShortSms.setOtp(otp);
                otpShortSms.setAccountId(sms.getAccountId());

                otpShortSms.showOtpNotification(context, true);
            }
        }

    }

    /**
     * Static lookup of a user's earlier verdict. It builds the same key as
     * updateUserSMSPreference, and when a stored score exists for this sender and key it applies
     * the score, flags the SMS as prioritized by a previous SMS and returns true. It returns false
     * when the account is missing or nothing matches.
     */
    private static boolean checkSimilarSmsAndUpdateProbability(ShortSms sms)
    {
        Log.d(TAG, "checkSimilarSmsAndUpdateProbability() prev prob " + sms.toString());
        DBHelper dbhelper = WalnutApp.getInstance().getDbHelper();

        String sender = null;
        String regex = null;

        Account account = dbhelper.getAccountById(sms.getAccountId());
        if(account == null)
            return false;

        ArrayList<PrioritySmsRegex> personRegexList =
                dbhelper.getAllPrioritySmsRegexesByType(2);
        if(personRegexList != null && personRegexList.size() > 0)
        {
            String smsBody = sms.getBody();
            for(PrioritySmsRegex prioritySmsRegex : personRegexList)
            {
                smsBody = smsBody.replaceAll(prioritySmsRegex.regex, " ");
            }

            String[] lines = smsBody.trim().split(" ");
            if (lines.length > 0)
            {
                StringBuilder regexBuilder = new StringBuilder();
                regexBuilder.append(".*");

                for(int i=0; (i < 7) && (i < lines.length); i++)
                {
                    regexBuilder.append(lines[i].replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"));
                    regexBuilder.append(".*");
                }

                regex = regexBuilder.toString();

            }
        }
        else
        {
            regex = sms.getRegEx() ;
        }

        if(regex != null)
        {
            sender = account.getName();
            Log.d(TAG, "regex [" + regex + "]" + " account: " + sender);

            UserSmsRegex userSmsRegex =
                    dbhelper.getUserSmsRegexBySenderAndRegex(sender, regex);

            if(userSmsRegex != null)
            {
                Log.d(TAG, "Found matched sms with previous prob " + userSmsRegex.toString());
                sms.setProbability(userSmsRegex.probability);
                sms.setPrioritizedByPreviousSms(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                return true;
            }
            else
                Log.d(TAG, "No match found");
        }

        return false;
    }

    /**
     * Merges accounts of related types whose names match, remembering each merge in preferences.
     */
    private void checkAccountsForAutolinking(Account incomingAccount)
    {
        Account matchedAccount;
        SharedPreferences.Editor editor = sp.edit();
        // Incoming type 2: every type 1 account whose name without debit matches is merged, and so
        // is every type 4 account whose name without billpay matches. The log describes these as
        // merging the found account into the incoming one. Each pair's A->B preference key, once
        // true, blocks that merge from happening again.
        if(incomingAccount.getType() == 2)
        {
            ArrayList<Account> creditCardAccounts = dbhelper.getAccountByType(1);
            ArrayList<Account> billpayAccounts = dbhelper.getAccountByType(4);
            for (Account creditCard : creditCardAccounts)
            {
                // replace removes every occurrence, so xbank debit trims to xbank.
                String accEmailName = creditCard.getName().replace("debit", "");
                accEmailName = accEmailName.trim();

                if (TextUtils.equals(incomingAccount.getName().trim(), accEmailName))
                {
                    if (!creditCard.isMerged() && !incomingAccount.isMerged())
                    {
                        if (!sp.getBoolean(creditCard.getDisplayFullName()
                                + "->" + incomingAccount.getDisplayFullName(), false))
                        {
                            dbhelper.mergeAccounts(creditCard, incomingAccount);
                            Log.i(TAG, "Auto-merging card >>>>[" + creditCard
                                    + "] into >>>>" + incomingAccount);

                            editor.putBoolean(creditCard.getDisplayFullName()
                                    + "->" + incomingAccount.getDisplayFullName(), true);
                        }
                    }

                }
            }

            for (Account billpay : billpayAccounts)
            {
                String accName = incomingAccount.getName();
                String billAccName = billpay.getName().replace("billpay", "");
                billAccName = billAccName.trim();

                if (TextUtils.equals(accName.trim(), billAccName))
                {
                    if (!incomingAccount.isMerged() && !billpay.isMerged())
                    {
                        if (!sp.getBoolean(billpay.getDisplayFullName()
                                + "->" + incomingAccount.getDisplayFullName(), false))
                        {
                            Log.i(TAG, "Auto-merging bill >>>>" + billpay
                                    + " into >>>>" + incomingAccount);
                            dbhelper.mergeAccounts(billpay, incomingAccount);
                            editor.putBoolean(billpay.getDisplayFullName()
                                    + "->" + incomingAccount.getDisplayFullName(), true);
                        }
                    }
                }
            }
        }
        else if(incomingAccount.getType() == 1)
        {
            // Incoming type 1 merges only when exactly one unmerged type 2 account matches its
            // name without debit. A second match clears the candidate and stops the loop, so two
            // type 2 accounts named xbank lead to no merge.
            ArrayList<Account> accounts = dbhelper.getAccountByType(2);

            // merge only when exactly one candidate matches
            matchedAccount = null;
            for (Account account : accounts)
            {
                String accSMSName = incomingAccount.getName().replace("debit", "");
                accSMSName = accSMSName.trim();
                if (TextUtils.equals(account.getName().trim(), accSMSName))
                {
                    if (!account.isMerged() && !sp.getBoolean(incomingAccount.getDisplayFullName()
                            + "->" + account.getDisplayFullName(), false))
                    {
                        if (matchedAccount == null)
                            matchedAccount = account;
                        else
                        {
                            matchedAccount = null;
                            break;
                        }
                    }
                }
            }

            if (matchedAccount != null)
            {
                dbhelper.mergeAccounts(incomingAccount, matchedAccount);

                Log.i(TAG, "Auto-merging card >>>>[" + incomingAccount + "] into >>>>"
                        + matchedAccount);

                editor.putBoolean(incomingAccount.getDisplayFullName()
                        + "->" + matchedAccount.getDisplayFullName(), true);
            }

        }
        else if(incomingAccount.getType() == 4)
        {
            // Incoming type 4 uses the same single-match rule against type 2 names, with billpay
            // stripped from the incoming name.
            ArrayList<Account> accounts = dbhelper.getAccountByType(2);

            // merge only when exactly one candidate matches
            matchedAccount = null;
            for (Account account : accounts)
            {
                String accName = incomingAccount.getName();
                String accEmailName = accName.replace("billpay", "");
                accEmailName = accEmailName.trim();
                if (TextUtils.equals(account.getName().trim(), accEmailName))
                {
                    if (!account.isMerged() && !sp.getBoolean(incomingAccount.getDisplayFullName()
                            + "->" + account.getDisplayFullName(), false))
                    {
                        if (matchedAccount == null)
                            matchedAccount = account;
                        else
                        {
                            matchedAccount = null;
                            break;
                        }
                    }
                }
            }

            if (matchedAccount != null)
            {
                dbhelper.mergeAccounts(incomingAccount, matchedAccount);

                Log.i(TAG, "Auto-merging billpay >>>>[" + incomingAccount + "] into >>>>"
                        + matchedAccount);

                editor.putBoolean(incomingAccount.getDisplayFullName()
                        + "->" + matchedAccount.getDisplayFullName(), true);
            }
        }
        else if(incomingAccount.getType() == 3)
        {
            // Incoming type 3 allows at most one merge per call. An incoming account with PAN XXXX
            // is merged into the first other account with the same name; an incoming account with
            // a real PAN absorbs the first other account with the same name instead.
            ArrayList<Account> allAccounts = dbhelper.getAccountByType(3);

            for (Account account : allAccounts)
            {

                // The PAN check is case-insensitive through toUpperCase, so xxxx also counts as
                // unknown.
                if(TextUtils.equals(incomingAccount.getPan().toUpperCase(), "XXXX"))
                {
                    if(TextUtils.equals(account.getName(), incomingAccount.getName()))
                    {
                        if (account.get_id() != incomingAccount.get_id()
                                && !account.isMerged() && !incomingAccount.isMerged()
                                && !sp.getBoolean(incomingAccount.getDisplayFullName()
                                        + "->" + account.getDisplayFullName(), false) )
                        {
                            dbhelper.mergeAccounts(incomingAccount, account);

                            Log.i(TAG, "Auto-merging CC>>>>[" + incomingAccount + "] into >>>>"
                                    + account);

                            editor.putBoolean(incomingAccount.getDisplayFullName()
                                    + "->" + account.getDisplayFullName(), true);
                            break;
                        }
                    }
                }
                else if(TextUtils.equals(account.getName(), incomingAccount.getName()))
                {
                        if (account.get_id() != incomingAccount.get_id()
                                && !account.isMerged() && !incomingAccount.isMerged()
                                && !sp.getBoolean(account.getDisplayFullName()
                                        + "->" + incomingAccount.getDisplayFullName(), false))
                        {
                            dbhelper.mergeAccounts(account, incomingAccount);

                            Log.i(TAG, "Auto-merging CC>>>>[" + account + "] into >>>>"
                                    + incomingAccount);

                            editor.putBoolean(account.getDisplayFullName()
                                    + "->" + incomingAccount.getDisplayFullName(), true);
                            break;
                        }

                }
            }
        }

        // All merge markers are written in one apply at the end.
        editor.apply();
    }

    /**
     * Builds the progress notification for the cleaning stages. It does not auto-cancel, and it
     * opens tab 0 of MainActivity through the given request code.
     */
    private Notification showCleaningSmsInboxNotification(int requestCode)
    {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("ShowTab", 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, "1008")
                .setContentTitle("Filtering Spam & Fraud SMS")
                .setContentText("Click to see progress")
                .setSmallIcon(R.drawable.ic_walnut_notification_white)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .build();

        return notification;

    }

    /**
     * Checks once whether the inbox exposes a creator column and caches the answer; a
     * SecurityException also stores false. Callers use the answer to put either creator or a
     * second _id in their projection, so the column layout is the same either way.
     */
    private boolean isCreatorColumnPresent()
    {
        if(!sp.contains("Pref-CreatorColumnPresent"))
        {
            String[] projection = new String[] {Telephony.Sms.Inbox.CREATOR};

            Cursor cursor = null;

            try
            {
                cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, projection,
                        null, null, null);

                if (cursor != null)
                {
                    cursor.moveToFirst();
                }

                Log.e(TAG, "CREATOR column present");
                sp.edit().putBoolean("Pref-CreatorColumnPresent", true).apply();

            }
            catch (SecurityException | SQLiteException  e)
            {
                Log.e(TAG, "CREATOR Column not present");

                sp.edit().putBoolean("Pref-CreatorColumnPresent", false).apply();

            }

            if(cursor != null)
                cursor.close();
        }
        // After the first check the stored value is always present, so the default true is never
        // used.
        return sp.getBoolean("Pref-CreatorColumnPresent", true);
    }

    /**
     * Runs the jobs on the service's HandlerThread. It is an inner class so its methods share the
     * service's preferences, database helper, broadcast manager and foreground count.
     */
    private class WalnutServiceHandler extends Handler
    {
        private final String TAG = WalnutServiceHandler.class.getSimpleName();

        private WalnutService service;

        public WalnutServiceHandler(Looper looper, WalnutService service)
        {
            super(looper);

            this.service = service;
        }

        /**
         * Quick actions stop their start id right after the call here. Jobs that report progress
         * or finish later (codes 1, 2, 20, 21, 22, 26, 29) release it themselves. Codes with no
         * case are ignored and leave their start id open.
         */
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 12: {
                    WalnutService.this.showShareMoreAtmInfoNotification(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 13: {
                    WalnutService.this.shareAtmNotification(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 14: {
                    WalnutService.this.cancelNotification(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 23: {
                    WalnutService.this.smsOtpCopyToClipboard(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 16: {
                    WalnutService.this.markSmsAsRead(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 17: {
                    WalnutService.this.showTxnSmsNotification(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 18: {
                    WalnutService.this.setSmsAsNonPriority(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 24: {
                    WalnutService.this.setSmsAsPriority(context, (Intent)msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 25 : {
                    WalnutService.this.setSmsAsSpam(context, (Intent) msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 19 : {
                    WalnutService.this.setSpamDontShow(context, (Intent) msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }

                case 1: {
                    handleNewDataAction(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case 22: {
                    assignProbabilities(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case 9: {
                    handleCustomActions(msg.arg1, (Intent) msg.obj);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 2: {
                    handleReadDataAction(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case 21: {
                    handleReadReceivedSmsDataAction(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case 20: {
                    handleReadSentSmsDataAction(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case 28: {
                    handleReadDeltaSentSmsData();
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 26: {
                    restoreProfile(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case 27: {
                    // Each prioritizing stage not at status 2 is put back to 0 and restarted:
                    // first the app's stored SMS, then received SMS, then sent SMS.
                    if (sp.getInt("Pref-WalnutDbSmsPrioritized", 0) != 2) {
                        sp.edit().putInt("Pref-WalnutDbSmsPrioritized", 0).apply();
                        WalnutApp.startServiceToSetProbabilities(true, true);
                    }
                    if (sp.getInt("Pref-ReceivedSmsPrioritized", 0) != 2) {
                        sp.edit().putInt("Pref-ReceivedSmsPrioritized", 0).apply();
                        WalnutApp.startServiceToReadReceivedSms(true, true);
                    }
                    if (sp.getInt("Pref-SentSmsPrioritized", 0) != 2) {
                        sp.edit().putInt("Pref-SentSmsPrioritized", 0).apply();
                        WalnutApp.startServiceToReadSentSms(true, true);
                    }
                    WalnutService.this.stopSelf(msg.arg1);

                    break;
                }
                case 6: {
                    handlePendingSMSFromProvider(null);
                    WalnutAlarmManager.handleAlarmAction((Intent) msg.obj, WalnutService.this);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 7: {
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 8: {
                    handlePendingSMSFromProvider(null);
                    WalnutAlarmManager.setupAlarms(WalnutService.this);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
                case 11: {
                    categoriseSpends();
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }

                case 10: {
                    // Queued by onDestroy. Quitting the looper ends the HandlerThread.
                    getLooper().quit();
                    break;
                }
                case 29: {
                    resetSetupState(msg.arg1);
                    break;
                }
                case 30: {
                    syncProfileAndCompletePfmOnboard();
                    WalnutApp.broadcastFinish(localBroadcastManager);
                    WalnutService.this.stopSelf(msg.arg1);
                    break;
                }
            }
        }

        /**
         * Repairs onboarding after the process died. A restore left in state 8 moves to 11, the
         * state restoreProfile sets on error, and onboarding parsing left in 14 starts over at 0.
         */
        private void resetSetupState(int startId) {
            Log.d(TAG, " ::::::::: " + " resetSetupState " + " " + sp.getInt("Pref-OnboardingState", 0));
            if (sp.getInt("Pref-OnboardingState", 0) == 8) {
                Log.w(TAG, "Restore halted unexpectedly");
                sp.edit().
                        putInt("Pref-OnboardingState", 11).apply();
            } else if (sp.getInt("Pref-OnboardingState", 0) == 14) {
                Log.w(TAG, "Parsing halted unexpectedly");
                sp.edit().
                        putInt("Pref-OnboardingState", 0).apply();
            }
            WalnutService.this.stopSelf(startId);
        }

        /**
         * Closes the PFM setup (state 17): the profile is synced as PFM-activated, then the setup
         * is complete (21). A failed sync leaves 17, which the setup shows with its retry.
         */
        private void syncProfileAndCompletePfmOnboard() {
            SyncProfileRequest request = new SyncProfileRequest();
            request.setPfmActivated(true);
            // Pref-Device-Uuid is where a successful restoreProfile stores the restored device's
            // UUID.
            request.setPfmProfileId(sp.getString("Pref-Device-Uuid", null));
            try {
                AxioApiInterface api = AxioApiFactory.create(context);
                // runBlocking runs the suspend syncProfile call to completion on the handler
                // thread, so this job holds the queue until the network call returns.
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> api.syncProfile(request, continuation));
                sp.edit().putInt("Pref-OnboardingState", 21).putBoolean("Pref-SetupComplete", true).apply();
            } catch (Exception e) {
                // Any failure, network or server, leaves the state at 17 and the setup incomplete.
                Log.e(TAG, "Error syncing the PFM profile", e);
            }
        }

        /**
         * Full read, chosen by walnut.service.mode: 1 reads the SMS provider from a timestamp, 2
         * reparses every stored SMS from scratch, 3 reparses only what getAllSms(true) returns,
         * and 4 reads a given date range. Afterwards it posts the completion notification, moves
         * onboarding on, broadcasts finish and releases foreground mode.
         */
        private void handleReadDataAction(int startId, Intent intent) {
            int mode = intent.getExtras().getInt("walnut.service.mode", 0);

            mParseCancelled = false;
            if (mode == 1) {
                // Timestamp 0 means a fresh read limited to a window of about six months. -1 reads
                // every inbox row, because the query is dateSent > -1. The tables are cleared
                // unless this read continues after a restore, so restored data survives.
                long timestamp = intent.getExtras().getLong("walnut.service.timestamp", -1);
                if (!intent.getExtras().getBoolean("walnut.service.continueFromRestore", false)) {
                    dbhelper.cleanTables();
                }

                Log.i(TAG, "Read mode  = READ_MODE_FROM_SMS " + timestamp);
                long lastReadTimestamp = parseAllSmsFromProvider(timestamp, null);
                // Stores the time of the last SMS processed, so the new-SMS path's backlog
                // catch-up starts from there.
                sp.edit().putLong("Pref-LastReadSMS", lastReadTimestamp).apply();

            } else if (mode == 2) {
                Log.i(TAG, "Read mode  = READ_MODE_FULL_INTERNAL");
                // The counts before and after are logged in the order SMS / parsed SMS / accounts
                // / transactions / statements / events.
                String sb = "SMS/ParsedSMS/Accounts/Txn/Stmts/Events \n" +
                        dbhelper.getSMSCount() + "/" + dbhelper.getSMSParsedCount() + "/" +
                        dbhelper.getAccountCount() + "/" +
                        dbhelper.getTxnCount() + "/" +
                        dbhelper.getStmtCount() + "/" +
                        dbhelper.getEventCount();
                SparseArray<Transaction> backup = backupData();
                dbhelper.refreshTables();
                parseAllSmsFromWalnutDb(backup, false);

                sb = sb + "\n" + dbhelper.getSMSCount() + "/" + dbhelper.getSMSParsedCount() + "/" +
                        dbhelper.getAccountCount() + "/" +
                        dbhelper.getTxnCount() + "/" +
                        dbhelper.getStmtCount() + "/" +
                        dbhelper.getEventCount();
                Log.i(TAG, "Details: " + sb);

            } else if (mode == 3) {
                Log.i(TAG, "Read mode  = READ_MODE_INCREMENTAL_INTERNAL");

                long oldSmsCount = dbhelper.getSMSParsedCount();
                String sb = "SMS/ParsedSMS/Accounts/Txn/Stmts/Events \n" +
                        dbhelper.getSMSCount() + "/" + dbhelper.getSMSParsedCount() + "/" +
                        dbhelper.getAccountCount() + "/" +
                        dbhelper.getTxnCount() + "/" +
                        dbhelper.getStmtCount() + "/" +
                        dbhelper.getEventCount();

                SparseArray<Transaction> backup = new SparseArray<Transaction>();
                parseAllSmsFromWalnutDb(backup, true);
                long newSmsCount = dbhelper.getSMSParsedCount();

                sb = sb + "\n" + dbhelper.getSMSCount() + "/" + dbhelper.getSMSParsedCount() + "/" +
                        dbhelper.getAccountCount() + "/" +
                        dbhelper.getTxnCount() + "/" +
                        dbhelper.getStmtCount() + "/" +
                        dbhelper.getEventCount();
                Log.i(TAG, "Details: " + sb);

                // Only mode 3 uses this notice, and it appears only when the parsed count grew.
                if (newSmsCount > oldSmsCount) {
                    // New data has been added to DB
                    Intent piIntent = new Intent(context, MainActivity.class);
                    PendingIntent pi = PendingIntent.getActivity(context, 0, piIntent, 0);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, "1008")
                                    .setContentTitle("New data available")
                                    .setTicker("New data available")
                                    .setContentText("Click to view")
                                    .setSmallIcon(R.drawable.ic_walnut_notification_white)
                                    .setAutoCancel(true)
                                    .setContentIntent(pi);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(54323, mBuilder.build());
                }
            } else if (mode == 4) {
                Calendar startCal = (Calendar) intent.getSerializableExtra("walnut.service.startCal");
                Calendar endCal = (Calendar) intent.getSerializableExtra("walnut.service.endCal");

                Log.i(TAG, "Read mode  = READ_MODE_FROM_SMS " + "\n" +
                        "startTime = " + startCal.getTimeInMillis() + "\n" +
                        "EndTime = " + endCal.getTimeInMillis());
                parseAllSmsFromProvider(startCal.getTimeInMillis(), endCal.getTimeInMillis());
                handleReadDeltaSentSmsData();
            }
            // A cancelled read skips the completion notification and all onboarding changes; the
            // foreground count below is released either way.
            if (!mParseCancelled) {
                if (mode != 3) {
                    // Notification
                    Intent piIntent = new Intent(context, MainActivity.class);
                    piIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pi = PendingIntent.getActivity(context, 0, piIntent, 0);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, "1008")
                                    .setContentTitle("All done")
                                    .setTicker("All done")
                                    .setContentText("Click here")
                                    .setSmallIcon(R.drawable.ic_walnut_notification_white)
                                    .setAutoCancel(true)
                                    .setContentIntent(pi);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(54322, mBuilder.build());
                }

                // A run started during onboarding parsing (state 14) completes setup: it moves to
                // 15 and seeds default categories once. The PFM setup's read (state 8) closes it
                // through 17.
                if (sp.getInt("Pref-OnboardingState", 0) == 14) {
                    sp.edit().putInt("Pref-OnboardingState", 15).apply();
                    sp.edit().putBoolean("Pref-SetupComplete", true).apply();
                    sp.edit().putBoolean("Pref-ShouldShowTapTarget", true).apply();
                    sp.edit().putBoolean("Pref-ShowMiUiHomeCard", true).apply();
                    sp.edit().putInt("Pref-Reparse-mode", 0).apply();
                    CategoryInfo.storeDefaultCategories(context);

                    // Does nothing unless one of the two vendor properties is set on the device.
                    setupMiUIOppoAutoStartAlarm();

                    walnutApp.updateSummaryStatusCustomDimension(context);
                } else if (sp.getInt("Pref-OnboardingState", 0) == 8) {
                    sp.edit().putInt("Pref-OnboardingState", 17).apply();
                    syncProfileAndCompletePfmOnboard();
                }
                WalnutApp.broadcastFinish(localBroadcastManager);
            }

            // Balances the increment that onStartCommand always makes for READ_DATA.
            synchronized (mFSCountLockObj) {
                mForegroundServiceCount--;
                if (mForegroundServiceCount == 0) {
                    stopForeground(true);
                }
            }

            Log.i(TAG, "All done");
            service.stopSelf(startId);
        }

        /**
         * Sets a one-shot RTC alarm 30 minutes from now with request code 5017, sent to the alarm
         * broadcast, and only when one of the two vendor properties is non-empty. An RTC alarm
         * does not wake the device, so it is delivered at the first wake after that time.
         */
        private boolean setupMiUIOppoAutoStartAlarm() {
            String miuiVersion = WalnutApp.getMiUiVersionProperty();
            String oppoVersion = WalnutApp.getOppoVersionProperty();

            if (TextUtils.isEmpty(miuiVersion) && TextUtils.isEmpty(oppoVersion)) {
                return false;
            }

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            if (alarmManager == null) {
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }

            // Time around which we want to run the service
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The alarm time is now plus 30 minutes, with no rounding.
            calendar.add(Calendar.MINUTE, 30);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("com.walnut.app.service.ALARM_BROADCAST");
            int requestCode = 5017;
            intent.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", requestCode);

            Log.i(TAG, " ##### MIUI Autostart Alarm set " + requestCode + " for : " + calendar.getTime());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC, calendar.getTime().getTime(), pendingIntent);
            return true;
        }

        private void restoreProfile(int startId, Intent intent) {
            // The PFM setup starts its restore in state 10 (the main setup in 8): it restores the
            // PFM backup (Axio backup_get_v2).
            boolean pfmBackup = sp.getInt("Pref-OnboardingState", 0) == 10;
            // State 8 marks the restore as running; resetSetupState turns a leftover 8 into 11.
            sp.edit().putInt("Pref-OnboardingState", 8).apply();
            dbhelper.cleanRestoreTimeTables();

            String restoreUuid;
            int profileVersion;
            String disabledAccounts;
            // Count is the expected total from the caller and is used only in the n/count progress
            // text.
            long count = intent.getLongExtra("Count", 0);
            restoreUuid = intent.getStringExtra("uuid");
            profileVersion = intent.getIntExtra("ProfileAppVersion", 0);

            disabledAccounts = intent.getStringExtra("DisabledAccounts");

            try {
                long timestamp = 0;

                int restoreCount = 0;

                WalnutMGetBackup backup;

                // The request asks for transactions, statements and events, starting from an empty
                // cursor for the given device UUID. Each page's cursor is fed into the next
                // request.
                WalnutMDataCursor walnutMDataCursor = new WalnutMDataCursor();
                List<String> typeList = new ArrayList<String>();
                typeList.add(Transaction.class.getSimpleName());
                typeList.add(Statement.class.getSimpleName());
                typeList.add(Event.class.getSimpleName());
                walnutMDataCursor.setOtypes(typeList);

                walnutMDataCursor.setCursor("");
                walnutMDataCursor.setDeviceUuid(restoreUuid);


                WalnutApp.broadcastProgressForRestore(localBroadcastManager, "0" + "/" + count);
                while (true) {
                    // PFM setups read pages through getPfmBackup and others through the restore
                    // service client. Both raise IOException on network failure, which the catch
                    // below turns into state 11.
                    backup = pfmBackup ? getPfmBackup(walnutMDataCursor)
                            : WalnutApp.getInstance().getRestoreWalnutApiService().backup().get(walnutMDataCursor).execute();
                    if (backup != null && backup.getData() != null) {
                        Log.d(TAG, "Restoring data size " + backup.getData().size());
                        for (WalnutMBackupObject object : backup.getData()) {
                            if (mRestoreCancelled) {
                                break;
                            }

                            long t = 0;

                            if (TextUtils.equals(object.getOtype(), Transaction.class.getSimpleName())) {
                                t = dbhelper.restoreTransactionData(context, profileVersion, object.getAttrs());
                            } else if (TextUtils.equals(object.getOtype(), Statement.class.getSimpleName())) {
                                t = dbhelper.restoreStatementData(object.getAttrs());
                            } else if (TextUtils.equals(object.getOtype(), Event.class.getSimpleName())) {
                                t = dbhelper.restoreEventData(object.getAttrs());
                            } else if (TextUtils.equals(object.getOtype(), ShortSms.class.getSimpleName())) {
                                t = dbhelper.restoreSmsData(object.getAttrs());
                            }

                            // timestamp ends as the largest value the restore calls return, and is
                            // saved as Pref-RestoreLastSmsTime on success. SMS objects are
                            // restored too if the server returns them, although the request lists
                            // three types.
                            if (t > timestamp) {
                                timestamp = t;
                            }

                            restoreCount++;
                            WalnutApp.broadcastProgressForRestore(localBroadcastManager, restoreCount + "/" + count);
                        }

                        walnutMDataCursor.setCursor(backup.getCursor());
                        // Stops when the server reports no more pages or a cancel arrives. A page
                        // without data also ends the loop.
                        if (!backup.getMore() || mRestoreCancelled)
                            break;
                    } else {
                        // No backup or no data returned
                        break;
                    }
                }

                if (!mRestoreCancelled) {
                    // The state moves to 9 only if it is still 8, so a change made elsewhere
                    // meanwhile is not overwritten. A cancelled restore leaves state 8, which
                    // resetSetupState turns into 11 when it runs.
                    if (sp.getInt("Pref-OnboardingState", 11) == 8) {
                        if (!TextUtils.isEmpty(disabledAccounts)) {
                            // The disabled-account list from the caller is applied only after a
                            // completed restore.
                            dbhelper.setDisabledAccountsByUUID(disabledAccounts);
                        }
                        sp.edit().putLong("Pref-RestoreLastSmsTime", timestamp)
                                .putInt("Pref-OnboardingState", 9)
                                .putString("Pref-Device-Uuid", restoreUuid).apply();
                    }
                }
            } catch (IllegalArgumentException e) {
                // Each kind of failure sets state 11 unless the user cancelled.
                // IllegalArgumentException also reports the signed-in account name to Crashlytics.
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error restoring data from backup ", e);
                if (!mRestoreCancelled) {
                    sp.edit().putInt("Pref-OnboardingState", 11).apply();
                }
            } catch (GoogleJsonResponseException e) {
                Log.e(TAG, "Error restoring data from backup " + e);
                if (!mRestoreCancelled) {
                    sp.edit().putInt("Pref-OnboardingState", 11).apply();
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "Error restoring data from backup " + e);
                if (!mRestoreCancelled) {
                    sp.edit().putInt("Pref-OnboardingState", 11).apply();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Error restoring data from backup " + e);
                if (!mRestoreCancelled) {
                    sp.edit().putInt("Pref-OnboardingState", 11).apply();
                }
            }

            WalnutApp.broadcastUpdateForRestore(localBroadcastManager);

            synchronized (mFSCountLockObj) {
                mForegroundServiceCount--;
                if (mForegroundServiceCount == 0) {
                    stopForeground(true);
                }
            }
            Log.i(TAG, "All done");
            service.stopSelf(startId);
            // The cancel flag is cleared last, so it applies to this restore only.
            mRestoreCancelled = false;
        }

        /** One page of the PFM backup (Axio backup_get_v2), in the form restoreProfile reads. */
        @SuppressWarnings("unchecked")
        private WalnutMGetBackup getPfmBackup(WalnutMDataCursor cursor) throws InterruptedException, IOException {
            ApiPfmMDataCursor request = new ApiPfmMDataCursor().setCursor((String) cursor.get("cursor"))
                    .setDeviceUuid((String) cursor.get("device_uuid")).setOtypes((List<String>) cursor.get("otypes"));
            AxioApiInterface api = AxioApiFactory.create(context);
            ApiPfmMGetBackup page;
            try {
                // runBlocking makes the suspend call synchronous on the handler thread.
                page = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> api.getBackupV2(request, continuation));
            } catch (HttpException e) {
                // A server error fails the restore as the Endpoints' IOException does.
                throw new IOException(e);
            }
            // A null page, or a page without data, returns null, which restoreProfile treats as
            // the end.
            if (page == null || page.getData() == null) return null;
            List<WalnutMBackupObject> data = new ArrayList<>();
            for (ApiPfmMBackupObject o : page.getData()) {
                data.add(new WalnutMBackupObject().setOtype(o.getOtype()).setUuid(o.getUuid()).setAttrs(o.getAttrs()));
            }
            // The page is rebuilt as the Endpoints model, so restoreProfile's loop handles both
            // sources the same way, including the cursor and more flags.
            return new WalnutMGetBackup().set("data", data).set("cursor", page.getCursor()).set("more", page.getMore());
        }

        /**
         * Collects merchant, place, location and categories for each stored transaction, keyed by
         * its SMS id, skipping rows categorised as other. The cursor walks the rows by count from
         * the first one.
         */
        private SparseArray<Transaction> backupData() {
            SparseArray<Transaction> array = new SparseArray<>();
            Cursor cursor = dbhelper.getTransactionCursor();
            if (cursor.moveToFirst()) {
                int smsIdColumn = cursor.getColumnIndexOrThrow("WalnutSmsId");
                int merchantIdColumn = cursor.getColumnIndexOrThrow("merchantId");
                int placeIdColumn = cursor.getColumnIndexOrThrow("placeId");
                int placeNameColumn = cursor.getColumnIndexOrThrow("placeName");
                int latColumn = cursor.getColumnIndexOrThrow("placeLat");
                int lonColumn = cursor.getColumnIndexOrThrow("placeLon");
                int categoriesColumn = cursor.getColumnIndexOrThrow("categories");
                for (int i = 0; i < cursor.getCount(); i++) {
                    String categories = cursor.getString(categoriesColumn);
                    if (!categories.equals("other")) {
                        Transaction txn = new Transaction(null, null, null);
                        txn.setMerchantId(cursor.getInt(merchantIdColumn));
                        txn.setPlaceId(cursor.getString(placeIdColumn));
                        txn.setPlaceName(cursor.getString(placeNameColumn));
                        Location location = new Location("WalnutSms");
                        location.setLongitude(cursor.getDouble(lonColumn));
                        location.setLatitude(cursor.getDouble(latColumn));
                        txn.setPlaceLocation(location);
                        txn.setTxnCategories(categories);
                        // When ids arrive out of order, SparseArray.append behaves like put, so a
                        // later row with the same SMS id replaces the earlier one.
                        array.append(cursor.getInt(smsIdColumn), txn);
                    }
                    cursor.moveToNext();
                }
            }
            Log.i(TAG, "BACKUP DONE! - " + array.size() + " entries");
            cursor.close();
            return array;
        }

        private void handleCustomActions(int startId, Intent intent) {
            int customActionReqCode = intent.getExtras().getInt("walnut.service.customActionReqCode", -1);
            intent.getExtras().getLong("walnut.service.ID", -1);
            Log.d(TAG, "Unknown Action : " + customActionReqCode);
        }

        /**
         * Handles one incoming SMS. It catches up on SMS the provider holds since
         * Pref-LastReadSMS, drops the SMS if it is already stored, and parses and stores it as
         * fresh. For each result it then matches payments, bills and merchants and posts
         * notifications. When a merchant search, an ATM location lookup or an OTP hand-off will
         * finish later, skipFinishing leaves stopSelf to that path.
         */
        private void handleNewDataAction(final int startId, Intent intent) {
            boolean skipFinishing = false;
            ShortSms shortSms = intent.getExtras().getParcelable("walnut.service.KEY");
            if (shortSms != null) {

                // The incoming SMS is passed so that the provider walk stops at the first inbox
                // message with the same body. Older missed messages are parsed there, and this one
                // is handled below.
                handlePendingSMSFromProvider(shortSms);

                // A tolerance of 0 requires an exact match on sender, body and date.
                if (dbhelper.isSmsDuplicate(shortSms.getNumber(), shortSms.getBody(), shortSms.getDate(), 0)) {
                    Log.i(this.TAG, "****** Duplicate SMS with time : " + shortSms.getDate() +
                            " - Previous service may have crashed");
                    stopSelf(startId);
                    Log.i(TAG, "##### Completed service @ " + SystemClock.elapsedRealtime());
                    // Releases the wake lock SmsBroadcastReceiver took for this intent; both exits
                    // of this method do so.
                    SmsBroadcastReceiver.completeWakefulIntent(intent);
                    setupAlarmIfNotSet();
                    return;
                }
                // Rules are loaded before parsing, since the backlog read above may already have
                // done so only when it found SMS.
                walnutApp.setupRules();
                WalnutLocationClient walnutLocationClient = WalnutLocationClient.getInstance(context);
                Location lastKnownLocation =  walnutLocationClient.getLastKnownLocation();
                Log.i(TAG, "lastKnownLoc:"+lastKnownLocation);

                ArrayList<ShortSms> smsArrayList = null;
                try {
                    int threadId = dbhelper.getThreadIdForSender(Util.getFormattedPhoneNo(shortSms.getNumber()));

                    // From KitKat on, a message without a recorded creator is attributed to the
                    // default SMS package.
                    if (shortSms.getCreator() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        shortSms.setCreator(Telephony.Sms.getDefaultSmsPackage(context));
                    }

                    smsArrayList =  parseAndStoreToDB(shortSms.getNumber(), shortSms.getBody(),
                                        shortSms.getDate(), shortSms.getCreator(), shortSms.getSmsId(),
                                        threadId, lastKnownLocation, shortSms.getUri(),
                                        true, true,
                                        shortSms.getSimSlotId(), shortSms.getSimSubscriptionId());
                } catch(RuntimeException e) {
                    Log.e(TAG, "*** Exception while Parsing SMS : " + shortSms.getDate() + " : " +
                            shortSms.getNumber() + " " + shortSms.getBody() +
                            (shortSms.getRule() != null ? (" / " + shortSms.getRule().getPatternUID()): ""), e);
                    Log.logCrashlyticsException(e);
                } finally {
                    // Runs even when parsing throws, so a failing SMS still advances
                    // Pref-LastReadSMS and is not picked up again by the backlog read. As default
                    // SMS app, Pref-ReadReceivedSmsLastTime advances too, but only once it already
                    // holds a nonzero value.
                    if (shortSms.getDate().getTime() > sp.getLong("Pref-LastReadSMS", -1)) {
                        sp.edit().putLong("Pref-LastReadSMS", shortSms.getDate().getTime()).apply();
                    }
                    if (SmsUtil.isDefaultSmsApp(context)) {
                        if(sp.getLong("Pref-ReadReceivedSmsLastTime", 0) != 0) {
                         sp.edit().putLong("Pref-ReadReceivedSmsLastTime",
                                 shortSms.getDate().getTime()).apply();
                        }
                    }
                }

                if(smsArrayList != null && !smsArrayList.isEmpty()) {
                    for (ShortSms sms : smsArrayList) {
                        if(sms == null) continue;

                        // Re-read for each result; here the new-transaction preference applies,
                        // not npl_enabled.
                        walnutNotificationsEnabled = SmsUtil.isDefaultSmsApp(context) ||
                            sp.getBoolean(getString(R.string.pref_key_new_txn_notification), true);
                        if(!walnutNotificationsEnabled) {
                            Log.d(this.TAG, "Notifications disabled" );
                        }
                        userNotificationAccessShown = sp.getBoolean("Pref-User-Notificaton-Access-Shown", false);
                        int showCount = sp.getInt("Pref-User-Notificaton-Access-Count", 0);

                        // Once notification access has been granted, the prompt is marked as shown
                        // for good.
                        if (AppPrefNotificationFragment.isNotificationPermissionGiven(context) && !userNotificationAccessShown) { //User has enabled walnut permission in notification
                            sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                            userNotificationAccessShown = true;
                        }
                        if (sms instanceof Transaction) {

                            /*
                            ** Find if this transaction is originated due to a UPI Payment
                             */
                            Transaction transaction = (Transaction) sms;

                            // Types 2, 4 and 18 are checked against UPI payments of the same
                            // amount from the last hour (3,600,000 ms): first those from the UPI
                            // account linked to this bank account, then any. A succeeded,
                            // reversed, processing or pull-initiated payment marks the transaction
                            // as an app payment, and as a merchant payment when the payee is a
                            // merchant. The payment details are copied and the two records linked.
                            if (transaction.getTxnType() == 2 || transaction.getTxnType() == 4 ||
                                        transaction.getTxnType() == 18) {
                                boolean matchingTxnFound = false;

                                Account account = dbhelper.getAccountById(transaction.getAccountId());
                                if(account != null) {
                                    UPIAccount upiAccount = dbhelper.getUPIAccountByWalnutAccountUUID(account.getUuid());
                                    if(upiAccount != null) {
                                        PaymentTransaction paymentTxn = null;
                                        paymentTxn = dbhelper.getMatchingUPIPaymentTxn(upiAccount.getUUID(), transaction.getAmount(),
                                                (System.currentTimeMillis() - (60 * 60 * 1000)));

                                        Log.d(TAG, "paymentTxn " + paymentTxn);

                                        if (paymentTxn != null && (paymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED
                                                || paymentTxn.getTxnStatus() == PaymentTransaction.TXN_REVERSED
                                                || paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING
                                                || paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PULL_INITIATED)) {
                                            transaction.setTxnPayment(true);
                                            if(paymentTxn.isOfflineMerchant()
                                                    || paymentTxn.isPayeeVerifiedMerchant() || paymentTxn.isPayeeMerchant()) {
                                                transaction.setMerchantPayment(true);
                                            }
                                            transaction.setPaymentTxnDetails(context, paymentTxn);
                                            dbhelper.updateTransactionDetails(transaction);
                                            paymentTxn.setWalnutTxnUUID(dbhelper.getTransactionUUIDByID(transaction.get_id()));
                                            dbhelper.updatePayTxnStateAndFlags(paymentTxn);
                                            matchingTxnFound = true;
                                        }
                                    }
                                }

                                // The second search passes no UPI account, so any recorded payment
                                // of this amount in the window can match.
                                if(!matchingTxnFound) {
                                    PaymentTransaction paymentTxn = null;
                                    //It may also be for Payment done from a different UPI app for which walnut has no UPI Account
                                    paymentTxn = dbhelper.getMatchingUPIPaymentTxn(null, transaction.getAmount(),
                                            (System.currentTimeMillis() - (60 * 60 * 1000)));
                                    Log.d(TAG, "paymentTxn " + paymentTxn);
                                    if (paymentTxn != null && (paymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED
                                            || paymentTxn.getTxnStatus() == PaymentTransaction.TXN_REVERSED
                                            || paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING
                                            || paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PULL_INITIATED)) {
                                        transaction.setTxnPayment(true);
                                        if(paymentTxn.isOfflineMerchant()
                                                || paymentTxn.isPayeeVerifiedMerchant() || paymentTxn.isPayeeMerchant()) {
                                            transaction.setMerchantPayment(true);
                                        }
                                        transaction.setPaymentTxnDetails(context, paymentTxn);
                                        dbhelper.updateTransactionDetails(transaction);
                                        paymentTxn.setWalnutTxnUUID(dbhelper.getTransactionUUIDByID(transaction.get_id()));
                                        dbhelper.updatePayTxnStateAndFlags(paymentTxn);
                                    }
                                }
                            }

                            Statement statement = null;

                            // Bill matching skips types 3 and 15, which the ATM queue handles, as
                            // well as type 12 and app payments that did not go to a merchant. A
                            // type 3 statement makes the payment not an expense and any other
                            // makes it an expense; both file it under bills.
                            if (transaction.getTxnType() != 3 && transaction.getTxnType() != 15
                                    && transaction.getTxnType() != 12
                                    && (!transaction.isTxnPayment() || transaction.isMerchantTxn())) {
                                statement = searchForBillPayment(transaction);

                                if (statement != null) {
                                    walnutApp.sendBackgroundStatsHit("BillDetected", "", 0);
                                    int stmtType = statement.getStmtType();
                                    if (stmtType == 3) {
                                        transaction.setIsNotAnExpense();
                                        transaction.setTxnCategories(getResources().getString(R.string.bills));
                                        dbhelper.updateTransactionDetails(transaction);
                                    } else {
                                        transaction.setIsExpense();
                                        transaction.setTxnCategories(getResources().getString(R.string.bills));
                                        dbhelper.updateTransactionDetails(transaction);
                                    }
                                }
                            }

                            // Next, for amounts of 500 or more, a statement found by place name or
                            // POS, amount and date (getStatementByName with 13) is marked paid now
                            // and linked to this transaction.
                            if (statement == null && transaction.getAmount() >= 500) {
                                statement = dbhelper.getStatementByName(transaction.getPlaceNameOrPos(),
                                        transaction.getAmount(), transaction.getTxnDate(), 13);
                                if (statement != null) {
                                    statement.setPaid(true);
                                    statement.setPaymentDate(Calendar.getInstance().getTime());
                                    statement.setTxnUUID(transaction.getUUID());
                                    transaction.setTxnCategories(getResources().getString(R.string.bills));
                                    if(statement.getStmtType() != 3) {
                                        transaction.setIsExpense();
                                    }
                                    dbhelper.updateTransactionDetails(transaction);
                                    dbhelper.updateStatementPaymentDateTxnAndFlags(statement);
                                }
                            }

                            // Last, an unpaid zero-amount statement tied to this POS is matched by
                            // due date: the closest within 45 days (3,888,000 s) wins, so due
                            // dates 10 and 30 days away pick the first. It then takes the
                            // transaction's amount.
                            if (statement == null && transaction.hasPos() && transaction.getTxnType() != 3
                                    && transaction.getTxnType() != 15
                                    && transaction.getTxnType() != 12
                                    && !transaction.isTxnPayment()) {
                            /* Match the transaction's pos against unpaid bills with zero amount,
                             * picking the one whose due date is closest */
                                ArrayList<ShortSms> stmtsWithZeroAmount  = dbhelper.getStatementsByTxnPosLink(transaction.getPos());
                                long minDays = TimeUnit.DAYS.toSeconds(45);
                                if(stmtsWithZeroAmount.size() > 0) {
                                    for (ShortSms shortSmsItm : stmtsWithZeroAmount) {
                                        Statement st = (Statement) shortSmsItm;
                                        long diff = Math.abs(st.getDueDate().getTime() - transaction.getTxnDate().getTime()) / 1000;
                                        if (diff < minDays) {
                                            if(st.getAmount() == 0 && !st.isPaid()) {
                                                statement = st;
                                                minDays = diff;
                                            }
                                        }
                                    }
                                }

                                if (statement != null) {
                                    statement.setPaid(true);
                                    statement.setPaymentDate(Calendar.getInstance().getTime());
                                    statement.setTxnUUID(transaction.getUUID());
                                    statement.setAmount(transaction.getAmount());
                                    transaction.setTxnCategories(getResources().getString(R.string.bills));
                                    if(statement.getStmtType() != 3) {
                                        transaction.setIsExpense();
                                    }
                                    dbhelper.updateTransactionDetails(transaction);
                                    dbhelper.updateStatementPaymentDateTxnAmountAndFlags(statement);
                                }
                            }

                            // The rate arrives asynchronously. resultCode 0 uses the returned
                            // rate, else the stored one, else 1. resultCode 1 applies only a
                            // stored rate, and otherwise leaves the amount unchanged.
                            if(transaction.isForeignCurrencyTxn()) {
                                CurrencyConversionApi.getConversionRate(context, transaction.getCurrencySymbol(), new CurrencyConversionApi.OnCompleteListener() {
                                    @Override
                                    public void OnComplete(int resultCode, Bundle resultData) {
                                        double conversionRate = 1;
                                        if(resultCode == 0) {
                                            if (resultData.containsKey("conversionRate")) {
                                                conversionRate = resultData.getDouble("conversionRate", 1);
                                            } else {
                                                ConversionRate rate = dbhelper.getConversionRateForCurrency(transaction.getCurrencySymbol());
                                                if(rate != null) {
                                                    conversionRate = rate.getConversionRate();
                                                }
                                            }
                                            updateTxnConversionRate(transaction, conversionRate);
                                        } else if(resultCode == 1) {
                                            ConversionRate rate = dbhelper.getConversionRateForCurrency(transaction.getCurrencySymbol());
                                            if(rate != null) {
                                                conversionRate = rate.getConversionRate();
                                                updateTxnConversionRate(transaction, conversionRate);
                                            }
                                        }
                                    }
                                });
                            }

                            // Merchant search runs only when no bill matched and the type is 1, 2,
                            // 18 or 16. By Java precedence the rest reads: POS and not an app
                            // payment, or a merchant transaction. Type 18 skips the
                            // similar-transaction lookup. A similar transaction whose place the
                            // user renamed keeps the POS from being overridden.
                            if (statement == null && (transaction.hasPos()  && !transaction.isTxnPayment() || transaction.isMerchantTxn()) && (transaction.getTxnType() == 1
                                    || transaction.getTxnType() == 2 || transaction.getTxnType() == 18
                                    || transaction.getTxnType() == 16 )) {
                                Transaction similarTxn = null;
                                Log.d(TAG, "Finding similar");
                                if (transaction.getTxnType() != 18) {
                                    similarTxn = transaction.findSimilarTxnAndUpdate(context, dbhelper);
                                }

                                if(similarTxn != null) {
                                    Log.d(TAG, " similar : " + transaction.getPlaceAlternateName() + " place : "+ similarTxn.getPlaceName());
                                }

                                boolean isOverridePos = true;
                                if (similarTxn != null && !TextUtils.isEmpty(similarTxn.getPlaceAlternateName())) {
                                    Log.d(TAG, "User sets the place manualy don't search");
                                    isOverridePos = false;
                                }
                                Log.d(TAG, "search by location isOverridePos : "+ isOverridePos);

                                // LocAndSearchCallbacks releases this start id only after both the
                                // location and the search result have arrived.
                                LocAndSearchCallbacks locAndSearchCallbacks = new LocAndSearchCallbacks(transaction, startId);
                                WalnutLocationClient.getInstance(context).getBestKnownLocation(locAndSearchCallbacks);

                                HybridMerchantSearch hybridMerchantSearch = new HybridMerchantSearch(transaction, locAndSearchCallbacks);
                                hybridMerchantSearch.setDummy(similarTxn != null);

                                hybridMerchantSearch.setOverridePos(isOverridePos);

                                String apiKey = getResources().getString(R.string.google_maps_PLACES_API_key);
                                //Wait for the checkin lock on this transaction, at most 10 attempts
                                int lock_attempts = 0;

                                // Tries the check-in lock up to ten times, sleeping one second
                                // after each of the first nine failures; an interrupt skips that
                                // sleep. The search then starts whether or not the lock was
                                // obtained, and finishCheckin releases the lock.
                                while (WalnutApp.checkAndSetCheckinLock(transaction.get_id()) != transaction.get_id()) {
                                    ++lock_attempts;
                                    if (lock_attempts < 10) {
                                        //wait for a second
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            Log.d(TAG, "Interrupted");
                                            continue;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                hybridMerchantSearch.setApiKey(apiKey);
                                hybridMerchantSearch.setAutoCheckin(true);
                                hybridMerchantSearch.start();
                                skipFinishing = true;
                            }

                            // ATM withdrawals (types 3 and 15) get a queue question unless
                            // pref_key_queue_notifications is true; its default is false.
                            if(!sp.getBoolean(getResources().getString(R.string.pref_key_queue_notifications), false)
                                && (transaction.getTxnType() == 3 || transaction.getTxnType() == 15)) {

                                // The record keeps the transaction's ids, time and accuracy,
                                // amount and note. The sender loses its first three characters
                                // when it contains a dash and two otherwise, so AB-CDEFGH and
                                // ABCDEFGH both give CDEFGH.
                                AtmInfo tmpAtmInfo = new AtmInfo();
                                tmpAtmInfo.mTxnUUID = transaction.getUUID();
                                tmpAtmInfo.mTxnId = transaction.get_id();
                                tmpAtmInfo.mTxnTime = transaction.getTxnDate().getTime();
                                tmpAtmInfo.mIsTxnTimeAccurate = transaction.hasAccurateDate();
                                //Strip the sender prefix
                                tmpAtmInfo.mSender = transaction.getNumber().contains("-") ? (transaction.getNumber()).substring(3):(transaction.getNumber()).substring(2);
                                tmpAtmInfo.mPosname = transaction.getTxnNote(); //Transaction Note
                                tmpAtmInfo.mAmount = transaction.getAmount();
                                // Location counts as missing without fine-location permission, or
                                // when both providers are off.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    tmpAtmInfo.mLocationMissing = true;
                                } else {
                                    if(!isLocationAvailable()) {
                                        tmpAtmInfo.mLocationMissing = true;
                                    } else {
                                        tmpAtmInfo.mLocationMissing = false;
                                    }
                                }

                                AtmInfo atmInfo;
                                synchronized (WalnutApp.getInstance()) {
                                    // StoreAndGet saves the record as the last detected ATM and
                                    // returns the stored copy, which may be null.
                                    atmInfo = AtmInfo.StoreAndGet(sp, tmpAtmInfo); //save the last ATM Info
                                }

                                showToast("ATM Detected, Showing Queue Notification Location available " + isLocationAvailable());

                                if(atmInfo != null) {
                                    showAtmQueueNotification(context, atmInfo, false);
                                    // With a provider on, the best location within 30 s and 1 km
                                    // is sought, and AtmLocationListener finishes the start id.
                                    // Without a provider only a stats hit is sent.
                                    if (isLocationAvailable()) {
                                        boolean isPowerSaveMode;
                                        AtmLocationListener locationListener;

                                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                        // isPowerSaveMode holds true when power save is off, and
                                        // always before Lollipop; true selects high accuracy.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            isPowerSaveMode = !pm.isPowerSaveMode();
                                        } else {
                                            isPowerSaveMode = true;
                                        }

                                        locationListener = new AtmLocationListener(atmInfo, startId);
                                        WalnutLocationClient walnutLocationClientAtm = WalnutLocationClient.getInstance(context);
                                        // High accuracy unless the device is in power save mode, then balanced
                                        walnutLocationClientAtm.setPriority(isPowerSaveMode ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                        walnutLocationClientAtm.setLocationAccuracyThreshold(1000.0F); //1 km
                                        walnutLocationClientAtm.setLocationTimeout(30000); //30 seconds
                                        walnutLocationClientAtm.getBestKnownLocationUpdates(locationListener);
                                        skipFinishing = true;
                                        // The UI is asked to refresh now, before the location
                                        // arrives, so the new ATM record shows at once.
                                        sp.edit().putBoolean("Pref-NeedsRefresh", true).apply();
                                        WalnutApp.broadcastUpdate(localBroadcastManager);
                                    } else {
                                        WalnutApp.getInstance().sendBackgroundStatsHit("AtmNoLocation", "", 0);
                                    }
                                }
                            }

                            // The access prompt is shown at most three times in total: the count
                            // rises with each prompt, and reaching 3 sets the shown flag. With
                            // notifications off, the transaction notification still appears
                            // together with each of those prompts.
                            if (walnutNotificationsEnabled) {
                                showTransactionNotification(transaction, statement);

                                // Prompt for notification access at most 3 times
                                if (!userNotificationAccessShown && !AppPrefNotificationFragment.isNotificationPermissionGiven(context) &&
                                        (showCount < 3)) {
                                    showCount++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();

                                    showUserNotificationAccessNotification();
                                }
                            } else {
                                if (!userNotificationAccessShown && showCount < 3) {
                                    showCount ++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                    showTransactionNotification(transaction, statement);
                                }
                            }

                            // As default SMS app, the transaction's SMS is marked read in the
                            // provider, since the notification carries it.
                            if(SmsUtil.isDefaultSmsApp(context)) {
                                SmsUtil.markSmsAsRead(context, sms);
                            }

                         } else if (sms instanceof Statement) {
                            if (walnutNotificationsEnabled) {
                                showBillNotification((Statement) sms);
                                // Prompt for notification access at most 3 times
                                if (!userNotificationAccessShown && (!AppPrefNotificationFragment.isNotificationPermissionGiven(context)) &&
                                        (showCount < 3)) {
                                    showCount++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                }
                            } else {
                                //Notifications off
                                if (!userNotificationAccessShown && showCount < 3) {
                                    showCount ++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                    showBillNotification((Statement) sms);
                                }
                            }
                            // The bill alarm is recomputed to include the new statement.
                            // markSmsAsRead is called here without the default-app check used for
                            // transactions.
                            setupNextBillAlarm();

                            SmsUtil.markSmsAsRead(context, sms);

                        } else if (sms instanceof Event) {

                            if (walnutNotificationsEnabled) {
                                showEventNotification((Event) sms);
                                // Prompt for notification access at most 3 times
                                if (!userNotificationAccessShown && (!AppPrefNotificationFragment.isNotificationPermissionGiven(context)) &&
                                        (showCount < 3)) {
                                    showCount++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                }
                            } else {
                                //Notifications off
                                if (!userNotificationAccessShown && showCount < 3) {
                                    showCount ++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                    showEventNotification((Event) sms);
                                }
                            }
                            // The event alarm is recomputed to include the new event, and the SMS
                            // is marked read.
                            setupNextEventAlarm();

                            SmsUtil.markSmsAsRead(context, sms);
                        } else if(sms instanceof OtpShortSms && SmsUtil.isDefaultSmsApp(context) &&
                                !((OtpShortSms)sms).isWalnutOtp()) {
                            ((OtpShortSms) sms).showOtpNotification(context, false);
                            SmsUtil.markSmsAsRead(context, sms);
                        } else {
                            // As default SMS app, with prioritizing finished (status 2), every
                            // other message gets a notification according to its score: personal,
                            // priority, low priority or spam. An OTP for this app is also
                            // broadcast to the waiting screen.
                            if(SmsUtil.isDefaultSmsApp(context) && SmsUtil.getPrioritizingStatus(sp) == 2) {
                                //Show priority notification
                                if( sms instanceof  OtpShortSms && ((OtpShortSms)sms).isWalnutOtp()) {
                                    WalnutApp.broadcastWalnutOtp(localBroadcastManager, (OtpShortSms)sms);
                                    sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
                                    skipFinishing = true;
                                }

                                //Not personal and the user has sent messages to this account: treat as priority
                                if(!checkSimilarSmsAndUpdateProbability(sms) &&  !sms.isPersonal() && dbhelper.getSentMsgCountOfAccount(sms.getAccountId()) >= 1 ) {
                                    // Reached only when no remembered user verdict applied, the
                                    // message is not personal, and the user has written to this
                                    // sender at least once. The message is then promoted to 3.0,
                                    // and an account of type 98 also makes it personal.
                                    sms.setProbability(3.0);

                                    Account mAccount = dbhelper.getAccountById(sms.getAccountId());
                                    if(mAccount != null && mAccount.getType() == 98) {
                                        sms.setPersonal(true);
                                    }

                                    dbhelper.updateSmsFlagAndProbability(sms);
                                }

                                //create markasread action intent for all cases
                                Intent markReadIntent = new Intent(context, WalnutService.class);
                                // Every notification below carries this mark-read action, which
                                // returns to this service as SmsMarkAsRead (code 16).
                                markReadIntent.setAction("walnut.service.SmsMarkAsRead");
                                markReadIntent.putExtra("smsUUID", sms.getSmsUUID());
                                Log.d(TAG, "Setting SMS_UUID "+sms.getSmsUUID());

                                // Personal messages open the conversation and offer Reply; both
                                // intents carry the SMS id as NotificationId.
                                if (sms.isPersonal()) {

                                    String senderAccountUUID = dbhelper.getAccountUUID(sms.getAccountId());
                                    Intent notificationLaunchIntent = SmsSenderActivity.launchIntent(context, senderAccountUUID, 2);
                                    //add the SMS id as the notification id
                                    notificationLaunchIntent.putExtra("NotificationId", sms.get_id());
                                    Intent replyIntent = SmsSenderActivity.openCompose(SmsSenderActivity.launchIntent(context, senderAccountUUID, 2));
                                    replyIntent.putExtra("NotificationId", sms.get_id());
                                    sms.getNotificationBuilder(context).setGroup("PriorityGroupKey")
                                            .setPriorityText("Personal").soundVibrateAll()
                                            .setContentIntentWithMainStack(context, notificationLaunchIntent, null)
                                            .addMarkAsReadActionIntent(markReadIntent)
                                            .addActionIntentWithMainActivity(context, replyIntent, R.drawable.ic_reply , "Reply")
                                            .show();

                                } else if (sms.getProbability() >= ShortSms.getPriorityThreshold(context)) {

                                    // A record without an account cannot open a conversation, so
                                    // it is logged to Crashlytics instead of notified.
                                    if(sms.getAccountId() > 0) {
                                        Intent notImpBtnIntent = new Intent(context, WalnutService.class);
                                        notImpBtnIntent.setAction("walnut.service.SmsSetAsNonPriority");
                                        notImpBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                        Intent mainIntent = new Intent(context, MainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mainIntent.putExtra("TabName", "inbox");

                                        sms.getNotificationBuilder(context).setGroup("PriorityGroupKey")
                                                .setPriorityText("Important").soundVibrateAll()
                                                .setContentIntentWithMainStack(context, SmsSenderActivity.launchIntent(context, dbhelper.getAccountById(sms.getAccountId()).getUuid(), 2), null)
                                                .addMarkAsReadActionIntent(markReadIntent)
                                                .addActionIntentService(notImpBtnIntent, R.drawable.ic_action_work , "Not Important")
                                                .show();
                                    } else {
                                        Log.e(TAG, "Parsed SMS without Account Id " + sms);
                                        Crashlytics.logException(new Exception());
                                    }

                                } else if (sms.getProbability() >= ShortSms.getSpamThreshold(context) && SmsUtil.shouldShowLowPriorityNotification(context)) {

                                    // The low-priority band appears only when enabled in settings,
                                    // and offers Important and Spam buttons that come back as
                                    // codes 24 and 25.
                                    Intent priorityBtnIntent = new Intent(context, WalnutService.class);
                                    priorityBtnIntent.setAction("walnut.service.SmsSetAsPriority");
                                    priorityBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                    Intent spamBtnIntent = new Intent(context, WalnutService.class);
                                    spamBtnIntent.setAction("walnut.service.SmsSetAsSpam");
                                    spamBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                    if(sms.getAccountId() > 0) {
                                        ShortSms.NotificationBuilder builder = sms.getNotificationBuilder(context).setGroup("LowPriorityGroupKey")
                                                .addMarkAsReadActionIntent(markReadIntent)
                                                .addActionIntentService(priorityBtnIntent, R.drawable.ic_star_fill, "Important")
                                                .addActionIntentService(spamBtnIntent, R.drawable.ic_thumb_down, "Spam");

                                        builder.setContentIntentWithMainStack(context, SmsSenderActivity.launchIntent(context, dbhelper.getAccountById(sms.getAccountId()).getUuid(), 2), null);

                                        builder.show();
                                    } else {
                                        Log.e(TAG, "Parsed SMS without Account Id " + sms);
                                        Crashlytics.logException(new Exception());
                                    }

                                } else if (sms.getProbability() < ShortSms.getSpamThreshold(context) && SmsUtil.shouldShowSpamNotification(context)) {

                                    // Spam notifications are grouped. When the group already holds
                                    // more than one, the content opens the spam list instead of
                                    // the sender.
                                    if(sms.getAccountId() > 0) {
                                        Intent dontShowBtnIntent = new Intent(context, WalnutService.class);
                                        dontShowBtnIntent.setAction("walnut.service.SmsSpamDontShow");
                                        dontShowBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                        ShortSms.NotificationBuilder builder = sms.getNotificationBuilder(context).setGroup("SpamGroupKey")
                                                .setPriorityText("Spam")
                                                .addMarkAsReadActionIntent(markReadIntent)
                                                .addActionIntentService(dontShowBtnIntent, R.drawable.ic_thumb_up, "Don't Show");


                                        if (builder.cnt > 1) {
                                            builder.setContentIntentWithMainStack(context, SmsSpamActivity.launchIntent(context), null);
                                        } else {
                                            builder.setContentIntentWithMainStack(context, SmsSenderActivity.launchIntent(context, dbhelper.getAccountById(sms.getAccountId()).getUuid(), 0), SmsSpamActivity.launchIntent(context));
                                        }
                                        builder.show();
                                    } else {
                                        Log.e(TAG, "Parsed SMS without Account Id " + sms);
                                        Crashlytics.logException(new Exception());
                                    }
                                }

                                WalnutApp.broadcastNewSmsUpdate(localBroadcastManager, sms);
                            } else { //not default

                                // When another app is default, an OTP for this app is broadcast,
                                // the verify dialog is reset, and the rest of this result is
                                // skipped.
                                if(sms instanceof OtpShortSms && ((OtpShortSms)sms).isWalnutOtp()){
                                    WalnutApp.broadcastWalnutOtp(localBroadcastManager, (OtpShortSms)sms);
                                    sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
                                    skipFinishing = true;
                                    continue;
                                }

                                //Count spam received while walnut is not the default SMS app
                                if(!sms.isBlacklisted() && !SmsUtil.isDefaultSmsApp(context)) {
                                    // Counts spam received while another app is the default,
                                    // scoring the incoming SMS. The warning appears when the alert
                                    // count is 1, 2, 10, 25 or 40, for as long as the warning
                                    // preference stays on.
                                    ParseSms.setProbability(context, shortSms);

                                    if( shortSms.getProbability() <= ShortSms.getSpamThreshold(context)) {
                                        int count = sp.getInt("Pref-NonDefaultSpamCount", 0);
                                        sp.edit().putInt("Pref-NonDefaultSpamCount", ++count).apply();

                                        int SpamAlertCount = sp.getInt("Pref-SpamAlertCount", 1);
                                        if(sp.getBoolean("Pref-showSpamNotificationWarning", true)) {
                                            if (SpamAlertCount == 1 || SpamAlertCount == 2 || SpamAlertCount == 10 || SpamAlertCount == 25 || SpamAlertCount == 40) {
                                                showSpamAlertNotification(shortSms.getNumber());
                                            }
                                            SpamAlertCount++;
                                            sp.edit().putInt("Pref-SpamAlertCount", SpamAlertCount).apply();
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                // Reinstalls any summary, event, bill or loan alarm that has no PendingIntent.
                setupAlarmIfNotSet();
            }
            // Without an async step left to finish the job, the UI is told to refresh and this
            // start id is released.
            if (!skipFinishing) {
                sp.edit().putBoolean("Pref-NeedsRefresh", true).apply();
                WalnutApp.broadcastUpdate(localBroadcastManager);
                stopSelf(startId);
            }
            Log.i(TAG, "##### Completed service @ "+SystemClock.elapsedRealtime());

            SmsBroadcastReceiver.completeWakefulIntent(intent);
        }

        /**
         * Scores every stored SMS that has no probability yet. Status 1 in
         * Pref-WalnutDbSmsPrioritized means another run is active, and this one exits. Parsed SMS
         * get 2.0, blacklisted ones 3.0, and the rest are scored by ParseSms with the sender-list
         * lift. The counts per band drive progress broadcasts and are saved together with status
         * 2.
         */
        private void assignProbabilities(int startid, Intent intent) {
            Log.e(TAG, "----- START assignProbabilities ----- ");

            boolean isStopForegroundService = intent.getBooleanExtra("StopForeground", false);

            if (sp.getInt("Pref-WalnutDbSmsPrioritized", 0) == 1) {
                // prioritization already in progress
                if(isStopForegroundService) {
                    synchronized (mFSCountLockObj) {
                        mForegroundServiceCount--;
                        if (mForegroundServiceCount == 0) {
                            stopForeground(true);
                        }
                    }
                }
                service.stopSelf(startid);
                Log.e(TAG, "----- END assignProbabilities ----- ");
                return;
            }
            long timeStarted = System.currentTimeMillis();
            sp.edit().putLong("Pref-CleanSmsParseTime", System.currentTimeMillis()).apply();

            int priorityCount = 0;
            int lowPriorityCount = 0;
            int spamCount = 0;

            // Status 1 is written before the work starts, so a second start of this stage exits
            // early; it becomes 2 at the end.
            sp.edit().putInt("Pref-WalnutDbSmsPrioritized", 1).apply();
            ArrayList<ShortSms> smsWithoutProbabilitySet = dbhelper.getSmsWithoutProbabilitySet();

            int totalSmses = smsWithoutProbabilitySet.size();
            float priorityThreshold = ShortSms.getPriorityThreshold(context);
            float spamThreshold = ShortSms.getSpamThreshold(context);

            for (ShortSms SmsObj : smsWithoutProbabilitySet) {
                double prob;
                if (SmsObj.isParsed()) {
                    prob = 2.0D;
                    SmsObj.setProbability(prob);
                } else if (SmsObj.isBlacklisted()) {
                    prob = 3.0D;
                    SmsObj.setProbability(prob);
                } else {
                    ParseSms.setProbability(context, SmsObj);
                    prob = SmsObj.getProbability();
                    //check if the sender is in prio category list
                    if(SmsObj.getProbability() < ShortSms.getSpamThreshold(context)) {
                        if (dbhelper.getPriorityAndPersonalSenders(context,
                                SmsObj.getAccountId(), 0L, false, false).size() > 0) {
                            if (prob >= ShortSms.getSuperSpamThreshold(context)) {
                                prob = (ShortSms.getPriorityThreshold(context) +
                                        ShortSms.getSpamThreshold(context)) / 2;
                                SmsObj.setProbability(prob);
                                SmsObj.setPrioritizedBySenderInPrio(true);
                            }
                        }
                    }
                }
                dbhelper.updateSmsFlagAndProbability(SmsObj);

                if(SmsObj.getProbability() >= priorityThreshold) {
                    priorityCount++;
                    WalnutApp.broadcastProgressForWalnutDB(localBroadcastManager,
                            priorityCount, priorityCount + lowPriorityCount + spamCount, 2);
                } else if(SmsObj.getProbability() >= spamThreshold) {
                    lowPriorityCount++;
                    WalnutApp.broadcastProgressForWalnutDB(localBroadcastManager,
                            lowPriorityCount, priorityCount + lowPriorityCount + spamCount, 1);
                } else {
                    spamCount++;
                    WalnutApp.broadcastProgressForWalnutDB(localBroadcastManager,
                            spamCount, priorityCount + lowPriorityCount + spamCount, 0);
                }
                // When this is not the default app, the loop stops once 100 messages are scored,
                // and the status still ends at 2.
                if(((priorityCount + lowPriorityCount + spamCount) % 100) == 0) {
                    // stop early unless this is the default SMS app
                    if(!SmsUtil.isDefaultSmsApp(context)) {
                        break;
                    }
                }
            }
            WalnutApp.broadcastFinishWalnutDB(localBroadcastManager);

            sp.edit().putInt("Pref-WalnutDBTotalSmsCnt", totalSmses)
                    .putInt("Pref-WalnutDBPrioritySmsCnt", priorityCount)
                    .putInt("Pref-WalnutDBLowPrioritySmsCnt", lowPriorityCount)
                    .putInt("Pref-WalnutDBSpamSmsCnt", spamCount)
                    .putInt("Pref-WalnutDbSmsPrioritized", 2).apply();

            Log.e(TAG, "Smses cnt " + smsWithoutProbabilitySet.size() + " Difference " +
                    (System.currentTimeMillis() - timeStarted));
            Log.e(TAG, "----- END assignProbabilities ----- ");

            //stopping the service
            if(isStopForegroundService) {
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount--;
                    if (mForegroundServiceCount == 0) {
                        stopForeground(true);
                    }
                }
            }
            service.stopSelf(startid);
        }

        /**
         * Scores received SMS from the inbox newer than Pref-ReadReceivedSmsLastTime, only as
         * default app and when this stage is not already running. Rows are first read into memory;
         * each is then checked against the app's table, parsed and stored, and its score counted.
         * The newest time read becomes the next starting point.
         */
        private void handleReadReceivedSmsDataAction(int startid, Intent intent) {
            Log.e(TAG, "----- START Received Sms ----- ");
            ArrayList<ShortSms> smsList;
            final String selectionReceivedS = "dateSent > ";
            final String selectionReceived = Telephony.Sms.DATE + " > ";

            boolean isStopForegroundService = intent.getBooleanExtra("StopForeground", false);

            if(SmsUtil.isDefaultSmsApp(context) &&
                    sp.getInt("Pref-ReceivedSmsPrioritized", 0) != 1) {
                //Prioritize received sms from the lastprioritizedsmsdate
                sp.edit().putInt("Pref-ReceivedSmsPrioritized", 1).apply();
            } else {
                if(isStopForegroundService) {
                    synchronized (mFSCountLockObj) {
                        mForegroundServiceCount--;
                        if (mForegroundServiceCount == 0) {
                            stopForeground(true);
                        }
                    }
                }
                service.stopSelf(startid);

                Log.e(TAG, "----- END Received Sms ----- ");
                return;
            }

            Cursor cursor = null;
            int queryType;
            boolean isCreatorColumnPresent = isCreatorColumnPresent();

            final String[] PROJECTION_SDK_ABOVE_19 = {
                    Telephony.Sms._ID,
                    Telephony.Sms.Inbox.BODY,
                    Telephony.Sms.Inbox.ADDRESS,
                    Telephony.Sms.Inbox.DATE_SENT,
                    Telephony.Sms.Inbox.DATE,
                    Telephony.Sms.Inbox.READ,
                    Telephony.Sms.Inbox.THREAD_ID,
                    isCreatorColumnPresent ? Telephony.Sms.Inbox.CREATOR :
                            Telephony.Sms._ID,
                    "case when " + Telephony.Sms.DATE_SENT +
                            " IS NOT 0 then " + Telephony.Sms.DATE_SENT + " else " +
                            Telephony.Sms.DATE + " END as dateSent"
            };

            final String[] PROJECTION_BELOW_SDK_19 = {
                    Telephony.Sms._ID,
                    Telephony.Sms.Inbox.BODY,
                    Telephony.Sms.Inbox.ADDRESS,
                    Telephony.Sms.Inbox.DATE,
                    Telephony.Sms.Inbox.READ,
                    Telephony.Sms.Inbox.THREAD_ID,
                    isCreatorColumnPresent ? Telephony.Sms.Inbox.CREATOR :
                            Telephony.Sms._ID,
            };

            long lastPrioritizedSmsTime = sp.getLong("Pref-ReadReceivedSmsLastTime", 0);

            try {
                // dateSent is an alias for date_sent, or for date when date_sent is 0. A provider
                // that rejects it throws SQLiteException, and the plain date query is used
                // instead.
                cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                        PROJECTION_SDK_ABOVE_19,
                        selectionReceivedS + lastPrioritizedSmsTime,
                        null, "dateSent ASC");
                queryType = 0;
            } catch (SQLiteException ex1) {
                // fall back to the plain date column
                try {
                    cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                            PROJECTION_BELOW_SDK_19,
                            selectionReceived + lastPrioritizedSmsTime,
                            null, Telephony.Sms.Inbox.DATE + " ASC");
                    queryType = 1;
                } catch (SecurityException ex) {
                    queryType = 0;
                    WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
                }
            } catch (SecurityException ex) {
                queryType = 0;
                WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
            }

            // With no cursor the stage is still marked 2 and the job ends.
            if (cursor == null) {
                sp.edit().putInt("Pref-ReceivedSmsPrioritized", 2).apply();
                if(isStopForegroundService) {
                    synchronized (mFSCountLockObj) {
                        mForegroundServiceCount--;
                        if (mForegroundServiceCount == 0) {
                            stopForeground(true);
                        }
                    }
                }
                service.stopSelf(startid);
                return;
            }

            int totalSmses = cursor.getCount();

            if (cursor.getCount() > 0) {
                Log.i(TAG, "Parsing " + totalSmses + " SMSs");
                walnutApp.setupRules();
            }

            int priorityCount = 0;
            int lowPriorityCount = 0;
            int spamCount = 0;

            // counts from the earlier Walnut DB prioritization
            int walnutDbPriorityCount = sp.getInt("Pref-WalnutDBPrioritySmsCnt", 0);
            int walnutDbLowPriorityCount = sp.getInt("Pref-WalnutDBLowPrioritySmsCnt", 0);
            int walnutDbSpamCount = sp.getInt("Pref-WalnutDBSpamSmsCnt", 0);

            long lastDate = lastPrioritizedSmsTime;
            int duplicateTotalSmses = 0;

            cursor.moveToFirst();
            long id;
            smsList = new ArrayList<>();

            // Compiled on first use and shared through ParseSms; a sender ending in ten digits
            // counts as a person.
            if(ParseSms.personalRegex1Pattern == null) {
                ParseSms.personalRegex1Pattern = Pattern.compile("(?i).*[0-9]{10}\\s*");
            }

            while (!cursor.isAfterLast()) {
                long currentDate;

                final String SENDER_INDEX = Telephony.Sms.Inbox.ADDRESS;
                final String BODY_INDEX = Telephony.Sms.Inbox.BODY;
                final String THREADID_INDEX = Telephony.Sms.Inbox.THREAD_ID;
                final String CREATOR_INDEX = Telephony.Sms.Inbox.CREATOR;
                String creator = null;
                final String dbBody = cursor.getString(cursor.getColumnIndexOrThrow(BODY_INDEX));
                final String dbSender = cursor.getString(cursor.getColumnIndexOrThrow(SENDER_INDEX));
                final int dbThreadId = cursor.getInt(cursor.getColumnIndexOrThrow(THREADID_INDEX));
                if(isCreatorColumnPresent) {
                    creator = cursor.getString(cursor.getColumnIndexOrThrow(CREATOR_INDEX));
                }

                if (queryType == 0) {
                    currentDate = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.Inbox.DATE_SENT));
                } else {
                    currentDate = 0;
                }

                // currentDate prefers date_sent when the first query worked and the value is
                // positive, and date otherwise. lastDate follows it, so after the ascending walk
                // it holds the newest time.
                if (queryType == 0 && currentDate > 0) {
                    lastDate = currentDate;
                } else {
                    currentDate = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.Inbox.DATE));
                    lastDate = currentDate;
                }

                final int ID = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.Inbox._ID));
                final boolean isUnread = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.Inbox.READ)) == 0;

                id = ID;
                Date date = new Date(lastDate);

                if(TextUtils.isEmpty(dbSender)) {
                    //report an exception if for some reason sender is empty.
                    IllegalAccessException ex = new IllegalAccessException();
                    Log.e(TAG, "Sms from: " + dbSender + " body: " + dbBody, ex);
                    Crashlytics.logException(ex);
                } else {
                    if(dbBody != null) {
                        ShortSms sms = new ShortSms(dbSender, dbBody,
                                date, creator, dbThreadId, id, isUnread);
                        smsList.add(sms);
                    }
                }

                // When this is not the default app, the collected list is discarded at each
                // multiple of 100 and reading stops.
                if((smsList.size() % 100) == 0) {
                    // stop early unless this is the default SMS app
                    if(!SmsUtil.isDefaultSmsApp(context)) {
                        smsList.clear();
                        break;
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
            int fetched = 0;
            ArrayList<ShortSms> personal = null;

            float priorityThreshold = ShortSms.getPriorityThreshold(context);
            float spamThreshold = ShortSms.getSpamThreshold(context);

            for (ShortSms sms : smsList) {
                double probability;
                final String sender = sms.getNumber();
                final String body = sms.getBody();
                final Date date = sms.getDate();
                final long smsId = sms.getSmsId();

                if(ParseSms.personalRegex1Pattern.matcher(sender).matches()) {
                    // For person senders, a message not yet stored is parsed, stored and scored,
                    // with known contacts getting 3.0 and the personal mark. A stored but unread
                    // one has its unread state refreshed, and a stored read one counts as a
                    // duplicate.
                    boolean isDuplicate = dbhelper.isDuplicatePersonalReceived(
                            Telephony.Sms.Inbox.CONTENT_URI + "" + "/" + smsId, body);
                    if (!isDuplicate) {
                        probability = Double.MIN_VALUE;
                        try {
                            personal = parseAndStoreToDB(sender, body, date, sms.getCreator(),
                                    smsId, sms.getThreadId(), null,
                                    Telephony.Sms.Inbox.CONTENT_URI + "/" + smsId, false,
                                    sms.isUnread(), -1, -1);

                            for (ShortSms ss : personal) {
                                if (ContactsUtil.contactNameLookup(context, sender) == null) {
                                    ParseSms.setProbability(context, ss);
                                } else {    // Is a known contact
                                    ss.setPersonal(true);
                                    ss.setProbability(3.0D);
                                }
                                dbhelper.updateSmsFlagAndProbability(ss);
                                probability = ss.getProbability();
                            }
                        } catch (RuntimeException e) {
                            String logToPrint = date + " : " + sender + " " + body;
                            Log.e(TAG, "*** Exception while Parsing SMS from provider: " + logToPrint, e);
                            Log.logCrashlyticsException(e);
                        }
                    } else if(sms.isUnread()) {
                    	//to check if any smses marked read
                    	dbhelper.markSMSUnreadPersonalReceived(Telephony.Sms.Inbox.CONTENT_URI + ""
                    			+ "/" + smsId, body);
                    	probability = Double.MIN_VALUE;
                    } else {
                        duplicateTotalSmses ++;
                        WalnutApp.broadcastProgressForDuplicate(localBroadcastManager,
                                duplicateTotalSmses);
                        probability = Double.MIN_VALUE;
                    }
                } else {
                    ShortSms duplicateObj;
                    // Blacklisted bodies are matched by sender and time and get their stored body
                    // rewritten; other bodies are matched by body and time.
                    if(ParseSms.isBlackListed(WalnutService.this, body, false)) {
                        duplicateObj = dbhelper.isDuplicateOTPReceived(sender, date.getTime());
                        if(duplicateObj != null) {
                            duplicateObj.setBody(body);
                            dbhelper.updateSmsBody(duplicateObj);
                        }
                    } else {
                        duplicateObj = dbhelper.isDuplicateReceived(body, date.getTime());
                    }

                    if (duplicateObj == null) {
                        probability = Double.MIN_VALUE;
                        try {
                            ArrayList<ShortSms> smsObjArray;
                            smsObjArray = ParseSms.Parse(WalnutService.this, sender, body,
                                    date, true);
                            if (smsObjArray == null || smsObjArray.isEmpty()) {
                                probability = Double.MIN_VALUE;
                            } else {
                                for (ShortSms smsObj : smsObjArray) {
                                    if (smsObj == null) {
                                        continue;
                                    }
                                    smsObj.setUri(Telephony.Sms.Inbox.CONTENT_URI + "/" + smsId);
                                    smsObj.setUnread(sms.isUnread());
                                    smsObj.setSmsId(smsId);
                                    smsObj.setThreadId(sms.getThreadId());
                                    smsObj.setCreator(sms.getCreator());
                                    if (smsObj.getCategory() == null) {
                                        smsObj.setCategories(smsObj.getNumber(), "Messages");
                                    }
                                    // Stored as not fresh, so no analytics are sent, and any
                                    // missed-balance record is flagged as not fresh.
                                    storeToDB(smsObj, null, false);
                                    probability = smsObj.getProbability();
                                }
                            }
                        } catch (RuntimeException e) {
                            String logToPrint = date + " : " + sender + " " + body;
                            Log.e(TAG, "*** Exception while Parsing SMS from provider: " + logToPrint, e);
                            Log.logCrashlyticsException(e);
                        }
                    } else {
                        boolean itemsToUpdate = false;

                        // A message already known only gets a missing URI or thread id filled in
                        // and its unread state synced.
                        if (TextUtils.isEmpty(duplicateObj.getUri())) {
                            duplicateObj.setUri(Telephony.Sms.Inbox.CONTENT_URI + "/" + smsId);
                            itemsToUpdate = true;
                        }
                        if (duplicateObj.getThreadId() <= 0) {
                            duplicateObj.setThreadId(sms.getThreadId());
                            itemsToUpdate = true;
                        }
                        if (sms.isUnread() != duplicateObj.isUnread()) {
                            duplicateObj.setUnread(sms.isUnread());
                            itemsToUpdate = true;
                        }
                        if (itemsToUpdate) {
                            dbhelper.updateSmsUriThreadIdAndFlags(duplicateObj);
                        }
                        probability = Double.MIN_VALUE;
                    }
                }
                fetched++;
                // progress includes the counts from the Walnut DB prioritization
                if(probability != Double.MIN_VALUE) {
                    if(probability >= priorityThreshold) {
                        priorityCount++;
                        WalnutApp.broadcastProgressForReceived(localBroadcastManager,
                                priorityCount + walnutDbPriorityCount,
                                priorityCount + walnutDbPriorityCount + lowPriorityCount + walnutDbLowPriorityCount
                                        + spamCount + walnutDbSpamCount, 2);
                    } else if(probability >= spamThreshold) {
                        lowPriorityCount++;
                        WalnutApp.broadcastProgressForReceived(localBroadcastManager,
                                lowPriorityCount + walnutDbLowPriorityCount,
                                priorityCount + walnutDbPriorityCount + lowPriorityCount + walnutDbLowPriorityCount
                                        + spamCount + walnutDbSpamCount, 1);
                    } else {
                        spamCount++;
                        WalnutApp.broadcastProgressForReceived(localBroadcastManager,
                                spamCount + walnutDbSpamCount,
                                priorityCount + walnutDbPriorityCount + lowPriorityCount + walnutDbLowPriorityCount
                                        + spamCount + walnutDbSpamCount, 0);
                    }
                }

                if((fetched % 100) == 0) {
                    // stop early unless this is the default SMS app
                    if(!SmsUtil.isDefaultSmsApp(context)) {
                        break;
                    }
                }
            }

            // totalSmses is the cursor's row count, which includes duplicates and skipped rows.
            sp.edit().putInt("Pref-ReceivedPrioritySmsCnt", priorityCount)
                    .putInt("Pref-ReceivedLowPrioritySmsCnt", lowPriorityCount)
                    .putInt("Pref-ReceivedSpamSmsCnt", spamCount)
                    .putInt("Pref-ReceivedTotalSmsCnt", totalSmses)
                    .putInt("Pref-ReceivedDuplicateTotalSmsCnt",
                            duplicateTotalSmses)
                    .putInt("Pref-ReceivedSmsPrioritized", 2)
                    .putLong("Pref-ReadReceivedSmsLastTime", lastDate).apply();
            WalnutApp.broadcastFinishReceived(localBroadcastManager);
            if(isStopForegroundService) {
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount--;
                    if (mForegroundServiceCount == 0) {
                        stopForeground(true);
                    }
                }
            }

            Log.e(TAG, "----- END Received Sms ----- ");
            service.stopSelf(startid);
        }

		/**
		 * Scores sent SMS, newest first. Each new one is parsed and stored as outgoing, read and
		 * scored 3.0, and every account written to is then passed to
		 * updatePrioritySmsProbabilityOfAccount with 3.0. The newest sent time becomes
		 * Pref-SentSmsLastScanTime for the delta reader. The stage ends by replacing or cancelling
		 * cleaning notification 54325 and creating the inbox shortcut.
		 */
		private void handleReadSentSmsDataAction(int startId, Intent intent) {
			Log.e(TAG, "----- START Send Sms -----1 ");
			boolean stopForegroundSent = intent.getBooleanExtra("StopForeground", false);

			// 1 - prioritization in progress, 2 - prioritization completed
			int prioritizeSentFlag = sp.getInt("Pref-SentSmsPrioritized", 0);
			if (prioritizeSentFlag == 1) {
				if (stopForegroundSent) {
					synchronized (mFSCountLockObj) {
						mForegroundServiceCount--;
						if (mForegroundServiceCount == 0) {
							stopForeground(true);
						}
					}
				}
				service.stopSelf(startId);
				Log.e(TAG, "----- END Send Sms -----1 ");
				return;
			}

			sp.edit().putInt("Pref-SentSmsPrioritized", 1).apply();

			ArrayList<Integer> accIdList = new ArrayList<>();
			Cursor cur = null;
			Date smsDate;
			int impCount = 0, unImpCount = 0, spamCount = 0, totalDupSmsCount = 0;
			boolean dateNotPresent = false;

			boolean creatorPresent = isCreatorColumnPresent();
			String[] PROJ = new String[]{Telephony.Sms._ID,
					Telephony.Sms.BODY, Telephony.Sms.ADDRESS,
					Telephony.Sms.DATE_SENT, Telephony.Sms.DATE,
					Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID,
					"case when " + Telephony.Sms.DATE_SENT + " IS NOT 0 then " + Telephony.Sms.DATE_SENT + " else "
							+ Telephony.Sms.DATE + " END as dateSent"};

			try {
				try{
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, PROJ, null, null, "dateSent DESC");
				}catch(SQLiteException e){
					// Retry without the date_sent column
					PROJ = new String[]{Telephony.Sms._ID,Telephony.Sms.BODY,
							Telephony.Sms.ADDRESS,Telephony.Sms.DATE,
							Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID};
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
							PROJ, null, null, "date DESC");
					dateNotPresent = true;
				}
			}catch (SecurityException e){//Permission to read sms was not given
				cur = null;
				WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
			}

			if (cur == null) {
				sp.edit().putInt("Pref-SentSmsPrioritized", 2).apply();
				if (stopForegroundSent) {
					synchronized (mFSCountLockObj) {
						mForegroundServiceCount--;
						if (mForegroundServiceCount == 0) {
							stopForeground(true);
						}
					}
				}
				service.stopSelf(startId);
				return;
			}

			int size = cur.getCount();
			if (cur.getCount() > 0) {
				Log.i(TAG, "Parsing " + size + " SMSs");
				walnutApp.setupRules();
			}
			cur.moveToFirst();
			long smsDateTime = 0, lastScanTime= -1;
			float threshMid = ShortSms.getPriorityThreshold(context);
			float threshLow = ShortSms.getSpamThreshold(context);

			// Progress includes the stored-SMS and received stages, so the bars continue from
			// their totals.
			int walnutImpDbCount = sp.getInt("Pref-WalnutDBPrioritySmsCnt", 0) + sp.getInt("Pref-ReceivedPrioritySmsCnt", 0);
			int walnutUnImpDbCount = sp.getInt("Pref-WalnutDBLowPrioritySmsCnt", 0) + sp.getInt("Pref-ReceivedLowPrioritySmsCnt", 0);
			int walnutSpamDbCount = sp.getInt("Pref-WalnutDBSpamSmsCnt", 0) + sp.getInt("Pref-ReceivedSpamSmsCnt", 0);
			int walnutTotalDbCount = sp.getInt("Pref-WalnutDBTotalSmsCnt", 0);
			int walnutTotalReceiveCount = sp.getInt("Pref-ReceivedTotalSmsCnt", 0);
			int walnutDuplicateTotalReceiveCount = sp.getInt("Pref-ReceivedDuplicateTotalSmsCnt", 0);

			while (!cur.isAfterLast()) {
				String body = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.BODY));
				String sender = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
				int threadId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
				String smsCreator = creatorPresent ? cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.CREATOR)) : null;
				if (!dateNotPresent)
					smsDateTime = cur.getLong(cur.getColumnIndex(Telephony.Sms.DATE_SENT));

				if (dateNotPresent || smsDateTime <=0)
					smsDateTime = cur.getLong(cur.getColumnIndexOrThrow(Telephony.Sms.DATE));
				long smsId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms._ID));
				smsDate = new Date(smsDateTime);
				// With rows ordered by dateSent descending, the first row is the newest, and its
				// time is kept as the scan point.
				if(lastScanTime == -1){
					lastScanTime = smsDateTime;
				}
				double probability = Double.MIN_VALUE;
				if (TextUtils.isEmpty(sender)) {
					IllegalAccessException e = new IllegalAccessException();
					Log.e(TAG, "Sms from: " + sender + " body: " + body, e);
					Crashlytics.logException(e);
					probability = Double.MIN_VALUE;
				} else {
					if (body != null) {
						// A sender that is not a phone number, such as a contact name, is replaced
						// by its thread's number or, failing that, by the number of the first
						// contact with that name.
						if (!Util.isPhoneNo(sender)) {
							String phoneNo = dbhelper.getSenderForThreadId(threadId);
							if (phoneNo != null) {
								sender = phoneNo;
							} else {
								ArrayList<Contact> results = ContactsUtil.getContactsWithName(context, sender);
								if (results.size() > 0) {
									sender = results.get(0).contactInfo.phoneNo;
								}
							}
						}
						if (!dbhelper.isDuplicateSent(Telephony.Sms.Sent.CONTENT_URI + "/" + smsId, body)) {
							try {
								String smsUri = Telephony.Sms.Sent.CONTENT_URI + "/" + smsId;
								ArrayList<ShortSms> result = parseAndStoreToDB(sender, body, smsDate, smsCreator, smsId, threadId, null, smsUri, false, false, -1, -1);
								for (ShortSms parsedSms : result) {
									parsedSms.setThreadId(threadId);

									parsedSms.setOutgoing(true);
									parsedSms.setProbability(3.0);
									parsedSms.setUnread(false);
									dbhelper.updateSmsProbabilityUriDateAndFlags(parsedSms);
									probability = parsedSms.getProbability();
									if (!accIdList.contains(parsedSms.getAccountId())) {
										accIdList.add(parsedSms.getAccountId());
									}
								}
							} catch (RuntimeException e) {
								String msg = "*** Exception while Parsing SMS from provider: " + smsDate + " : " + sender + " " + body;
								Log.e(TAG, msg, e);
								Log.logCrashlyticsException(e);
							}
						}else{
							totalDupSmsCount++;
							WalnutApp.broadcastProgressForDuplicate(localBroadcastManager, walnutDuplicateTotalReceiveCount + totalDupSmsCount);
						}
					}
				}
				cur.moveToNext();

				if (probability != Double.MIN_VALUE) {
					if (probability >= threshMid) {
						impCount++;
						WalnutApp.broadcastProgressForSentSms(localBroadcastManager, walnutImpDbCount + impCount, walnutImpDbCount + impCount + walnutUnImpDbCount + unImpCount + walnutSpamDbCount + spamCount, 2);
					} else if (probability >= threshLow) {
						unImpCount++;
						WalnutApp.broadcastProgressForSentSms(localBroadcastManager, walnutUnImpDbCount + unImpCount, walnutImpDbCount + impCount + walnutUnImpDbCount + unImpCount + walnutSpamDbCount + spamCount, 1);
					} else {
						spamCount++;
						WalnutApp.broadcastProgressForSentSms(localBroadcastManager, walnutSpamDbCount + spamCount, walnutImpDbCount + impCount + walnutUnImpDbCount + unImpCount + walnutSpamDbCount + spamCount, 0);
					}
				}
			}
			// Saved even if no rows were stored; -1 when the sent box was empty.
			sp.edit().putLong("Pref-SentSmsLastScanTime", lastScanTime).apply();
			cur.close();

			// Each account the user wrote to is updated with 3.0, with a flag telling whether its
			// type is 98.
			for (int accountId : accIdList) {
				Account acc = dbhelper.getAccountById(accountId);
				boolean isWalnutKR = false;
				if(acc!=null && acc.getType() == 98){
					isWalnutKR = true;
				}
				dbhelper.updatePrioritySmsProbabilityOfAccount(context, accountId, 3.0, isWalnutKR);
			}

			sp.edit()
					.putInt("Pref-SentPrioritySmsCnt", impCount)
					.putInt("Pref-SentLowPrioritySmsCnt", unImpCount)
					.putInt("Pref-SentSpamSmsCnt", spamCount)
					.putInt("Pref-SentTotalSmsCnt", size)
					.putInt("Pref-SentDuplicateTotalSmsCnt", totalDupSmsCount)
					.putInt("Pref-SentSmsPrioritized", 2)
					.apply();

			if (stopForegroundSent) {
				synchronized (mFSCountLockObj) {
					mForegroundServiceCount--;
					if (mForegroundServiceCount == 0) {
						stopForeground(true);
					}
				}
			}
			WalnutApp.broadcastFinishSent(localBroadcastManager);

			// As default SMS app, the result notification replaces the cleaning one under id 54325
			// and the cleaning stats are logged once. Otherwise the cleaning notification is
			// removed.
			if(SmsUtil.isDefaultSmsApp(context)) {
				showCleaningSmsInboxFinishNotification(context);
				logCleanSMSFirebaseEvents();
			}else {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(54325);
			}

			createInboxAppShortcut(context);

			Log.e(TAG, "----- END Send Sms ----- ");
			service.stopSelf(startId);
		}
		/**
		 * Reads sent SMS after Pref-SentSmsLastScanTime, only as default app and with the sent
		 * stage complete. Each new one is stored as outgoing with score 3.0. The scan point
		 * advances to the last row's time, and a broadcast follows only when something was stored.
		 */
		private void handleReadDeltaSentSmsData() {
			Log.e(TAG, "----- handleReadDeltaSentSmsData ----- default: " + SmsUtil.isDefaultSmsApp(WalnutApp.getInstance()) +" prioritized : " + sp.getInt("Pref-SentSmsPrioritized", 0));
			boolean isDefaultApp = SmsUtil.isDefaultSmsApp(WalnutApp.getInstance());
			if(!isDefaultApp || sp.getInt("Pref-SentSmsPrioritized", 0) != 2)
				return;

			long lastScanTime = sp.getLong("Pref-SentSmsLastScanTime", 0);
			boolean creatorPresent = isCreatorColumnPresent();

			Log.e(TAG, "lastScanTime  :: " + lastScanTime);
			String selection = "dateSent > " + lastScanTime;
			String[] selectionArgs =  {String.valueOf(lastScanTime)};
			String[] projection = new String[]{Telephony.Sms._ID,
					Telephony.Sms.BODY, Telephony.Sms.ADDRESS,
					Telephony.Sms.DATE_SENT, Telephony.Sms.DATE,
					Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID,
					"case when " + Telephony.Sms.DATE_SENT + " IS NOT 0 then " + Telephony.Sms.DATE_SENT + " else "
							+ Telephony.Sms.DATE + " END as dateSent"};

			boolean dateNotPresent = false;

			Cursor cur = null;
			try {
				try{
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, projection, selection, null, "dateSent ASC");
				}catch(SQLiteException e){
					// Retry without the date_sent column
					projection = new String[]{Telephony.Sms._ID,
							Telephony.Sms.BODY, Telephony.Sms.ADDRESS,
							Telephony.Sms.DATE,
							Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID};

					// The fallback query binds the time as an argument, while the first query
					// builds it into the selection text.
					selection = Telephony.Sms.DATE + " > ? ";
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, projection, selection, selectionArgs, "date ASC");
					dateNotPresent = true;
				}
			}catch (SecurityException e){//Permission to read sms was not given
				cur = null;
				WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
			}

			Log.i(TAG, "lastScanTime :: date not present  :: "+ dateNotPresent);

			if (cur==null){
				return;
			}

			long smsDateTime = 0;
			cur.moveToFirst();
			boolean isScanDone = false;
			while (!cur.isAfterLast()) {
				String body = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.BODY));
				String sender = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
				String smsCreator = creatorPresent ? cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.CREATOR)) : null;
				int threadId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));

				if (!dateNotPresent)
					smsDateTime = cur.getLong(cur.getColumnIndex(Telephony.Sms.DATE_SENT));

				if (dateNotPresent || smsDateTime <=0)
					smsDateTime = cur.getLong(cur.getColumnIndexOrThrow(Telephony.Sms.DATE));

				Log.i(TAG, "lastScanTime :: smsDate  :: " + smsDateTime );

				long smsId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms._ID));
				Date smsDate = new Date(smsDateTime);
				if (TextUtils.isEmpty(sender)) {
					IllegalAccessException e = new IllegalAccessException();
					Log.e(TAG, "Sms from: " + sender + " body: " + body, e);
					Crashlytics.logException(e);
				} else {
					if (body != null) {
						if (!Util.isPhoneNo(sender)) {
							String phoneNo = dbhelper.getSenderForThreadId(threadId);
							if (phoneNo != null) {
								sender = phoneNo;
							} else {
								ArrayList<Contact> results = ContactsUtil.getContactsWithName(context, sender);
								if (results.size() > 0) {
									sender = results.get(0).contactInfo.phoneNo;
								}
							}
						}
						if (!dbhelper.isDuplicateSent(Telephony.Sms.Sent.CONTENT_URI + "/" + smsId, body)) {
							try {
								String smsUri = Telephony.Sms.Sent.CONTENT_URI + "/" + smsId;
								ArrayList<ShortSms> result = parseAndStoreToDB(sender, body, smsDate, smsCreator, smsId, threadId, null, smsUri, false, false, -1, -1);
								for (ShortSms parsedSms : result) {
									parsedSms.setThreadId(threadId);
									parsedSms.setOutgoing(true);
									parsedSms.setProbability(3.0);
									parsedSms.setUnread(false);
									dbhelper.updateSmsProbabilityUriDateAndFlags(parsedSms);
								}
								isScanDone = true;
							} catch (RuntimeException e) {
								String msg = "*** Exception while Parsing SMS from provider: " + smsDate + " : " + sender + " " + body;
								Log.e(TAG, msg, e);
								Log.logCrashlyticsException(e);
							}
						}
					}
				}
				cur.moveToNext();

				// Ascending order makes the last row the newest, so lastScanTime ends at the
				// newest sent time. With no rows it stays unchanged.
				lastScanTime = smsDateTime;
			}
			cur.close();
			sp.edit().putLong("Pref-SentSmsLastScanTime", lastScanTime).apply();
			if(isScanDone)
				WalnutApp.broadcastFinishSentScan(localBroadcastManager);

			Log.e(TAG, "----- handleReadDeltaSentSmsData end ----- ");
		}

		private void createInboxAppShortcut(Context context) {
			Util.createInboxAppShortcut(context, false);
		}

		/**
		 * Logs the combined cleaning stats only once, since the preference then turns false. The
		 * elapsed time is the seconds since assignProbabilities stored Pref-CleanSmsParseTime.
		 */
		private void logCleanSMSFirebaseEvents() {
			boolean logCleanSmsStats = sp.getBoolean("Pref-LogCleanSmaStats", true);
			if(logCleanSmsStats) {
				sp.edit().putBoolean("Pref-LogCleanSmaStats", false).apply();
				int spamCount = sp.getInt("Pref-WalnutDBSpamSmsCnt", 0)
						+ sp.getInt("Pref-ReceivedSpamSmsCnt", 0)
						+ sp.getInt("Pref-SentSpamSmsCnt", 0);

				int unImpCount = sp.getInt("Pref-WalnutDBLowPrioritySmsCnt", 0)
						+ sp.getInt("Pref-ReceivedLowPrioritySmsCnt", 0)
						+ sp.getInt("Pref-SentLowPrioritySmsCnt", 0);

				int impCount = sp.getInt("Pref-WalnutDBPrioritySmsCnt", 0)
						+ sp.getInt("Pref-ReceivedPrioritySmsCnt", 0)
						+ sp.getInt("Pref-SentPrioritySmsCnt", 0);

				int totalSms = impCount + unImpCount + spamCount;
				long totalParseTime = (System.currentTimeMillis() - sp.getLong("Pref-CleanSmsParseTime", 0L))/1000;
				Log.d(TAG, "totalParseTime:" + totalParseTime + " spamCount:" + spamCount + " unImpCount:" + unImpCount + " impCount:" + impCount + " totalCount: " + totalSms);
				Bundle params = new Bundle();
				params.putInt("total_count", (totalSms));
				params.putInt("spam_count", (spamCount));
				params.putInt("imp_count", (impCount));
				params.putInt("un_imp_count", (unImpCount));
				params.putLong("value", totalParseTime);
				WalnutApp.getInstance().sendFirebaseEvent("SmsCleanStats", params);
			}
		}

		private void showCleaningSmsInboxFinishNotification(Context context) {
			int spamCount = WalnutApp.getInstance().getDbHelper().getSpamCount(context, null, null);

			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("ShowTab", 0);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context, "1008")
							.setContentTitle(getString(R.string.notification_spam_sms_spam_title))
							.setContentText(spamCount + " spam messages found")
							.setSmallIcon(R.drawable.ic_notification_small)
							.setAutoCancel(true)
							.setContentIntent(contentIntent);

			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(54325, builder.build());
		}

        /**
         * Finds the unpaid statement this payment settles. Candidates come from getStatements over
         * 30 days either side of the SMS date (2,592,000,000 ms). The amount must lie between the
         * floor and the ceiling of the bill amount, so a bill of 1,499.50 accepts 1,499 to 1,500,
         * while a bill of 1,500 accepts only 1,500. The closest due date wins and is marked paid
         * now.
         */
        private Statement searchForBillPayment(Transaction transaction) {
            long TIME_WINDOW = (1000L * 60 * 60 * 24 * 30);
            ArrayList<ShortSms> overduebills = dbhelper.getStatements(null, null, new Date(transaction.getDate().getTime() - TIME_WINDOW), new Date(transaction.getDate().getTime() + TIME_WINDOW), false);
            long closestDueDateDiffMatch = 0;
            Statement statementMatch = null;
            if (overduebills != null && overduebills.size() != 0) {
                for (ShortSms billtmp : overduebills) {
                    Statement bill = (Statement) billtmp;
                    if (bill.isPaid() || (transaction.getAmount() < Math.floor(bill.getAmount()) || transaction.getAmount() > Math.ceil(bill.getAmount())))
                        continue;
                    if (closestDueDateDiffMatch == 0 || Math.abs(transaction.getDate().getTime() - bill.getDueDate().getTime()) < closestDueDateDiffMatch) {
                        closestDueDateDiffMatch = Math.abs(transaction.getDate().getTime() - bill.getDueDate().getTime());
                        statementMatch = bill;
                    }
                }

                if (statementMatch != null) {
                    Log.d(TAG, "Marking Statement id: " + statementMatch.get_id() + " as paid - txn/stmt amounts: " + transaction.getAmount() + "/" + statementMatch.getAmount() + " dueDate : " + statementMatch.getDueDate());
                    statementMatch.setPaid(true);
                    statementMatch.setPaymentDate(Calendar.getInstance().getTime());
                    dbhelper.updateStatementPaymentDateTxnAndFlags(statementMatch);
                    return statementMatch;
                }
            }
            return null;
        }

        /**
         * Shows the custom spam-warning layout. The string passed in fills the text
         * (handleNewDataAction passes the sender), and a tap opens MainActivity with
         * ActionCleanSms on the inbox tab.
         */
        private void showSpamAlertNotification(String spamCount) {
            String notification = getString(R.string.notification_spam_alert_text, spamCount);
            RemoteViews remoteView1 = new RemoteViews(context.getPackageName(), R.layout.notification_wet_shape);
            remoteView1.setTextViewText(R.id.tv_notification_wet_shape_amount, notification);

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("ActionCleanSms");
            intent.putExtra("TabName", "inbox");
            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, intent, 0);

            NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(context, "1008")
                    .setCustomContentView(remoteView1)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent1);
            NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager1.notify(54326, mBuilder1.build());
        }

        /**
         * Starts categorisation; CategoriseCallbacks reports progress and completion.
         */
        private void categoriseSpends() {
            new WalnutCategorise(context, new CategoriseCallbacks()).start(false);
        }

        /**
         * Parses inbox messages newer than prevSyncTime in date order and returns the time of the
         * last message processed. prevSyncTime 0 reads a limited window, and -1 reads everything.
         * With currentSms set, the walk stops at the first message with the same body, which is
         * left for the caller.
         */
        private long parseAllSmsFromProvider(long prevSyncTime, ShortSms currentSms) {
            // Decided before 0 is replaced below, so fresh reads (0) and full reads (-1) skip the
            // rate conversion and the similar-transaction matching.
            boolean syncAllSmses = prevSyncTime > 0;
            boolean isCreatorPresent = isCreatorColumnPresent();
            Uri SMS_INBOX = Uri.parse("content://sms/inbox");

            // Fresh read: start from the beginning of the month six months back
            if (prevSyncTime == 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // On day 15 of a month, DAY_OF_MONTH 0 moves to the last day of the previous
                // month, and six more months back gives the start of the window, at the current
                // time of day.
                calendar.set(Calendar.DAY_OF_MONTH, 0);
                calendar.add(Calendar.MONTH, -6);
                Log.d(TAG, "Fresh read from provider : reading only last 3 months data : " + calendar.getTime() + " : " + new Date(System.currentTimeMillis()));
                prevSyncTime = calendar.getTimeInMillis();
            }

            Cursor cursor = null;
            boolean dateSentWorking = true;
            try {
                try {
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date_sent", "date", "thread_id", isCreatorPresent ? "creator" : "_id", "case when date_sent IS NOT 0 then date_sent else date END as dateSent"},
                            "dateSent > " + prevSyncTime, null, "dateSent ASC");
                } catch (SQLiteException sqle) {
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date", "thread_id", isCreatorPresent ? "creator" : "_id"},
                            "date > ? ", new String[]{String.valueOf(prevSyncTime)}, "date ASC");
                    dateSentWorking = false;
                }
            } catch (SecurityException e) {
                WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
            }

            // Without a cursor, for example when SMS permission is missing, the starting time is
            // returned unchanged, so callers keep their mark.
            if (cursor == null) {
                return prevSyncTime;
            }

            int totalSmsCount = cursor.getCount();
            if (cursor.getCount() > 0) {
                Log.i(TAG, "Parsing " + totalSmsCount + " SMSs");

                walnutApp.setupRules();
            }

            cursor.moveToFirst();
            int smsCount = 0;

            boolean ignoreCurrentSms = false;
            long timeSent = prevSyncTime;
            while (!cursor.isAfterLast()) {
                // The check runs before each row, so a cancel or the match with currentSms stops
                // the walk without reading further rows.
                if (mParseCancelled || ignoreCurrentSms) {
                    break;
                }
                String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                int threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                String creator = null;
                if (isCreatorPresent)
                    creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));

                if (dateSentWorking) {
                    timeSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
                }

                if (!dateSentWorking || timeSent <= 0) {
                    Log.i(TAG, "Reading DATE Field either DATE_SENT not present or <= 0 lastRead = " + timeSent);
                    timeSent = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                }

                long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Date date = new Date(timeSent);

                if (TextUtils.isEmpty(address)) {
                    Exception e = new IllegalAccessException();
                    Log.e(TAG, "Sms from: " + address + " body: " + body, e);
                    Crashlytics.logException(e);
                } else if (body != null) {
                    Log.i(TAG, "Processing *********** " + address);

                    // A match only records the provider's creator on the incoming SMS; it is not
                    // parsed here.
                    if (currentSms != null && TextUtils.equals(body.trim(), currentSms.getBody().trim())) {
                        Log.i(TAG, "Ignoring current SMS time from broadcast [" + currentSms.getDate().getTime() + "] from db [" + date.getTime() + "]");
                        currentSms.setCreator(creator);
                        ignoreCurrentSms = true;
                    } else {
                        int processedTxnCount = 0;
                        // The duplicate check allows a one-day tolerance (86,400,000 ms) whenever
                        // the message has a time.
                        if (!dbhelper.isSmsDuplicate(address, body, date, timeSent > 0 ? (1000 * 60 * 60 * 24) : 0)) {
                            try {
                                ArrayList<ShortSms> shortSmsArrayList = parseAndStoreToDB(address, body, date, creator, id, threadId, null, Telephony.Sms.Inbox.CONTENT_URI + "/" + id, false, false, -1, -1);
                                if (shortSmsArrayList != null && !shortSmsArrayList.isEmpty()) {
                                    for (ShortSms shortSms : shortSmsArrayList) {
                                        if ((shortSms instanceof Transaction)) {
                                            if (syncAllSmses) {
                                                if (((Transaction) shortSms).isForeignCurrencyTxn()) {
                                                    ConversionRate conversionRate = dbhelper.getConversionRateForCurrency(((Transaction) shortSms).getCurrencySymbol());
                                                    if (conversionRate != null) {
                                                        ((Transaction) shortSms).setConversionRate(conversionRate.getConversionRate());
                                                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                                        double amount = ((Transaction) shortSms).getAmount() * conversionRate.getConversionRate();
                                                        ((Transaction) shortSms).setAmount(Double.valueOf(df.format(amount)));
                                                        dbhelper.updateTransactionConversionRate((Transaction) shortSms);
                                                    }
                                                }
                                                ((Transaction) shortSms).findSimilarTxnAndUpdate(context, dbhelper);
                                                processedTxnCount++;
                                            }
                                        }
                                    }
                                }
                            } catch (RuntimeException rte) {
                                String smsdate = String.valueOf(date);
                                String errorStr = "*** Exception while Parsing SMS from provider: " + smsdate + " : " + address + " " + body;
                                Log.e(TAG, errorStr, rte);
                                Log.logCrashlyticsException(rte);
                            }
                        }
                        // Advances only for messages actually considered, so a walk that stops at
                        // currentSms returns the time of the message just before it.
                        prevSyncTime = timeSent;

                        // A transaction found before the broadcast SMS means that message was not
                        // received through the broadcast; its details are logged.
                        if (currentSms != null && processedTxnCount > 0) {
                            Log.e(TAG, "Logging Missing Sms Exception For Sms from: [" + address + "] \nbody: [" + body
                                    + "] \ndate [" + date.toGMTString() + "] Time : [" + date.getTime()
                                    + "] \n\nbroadcast triggering SMS from [" + currentSms.getNumber() + "] \nbody ["
                                    + currentSms.getBody() + "] \ndate [" + currentSms.getDate().toGMTString() + "] TIME [ "
                                    + currentSms.getDate().getTime());
                        }
                    }
                }

                cursor.moveToNext();
                smsCount++;

                if (!ignoreCurrentSms)
                    WalnutApp.broadcastProgress(localBroadcastManager, smsCount + "/" + totalSmsCount);

            }

            cursor.close();

            if (timeSent == 0 && totalSmsCount != 0) {
                String msg = "SMS Parser read "+ totalSmsCount +" records and  found " + smsCount + " transactional SMSs";
                WalnutApp.broadcastToast(localBroadcastManager, msg);
            }

            return prevSyncTime;
        }

        /**
         * Range variant for mode 4. It reads inbox messages with dateSent between the bounds,
         * inclusive, and skips those isDuplicateForMissingSms finds within the range. The rest are
         * stored, recovered transactions and reminders are counted, and the totals appear in a
         * toast on the main thread.
         */
        private void parseAllSmsFromProvider(long fromTime, long toTime) {
            boolean isCreatorPresent = isCreatorColumnPresent();
            Uri SMS_INBOX = Uri.parse("content://sms/inbox");

            Cursor cursor = null;
            boolean dateSentWorking = true;
            try {
                try {
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date_sent", "date", "thread_id", isCreatorPresent ? "creator" : "_id", "case when date_sent IS NOT 0 then date_sent else date END as dateSent"},
                            "dateSent >= " + fromTime + " and dateSent <= " + toTime, null, "dateSent ASC");
                } catch (SQLiteException sqle) {
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date", "thread_id", isCreatorPresent ? "creator" : "_id"},
                            "date >= ?  and date <= ? ", new String[]{String.valueOf(fromTime), String.valueOf(toTime)}, "date ASC");
                    dateSentWorking = false;
                }
            } catch (SecurityException e) {
                WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
            }

            if (cursor == null) {
                return;
            }

            int totalSmsCount = cursor.getCount();
            if (cursor.getCount() > 0) {
                Log.i(TAG, "Parsing " + totalSmsCount + " SMSs");

                walnutApp.setupRules();
            }

            cursor.moveToFirst();
            int smsCount = 0;

            long timeSent = fromTime;
            while (!cursor.isAfterLast()) {

                String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                int threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                String creator = null;
                if (isCreatorPresent)
                    creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));

                if (dateSentWorking) {
                    timeSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
                }

                if (!dateSentWorking || timeSent <= 0) {
                    Log.i(TAG, "Reading DATE Field either DATE_SENT not present or <= 0 lastRead = " + timeSent);
                    timeSent = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                }

                long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Date date = new Date(timeSent);


                if (TextUtils.isEmpty(address)) {
                    Exception e = new IllegalAccessException();
                    Log.e(TAG, "Sms from: " + address + " body: " + body, e);
                    Crashlytics.logException(e);
                } else if (body != null) {
                    Log.i(TAG, "Processing *********** " + address);

                    // Duplicates are checked by body within the range only, with no sender or
                    // exact-time match.
                    if (!dbhelper.isDuplicateForMissingSms(body, fromTime, toTime)) {
                        try {
                            ArrayList<ShortSms> shortSmsArrayList = parseAndStoreToDB(address, body, date, creator, id, threadId, null, Telephony.Sms.Inbox.CONTENT_URI + "/" + id, false, false, -1, -1);
                            if (shortSmsArrayList != null && !shortSmsArrayList.isEmpty()) {
                                for (ShortSms shortSms : shortSmsArrayList) {
                                    if ((shortSms instanceof Transaction)) {
                                        if (((Transaction) shortSms).isForeignCurrencyTxn()) {
                                            ConversionRate conversionRate = dbhelper.getConversionRateForCurrency(((Transaction) shortSms).getCurrencySymbol());
                                            if (conversionRate != null) {
                                                ((Transaction) shortSms).setConversionRate(conversionRate.getConversionRate());
                                                DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                                double amount = ((Transaction) shortSms).getAmount() * conversionRate.getConversionRate();
                                                ((Transaction) shortSms).setAmount(Double.valueOf(df.format(amount)));
                                                dbhelper.updateTransactionConversionRate((Transaction) shortSms);
                                            }
                                        }
                                        ((Transaction) shortSms).findSimilarTxnAndUpdate(context, dbhelper);
                                        mTxnCount++;
                                    } else if (shortSms instanceof Statement || shortSms instanceof Event) {
                                        mStmtCount++;
                                    }
                                }
                            }
                        } catch (RuntimeException rte) {
                            String smsdate = String.valueOf(date);
                            String errorStr = "*** Exception while Parsing SMS from provider: " + smsdate + " : " + address + " " + body;
                            Log.e(TAG, errorStr, rte);
                            Log.logCrashlyticsException(rte);
                        }
                    }
                }

                cursor.moveToNext();
                smsCount++;

                WalnutApp.broadcastProgress(localBroadcastManager, smsCount + "/" + totalSmsCount);

            }

            cursor.close();

            // Toast needs the main thread, so the totals are posted there.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "Number of missed spends detected : " + mTxnCount + "\nNumber of missed reminders detected: " + mStmtCount, Toast.LENGTH_LONG).show();
                }
            });

        }

        /**
         * Parses one SMS and stores each result. Categorised results go through storeToDB with the
         * location and provider id. OTPs are stored only as default SMS app and otherwise just
         * returned. Other results are stored as plain messages under a sender account as default
         * SMS app, and dropped otherwise. parseTransactions is passed to storeToDB as isFreshSms,
         * and markAsRead becomes the unread flag of plain results.
         */
        private ArrayList<ShortSms> parseAndStoreToDB(String smsFrom, String smsBody, Date smsDate, String creator, long id, int threadId, Location location, String uri, boolean parseTransactions, boolean markAsRead, int subscriptionId, int simId) {
            ArrayList<ShortSms> shortSmses = ParseSms.Parse(WalnutService.this, smsFrom, smsBody, smsDate, false);

            ArrayList<ShortSms> storedShortSms = new ArrayList<>();
            if (shortSmses != null && !shortSmses.isEmpty()) {
                for (ShortSms shortSms : shortSmses) {
                    if (shortSms != null) {
                        shortSms.setUri(uri);
                        shortSms.setThreadId(threadId);
                        shortSms.setSimSlotId(subscriptionId);
                        shortSms.setSimSubscriptionId(simId);
                        shortSms.setCreator(creator);
                        // Transactions, statements and events keep the unread state the parser
                        // gave them.
                        if (!(shortSms instanceof Transaction) && !(shortSms instanceof Statement) && !(shortSms instanceof Event)) {
                            shortSms.setUnread(markAsRead);
                        }

                        if (shortSms.getCategory() != null) {
                            shortSms.setLocation(location);
                            shortSms.setSmsId(id);
                            storeToDB(shortSms, null, parseTransactions);
                            storedShortSms.add(shortSms);
                        } else if (shortSms instanceof OtpShortSms && SmsUtil.isDefaultSmsApp(context)) {
                            shortSms.setSmsId(id);
                            shortSms.setCategories(shortSms.getNumber(), "Messages");
                            storeToDB(shortSms, null, parseTransactions);
                            storedShortSms.add(shortSms);
                        } else if (shortSms instanceof OtpShortSms && !SmsUtil.isDefaultSmsApp(context)) {
                            storedShortSms.add(shortSms);
                        } else if (SmsUtil.isDefaultSmsApp(context)) {
                            if (!(shortSms instanceof PersonalSms)) {
                                // When the contact name differs from both the account's name and
                                // its display name, it is stored through setDisplayPan and
                                // updateAccountDisplayNameAndPan.
                                ContactInfo contactInfo = ContactInfo.getInstance(context, shortSms.getNumber());
                                Account sender = dbhelper.createAccount(shortSms.getNumber(), "Messages", 9);

                                if (!TextUtils.equals(contactInfo.displayName, sender.getName())) {
                                    if (!TextUtils.equals(contactInfo.displayName, sender.getDisplayName())) {
                                        sender.setDisplayPan(contactInfo.displayName);
                                        dbhelper.updateAccountDisplayNameAndPan(sender);
                                    }
                                }

                                shortSms.set_id(dbhelper.writeSmsToDb(context, sender, shortSms, false));
                                shortSms.setAccountId(sender.get_id());
                                storedShortSms.add(shortSms);
                            } else {
                                ContactInfo contactInfo = ContactInfo.getInstance(context, shortSms.getNumber());
                                Account sender;

                                // Personal results of type 98 get an account named after the
                                // contact when the sender is a phone number with a contact name.
                                // The new record also takes the account's UUID.
                                if (shortSms.getAccountType() == 98) {
                                    String personalSmsAccountName = "Messages";
                                    if (Util.isPhoneNo(shortSms.getNumber()) && !TextUtils.isEmpty(contactInfo.displayName))
                                        personalSmsAccountName = contactInfo.displayName;
                                    sender = dbhelper.createAccount(shortSms.getNumber(), "Messages", 98, personalSmsAccountName);
                                } else {
                                    sender = dbhelper.createAccount(shortSms.getNumber(), "Messages", 9);
                                }

                                if (!TextUtils.equals(contactInfo.displayName, sender.getName())) {
                                    if (!TextUtils.equals(contactInfo.displayName, sender.getDisplayName())) {
                                        sender.setDisplayPan(contactInfo.displayName);
                                        dbhelper.updateAccountDisplayNameAndPan(sender);
                                    }
                                }

                                shortSms.set_id(dbhelper.writeSmsToDb(context, sender, shortSms, false));
                                shortSms.setAccountId(sender.get_id());
                                ((PersonalSms) shortSms).accountUUID = sender.getUuid();
                                storedShortSms.add(shortSms);
                            }
                        }
                    }
                }
            }
            return storedShortSms;
        }

        /**
         * Reparses stored SMS, cancellable, broadcasting progress. Results are collected first and
         * written afterwards through storeToDB's update path, so all writes happen after the full
         * parse. Returns the date of the last SMS reached.
         */
        private long parseAllSmsFromWalnutDb(SparseArray<Transaction> txnArray, boolean flag) {
            ArrayList<ShortSms> parsedSms = new ArrayList<>();
            ArrayList<ShortSms> allSms = dbhelper.getAllSms(flag);
            int total = allSms.size();
            long lastDate = 0;
            int count = 0;
            if (allSms.size() > 0) {
                walnutApp.setupRules();
                int progress = 0;
                for (ShortSms sms : allSms) {
                    if (mParseCancelled) {
                        break;
                    }
                    lastDate = sms.getDate().getTime();
                    ArrayList<ShortSms> results = reParse(sms);
                    if (results != null && !results.isEmpty()) {
                        for (ShortSms result : results) {
                            if (result != null && result.isParsed()) {
                                parsedSms.add(result);
                            }
                        }
                    }
                    progress++;
                    WalnutApp.broadcastProgress(localBroadcastManager, progress + "/" + total);
                    count++;
                }
            }
            Log.d(TAG, "Restored " + 0 + " entries");
            for (ShortSms sms : parsedSms) {
                storeToDB(sms, sms, false);
            }
            if (total != 0) {
                String msg = "SMS Parser read " + total + " records and  found " + count + " transactional SMSs";
                WalnutApp.broadcastToast(localBroadcastManager, msg);
            }
            return lastDate;
        }

        // Parses the stored SMS again and keeps only the categorised results
        private ArrayList<ShortSms> reParse(ShortSms sms) {
            ArrayList<ShortSms> results = ParseSms.Parse(WalnutService.this, sms.getNumber(), sms.getBody(), sms.getDate(), false);
            if (results != null && !results.isEmpty()) {
                ArrayList<ShortSms> categorised = new ArrayList<>();
                for (ShortSms result : results) {
                    // Each result takes the stored row's ids, so storeToDB updates that row
                    // instead of writing a new one.
                    result.setSmsId(sms.getSmsId());
                    result.set_id(sms.get_id());
                    if (result.getCategory() != null) {
                        categorised.add(result);
                    }
                }
                if (!categorised.isEmpty()) {
                    return categorised;
                }
                return null;
            }
            return null;
        }

        private void handlePendingSMSFromProvider(ShortSms sms) {
            long lastRead = sp.getLong("Pref-LastReadSMS", -1);
            if (lastRead == -1) {
                ArrayList<ShortSms> lastSms = dbhelper.getMessagesWithQuery("Select *, MAX(_id) from walnutSms where smsFlags & 8 =0 AND smsFlags & 4 =0");
                if (lastSms.size() > 0) {
                    lastRead = lastSms.get(0).getDate().getTime();
                    sp.edit().putLong("Pref-LastReadSMS", lastRead).apply();
                    Log.i(TAG, "Read lastRead from Walnut SMS DB : " + lastRead);
                }
            }
            long parsedUpTo = parseAllSmsFromProvider(lastRead, sms);
            if (parsedUpTo > lastRead) {
                Log.i(TAG, "Parsed backlog from " + lastRead + " to " + parsedUpTo);
                sp.edit().putLong("Pref-LastReadSMS", parsedUpTo).apply();
                WalnutApp.broadcastFinish(localBroadcastManager);
                sp.edit().putBoolean("Pref-ShowBatteryOptimizeCard", true).apply();
                WalnutApp.broadcastSmsMissed(localBroadcastManager);
            }
            handleReadDeltaSentSmsData();
        }

        private boolean setupNextWeeklySummaryAlarm () {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            Calendar summaryCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
            summaryCal.setTimeInMillis(sp.getLong(getString(R.string.pref_key_weekly_summary_time), 22L));
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5013);
            if(!sp.getBoolean(getString(R.string.pref_key_weekly_summary), true)){
                am.cancel(PendingIntent.getBroadcast(WalnutService.this.context, 5013, i, PendingIntent.FLAG_UPDATE_CURRENT));
                Log.i(TAG, " ##### Summary Alarm cancelled " + 5013);
                return false;
            }
            calendar.set(Calendar.HOUR_OF_DAY, summaryCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, summaryCal.get(Calendar.MINUTE));
            int day = Calendar.SUNDAY;
            long summaryType = sp.getLong("Pref-SummaryStatRemoteConfig", -1);
            if(summaryType  == 4L){
                day = Calendar.SATURDAY;
            }
            calendar.set(Calendar.DAY_OF_WEEK, day);
            if(calendar.getTimeInMillis()<System.currentTimeMillis()){
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
                calendar.set(Calendar.DAY_OF_WEEK, day);
            }
            Log.i(TAG, " ##### Weekly Summary Alarm set " + 5013 + " for : " + calendar.getTime());
            Log.i(TAG, "WEEKLY SUMMARY::before weekly summary at  : " + calendar.getTime());
            calendar.add(Calendar.SECOND, Util.getRandomSecondsForSummary(sp));
            Log.i(TAG, "WEEKLY SUMMARY::setup weekly summary at  : " + calendar.getTime());

            PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5013, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC, calendar.getTime().getTime(), pi);
            return true;
        }

        private boolean setupNextSummaryAlarm() {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            Calendar summaryCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
            summaryCal.setTimeInMillis(sp.getLong(getString(R.string.pref_key_daily_summary_time), 22L));
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5006);
            if(!sp.getBoolean(getString(R.string.pref_key_daily_summary), false)){
                am.cancel(PendingIntent.getBroadcast(WalnutService.this.context, 5006, i, PendingIntent.FLAG_UPDATE_CURRENT));
                Log.i(TAG, " ##### Summary Alarm cancelled " + 5006);
                return false;
            }
            Log.i(TAG, " ##### Summary duration daily");

            Log.d(TAG, "#### DAY: " + summaryCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.HOUR_OF_DAY, summaryCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, summaryCal.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if(calendar.getTimeInMillis()<System.currentTimeMillis()) {
                Log.i(TAG, " ##### Adding a day to Summary Alarm");
                calendar.add(Calendar.DATE, 1);
            }
            Log.i(TAG, "DAILY SUMMARY:: before at  : " + calendar.getTime());
            calendar.add(Calendar.SECOND, Util.getRandomSecondsForSummary(sp));
            Log.i(TAG, "DAILY SUMMARY::setup daily summary at  : " + calendar.getTime());
            Log.i(TAG, " ##### Daily Summary Alarm set " +  5006 + " for : " + calendar.getTime());

            PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5006, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC, calendar.getTime().getTime(), pi);
            return true;

        }

        private boolean setupNextBillAlarm () {

            int alert_hours = sp.getInt(getString(R.string.pref_bill_time), 2);
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.set(Calendar.HOUR_OF_DAY, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);

            Calendar todayCalendar = Calendar.getInstance();

            ArrayList<ShortSms> statements = dbhelper.getStatementsIncludeDeleted(null, null, calendarToday.getTime(), null, true);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5004);
            if(statements!=null && statements.size()>0){
                Calendar calendar = null;
                for(ShortSms s : statements){
                    Statement st = (Statement) s;
                    if(st.getStmtType() == 6 || st.getStmtType() == 5) {
                        continue;
                    }
                    Log.d(TAG, "Bill - " + st.getCategory() + ":" + st.getDueDate());
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTime(st.getDueDate());
                    calendar1.set(Calendar.HOUR_OF_DAY, 9);
                    calendar1.set(Calendar.MINUTE, 0);
                    calendar1.set(Calendar.SECOND, 0);
                    calendar1.set(Calendar.MILLISECOND, 0);
                    if(calendar1.before(todayCalendar)){
                        continue;
                    }
                    calendar1.add(Calendar.DATE, -alert_hours);
                    if(!calendar1.after(todayCalendar)){
                        calendar1.add(Calendar.DATE, alert_hours);
                        Log.d(TAG, "Actual bill reminder for " + st.getCategory() + ":" + calendar1.getTime());
                    }
                    else {
                        Log.d(TAG, "Early bill reminder for " + st.getCategory() + ":" + calendar1.getTime());
                    }
                    if(calendar==null){
                        calendar = calendar1;
                    }
                    else {
                        if(calendar1.before(calendar)){
                            calendar = calendar1;
                        }
                    }
                }
                if(calendar!=null) {
                    PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5004, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.set(AlarmManager.RTC, calendar.getTime().getTime(), pi);
                    Log.i(TAG, " ##### Bill Alarm set " + 5004 + " for : " + calendar.getTime());
                    return true;
                }
            }
            Log.i(TAG, " ##### No Bill Alarm set " +  5004);
            return false;
        }

        private boolean setupNextLOCBillAlarm () {

            int alert_hours = sp.getInt(getString(R.string.pref_bill_time), 2);
            Calendar calendarToday = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfDay(calendarToday);
            Calendar toCalendar = Calendar.getInstance();
            toCalendar.add(Calendar.DAY_OF_YEAR, 60);
            Util.DateTimeUtil.setTimeToEndofDay(toCalendar);

            ArrayList<LoanDrawDown> loanDrawDowns = dbhelper.getSuccessfulDrawDown(calendarToday.getTime(), toCalendar.getTime(), true);

            if(loanDrawDowns.size() == 0){
                return false;
            }

            Calendar calendar = null;
            Calendar todayCalendar = Calendar.getInstance();
            for(LoanDrawDown loanDD : loanDrawDowns){
                if(loanDD.getLoanEmiList() == null || loanDD.getLoanEmiList().isEmpty())
                    continue;
                // Reminder is based on the first EMI in the list
                LoanEMI loanEMI = loanDD.getLoanEmiList().get(0);
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(loanEMI.getDueDate());
                calendar1.set(Calendar.HOUR_OF_DAY, 9);
                calendar1.set(Calendar.MINUTE, 0);
                calendar1.set(Calendar.SECOND, 0);
                calendar1.set(Calendar.MILLISECOND, 0);
                if(calendar1.before(todayCalendar)){
                    continue;
                }
                calendar1.add(Calendar.DATE, -alert_hours);
                if(!calendar1.after(todayCalendar)){
                    calendar1.add(Calendar.DATE, alert_hours);
                    Log.d(TAG, "Actual LOC bill reminder for " + loanDD.getName() + ":" + calendar1.getTime() + " today : " + todayCalendar.getTime());
                }
                else {
                    Log.d(TAG, "Early LOC bill reminder for " + loanDD.getName() + ":" + calendar1.getTime()+ " today : " + todayCalendar.getTime());
                }

                if(calendar==null){
                    calendar = calendar1;
                }
                else {
                    if(calendar1.before(calendar)){
                        calendar = calendar1;
                    }
                }
            }
            if(calendar!=null){
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if(am == null){
                    Log.e(TAG, "Could not get AlarmManager system service");
                    return false;
                }
                Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
                i.setAction("com.walnut.app.service.ALARM_BROADCAST");
                i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5016);
                PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5016, i, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pi);
                Log.i(TAG, " ##### LOC Bill Alarm set " + 5016 + " for : " + calendar.getTime());
                return true;
            }

            return false;
        }

        private boolean setupNextEventAlarm () {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return false;
            }
            Calendar calendarToday = Calendar.getInstance();
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");
            i.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", 5005);
            ArrayList<ShortSms> events = dbhelper.getEvents(null, null, calendarToday.getTime(), null, true);
            if(events!=null && events.size()>0){
                Event e = null;
                long triggerTime = 0;
                long now = calendarToday.getTimeInMillis();
                for(ShortSms s : events){
                    Event event = (Event) s;
                    long ts = event.getDueDate().getTime();
                    long es = event.getEventReminderTimeSpan();
                    if(es>=0) {
                        long l = ts - es;
                        if(l >= now && !event.hasNoEventTime()){
                            if(e==null || l<triggerTime){
                                e = event;
                                triggerTime = l;
                            }
                        }
                    }
                }
                if(e!=null){
                    i.putExtra("walnut.service.WALNUT_EXTRAS_EVENT_UUID", e.getEventUUID());
                    PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5005, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.set(AlarmManager.RTC, triggerTime, pi);
                    Log.i(TAG, " ##### Event Alarm set " + 5005 + " for : " + new Date(triggerTime));
                    return true;
                }
            }
            return false;
        }

        private void setupAlarmIfNotSet () {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if(am == null){
                Log.e(TAG, "Could not get AlarmManager system service");
                return;
            }
            Intent i = new Intent(WalnutService.this.context, AlarmReceiver.class);
            i.setAction("com.walnut.app.service.ALARM_BROADCAST");

            if(sp.getBoolean(getString(R.string.pref_key_daily_summary), false)){
                PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5006, i, PendingIntent.FLAG_NO_CREATE);
                if(pi == null) {
                    setupNextSummaryAlarm();
                }
            }

            PendingIntent pi = PendingIntent.getBroadcast(WalnutService.this.context, 5005, i, PendingIntent.FLAG_NO_CREATE);
            if(pi == null) {
                setupNextEventAlarm();
            }

            pi = PendingIntent.getBroadcast(WalnutService.this.context, 5004, i, PendingIntent.FLAG_NO_CREATE);
            if(pi == null) {
                setupNextBillAlarm();
            }

            pi = PendingIntent.getBroadcast(WalnutService.this.context, 5016, i, PendingIntent.FLAG_NO_CREATE);
            if(pi == null) {
                setupNextLOCBillAlarm();
            }

            if(sp.getBoolean(getString(R.string.pref_key_weekly_summary), true)){
                pi = PendingIntent.getBroadcast(WalnutService.this.context, 5013, i, PendingIntent.FLAG_NO_CREATE);
                if(pi == null) {
                    setupNextWeeklySummaryAlarm();
                }
            }
        }

        private class CategoriseCallbacks implements WalnutCategorise.WalnutCategoriseCallbacks {

            @Override
            public void onResults(WalnutCategorise categorise, boolean updated) {
                WalnutApp.broadcastReady(localBroadcastManager);
                if (updated) {
                    WalnutApp.broadcastUpdate(localBroadcastManager);
                }
                WalnutApp.requestSync(WalnutService.this);
                Log.d(TAG, "Categorization Done");
            }

            @Override
            public void onError(WalnutCategorise categorise, boolean updated, String error) {
                WalnutApp.broadcastReady(localBroadcastManager);
                if (updated) {
                    WalnutApp.broadcastUpdate(localBroadcastManager);
                }
                Log.d(TAG, "Categorization Failed");
            }

            @Override
            public void onProgress(float progress, float processed, float total, long remaining) {
                WalnutApp.broadcastBusy(localBroadcastManager, processed, total, remaining);
            }
        }

        private class AtmLocationListener implements AtmSearchApi.OnCompleteListener, WalnutLocationClient.UpdateLocationListener,
                LocationListener {

            private AtmInfo mATMInfo = null;
            private int mStartId;
            private Location mLocation = null;

            public AtmLocationListener (AtmInfo atmInfo, int startId)  {
                mATMInfo = atmInfo;
                mStartId = startId;
            }

            public void stopServiceHandler () {
                sp.edit().putBoolean("Pref-NeedsRefresh", true).apply();
                WalnutApp.broadcastUpdate(localBroadcastManager);
                WalnutService.this.stopSelf(mStartId);
            }

            public void onLocationChanged(Location location) {
                if (mLocation == null) {
                    mLocation = location;
                } else {
                    if (location != null && location.getAccuracy() <= mLocation.getAccuracy()) {
                        mLocation = location;
                    }
                }
            }

            public void onUpdatesComplete() {
                if (mLocation != null) {
                    Log.d(TAG, "onUpdatesComplete " + mLocation.getAccuracy());
                    WalnutService.this.showToast("Got the best location with accuracy " + mLocation.getAccuracy());
                }
                if (mLocation != null && mLocation.getAccuracy() < 1000) {
                    AtmInfo atmInfo = null;
                    synchronized (WalnutApp.getInstance()) {
                        atmInfo = AtmInfo.Get(sp, mATMInfo.mTxnUUID);
                        if (atmInfo != null && atmInfo.mState == 0) {
                            atmInfo.mLat = mLocation.getLatitude();
                            atmInfo.mLong = mLocation.getLongitude();
                            atmInfo.mAccuracy = mLocation.getAccuracy();
                            atmInfo.mLocationTime = System.currentTimeMillis();
                            atmInfo = AtmInfo.StoreAndGet(sp, atmInfo);
                        }
                    }
                    if (atmInfo != null) {
                        AtmSearchApi.reportATM(context, atmInfo.mTxnUUID, this);
                    } else {
                        stopServiceHandler();
                    }
                } else {
                    stopServiceHandler();
                }
            }

            public void OnComplete(int error, Object data) {
                if (error == 0) {
                    mATMInfo = (AtmInfo) data;
                    WalnutService.this.showToast("Location reported to backend ");
                }
                stopServiceHandler();
            }
        }

        /**
         * Holder class for the location and search callbacks.
         * Both callbacks are expected to be called;
         * as soon as both are done, stopSelf is called.
         */
        private class LocAndSearchCallbacks implements HybridMerchantSearch.WalnutSearchCallbacks, LocationListener {
            Transaction txn;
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
                if (done) {
                    stopSelf(startId);
                } else {
                    done = true;
                }
            }

            @Override
            public void onResults(HybridMerchantSearch hybridMerchantSearch, Transaction txn, ArrayList<LocalMerchant> merchants) {
                String text = "";
                if (hybridMerchantSearch.isDummy()) {
                    text = "local-";
                }
                if (merchants != null) {
                    if (merchants.size() == 1) {
                        LocalMerchant merchant = merchants.get(0);
                        Log.i(TAG, "Found unique, applying result");
                        text += merchant.source;
                        boolean isType18 = txn.getTxnType() == 18;
                        txn.updateFromMerchant(dbhelper, merchant, isType18, hybridMerchantSearch.isOverridePos());
                        sp.edit().putLong("Pref-LastCategorisedTxn", txn.get_id()).apply();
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
                finishCheckin(text);
            }

            @Override
            public void onError(HybridMerchantSearch hybridMerchantSearch, Transaction txn, String error) {
                Log.i(TAG, "Error : " + error);
                if (hybridMerchantSearch.isDummy()) {
                    finishCheckin("local-Error");
                }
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
                        .setSmallIcon(R.drawable.ic_walnut_notification_white)
                        .setAutoCancel(true);
                Intent showWalnutPermissionsIntent = WalnutApp.getFirewallManagerIntent(context);
                sp.edit().putBoolean("Pref-MIUIInternetPermissionNotiShow", false).apply();
                if (showWalnutPermissionsIntent != null) {
                    PendingIntent pendingIntent = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(showWalnutPermissionsIntent)
                            .getPendingIntent(5014, PendingIntent.FLAG_CANCEL_CURRENT);
                    noti.setContentIntent(pendingIntent);
                    noti.addAction(R.drawable.ic_done_white_24dp, "ALLOW", pendingIntent);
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
