/*
 * Builds the Backup & Security settings screen: a backup on/off switch, a Backup Now action, a
 * photo-backup network policy, deleting the server backup, and a security mode (none, hide
 * balance, whole-app lock) checked against the phone's lock screen. All state is in the default
 * SharedPreferences held in sp. The preference click listeners, onSharedPreferenceChanged,
 * setBackupRestoreSummary and onActivityResult each read and write it, and several of them also
 * enable or disable the NetworkChangeReceiver component. onCreate must inflate the preference XML
 * and run onStartMoved before any listener fires, because onStartMoved fills the preference fields
 * they all use. Security changes run in two steps: changeSecurityFeature starts a lock-screen
 * check or a settings screen, and onActivityResult stores the new mode only when that check
 * returns RESULT_OK.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.components.DisabledPreference;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.services.NetworkChangeReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

/**
 * Also listens to shared preference changes, but only the pref_backup_restore key leads to any
 * action (see onSharedPreferenceChanged).
 */
public class AppPrefBackupSecurityFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = AppPrefBackupSecurityFragment.class.getSimpleName();

    /**
     * Deep-link action set by newInstance or restored from the saved state bundle.
     * "EnablePhotoBackup" opens the photo policy dialog from onStartMoved, and "EnableAppLock"
     * opens the security selection dialog from onCreate.
     */
    private String mAction;

    private Preference mBackupNowPref;
    private SwitchPreference mBackRestorePref;
    private Preference mBackupPhotosPref;
    private Preference mSecurityPref;

    /**
     * Confirmation and progress dialog opened by Backup Now. It is dismissed and cleared when
     * backupImmediately or setBackupRestoreSummary finds nothing left to back up.
     */
    private Dialog mBackupNowDialog = null;

    /**
     * This code uses three appearance values: 0 while backup is on or after a reset, 1 when backup
     * is off and a device UUID exists without a completed restore, and 2 after a successful server
     * delete.
     */
    DisabledPreference mDeleteBackup;
    SharedPreferences sp;
    AlertDialog mDeleteBackupDialog = null;

    /**
     * Read from the "Pref-Device-Uuid" preference, only in the backup-disabled branch of
     * setBackupRestoreSummary; DeleteBackupFromServer sends it as the device to delete.
     */
    private String mDeviceUUID;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, " ------ onCreate ---------");
        super.onCreate(savedInstanceState);
        // The preference hierarchy has to be inflated first, because every findPreference call in
        // onStartMoved looks up keys from this XML.
        addPreferencesFromResource(R.xml.pref_backup_security);
        setHasOptionsMenu(true);

        // Bringing mAction back here lets a recreated fragment, for example after rotation, reopen
        // the dialog it was asked to show.
        if (savedInstanceState != null) {
            mAction = savedInstanceState.getString("action");
        }
        // Runs before the EnableAppLock check because it assigns mSecurityPref, which that check
        // passes to the listener.
        onStartMoved();
        if(TextUtils.equals(mAction, "EnableAppLock")) {
            mSecurityPrefClicked.onPreferenceClick(mSecurityPref); // Open Security Selection dialog
        }
    }

    /**
     * Registers the change listener, looks up each preference and attaches its click handler,
     * shows the stored photo policy, refreshes the backup summary, and either drops the security
     * category or syncs the security summary with the stored mode.
     */
    private void onStartMoved() {
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.registerOnSharedPreferenceChangeListener(AppPrefBackupSecurityFragment.this);

        mBackupNowPref = findPreference(getString(R.string.pref_backup_now));
        mBackupNowPref.setOnPreferenceClickListener(backupNowClickListener);

        mDeleteBackup = (DisabledPreference) findPreference(getString(R.string.pref_delete_backup));
        mDeleteBackup.setOnPreferenceClickListener(mDeleteBackupClickListener);

        mBackupPhotosPref = findPreference(getString(R.string.pref_backup_photos_spec));
        mBackupPhotosPref.setOnPreferenceClickListener(backupPhotosClickListener);
        mBackupPhotosPref.setSummary(sp.getString(getString(R.string.pref_backup_photos_spec), getString(R.string.pref_backup_photos_default_spec)));

        mBackRestorePref = (SwitchPreference)findPreference(getString(R.string.pref_backup_restore));
        // Besides setting the summary, this may force the switch off when master sync is off, and
        // it starts the one-second refresh loop while items are pending.
        setBackupRestoreSummary(mBackRestorePref);

        if(mAction!=null && mAction.equals("EnablePhotoBackup")) {
            backupPhotosClickListener.onPreferenceClick(mBackupPhotosPref);
        }

        // When the device cannot report whether a lock screen is set, the whole security category
        // is removed and mSecurityPref stays null.
        if(!Lock.doesDeviceSupportDetectingSecuritySetup()) {
            PreferenceScreen launchBackupSecurityActivity = (PreferenceScreen)findPreference(getString(R.string.preferences_backup_security));
            PreferenceCategory securityCat = (PreferenceCategory)findPreference(getString(R.string.pref_cat_security));
            launchBackupSecurityActivity.removePreference(securityCat);
        }
        else {
            mSecurityPref = findPreference(getString(R.string.pref_security));
            mSecurityPref.setOnPreferenceClickListener(mSecurityPrefClicked);
            // Without a device lock no mode can be verified, so the stored mode is reset to 0
            // (none) before the summary is chosen.
            if (!Lock.doesDeviceHaveSecuritySetup(getActivity()))
                sp.edit().putInt(getString(R.string.pref_security), 0).apply();

            // Stored values are 2 for app lock, 1 for hide balance, and anything else for none.
            if(sp.getInt(getString(R.string.pref_security), 0) ==  2) { // AppLock
                mSecurityPref.setSummary(getString(R.string.pref_security_app));
            }
            else if(sp.getInt(getString(R.string.pref_security), 0) ==  1) { //Hide Bank balance
                mSecurityPref.setSummary(getString(R.string.pref_security_balance));
            }
            else
                mSecurityPref.setSummary(getString(R.string.pref_security_none));
        }
    }

    /**
     * The action is kept in a field rather than in the arguments bundle, so only
     * onSaveInstanceState carries it across recreation.
     */
    public static AppPrefBackupSecurityFragment newInstance(String action) {
        AppPrefBackupSecurityFragment af = new AppPrefBackupSecurityFragment();
        af.mAction = action;
        return af;
    }

    /**
     * Turns global auto-sync on, then counts unsynced records and photos and decides between an
     * "Up to date" toast, a confirmation dialog, or a dialog that starts the backup at once.
     */
    private Preference.OnPreferenceClickListener backupNowClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // The calls to WalnutApp.requestSync made later go through ContentResolver, whose sync
            // adapters run automatically only while master auto-sync is on.
            if (!ContentResolver.getMasterSyncAutomatically())
                ContentResolver.setMasterSyncAutomatically(true);

            // Unsynced transactions, statements, SMS and events are summed. The same four-way sum
            // is recomputed in backupImmediately and setBackupRestoreSummary.
            long pendingModifyCnt = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false) +
                        WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false) +
                        WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false) +
                        WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);

            int photoCnt = 0;
            photoCnt = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();

            String backupPhotosStr = sp.getString(AppPrefBackupSecurityFragment.this.getString(R.string.pref_backup_photos_spec),
                AppPrefBackupSecurityFragment.this.getString(R.string.pref_backup_photos_default_spec));

            boolean showDialog = true;
            boolean startNow = false;

            // The dialog appears when backup is off, or when any record or photo is pending.
            // Example: backup on, 0 records, 0 photos gives only the toast.
            if(!sp.getBoolean(getString(R.string.pref_backup_restore), false) || pendingModifyCnt>0 || photoCnt>0) {
                //continue to show dialog
            }
            else { // nothing is modified. it is upto date!
                showDialog = false;
                Toast.makeText(getActivity(), "Up to date", Toast.LENGTH_LONG).show();
            }

            if(showDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_backup_photos_confirm, null);
                final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb_backup_dialog);
                final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_backup_dialog);
                final Button b = (Button) view.findViewById(R.id.btn_backup_dialog);

                // The backup starts at once when the photo policy is "always" or there are no
                // photos. Otherwise the progress bar is hidden and the checkbox and button ask
                // first. Example: Wi-Fi-only policy with 3 photos waits for the button.
                if (TextUtils.equals(backupPhotosStr, getString(R.string.pref_backup_photos_always)) ||
                        (photoCnt<=0)) {
                    startNow = true;
                } else {
                    pb.setVisibility(View.GONE);
                    cb.setVisibility(View.VISIBLE);
                    b.setVisibility(View.VISIBLE);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The do-not-ask flag lets backupImmediately sync when only photos are
                        // pending, and makes setBackupRestoreSummary count photos even when the
                        // policy is disable.
                        if (cb.isChecked())
                            sp.edit().putBoolean(getString(R.string.pref_backup_do_not_ask), true).apply();

                        pb.setVisibility(View.VISIBLE);
                        cb.setVisibility(View.GONE);
                        b.setVisibility(View.GONE);

                        backupImmediately();
                    }
                });
                builder.setView(view);
                // The shown dialog is kept so that a later summary refresh can dismiss it once
                // everything is synced. Touches outside the dialog do not close it.
                mBackupNowDialog = builder.show();
                mBackupNowDialog.setCanceledOnTouchOutside(false);
                // Called only after the dialog is stored, so the up-to-date branch of
                // backupImmediately can find and dismiss it.
                if (startNow)
                    backupImmediately();
            }
            return true;
        }
    };

    /**
     * When backup is off, it turns backup on through the switch. When backup is on, it requests a
     * sync only if something qualifies, and otherwise reports up to date and closes the Backup Now
     * dialog.
     */
    private void backupImmediately() {
        if(!sp.getBoolean(getString(R.string.pref_backup_restore), false)) {
            mBackupNowPref.setSummary(getString(R.string.backup_immediately));
            // Checking the switch stores pref_backup_restore, and the resulting preference-change
            // callback runs sync setup and refreshes the summary.
            mBackRestorePref.setChecked(true);
            // Clearing the restore-completed flag and resetting the delete appearance to 0 keeps
            // Delete Backup inactive while backup is on.
            sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
            mDeleteBackup.setEnabledAppearance(0);
            mBackupPhotosPref.setEnabled(true);

            // The network receiver is enabled only when the photo policy is Wi-Fi-only.
            if(TextUtils.equals(sp.getString(getString(R.string.pref_backup_photos_spec), getString(R.string.pref_backup_photos_default_spec)),
                    getString(R.string.pref_backup_photos_only_wifi)))
                enableNetworkChangeReceiver(true);
        }
        else {
            long pendingModifyCnt = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false) +
                    WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false) +
                    WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false) +
                    WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);

            int photoCnt = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();
            Log.i(TAG, "pending " + pendingModifyCnt + " photoCnt " + photoCnt);

            // Pending records always trigger a sync. Pending photos alone trigger one only when
            // do-not-ask is set. Example: 0 records, 2 photos, flag unset gives the "Up to date"
            // branch.
            if (pendingModifyCnt > 0) {
                WalnutApp.setupSync(getActivity());
                WalnutApp.requestSync(getActivity());
                setBackupRestoreSummary(mBackRestorePref);
                mBackupNowPref.setSummary(getString(R.string.backup_immediately));
            } else if (photoCnt > 0 && sp.getBoolean(getString(R.string.pref_backup_do_not_ask), false) == true) {
                WalnutApp.setupSync(getActivity());
                WalnutApp.requestSync(getActivity());
                setBackupRestoreSummary(mBackRestorePref);
                mBackupNowPref.setSummary(getString(R.string.backup_immediately));
            } else { // nothing is modified. it is upto date!
                Toast.makeText(getActivity(), "Up to date", Toast.LENGTH_LONG).show();
                if (mBackupNowDialog != null) {
                    mBackupNowDialog.dismiss();
                    mBackupNowDialog = null;
                }
            }
        }
    }

    /**
     * Shows the photo policy choices with the stored policy preselected. Picking one stores it,
     * refreshes the backup summary and sets the network receiver to match.
     */
    private Preference.OnPreferenceClickListener backupPhotosClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            final String[] backupPhotosValues = getResources().getStringArray(R.array.pref_backup_photos_values);
            String defPref = sp.getString(getString(R.string.pref_backup_photos_spec), getString(R.string.pref_backup_photos_default_spec));
            // Defaults to the second entry when the stored value matches no entry in the array,
            // for example a value that is not in the current array.
            int position = 1;
            for (int i = 0; i < backupPhotosValues.length; i++) {
                if (TextUtils.equals(defPref, backupPhotosValues[i])) {
                    position = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)

                    .setTitle(getString(R.string.backup_photos_from))
                    .setNegativeButton(getString(R.string.cancel_text), null)
                    .setSingleChoiceItems(backupPhotosValues, position, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBackupPhotosPref.setSummary(backupPhotosValues[which]);
                            sp.edit().putString(getString(R.string.pref_backup_photos_spec), backupPhotosValues[which].toString()).apply();
                            dialog.dismiss();
                            // The summary is refreshed because the photo policy decides whether
                            // photos count toward the pending total in setBackupRestoreSummary.
                            setBackupRestoreSummary(mBackRestorePref);

                            // This runs whether or not backup is on: Wi-Fi-only enables the
                            // receiver and every other policy disables it.
                            if(TextUtils.equals(backupPhotosValues[which], getString(R.string.pref_backup_photos_only_wifi)))
                                enableNetworkChangeReceiver(true);
                            else
                                enableNetworkChangeReceiver(false);
                        }
                    });
            builder.create();
            builder.show();
            return true;
        }
    };

    /**
     * Only the backup switch key is handled. The isAdded guard matters because getString and
     * getActivity need an attached fragment, and the listener stays registered on the app-wide
     * preferences until onStop.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {

        if(!isAdded()) return;

        if (key.equals(getString(R.string.pref_backup_restore))) {

            boolean isSyncEnabledFromSettings = ContentResolver.getMasterSyncAutomatically();

            // Backup was just turned on while master auto-sync is off: the user is asked to enable
            // auto-sync, and Cancel puts the switch back off.
            if (isSyncEnabledFromSettings == false && sp.getBoolean(getString(R.string.pref_backup_restore), false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                builder.setTitle(getActivity().getString(R.string.auto_sync_dialog_title))
                        .setMessage(getActivity().getString(R.string.enable_auto_sync_dialog))
                        .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContentResolver.setMasterSyncAutomatically(true);

                                mBackRestorePref.setChecked(true);
                                sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
                                mDeleteBackup.setEnabledAppearance(0);

                                setBackupRestoreSummary(mBackRestorePref);
                                if(TextUtils.equals(sp.getString(getString(R.string.pref_backup_photos_spec), getString(R.string.pref_backup_photos_default_spec)),
                                        getString(R.string.pref_backup_photos_only_wifi)))
                                    enableNetworkChangeReceiver(true);
                                mBackupPhotosPref.setEnabled(true);
                            }
                        })
                        .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Unchecking stores false and re-enters this method. With sync off
                                // and backup off, neither dialog branch matches and the else
                                // branch does nothing, so no dialog loops.
                                mBackRestorePref.setChecked(false);

                                enableNetworkChangeReceiver(false);
                                mBackupPhotosPref.setEnabled(false);
                            }
                        });
                builder.show();
            } else if (isSyncEnabledFromSettings == true && !sp.getBoolean(getString(R.string.pref_backup_restore), false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                builder.setTitle(R.string.copy_backup_dialog_title)
                        .setMessage(R.string.copy_backup_dialog_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mBackRestorePref.setChecked(false);

                                enableNetworkChangeReceiver(false);
                                mBackupPhotosPref.setEnabled(false);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Re-checking stores true and re-enters this method with sync on
                                // and backup on. That reaches the final else branch, which again
                                // enables photo backup.
                                mBackRestorePref.setChecked(true);
                                sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
                                mDeleteBackup.setEnabledAppearance(0);

                                if(TextUtils.equals(sp.getString(getString(R.string.pref_backup_photos_spec), getString(R.string.pref_backup_photos_default_spec)),
                                        getString(R.string.pref_backup_photos_only_wifi)))
                                    enableNetworkChangeReceiver(true);
                                mBackupPhotosPref.setEnabled(true);
                            }
                        });
                builder.show();
            } else {
                // Sync setting and switch agree. Only the backup-on case needs extra work here;
                // backup off with sync off is handled by setBackupRestoreSummary below.
                if(sp.getBoolean(getString(R.string.pref_backup_restore), false)) {
                    if(TextUtils.equals(sp.getString(getString(R.string.pref_backup_photos_spec), getString(R.string.pref_backup_photos_default_spec)),
                            getString(R.string.pref_backup_photos_only_wifi)))
                        enableNetworkChangeReceiver(true);
                    mBackupPhotosPref.setEnabled(true);
                }
            }

                // This runs on every change to the key, including while one of the dialogs above
                // is still waiting for an answer.
                WalnutApp.setupSync(getActivity());
                WalnutApp.requestSync(getActivity());
            setBackupRestoreSummary(mBackRestorePref);
        }
    }

    @Override
    public void onStart()
    {
        Log.i(TAG, " ------ onStart ---------");
        super.onStart();
        // onStop unregisters the listener, so it is registered again here. The registration in
        // onStartMoved runs only once, from onCreate.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        Log.i(TAG, " ------ onStop ---------");
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, " ------ onResume ---------");
        super.onResume();
        ((AppBackupSecuritySettingsActivity)getActivity()).onSectionAttached("Backup & Security");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, " ------ onActivityCreated ---------");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the action means a recreated fragment repeats it in onCreate, for example
        // reopening the security dialog after rotation.
        if(mAction != null)
            outState.putString("action", mAction);
    }

    /**
     * Settings screen chosen by showDialogToEnablePinPattern and launched by that dialog's Enable
     * button.
     */
    private Intent mSettingsSecurityIntent = null;
    /**
     * Computes the pending total, forces backup off when master sync is off, then picks one
     * summary: disabled from settings, disabled, in progress (polled every second), or up to date.
     * Branches are tested in that order, so the first match wins.
     */
    private void setBackupRestoreSummary(Preference backupRestorePref) {

        long pendingModifyCnt = 0;

        int photoCnt = 0;

        pendingModifyCnt += WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);

        // Photos are counted unless the policy is disable, or they are counted anyway when
        // do-not-ask is set. Example: 5 records, 2 photos, Wi-Fi-only policy gives 7, which shows
        // "In progress".
        if(!TextUtils.equals(sp.getString(getString(R.string.pref_backup_photos_spec), getString(R.string.pref_backup_photos_default_spec)),
                getString(R.string.pref_backup_photos_disable)) ||
                sp.getBoolean(getString(R.string.pref_backup_do_not_ask), false)) {
            photoCnt = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();
            pendingModifyCnt += photoCnt;
        }

        boolean isSyncEnabledFromSettings = ContentResolver.getMasterSyncAutomatically();
        // With global auto-sync off, backup cannot run, so the switch, photo option and network
        // receiver are all turned off regardless of the stored flag.
        if(isSyncEnabledFromSettings == false) {
            mBackRestorePref.setChecked(false);
            enableNetworkChangeReceiver(false);
            mBackupPhotosPref.setEnabled(false);
        }
        // This method reads the backup flag with a default of true, so a missing key counts as
        // enabled here. The other methods default to false.
        if(isSyncEnabledFromSettings == false && !sp.getBoolean(getResources().getString(R.string.pref_backup_restore), true)) {
            backupRestorePref.setSummary(R.string.disabled_from_settings);
        }
        else if(!sp.getBoolean(getResources().getString(R.string.pref_backup_restore), true)) {
            backupRestorePref.setSummary(sp.getString(getString(R.string.pref_backup_restore_status_disabled), "Disabled"));

            // The only place mDeviceUUID is set, so DeleteBackupFromServer sends whatever was read
            // on the last pass through this backup-disabled branch.
            mDeviceUUID = sp.getString("Pref-Device-Uuid", null);
            if(mDeviceUUID != null && !sp.getBoolean(getString(R.string.pref_restore_completed_flag), false))
                mDeleteBackup.setEnabledAppearance(1);
        }
        else if(isSyncEnabledFromSettings == false) {
            backupRestorePref.setSummary(R.string.disabled_from_settings);
        }
        else if (pendingModifyCnt > 0) {
            backupRestorePref.setSummary(sp.getString(getString(R.string.pref_backup_restore_status_in_progress), "In progress"));
            sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
            mDeleteBackup.setEnabledAppearance(0);

            // The Handler posts to the looper of the calling thread (the UI thread here). Each
            // pass re-checks the counts, and the isAdded check stops the loop once the fragment is
            // detached.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        setBackupRestoreSummary(mBackRestorePref);
                }
            }, 1000);
        } else {
            // Up to date: the Backup Now summary goes back to its idle text, and any open Backup
            // Now dialog is closed.
            backupRestorePref.setSummary(sp.getString(getString(R.string.pref_backup_restore_status_up_to_date), "Up to date"));
            sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
            mDeleteBackup.setEnabledAppearance(0);

            mBackupNowPref.setSummary(getString(R.string.backup_now_summary));
            if (mBackupNowDialog != null) {
                mBackupNowDialog.dismiss();
                mBackupNowDialog = null;
            }
        }
    }

    /**
     * Turns the NetworkChangeReceiver component on or off at package level. The setting persists
     * across restarts, and DONT_KILL_APP keeps the running process alive.
     */
    private void enableNetworkChangeReceiver(boolean shouldEnable) {
        if(shouldEnable)
            Log.d(TAG, "Enabling NetworkChangeReceiver");
        else
            Log.d(TAG, "Disabling NetworkChangeReceiver");

        ComponentName receiver = new ComponentName(getActivity(), NetworkChangeReceiver.class);
        PackageManager pm = getActivity().getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                shouldEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    AlertDialog mSecuritySelectionDialog = null;

    /**
     * Does nothing unless the delete preference is in its enabled appearance. It builds a new
     * dialog only when none is showing, so repeated taps do not stack dialogs.
     */
    private Preference.OnPreferenceClickListener mDeleteBackupClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            if(!mDeleteBackup.mEnabledAppearance)
                return true;

            if(mDeleteBackupDialog == null || (mDeleteBackupDialog!=null   && mDeleteBackupDialog.isShowing() == false)) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                View deleteBackupDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_backup, null);
                b.setView(deleteBackupDialogView);
                mDeleteBackupDialog = b.create();
                TextView deleteBackup= (TextView) deleteBackupDialogView.findViewById(R.id.delete_backup_delete);
                TextView cancelDeleteBackup= (TextView) deleteBackupDialogView.findViewById(R.id.delete_backup_cancel_text);

                deleteBackup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteBackupDialogView.findViewById(R.id.delete_backup_progressBar).setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);

                        // Cancel is made unclickable and the dialog is not cancelable, so it stays
                        // open until onPostExecute of the delete task dismisses it.
                        cancelDeleteBackup.setClickable(false);


                        new DeleteBackupFromServer().execute();
                    }
                });


                cancelDeleteBackup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDeleteBackupDialog.dismiss();
                    }
                });

                mDeleteBackupDialog.setCancelable(false);
                mDeleteBackupDialog.show();
            }
            return true;
        }
    };

    /**
     * Inner task that calls the backend delete for this device off the UI thread. It returns null
     * on success or an error title, and onPostExecute updates the UI and preferences.
     */
    class DeleteBackupFromServer extends AsyncTask<Void, Void, String> {

        /**
         * Resolved when the task is created on the UI thread while the fragment is attached, so
         * onPostExecute can store the flag even after the activity has gone.
         */
        private final String mRestoreCompletedKey = getString(R.string.pref_restore_completed_flag);

        @Override
        protected String doInBackground(Void... voids) {

            Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();

            WalnutMUserProfile walnutMUserProfile = new WalnutMUserProfile();
            walnutMUserProfile.setDeviceUuid(mDeviceUUID);

            try {
                // Each of the three caught exception types yields the same error title; only
                // IllegalArgumentException is also reported to Crashlytics.
                walnutService.backup().delete(walnutMUserProfile).execute();
                return null;

            } catch (IllegalArgumentException e) {
                Crashlytics.log(e.getMessage());
                Crashlytics.logException(e);
                return "Error deleting backup";
            } catch (IOException e) {
                e.printStackTrace();
                return "Error deleting backup";
            }catch (SecurityException e) {
                e.printStackTrace();
                return "Error deleting backup";
            }
        }

        @Override
        protected void onPostExecute(String errMsg) {
            super.onPostExecute(errMsg);

            // The dialog is dismissed only while the activity is alive and the dialog is showing.
            if (!isCancelled() && getActivity() != null && !getActivity().isFinishing()
                    && mDeleteBackupDialog != null && mDeleteBackupDialog.isShowing()) {
                mDeleteBackupDialog.dismiss();
                mDeleteBackupDialog = null;
            }

            // On success the restore-completed flag is set, so later passes of
            // setBackupRestoreSummary no longer switch the delete preference to appearance 1.
            if (errMsg == null) {
                WalnutApp.getInstance().getDbHelper().updateModifyCountFlag(0, -1);
                sp.edit().putBoolean(mRestoreCompletedKey, true).apply();
                mDeleteBackup.setEnabledAppearance(2);

                WalnutApp.getInstance().sendAppStatsHit("BackupDeleted", "nothing", 0);

                // The preference and database updates above still run when the activity is gone;
                // only the toast is skipped.
                if (isCancelled() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                } else {
                    Toast.makeText(getActivity(), "Backup deleted", Toast.LENGTH_LONG).show();
                }
            } else {
                // Failure shows the error string as the title and asks the user to try again.
                if (!isCancelled() && getActivity() != null && !getActivity().isFinishing()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                    b.setMessage(getString(R.string.error_try_again)).setTitle(errMsg).setPositiveButton(R.string.ok_text, null);
                    b.show();
                }
            }
        }
    }

    /**
     * Shows the three security choices once. The field is cleared in onDismiss, and while it is
     * set, further clicks are ignored.
     */
    private Preference.OnPreferenceClickListener mSecurityPrefClicked = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            if (mSecuritySelectionDialog != null) return true;

            final CharSequence[] securityArray = getResources().getStringArray(R.array.pref_security_values);
            String[] securityEntries = getResources().getStringArray(R.array.pref_security_entries);
            // The stored mode is used directly as the list position, so the entries array must be
            // ordered none, hide balance, app lock to match 0, 1, 2.
            int position = sp.getInt(getString(R.string.pref_security), 0);

            LayoutInflater li8rdDialog = getActivity().getLayoutInflater();
            View titleView = li8rdDialog.inflate(R.layout.alert_dialog_title_security_item, null);
            TextView title4rdDialog = (TextView) titleView.findViewById(R.id.alertTitle);
            TextView message4rdDialog = (TextView) titleView.findViewById(R.id.alertMessage);

            title4rdDialog.setText(getString(R.string.security_disclaimer_title));
            message4rdDialog.setText(getString(R.string.security_disclaimer_description));
            AlertDialog.Builder secDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setCustomTitle(titleView)
                    .setPositiveButton(getString(R.string.cancel_text), null)
                    .setSingleChoiceItems(securityEntries, position, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A pick changes anything only when it differs from the stored mode.
                            // Picking the current mode leaves the dialog open, and its single
                            // button, labelled cancel, closes it.
                            if (TextUtils.equals(securityArray[which], getString(R.string.pref_security_none_value)) && (sp.getInt(getString(R.string.pref_security), 0) != 0)) {

                                changeSecurityFeature(0);
                            } else if (TextUtils.equals(securityArray[which], getString(R.string.pref_security_balance_value)) && (sp.getInt(getString(R.string.pref_security), 0) != 1)) {

                                changeSecurityFeature(1);
                            } else if (TextUtils.equals(securityArray[which], getString(R.string.pref_security_app_value)) && (sp.getInt(getString(R.string.pref_security), 0) != 2)) {

                                changeSecurityFeature(2);
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mSecuritySelectionDialog = null;
                        }
                    });

            // When the fragment is not attached, nothing is shown and the field stays null, so a
            // later click can try again.
            if (isAdded() && !isDetached()) {
                mSecuritySelectionDialog = secDialogBuilder.show();
            }

            return true;
        }
    };

    /**
     * For modes 2 and 1, it asks the phone to verify its lock screen, or offers to set one up when
     * none exists. For 0 it verifies before removing, or stores 0 directly when no lock exists.
     */
    final void changeSecurityFeature(int newSecurityFeaute) {

        if (newSecurityFeaute == 2) { // Whole App Lock
            if (Lock.doesDeviceHaveSecuritySetup(getActivity())) {
                // Lock-verified state 3 is set before launching, and no launch happens while it is
                // already 3. The result handlers reset it to 0 or 2.
                if (Lock.getInstance(getActivity()).getLockVerified() != 3) {
                    Lock.getInstance(getActivity()).setLockVerified(3);

                    // Launched from the activity, so this fragment's onActivityResult receives
                    // code 4502 only if the host activity passes the result on.
                    getActivity().startActivityForResult(Lock.getVerifySecuritySetupIntent(getActivity(), getString(R.string.access_app)), 4502);
                }
            } else {
                showDialogToEnablePinPattern(newSecurityFeaute);
            }
        } else if (newSecurityFeaute == 1) { // Hide bank balance
            if (Lock.doesDeviceHaveSecuritySetup(getActivity())) {
                if (Lock.getInstance(getActivity()).getLockVerified() != 3) {
                    Lock.getInstance(getActivity()).setLockVerified(3);

                    getActivity().startActivityForResult(Lock.getVerifySecuritySetupIntent(getActivity(), getString(R.string.hide_balance)), 4503);
                }
            } else {
                showDialogToEnablePinPattern(newSecurityFeaute);
            }
        } else {
            // Remove security
            if (Lock.doesDeviceHaveSecuritySetup(getActivity())) {
                if (Lock.getInstance(getActivity()).getLockVerified() != 3) {
                    Lock.getInstance(getActivity()).setLockVerified(3);

                    getActivity().startActivityForResult(Lock.getVerifySecuritySetupIntent(getActivity(), getString(R.string.remove_security_user_string)), 4501);
                }
            } else {
                // No keyguard set up, nothing to verify
                sp.edit().putInt(getString(R.string.pref_security), 0).apply();
            }
        }
    }

    /**
     * Verification codes 4501 (remove), 4503 (hide balance) and 4502 (app lock) store the mode
     * only on RESULT_OK. Codes 4504 and 4505 come back from the settings screen and retry the same
     * mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4501:
                if (resultCode == Activity.RESULT_OK) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_none));

                    if (mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.dismiss();
                        mSecuritySelectionDialog = null;
                    }

                    sp.edit().putInt(getString(R.string.pref_security), 0).apply();
                    Lock.getInstance(getActivity()).setLockVerified(0);
                    // Both local broadcasts tell other screens that security changed and that
                    // balances no longer need hiding.
                    WalnutApp.broadcastSecurityChanged(LocalBroadcastManager.getInstance(getActivity()), true);
                    WalnutApp.broadcastHideBalance(LocalBroadcastManager.getInstance(getActivity()), false);

                    if (isAdded() && !isDetached()) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                        ab.setMessage("Lock feature has been disabled.\n\nYou can re-enable this feature anytime from app settings");
                        ab.setPositiveButton("Ok Got it!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
                    }

                    WalnutApp.getInstance().sendAppStatsHit("SecurityFeatureEnabled", "Disabled", 1);
                    FirebaseAnalytics.getInstance(getActivity()).setUserProperty("SecurityFeatureEnabled", "Disabled");
                } else {
                    // On a failed check the list checkmark returns to the stored mode. Example:
                    // stored 2, user picked 0 and backed out, so item 2 is checked again and
                    // lock-verified is set back to 2.
                    int pos = sp.getInt(getString(R.string.pref_security), 0);
                    if (mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing())
                        mSecuritySelectionDialog.getListView().setItemChecked(pos, true);

                    if (pos == 2)
                        Lock.getInstance(getActivity()).setLockVerified(2);
                    else
                        Lock.getInstance(getActivity()).setLockVerified(0);
                }
                break;


            case 4503:
                if (resultCode == Activity.RESULT_OK) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_balance));

                    if (mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.dismiss();
                        mSecuritySelectionDialog = null;
                    }
                    WalnutApp.broadcastSecurityChanged(LocalBroadcastManager.getInstance(getActivity()), true);

                    sp.edit().putInt(getString(R.string.pref_security), 1).apply();
                    // Lock-verified is set to 0 here, while app lock (4502) sets it to 2.
                    Lock.getInstance(getActivity()).setLockVerified(0);

                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                    ab.setMessage("Hide Bank balance feature has been enabled. Now, enter your phone's PIN/Pattern to view Bank balances\n\nYou can disable this feature anytime from app settings");
                    ab.setPositiveButton("Ok Got it!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();

                    WalnutApp.getInstance().sendAppStatsHit("SecurityFeatureEnabled", "HideBalance", 1);
                    FirebaseAnalytics.getInstance(getActivity()).setUserProperty("SecurityFeatureEnabled", "HideBalance");
                } else {
                    int pos = sp.getInt(getString(R.string.pref_security), 0);
                    if (mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing())
                        mSecuritySelectionDialog.getListView().setItemChecked(pos, true);

                    if (pos == 2)
                        Lock.getInstance(getActivity()).setLockVerified(2);
                    else
                        Lock.getInstance(getActivity()).setLockVerified(0);
                }
                break;

            case 4502:
                if (resultCode == Activity.RESULT_OK) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_app));

                    if (mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.dismiss();
                        mSecuritySelectionDialog = null;
                    }
                    WalnutApp.broadcastSecurityChanged(LocalBroadcastManager.getInstance(getActivity()), true);

                    sp.edit().putInt(getString(R.string.pref_security), 2).apply();
                    Lock.getInstance(getActivity()).setLockVerified(2);
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                    ab.setMessage("Application Lock has been enabled. Now, enter your phone's PIN/Pattern to access Walnut\n\nYou can disable this feature anytime from app settings");
                    ab.setPositiveButton("Ok Got it!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();

                    WalnutApp.getInstance().sendAppStatsHit("SecurityFeatureEnabled", "AppLock", 1);
                    FirebaseAnalytics.getInstance(getActivity()).setUserProperty("SecurityFeatureEnabled", "AppLock");
                } else {
                    int pos = sp.getInt(getString(R.string.pref_security), 0);
                    if (mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing())
                        mSecuritySelectionDialog.getListView().setItemChecked(pos, true);
                    Lock.getInstance(getActivity()).setLockVerified(0);
                }
                break;

            // resultCode is ignored. If the user still set no lock, changeSecurityFeature opens
            // the enable-lock dialog again, since its field was cleared on dismiss.
            case 4505:
                changeSecurityFeature(1);
                break;
            case 4504:
                changeSecurityFeature(2);
                break;
        }
    }


    private AlertDialog mEnablePinDialog = null;
    /**
     * Explains that no phone lock is set and offers a settings screen. When a MIUI version
     * property is present, it uses general settings and MIUI-specific wording; otherwise it uses
     * security settings.
     */
    private void showDialogToEnablePinPattern(final int newSecurityFeaature) {

        if (mEnablePinDialog != null)
            return;

        String miUiVer = WalnutApp.getMiUiVersionProperty();
        if (miUiVer != null && !TextUtils.isEmpty(miUiVer))
            mSettingsSecurityIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        else
            mSettingsSecurityIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        if (miUiVer != null && !TextUtils.isEmpty(miUiVer))
            b.setMessage("It seems you have not enabled any security lock on your phone\n\nPlease enable this from your phone's settings under 'Lock screen & password' to use this feature");
        else {
            // The message tells the user where to look only when the security settings screen
            // cannot be opened.
            if (mSettingsSecurityIntent != null && getActivity().getPackageManager().resolveActivity(mSettingsSecurityIntent, 0) != null)
                b.setMessage("It seems you have not enabled any security lock on your phone\n\nPlease enable to use this feature");
            else
                b.setMessage("It seems you have not enabled any security lock on your phone\n\nPlease enable this from your phone's settings under 'Security' to use this feature");
        }

        b = b.setCancelable(false).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // When no activity handles the intent, the button just closes the dialog.
                // Otherwise request code 4504 carries mode 2 and 4505 carries mode 1 back to
                // onActivityResult.
                if (getActivity().getPackageManager().resolveActivity(mSettingsSecurityIntent, 0) == null)
                    return;
                if (newSecurityFeaature == 2) {
                    getActivity().startActivityForResult(mSettingsSecurityIntent, 4504);
                } else {
                    getActivity().startActivityForResult(mSettingsSecurityIntent, 4505);
                }
            }
        }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Restore earlier selected security feature
                int securityFeatureInSP = sp.getInt(getString(R.string.pref_security), 0);
                if (mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing())
                    mSecuritySelectionDialog.getListView().setItemChecked(securityFeatureInSP, true);
            }
        });
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mEnablePinDialog = null;
            }
        });
        mEnablePinDialog = b.show();
    }
}
