package com.evdevio.walnut.app.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDataCursor;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGetBackup;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutAlarmManager;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Service whose work runs as messages on a looper-backed handler. For each message, msg.arg1
 * carries the start id and msg.obj the start Intent. Each job must end in stopSelf(startId) so the
 * service can stop once its latest start request is done.
 */
public class WalnutService extends Service {
    private static final String TAG = WalnutService.class.getSimpleName();

    private SharedPreferences sp;

    private LocalBroadcastManager localBroadcastManager;
    private DBHelper dbhelper;
    private WalnutApp walnutApp;
    final Context context = this;

    /**
     * Static flags shared across instances. The parse and restore loops poll them to stop early.
     * mRestoreCancelled is cleared at the end of restoreProfile so the next restore is not aborted
     * at once.
     */
    public static boolean mParseCancelled = false;
    public static boolean mRestoreCancelled = false;

    /**
     * Guards mForegroundServiceCount. Long jobs finish on this handler while the count may be
     * touched elsewhere, so every change goes through this lock.
     */
    private final Object mFSCountLockObj = new Object();
    /**
     * Number of long jobs still holding the service in the foreground. stopForeground is called
     * only when this drops to zero, so one finishing job does not drop foreground status while
     * another is still running.
     */
    private int mForegroundServiceCount = 0;

    private class WalnutServiceHandler extends Handler {

        private final String TAG = WalnutServiceHandler.class.getSimpleName();
        private WalnutService service;

        public WalnutServiceHandler(Looper looper) {
            super(looper);
            this.service = WalnutService.this;
        }

        /**
         * Short jobs call stopSelf here. Cases 1, 2, 20, 21, 22, 26 and 29 leave it to the called
         * method, as handleReadDataAction, restoreProfile and resetSetupState do.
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
                    // A stored value of 2 is left alone. Any other value is reset to 0 before the
                    // matching job is queued again, so each of the three passes restarts from
                    // scratch.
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
                    // Quitting the looper ends this handler. Messages queued after this one are
                    // never handled.
                    getLooper().quit();
                    break;
                }
                case 29: {
                    resetSetupState(msg.arg1);
                    break;
                }
            }
        }

        /**
         * Recovers onboarding after an interrupted run. State 8 is written by restoreProfile when
         * it starts, and 14 marks parsing. A stuck 8 becomes 11, the same state a failed restore
         * leaves. A stuck 14 goes back to 0.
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
         * Mode 1 parses the SMS provider from a timestamp. Mode 2 reparses the whole internal DB.
         * Mode 3 parses only new internal rows. Mode 4 parses a calendar range. The intent must
         * carry extras, since getExtras() is dereferenced directly.
         */
        private void handleReadDataAction(int startId, Intent intent) {
            int mode = intent.getExtras().getInt("walnut.service.mode", 0);

            mParseCancelled = false;
            if (mode == 1) {
                long timestamp = intent.getExtras().getLong("walnut.service.timestamp", -1);
                // When continuing after a restore, the tables are kept so restored rows are not
                // wiped before parsing.
                if (!intent.getExtras().getBoolean("walnut.service.continueFromRestore", false)) {
                    dbhelper.cleanTables();
                }

                Log.i(TAG, "Read mode  = READ_MODE_FROM_SMS " + timestamp);
                long lastReadTimestamp = parseAllSmsFromProvider(timestamp, null);
                sp.edit().putLong("Pref-LastReadSMS", lastReadTimestamp).apply();

            } else if (mode == 2) {
                Log.i(TAG, "Read mode  = READ_MODE_FULL_INTERNAL");
                String sb = "SMS/ParsedSMS/Accounts/Txn/Stmts/Events \n" +
                        dbhelper.getSMSCount() + "/" + dbhelper.getSMSParsedCount() + "/" +
                        dbhelper.getAccountCount() + "/" +
                        dbhelper.getTxnCount() + "/" +
                        dbhelper.getStmtCount() + "/" +
                        dbhelper.getEventCount();
                // Transaction details are captured before refreshTables so parseAllSmsFromWalnutDb
                // can reapply them to the reparsed rows.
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

                // Taken before parsing so a rise in the parsed count can signal new data
                // afterwards.
                long oldSmsCount = dbhelper.getSMSParsedCount();
                String sb = "SMS/ParsedSMS/Accounts/Txn/Stmts/Events \n" +
                        dbhelper.getSMSCount() + "/" + dbhelper.getSMSParsedCount() + "/" +
                        dbhelper.getAccountCount() + "/" +
                        dbhelper.getTxnCount() + "/" +
                        dbhelper.getStmtCount() + "/" +
                        dbhelper.getEventCount();

                // Incremental parsing has no prior details to carry over, so the map passed in is
                // empty.
                SparseArray<Transaction> backup = new SparseArray<Transaction>();
                parseAllSmsFromWalnutDb(backup, true);
                long newSmsCount = dbhelper.getSMSParsedCount();

                sb = sb + "\n" + dbhelper.getSMSCount() + "/" + dbhelper.getSMSParsedCount() + "/" +
                        dbhelper.getAccountCount() + "/" +
                        dbhelper.getTxnCount() + "/" +
                        dbhelper.getStmtCount() + "/" +
                        dbhelper.getEventCount();
                Log.i(TAG, "Details: " + sb);

                if (newSmsCount > oldSmsCount) {
                    // New data has been added to DB
                    Intent piIntent = new Intent(context, MainActivity.class);
                    // Uses notification id 54323, distinct from the 54322 "All done" id, so both
                    // can be shown at once.
                    PendingIntent pi = PendingIntent.getActivity(context, 0, piIntent, 0);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, "1008")
                                    .setContentTitle("New data available")
                                    .setTicker("New data available")
                                    .setContentText("Click to view")
                                    .setSmallIcon(2131231370)
                                    .setAutoCancel(true)
                                    .setContentIntent(pi);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(54323, mBuilder.build());
                }
            } else if (mode == 4) {
                // Both extras must be present; a missing one fails at getTimeInMillis.
                Calendar startCal = (Calendar) intent.getSerializableExtra("walnut.service.startCal");
                Calendar endCal = (Calendar) intent.getSerializableExtra("walnut.service.endCal");

                Log.i(TAG, "Read mode  = READ_MODE_FROM_SMS " + "\n" +
                        "startTime = " + startCal.getTimeInMillis() + "\n" +
                        "EndTime = " + endCal.getTimeInMillis());
                parseAllSmsFromProvider(startCal.getTimeInMillis(), endCal.getTimeInMillis());
                handleReadDeltaSentSmsData();
            }
            // Completion work is skipped after a cancel. Mode 3 already gave its own notification
            // only when new data arrived.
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
                                    .setSmallIcon(2131231370)
                                    .setAutoCancel(true)
                                    .setContentIntent(pi);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(54322, mBuilder.build());
                }

                // Only a run started during onboarding parsing (state 14) completes setup. It
                // moves to 15 and seeds default categories once.
                if (sp.getInt("Pref-OnboardingState", 0) == 14) {
                    sp.edit().putInt("Pref-OnboardingState", 15).apply();
                    sp.edit().putBoolean("Pref-SetupComplete", true).apply();
                    sp.edit().putBoolean("Pref-ShouldShowTapTarget", true).apply();
                    sp.edit().putBoolean("Pref-ShowMiUiHomeCard", true).apply();
                    sp.edit().putInt("Pref-Reparse-mode", 0).apply();
                    CategoryInfo.storeDefaultCategories(context);

                    setupMiUIOppoAutoStartAlarm();

                    walnutApp.updateSummaryStatusCustomDimension(context);
                }
                WalnutApp.broadcastFinish(localBroadcastManager);
            }

            // Runs even after a cancel, so the count always drops once per finished job.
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
         * Does nothing unless the MIUI or Oppo version property is non-empty. It then sets a
         * one-shot RTC alarm 30 minutes ahead. RTC does not wake the device, so it fires at the
         * next wake after that time. The fixed request code 5017 with FLAG_UPDATE_CURRENT replaces
         * any earlier pending alarm instead of adding another.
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
            // Written first so resetSetupState can spot a restore that never finished.
            sp.edit().putInt("Pref-OnboardingState", 8).apply();
            dbhelper.cleanRestoreTimeTables();

            String restoreUuid;
            int profileVersion;
            String disabledAccounts;
            // Expected total, used only for progress text. For example, "37/120" after 37 objects
            // when 120 are expected. It is 0 when the extra is absent.
            long count = intent.getLongExtra("Count", 0);
            restoreUuid = intent.getStringExtra("uuid");
            profileVersion = intent.getIntExtra("ProfileAppVersion", 0);

            disabledAccounts = intent.getStringExtra("DisabledAccounts");

            try {
                long timestamp = 0;

                int restoreCount = 0;

                WalnutMGetBackup backup;

                WalnutMDataCursor walnutMDataCursor = new WalnutMDataCursor();
                List<String> typeList = new ArrayList<String>();
                typeList.add(Transaction.class.getSimpleName());
                typeList.add(Statement.class.getSimpleName());
                typeList.add(Event.class.getSimpleName());
                walnutMDataCursor.setOtypes(typeList);

                // An empty cursor asks for the first page. Each later page resumes from the cursor
                // the previous response returned.
                walnutMDataCursor.setCursor("");
                walnutMDataCursor.setDeviceUuid(restoreUuid);


                WalnutApp.broadcastProgressForRestore(localBroadcastManager, "0" + "/" + count);
                // Pages until the server reports no more, a cancel is seen, or a response comes
                // back without data.
                while (true) {
                    backup = WalnutApp.getInstance().getRestoreWalnutApiService().backup().get(walnutMDataCursor).execute();
                    if (backup != null && backup.getData() != null) {
                        Log.d(TAG, "Restoring data size " + backup.getData().size());
                        for (WalnutMBackupObject object : backup.getData()) {
                            if (mRestoreCancelled) {
                                // Leaves only the object loop. The cancel check after setting the
                                // cursor leaves the page loop.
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

                            // Keeps the largest timestamp any restore call returned. It is stored
                            // as the point from which later SMS reading resumes.
                            if (t > timestamp) {
                                timestamp = t;
                            }

                            restoreCount++;
                            WalnutApp.broadcastProgressForRestore(localBroadcastManager, restoreCount + "/" + count);
                        }

                        walnutMDataCursor.setCursor(backup.getCursor());
                        if (!backup.getMore() || mRestoreCancelled)
                            break;
                    } else {
                        // No backup or no data returned
                        break;
                    }
                }

                if (!mRestoreCancelled) {
                    // Commits only if the state is still 8. If another path changed it meanwhile,
                    // or it is missing (treated as 11), the result is not applied.
                    if (sp.getInt("Pref-OnboardingState", 11) == 8) {
                        if (!TextUtils.isEmpty(disabledAccounts)) {
                            dbhelper.setDisabledAccountsByUUID(disabledAccounts);
                        }
                        sp.edit().putLong("Pref-RestoreLastSmsTime", timestamp)
                                .putInt("Pref-OnboardingState", 9)
                                .putString("Pref-Device-Uuid", restoreUuid).apply();
                    }
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error restoring data from backup ", e);
                // A cancelled restore leaves the state as is. Any other failure marks it 11.
                if (!mRestoreCancelled) {
                    sp.edit().putInt("Pref-OnboardingState", 11).apply();
                }
            } catch (GoogleJsonResponseException e) {
                Log.e(TAG, "Error restoring data from backup " + e);
                if (!mRestoreCancelled) {
                    sp.edit().putInt("Pref-OnboardingState", 11).apply();
                }
            } catch (IOException e) {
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
            mRestoreCancelled = false;
        }

        /**
         * Returns per-SMS transaction details keyed by WalnutSmsId. Rows whose categories equal
         * "other" are skipped, so only non-default categories are kept.
         */
        private SparseArray<Transaction> backupData() {
            SparseArray<Transaction> array = new SparseArray<>();
            Cursor cursor = dbhelper.getTransactionCursor();
            // An empty cursor yields an empty map; the cursor is closed in both cases.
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
            // Only logs the request code, which is -1 when absent. No custom action is handled.
            int customActionReqCode = intent.getExtras().getInt("walnut.service.customActionReqCode", -1);
            intent.getExtras().getLong("walnut.service.ID", -1);
            Log.d(TAG, "Unknown Action : " + customActionReqCode);
        }
    }
}
