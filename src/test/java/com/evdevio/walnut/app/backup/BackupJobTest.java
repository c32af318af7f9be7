package com.evdevio.walnut.app.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.evdevio.walnut.app.AppBackupSecuritySettingsActivity;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 27: "Back up now" in the settings asks the sync framework for a sync; the framework binds
 * the app's sync service and runs its adapter, which sends the data to the backend; a restore on
 * a fresh install brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void backUpNowSendsTheDataToTheServerAndARestoreBringsItBack() throws Exception {
        host.completedInstall();
        ContentResolver.setMasterSyncAutomatically(true);
        WalnutApp app = host.app();
        DBHelper db = app.getDbHelper();
        Transaction txn = spend(db, 450.0, "Big Bazaar");
        // a train booking, whose message has no account
        ShortSms ticket = new ShortSms("IRCTCI", "PNR 4521367890 booked", new Date(1500000000000L));
        Event event = new Event("IRCTCI", ticket.getBody(), ticket.getDate());
        event.setEvent("Train", "4521367890", new Date(1502500000000L), 1);
        event.setSmsId(db.writeSmsToDb(app, null, ticket, false));
        db.writeEventToDb(event);

        PreferenceFragment settings = openBackupSettings();
        AppHost.clickPreference(settings, R.string.pref_backup_now);

        Account syncAccount = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
        String authority = app.getPackageName() + ".provider";
        assertTrue(ShadowContentResolver.getStatus(syncAccount, authority).syncRequests > 0);
        assertFalse(runSyncAdapter(syncAccount, authority).hasError());
        assertEquals(0, db.getTransactionBackupCount(false));

        WalnutMUserProfile profile = app.getWalnutApiService().user().get().execute().getUserProfiles().get(0);
        assertEquals("device-uuid-" + AppHost.ACCOUNT, profile.getDeviceUuid());
        assertEquals(1L, profile.getTransactionCount().longValue());

        // A fresh install on another phone restores the backed-up profile.
        db.getWritableDatabase().delete("walnutTransactions", null, null);
        db.getWritableDatabase().delete("walnutEvents", null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Pref-OnboardingState", 7).commit();
        WalnutApp.startServiceToRestoreProfile(profile.getTransactionCount(), profile.getDeviceUuid(), 417, "");
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.RESTORE_PROFILE_ACTION"));
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(app).getInt("Pref-OnboardingState", 0));

        Transaction restored = db.getTransactionByUUID(txn.getUUID());
        assertNotNull(restored);
        assertEquals(450.0, restored.getAmount(), 0.001);
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "walnutEvents"));
    }

    /**
     * With automatic backup switched off in the settings the adapter keeps new data local, and the
     * backup already on the server can then be deleted from the same screen.
     */
    @Test
    public void backupSwitchedOffSendsNothingAndTheServerBackupCanBeDeleted() throws Exception {
        host.completedInstall();
        ContentResolver.setMasterSyncAutomatically(true);
        WalnutApp app = host.app();
        DBHelper db = app.getDbHelper();
        spend(db, 450.0, "Big Bazaar");
        WalnutApp.setupSync(app);
        Account syncAccount = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
        String authority = app.getPackageName() + ".provider";
        runSyncAdapter(syncAccount, authority);

        PreferenceFragment settings = openBackupSettings();
        AppHost.clickPreference(settings, R.string.pref_backup_restore);
        AlertDialog keepCopy = (AlertDialog) ShadowDialog.getLatestDialog();
        keepCopy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The summary's backup card, the PFM setup and its transaction details read the switch here.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Pref-Backup-Restore", true));

        spend(db, 120.0, "Cafe");
        runSyncAdapter(syncAccount, authority);
        assertEquals(1, db.getTransactionBackupCount(false));
        assertEquals(1L, app.getWalnutApiService().user().get().execute().getUserProfiles().get(0).getTransactionCount().longValue());

        AppHost.clickPreference(settings, R.string.pref_delete_backup);
        Dialog delete = ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.delete_backup_delete).performClick();
        StartedServices.waitFor("the backup deleted", () -> !delete.isShowing());
        List<WalnutMUserProfile> profiles = app.getWalnutApiService().user().get().execute().getUserProfiles();
        assertTrue(String.valueOf(profiles), profiles == null || profiles.isEmpty());
    }

    /** With photos set to always back up, a transaction's photo goes to the server with the sync. */
    @Test
    public void photosSetToAlwaysAreUploadedWithTheSync() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_backup_photos_spec), app.getString(R.string.pref_backup_photos_always))
                .commit();
        DBHelper db = app.getDbHelper();
        File photo = new File(app.getFilesDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Transaction txn = spend(db, 450.0, "Big Bazaar");
        ContentValues attach = new ContentValues();
        attach.put("photo", photo.getAbsolutePath());
        db.updateTransaction(txn, attach);
        WalnutApp.setupSync(app);
        Account syncAccount = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];

        runSyncAdapter(syncAccount, app.getPackageName() + ".provider");

        assertTrue(db.getTransactionPhotosForBackup().isEmpty());
        assertEquals("receipt.png", db.getTransactionByUUID(txn.getUUID()).getTxnPhotoServerPath());
        assertNotNull(app.getWalnutApiService().file().download("receipt.png", txn.getUUID()).execute().get("data"));
    }

    static Transaction spend(DBHelper db, double amount, String pos) {
        com.evdevio.walnut.app.components.Account account = db.createAccount("HDFC Bank debit", "1234", 1, true, null);
        Date date = new Date(1500000000000L);
        Transaction txn = new Transaction("HDFCBK", "Spent Rs " + amount + " at " + pos, date);
        txn.setTransaction("1234", amount, date, pos, 1);
        txn.setTxnCategories("shopping");
        txn.setAccountId(account.get_id());
        db.writeTransactionToDb(txn);
        return txn;
    }

    static PreferenceFragment openBackupSettings() {
        Activity activity = Robolectric.buildActivity(AppBackupSecuritySettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Does what the sync framework does with a requested sync: binds the service that the
     * manifest declares for the sync adapter action and starts the sync through its binder, as
     * the system (the only caller the adapter accepts), then waits for the sync to finish.
     */
    static SyncResult runSyncAdapter(Account account, String authority) throws Exception {
        WalnutApp app = WalnutApp.getInstance();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, 0);
        Class<?> type = Class.forName(services.get(0).serviceInfo.name);
        IBinder binder = Robolectric.buildService(type.asSubclass(android.app.Service.class), bind).create().get().onBind(bind);

        CountDownLatch finished = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult syncResult) {
                    result[0] = syncResult;
                    finished.countDown();
                }
            }, authority, account, new Bundle());
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        assertTrue("sync did not finish", finished.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    /** Backup now with backup off and nothing to send turns backup on and closes its spinner. */
    @Test
    public void backUpNowWithNothingToSendClosesItsDialog() throws Exception {
        host.completedInstall();
        ContentResolver.setMasterSyncAutomatically(true);
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putBoolean("Pref-Backup-Restore", false).commit();

        PreferenceFragment settings = openBackupSettings();
        AppHost.clickPreference(settings, R.string.pref_backup_now);
        ShadowLooper.idleMainLooper();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app()).getBoolean("Pref-Backup-Restore", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
