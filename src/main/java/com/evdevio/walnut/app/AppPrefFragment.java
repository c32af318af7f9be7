package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.adapters.AccountAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.DisabledPreference;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentActivity;
import com.evdevio.walnut.app.services.NetworkChangeReceiver;
import com.evdevio.walnut.app.services.WalnutNotificationService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

/**
 * Implements OnSharedPreferenceChangeListener, so onSharedPreferenceChanged receives writes to the
 * default preferences made anywhere while registered, including the writes this fragment's own
 * switches and editors make; a setChecked call on the smart-notification or backup switch
 * therefore re-enters that method with the new stored value.
 */
public class AppPrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = AppPrefFragment.class.getSimpleName();
    /**
     * Start action string. newInstance turns null into "none", onCreate replaces it with the saved
     * "action" entry after recreation and again guards null, and onStartMoved and the tag dialog
     * compare it with fixed strings such as "NewTag" or "ManageAccounts" to open a dialog without
     * a tap.
     */
    private String mAction;
    /**
     * Selected positions in the two merge dialogs: checkedItem indexes realAccounts in the first
     * list and innerCheckedItem indexes refinedAccounts in the second. Both are set back to 0
     * before their dialog is built, and the nested listeners read them again when the confirmation
     * is assembled.
     */
    private int checkedItem = 0, innerCheckedItem = 0;
    /**
     * Date fields of the rescan-range dialog. showDatesDialog assigns them each time it inflates
     * the dialog, and the two date pickers write the formatted dates into them, so the pickers
     * only run after showDatesDialog has set these fields.
     */
    private EditText mStartDateET, mEndDateET;

    /**
     * Dialog built by showDuplicateNotificationDialog, with its two buttons; each button dismisses
     * it when it is still showing and sets this field back to null.
     */
    AlertDialog mSmartNotiDialog;
    Button mDone, mCancel;
    /**
     * Prevents a second notification-access dialog from being stacked on the first: it becomes
     * true once the dialog is shown and returns to false when either of its buttons is tapped.
     */
    private boolean mDupNotifDialogShown = false;

    /**
     * Default SharedPreferences, assigned in onStartMoved during onCreate. Every listener and
     * helper in this class reads or writes through it, so none of them may run before onCreate has
     * finished that assignment.
     */
    private SharedPreferences sp;
    private DBHelper mDBHelper;
    /**
     * Preference handles resolved in onStartMoved. reScanClickListener tells the rescan entries
     * apart by comparing the clicked key with the keys of mReloadPref, mRescanPref and
     * mRescanBetweenDates, so these handles must stay set even for entries removed from the
     * screen.
     */
    private Preference mRescanPref;
    private Preference mRescanBetweenDates;
    private Preference mReloadPref;
    private Preference mSecurityPref;
    private Preference mSummaryPref;
    private Preference mBillDatePref;
    private Preference mSummaryTimePref;
    private SwitchPreference mNotiPref;
    private SwitchPreference mSmartNotiPref;

    /**
     * Backup-related preferences. setBackupRestoreSummary, backupImmediately, the photo choice
     * dialog and the backup branch of onSharedPreferenceChanged change their checked, enabled and
     * summary states together, so a change to one of those paths usually needs the matching change
     * in the others.
     */
    private Preference mBackupNowPref;
    private Preference mSavedCardsBanksPref;
    /**
     * Preference with a custom appearance value. Code here sets it to 0, 1 or 2 from the backup
     * state, and mDeleteBackupClickListener reads its mEnabledAppearance field before offering
     * deletion.
     */
    private DisabledPreference mDeleteBackup;
    private SwitchPreference mBackRestorePref;
    private Preference mBackupPhotosPref;
    private String mDeviceUUID;
    /**
     * Progress dialog opened by backupNowClickListener. It is kept so setBackupRestoreSummary and
     * backupImmediately can dismiss it and set it back to null once nothing is left to back up.
     */
    private Dialog mBackupNowDialog = null;

    /**
     * Deferred dialog request. onStartMoved runs inside onCreate, so it only sets this flag;
     * onActivityCreated shows showDuplicateNotificationDialog when the flag is true and then
     * clears it.
     */
    private boolean showDuplicateNotiDialog = false;

    private Preference mAccountPref;

    /**
     * Input method service fetched in onStartMoved. The tag and category dialogs use it to open
     * the soft keyboard when their new-item row is tapped and to hide it again after the Done
     * action.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Tags loaded from the database each time the tag dialog opens. Newly added tags are appended
     * and deleted tags removed, so the duplicate check in the Done handler compares against the
     * current list while the dialog stays open.
     */
    private ArrayList<Tag> mTags;
    /**
     * mAllCategories maps each category name to its info and is reloaded when the category dialog
     * opens; mCategories is a list copy of its keys, used only to order the rows and extended when
     * a new category is added.
     */
    private ArrayList<String> mCategories;
    private HashMap<String, CategoryInfo> mAllCategories;

    /**
     * Backup-now preference handler. It turns master sync on first when it is off, so the sync
     * that backupImmediately later asks for is not blocked, then decides between the progress
     * dialog and an "Up to date" toast from the switch value and the pending counts.
     */
    private Preference.OnPreferenceClickListener backupNowClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final boolean masterSync = ContentResolver.getMasterSyncAutomatically();
            if(!masterSync) {
                ContentResolver.setMasterSyncAutomatically(true);
            }
            // Pending work is the sum of four database counts: transactions, statements, SMS and
            // events not yet backed up. For example, counts of 3, 0, 2 and 1 give 6, which alone
            // is enough to open the dialog even with no photos waiting.
            long txnCount = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false);
            long stmtCount = WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false);
            long smsCount = WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false);
            long evtCount = WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);
            long pending = txnCount + stmtCount + smsCount + evtCount;
            int photoCnt = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();
            String backupPhotoPref = sp.getString(getString(R.string.pref_backup_photos_spec)
                    , getString(R.string.pref_backup_photos_default_spec));
            boolean showDialog = false;

            // With the backup switch off the dialog always opens, because backupImmediately will
            // turn the switch on; the pending and photo counts only decide the outcome when the
            // switch is already on.
            if(!sp.getBoolean(getString(R.string.pref_backup_restore), false)) {
                showDialog = true;
            } else {
                if(pending > 0 || photoCnt > 0) {
                    showDialog = true;
                } else {
                    Toast.makeText(getActivity(), "Up to date", Toast.LENGTH_LONG).show();
                }
            }

            if(showDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                final View view = inflater.inflate(R.layout.dialog_backup_now, null);
                final ProgressBar pb = (ProgressBar)view.findViewById(R.id.progress_spinner);
                final CheckBox cb = (CheckBox)view.findViewById(R.id.include_photo_cb);
                final Button button = (Button)view.findViewById(R.id.all_set_button);

                // The photo prompt appears only when photos exist and the photo value isn't
                // R.string.pref_backup_photos_always. Otherwise backup starts at once with the spinner showing.
                boolean startNow = false;
                if(!TextUtils.equals(backupPhotoPref, getString(R.string.pref_backup_photos_always))
                        && photoCnt > 0) {
                    pb.setVisibility(View.GONE);
                    cb.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                } else {
                    startNow = true;
                }

                // Tapping the prompt's button swaps the checkbox and button for the spinner and
                // starts the backup; the dialog itself stays open until a backup method finds
                // nothing pending and dismisses it.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(cb.isChecked()) {
                            // The checkbox sets the R.string.pref_backup_do_not_ask flag, which makes
                            // setBackupRestoreSummary and backupImmediately count photos.
                            sp.edit().putBoolean(getString(R.string.pref_backup_do_not_ask), true)
                                    .apply();
                        }
                        pb.setVisibility(View.VISIBLE);
                        cb.setVisibility(View.GONE);
                        button.setVisibility(View.GONE);
                        backupImmediately();
                    }
                });

                builder.setView(view);
                // Kept in mBackupNowDialog so setBackupRestoreSummary or backupImmediately can
                // close it later. Touches outside the dialog are ignored, so it cannot be dropped
                // while a backup is being requested.
                mBackupNowDialog = builder.show();
                mBackupNowDialog.setCanceledOnTouchOutside(false);
                // backupImmediately is called only after show() has stored the dialog, so its own
                // "nothing pending" path finds mBackupNowDialog set and can dismiss it.
                if(startNow) {
                    backupImmediately();
                }
            }

            return true;
        }
    };

    /**
     * Photo backup choice dialog. The stored value is preselected; choosing an entry writes it,
     * updates this preference's summary, recomputes the backup summary and sets the network change
     * receiver on for the wifi-only value and off for every other value.
     */
    private Preference.OnPreferenceClickListener backupPhotosClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final CharSequence[] backupPhotosValues = getResources().
                    getStringArray(R.array.pref_backup_photos_values);
            final String currentPhotoBackupValue = sp.getString(getString(R.string.pref_backup_photos_spec),
                    getString(R.string.pref_backup_photos_default_spec));
            // Preselection falls back to index 1 when the stored string matches no entry in the
            // values array; for example a stored value left over from a different array selects
            // the second entry.
            int preselect = 1;
            for(int i= 0; i < backupPhotosValues.length;i++) {
                if(TextUtils.equals(currentPhotoBackupValue, backupPhotosValues[i])) {
                    preselect = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert)
                    .setTitle(getString(R.string.backup_photos_from))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setSingleChoiceItems(backupPhotosValues, preselect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selection) {
                            mBackupPhotosPref.setSummary(backupPhotosValues[selection]);
                            sp.edit().putString(getString(R.string.pref_backup_photos_spec)
                                    , backupPhotosValues[selection].toString())
                                    .apply();
                            dialog.dismiss();
                            // Recomputed after the write because the photo value decides whether
                            // photos are counted as pending in setBackupRestoreSummary.
                            setBackupRestoreSummary(mBackRestorePref);
                            // The network receiver is enabled only for the R.string.pref_backup_photos_only_wifi value.
                            if(TextUtils.equals(backupPhotosValues[selection]
                                    , getString(R.string.pref_backup_photos_only_wifi))) {
                                enableNetworkChangeReceiver(true);
                            } else {
                                enableNetworkChangeReceiver(false);
                            }
                        }
                    });

            builder.create();
            builder.show();

            return true;
        }
    };

    /**
     * Notification switch handler, active only on API 18 and up; on older versions the click does
     * nothing here. A stored value of on without listener access shows the access dialog, and a
     * stored value of off opens the system notification listener settings screen.
     */
    private Preference.OnPreferenceClickListener mNotiPrefClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if(sp.getBoolean(getString(R.string.pref_key_notification_enable), false)) {
                    if(!isNotificationPermissionGiven(getActivity())) {
                        Log.i(TAG, "Notifications enabled, but no permissions4");
                        showDuplicateNotificationDialog();
                    }
                }
                else {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    // resolveActivity guards against devices with no activity for that settings
                    // action; startActivityForResult would throw ActivityNotFoundException without
                    // this check.
                    if (getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivityForResult(intent, 4471);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Shared by the rescan preferences. The clicked key selects scan mode 2 for the reload entry
     * or 3 for the recent rescan entry, together with its message; the between-dates entry opens
     * showDatesDialog and returns before any dialog is built here.
     */
    private Preference.OnPreferenceClickListener reScanClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            Log.i(TAG, preference.toString() + " clicked");

            // A key that matches none of the three branches keeps mode 0 and an empty message, and
            // the confirmation dialog is still shown.
            int scanMode = 0;
            String msg = "";
            if(preference.getKey().equals(mReloadPref.getKey())) {
                scanMode = 2;
                msg = getString(R.string.pref_rescan_dial_msg_detect);
            } else if(preference.getKey().equals(mRescanPref.getKey())) {
                scanMode = 3;
                msg = getString(R.string.pref_rescan_dial_msg_recent);
            } else if(preference.getKey().equals(mRescanBetweenDates.getKey())) {
                showDatesDialog();
                return true;
            }

            // Build dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.Theme_Walnut_Dialog_Alert);
            // Copied into a final local so the anonymous Yes listener can capture the chosen mode;
            // Yes logs the stats hit and passes the mode to WalnutApp.startServiceToReadData.
            final int finalScanMode = scanMode;
            builder
                    .setTitle(R.string.pref_rescan_dial_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            WalnutApp.getInstance().sendAppStatsHit("PrefRescanSelected");
                            WalnutApp.startServiceToReadData(finalScanMode);
                        }
                    })
                    .setNegativeButton(R.string.no, null);

            builder.create();
            builder.show();

            return true;
        }
    };


    /**
     * Rescan range shared by both date pickers and showDatesDialog. The calendars live as long as
     * the fragment, so a range picked once is kept when the dialog is opened again, and each
     * opening re-normalises both ends.
     */
    private Calendar mStartCal = Calendar.getInstance();
    private Calendar mEndCal = Calendar.getInstance();

    /**
     * Start-date picker. It opens on the current start date, limits choices to the range from the
     * 1970 lower bound to the current end date, and on set stores the picked date, applies
     * setTimeToBeginningOfDay and shows the formatted date in the start field.
     */
    View.OnClickListener mStartCalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int year = mStartCal.get(Calendar.YEAR);
            int monthOfYear = mStartCal.get(Calendar.MONTH);
            int dayOfMonth = mStartCal.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mStartCal.set(Calendar.YEAR, year);
                    mStartCal.set(Calendar.MONTH, monthOfYear);
                    mStartCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                    mStartDateET.setText(Util.DateTimeUtil.getFormattedDateString(mStartCal));
                }
            }, year, monthOfYear, dayOfMonth);
            DatePicker datePicker = datePickerDialog.getDatePicker();
            // minCal keeps today's day and time but takes month 0 and year 1970, and
            // setTimeToBeginningOfMonth then adjusts it before its milliseconds become the
            // picker's lower bound.
            Calendar minCal = Calendar.getInstance();
            minCal.set(Calendar.MONTH, 0);
            minCal.set(Calendar.YEAR, 1970);

            Util.DateTimeUtil.setTimeToBeginningOfMonth(minCal);
            datePicker.setMinDate(minCal.getTimeInMillis());
            // The upper bound is the end calendar, so a start date after the chosen end date
            // cannot be picked.
            datePicker.setMaxDate(mEndCal.getTimeInMillis());

            datePickerDialog.show();
        }
    };

    /**
     * End-date picker. It opens on the current end date, is bounded below by the start date and
     * above by the current moment, and on set stores the date, shows it and then applies
     * setTimeToEndofDay.
     */
    View.OnClickListener mEndCalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int year = mEndCal.get(Calendar.YEAR);
            int monthOfYear = mEndCal.get(Calendar.MONTH);
            int dayOfMonth = mEndCal.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mEndCal.set(Calendar.YEAR, year);
                    mEndCal.set(Calendar.MONTH, monthOfYear);
                    mEndCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    mEndDateET.setText(Util.DateTimeUtil.getFormattedDateString(mEndCal));
                    // setTimeToEndofDay is applied to the end just as setTimeToBeginningOfDay is
                    // applied to the start, so both stored bounds are normalised the same way
                    // after every pick.
                    Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                }
            }, year, monthOfYear, dayOfMonth);
            DatePicker datePicker = datePickerDialog.getDatePicker();
            datePicker.setMinDate(mStartCal.getTimeInMillis());
            // The upper bound is the current moment, so no future end date can be picked.
            datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());

            datePickerDialog.show();
        }
    };

    /**
     * Summary time editor. The stored long is read as an instant in the Asia/Calcutta zone, its
     * hour and minute are copied into a calendar in the device zone for the picker, and Done
     * stores today's instant in that zone at the picked hour and minute, updates the summary and
     * sets alarms up again.
     */
    private Preference.OnPreferenceClickListener timeClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            long timeOfDay = sp.getLong(getString(R.string.pref_summary_time), -1);

            // Only hour and minute are carried over from this zone into the local calendar, so a
            // stored instant whose wall time in Asia/Calcutta is 21:30 opens the picker at 21:30
            // whatever the device zone is.
            Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
            startCal.setTimeInMillis(sp.getLong(getString(R.string.pref_summary_time), 22));

            Calendar localCal = Calendar.getInstance();
            localCal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
            localCal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
            // Seconds and milliseconds are zeroed so the logged local time is exactly the stored
            // hour and minute.
            localCal.set(Calendar.SECOND, 0);
            localCal.set(Calendar.MILLISECOND, 0);

            Log.i(TAG, "Summary Time : " + localCal.getTime() + ":" + timeOfDay);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setCurrentHour(localCal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(localCal.get(Calendar.MINUTE));

            builder.setView(timePicker);
            builder
                    .setTitle(R.string.pref_title_daily_summary_time)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (timePicker != null) {
                                Log.i(TAG, "Time selected : " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                                // localCal2 starts at the current moment in Asia/Calcutta, so it
                                // keeps today's date there and the current seconds and
                                // milliseconds; only the hour and minute are replaced before the
                                // instant is stored.
                                Calendar localCal2 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                                localCal2.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                localCal2.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                sp.edit().putLong(getString(R.string.pref_summary_time), localCal2.getTimeInMillis()).apply();
                                // SimpleDateFormat uses the device's default zone, so the summary
                                // shows the stored instant in local time; for example, 21:30
                                // picked on a device set to the same zone shows "09:30 PM".
                                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                mSummaryTimePref.setSummary(df.format(localCal2.getTime()));

                                // Called after the new time is saved, so the alarm setup reads the
                                // updated value.
                                WalnutApp.startServiceToSetupAlarms();
                            }
                        }
                    })
            ;

            builder.create();
            builder.show();
            return true;
        }
    };

    /**
     * Bill reminder lead time editor. The value, 0 to 7 days, is stored as an int under the
     * preference's own key, and Done also updates the summary and asks for alarms to be set up
     * again.
     */
    private Preference.OnPreferenceClickListener billDaysClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            int days = sp.getInt(preference.getKey(), 2);          //default is 2 days
            Log.i(TAG, "Key: Value = " + preference.getKey() +  ": " + days);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            View v = getActivity().getLayoutInflater().inflate(R.layout.number_picker_major, null);
            final NumberPicker npMajor = (NumberPicker) v.findViewById(R.id.npMajor);

            // The range is 0 to 7; 0 means the reminder comes only on the due date, as the summary
            // text written below shows.
            npMajor.setMaxValue(7);
            npMajor.setMinValue(0);
            npMajor.setValue(days);

            builder.setView(v);
            builder
                    .setTitle(R.string.pref_title_bill_due_date_reminder)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (npMajor != null) {
                                // clearFocus commits a number typed into the picker's text field,
                                // so getValue returns that number rather than the last scrolled
                                // value.
                                npMajor.clearFocus();
                                Log.i(TAG, "Days selected : " + npMajor.getValue());
                                sp.edit().putInt(preference.getKey(), npMajor.getValue()).apply();
                                // Summary example: a value of 3 gives "3 days before and on the
                                // due date", and a value of 0 gives "On the due date".
                                if(npMajor.getValue()!=0)
                                    mBillDatePref.setSummary(npMajor.getValue() + " days before and on the due date");
                                else
                                    mBillDatePref.setSummary("On the due date");

                                WalnutApp.startServiceToSetupAlarms();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);

            builder.create();
            builder.show();

            return true;
        }
    };

    /**
     * Summary type chooser. The stored value, "Daily" when nothing is stored, is preselected;
     * choosing an entry stores it, updates the summary, asks for alarms to be set up again and
     * closes the dialog.
     */
    private Preference.OnPreferenceClickListener summaryClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final CharSequence[] summaryValues = getResources().getStringArray(R.array.summary_type_values);
            final String currentSummaryValue = sp.getString(getString(R.string.summaryType), "Daily");
            // Preselection falls back to index 1 when the stored string matches no entry in the
            // values array.
            int preselect = 1;
            for(int i=0;i<summaryValues.length;i++) {
                if(TextUtils.equals(currentSummaryValue, summaryValues[i])) {
                    preselect = i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert)
                    .setTitle(getString(R.string.pref_title_summary_type))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setSingleChoiceItems(summaryValues, preselect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selection) {
                            mSummaryPref.setSummary(summaryValues[selection]);
                            sp.edit().putString(getString(R.string.summaryType), summaryValues[selection].toString()).apply();

                            WalnutApp.startServiceToSetupAlarms();

                            dialog.dismiss();
                        }
                    });

            builder.create();
            builder.show();
            return true;
        }
    };

    /**
     * Tag editor dialog. Rows are built from the database list in reverse order with the "Online"
     * tag moved to the end, and a tag typed into the top row is added to the database and inserted
     * as the first row. The views live in fields of this anonymous class so the nested listeners
     * created below can reach them.
     */
    private Preference.OnPreferenceClickListener prefTagClickListener = new Preference.OnPreferenceClickListener() {

        RelativeLayout newTagRL;
        EditText newTagET;
        TextView newTagTV;
        LinearLayout listView;
        View view;

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Reloaded on every opening, so the duplicate check compares against database state
            // instead of an earlier session's list.
            mTags = mDBHelper.getAllTags();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            view = getActivity().getLayoutInflater().inflate(R.layout.tag_category_list_dialog, null);
            builder.setView(view);

            listView = (LinearLayout) view.findViewById(R.id.list_view);
            newTagRL = (RelativeLayout) view.findViewById(R.id.row);
            newTagET = (EditText) view.findViewById(R.id.row_et);
            newTagTV = (TextView)newTagRL.findViewById(R.id.textView);
            ImageView iconIV = (ImageView)newTagRL.findViewById(R.id.colorView);

            iconIV.setVisibility(View.GONE);

            // The add row shows a label until tapped; the tap swaps in the EditText, which is
            // seeded with "#" and has its cursor placed after that character.
            newTagTV.setText("Add New Tag");
            newTagET.setHint("Tag Name");
            newTagET.setText("#");
            newTagET.setSelection(1);

            // Keep the leading '#' in the new tag field
            newTagET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // If an edit removes the leading '#', it is put back in front and the cursor
                    // moved to the end; deleting it from "#food" gives "food", which becomes
                    // "#food" again. The setText call re-enters this method, but the new text
                    // starts with '#', so it stops there.
                    if(!s.toString().startsWith("#")) {
                        newTagET.setText("#" + newTagET.getText());
                        newTagET.setSelection(newTagET.length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Tapping the add row focuses the field, places the cursor at the end, shows the field
            // in place of the label and asks for the soft keyboard.
            newTagRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newTagET.requestFocus();
                    newTagET.setSelection(newTagET.getEditableText().toString().length());
                    newTagET.setVisibility(View.VISIBLE);
                    newTagTV.setVisibility(View.INVISIBLE);
                    mInputMethodManager.showSoftInput(newTagET, InputMethodManager.SHOW_IMPLICIT);
                }
            });


            // The dialog is shown before the rows are added; rows added afterwards still appear
            // because they go into the inflated list view that the dialog already holds.
            builder
                    .setTitle(R.string.pref_title_tags)
                    .setPositiveButton(R.string.done, null)
                    .show();

            // Reversing mTags also changes its stored order. Rows are appended in that reversed
            // order, with "Online" held back and appended last, so tags A, B and Online from the
            // database appear as B, A, Online.
            Collections.reverse(mTags);
            Tag onlineTag = null;
            for(Tag tag : mTags) {
                if(TextUtils.equals(tag.getTag(), "Online")) {
                    onlineTag = tag;
                } else {
                    addTagToView(getActivity(), tag, -1, listView);
                }
            }
            if(onlineTag != null) {
                addTagToView(getActivity(), onlineTag, -1, listView);
            }

            // The "NewTag" start action opens the input field right away, as if the add row had
            // been tapped.
            if(TextUtils.equals(mAction, "NewTag")) {
                newTagRL.performClick();
            }

            newTagET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Spaces and commas are stripped and then the first character, the '#', is
                        // dropped; "#eat out," becomes "eatout". A field holding only "#" gives an
                        // empty name, and nothing is added.
                        final String newTag = v.getText().toString().replace(" ","").replace(",","").substring(1);
                        newTagET.setVisibility(View.INVISIBLE);
                        newTagTV.setVisibility(View.VISIBLE);
                        newTagET.setText("#");
                        newTagET.clearFocus();
                        mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        if (!TextUtils.isEmpty(newTag)) {
                            // The duplicate check is an exact, case-sensitive string comparison,
                            // so "Food" and "food" count as different tags.
                            boolean exists = false;
                            for(Tag tag : mTags) {
                                if(TextUtils.equals(tag.getTag(), newTag)) {
                                    exists = true;
                                }
                            }
                            if(!exists) {
                                Tag tag = mDBHelper.addTag(newTag);
                                WalnutApp.getInstance().sendAppStatsHit("TagAdded", null, 1L);
                                mTags.add(tag);
                                // Position 0 inserts the new row at the top of the list, and the
                                // inflated root, cast to ScrollView, scrolls up so the new row is
                                // visible.
                                addTagToView(getActivity(), tag, 0, listView);
                                ((ScrollView)view).fullScroll(View.FOCUS_UP);
                            }
                        }
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs after this one.
                    return false;
                }
            });

            return true;
        }
    };

    /**
     * Category editor dialog. Each opening reloads the category map and lists every category with
     * a color button, adding a delete button for custom ones; a name entered with Done is saved
     * through addNewCategoryToPref, and the dialog's Done button saves the whole map through
     * saveCustomCategoriesFromPref.
     */
    private Preference.OnPreferenceClickListener prefCategoryClickListener = new Preference.OnPreferenceClickListener() {

        // Color given to the next new category; resetNewCategory picks it at random from the
        // accent color array each time the add row is reset.
        int newColor;
        Random random = new Random();

        RelativeLayout newCategory;
        EditText newCategoryET;
        TextView newCategoryTV;
        ImageView newCategoryIV;
        LinearLayout listView;
        View view;

        // Puts the add row back into its label state with a freshly picked random color, so two
        // categories added one after the other can get different colors.
        public void resetNewCategory() {
            newColor = getResources().getColor(WalnutResourceFactory.accented_colors[random.nextInt(WalnutResourceFactory.accented_colors.length)]);
            Drawable d = WalnutResourceFactory.getFilledDrawable(getActivity(), R.drawable.recategorize_inactive, newColor);
            newCategoryTV.setVisibility(View.VISIBLE);
            newCategoryET.setVisibility(View.INVISIBLE);
            newCategoryIV.setImageDrawable(d);
            newCategoryTV.setText("Add New Category");
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            mAllCategories = WalnutApp.getInstance().loadAllCategories();
            // The key set is copied into a list; HashMap order is unspecified, so the starting
            // order is whatever keySet returns.
            mCategories = new ArrayList<>(mAllCategories.keySet());


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            view = getActivity().getLayoutInflater().inflate(R.layout.tag_category_list_dialog, null);
            builder.setView(view);

            listView = (LinearLayout) view.findViewById(R.id.list_view);
            newCategory = (RelativeLayout) view.findViewById(R.id.row);
            newCategoryET = (EditText) view.findViewById(R.id.row_et);
            newCategoryIV = (ImageView) newCategory.findViewById(R.id.colorView);
            newCategoryTV = (TextView) newCategory.findViewById(R.id.textView);

            resetNewCategory();

            newCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newCategoryET.requestFocus();
                    newCategoryET.setSelection(newCategoryET.getEditableText().toString().length());
                    newCategoryET.setVisibility(View.VISIBLE);
                    newCategoryTV.setVisibility(View.INVISIBLE);
                    mInputMethodManager.showSoftInput(newCategoryET, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            builder
                    .setTitle(R.string.pref_title_categories)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog's Done first commits a trimmed name still sitting in the
                            // field by firing the editor's Done action, then saves the map, so a
                            // typed but unconfirmed name is not lost.
                            String newCat = newCategoryET.getText().toString().trim();
                            if (!TextUtils.isEmpty(newCat) && newCat.length() > 0) {
                                newCategoryET.onEditorAction(EditorInfo.IME_ACTION_DONE);
                            }
                            // The map returned by the save replaces mAllCategories, so later color
                            // changes and deletions work on the saved map.
                            mAllCategories = WalnutApp.getInstance().saveCustomCategoriesFromPref(mAllCategories);
                    }
                    })
                    .show();

            // The list is reversed and each row is then inserted at the top, which reverses it
            // again: keys X, Y, Z become Z, Y, X, and inserting each at index 0 displays X, Y, Z.
            Collections.reverse(mCategories);
            for (String s : mCategories) {
                addCategoryToView(getActivity(), s, listView);
            }

            newCategoryET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The field is cleared, unfocused and hidden before the name is checked,
                        // so an empty name only hides the field and resets the row.
                        final String newCat = v.getText().toString().trim();
                        v.setText("");
                        v.clearFocus();
                        v.setVisibility(View.GONE);
                        mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        if (!TextUtils.isEmpty(newCat)) {
                            WalnutApp.getInstance().sendAppStatsHit("CategoryAdded", newCat, 1L);
                            // The new name is stored in preferences with the row's current color,
                            // mirrored into the in-memory map and list, and shown as a new row at
                            // the top.
                            WalnutApp.getInstance().addNewCategoryToPref(newCat, newColor);
                            mAllCategories.put(newCat, CategoryInfo.newInstanceCustom(getActivity(), newCat, newColor));
                            mCategories.add(newCat);
                            addCategoryToView(getActivity(), newCat, listView);
                        }
                        // Runs for empty names too, so the add row always returns to its label
                        // with a new random color after Done.
                        resetNewCategory();
                    }
                    return false;
                }
            });

            return true;
        }
    };

    private Preference.OnPreferenceClickListener prefSaveCardsBanksClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens PaymentActivity with the intent from launchIntentForShowCards, passing true.
            startActivity(PaymentActivity.launchIntentForShowCards(getActivity(), true));

            return false;
        }
    };

    private Preference.OnPreferenceClickListener prefAccountsClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ((AppPrefActivity) getActivity()).onAccountsSelected();
            return true;
        }
    };

    private Preference.OnPreferenceClickListener prefRateWalnutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            MainActivity.showRateDialog(getActivity());
            return true;
        }
    };

    private Preference.OnPreferenceClickListener prefAboutWalnutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://homepage.example/"));
            startActivity(intent);
            return true;
        }
    };

    /**
     * Counts version taps for the fragment's lifetime; the test is for equality, so only the fifth
     * tap logs a report and toasts, and later taps do nothing.
     */
    private int mSoftCrashCount = 0;
    private Preference.OnPreferenceClickListener prefVersionClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mSoftCrashCount++;
            if(mSoftCrashCount == 5) { //5 clicks on the version number will log the soft crash.
                Crashlytics.logException(new Exception("User Triggered"));
                Toast.makeText(getActivity(), "Thank you for reporting.", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    };

    /**
     * Two-step account merge. The first dialog lists accounts of types 1, 2, 3, 4 and 6 that are
     * expense accounts; choosing one builds a second list of accounts whose names start with the
     * chosen name's first word and whose types fit the chosen type, and choosing from that opens a
     * confirmation that merges the source into the target.
     */
    private Preference.OnPreferenceClickListener prefMergeAccountClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
            final ArrayList<Account> realAccounts = new ArrayList<>();

            // Reset so the first list always opens with its first account checked.
            checkedItem = 0;

            for(Account acc : accounts) {
                if(acc.isNotAnExpenseAccount()){
                    continue;
                }
                // Accounts of any other type are skipped, as are accounts whose
                // isNotAnExpenseAccount returns true.
                switch(acc.getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        realAccounts.add(acc);
                        break;
                    default :
                        break;
                }
            }

            // With no candidate accounts the handler ends with a toast and no dialog.
            if(realAccounts.isEmpty()) {
                Toast.makeText(getActivity(), "No account found for linking", Toast.LENGTH_SHORT).show();
                return true;
            }


            float scale = getResources().getDisplayMetrics().density;
            // 16 dp in pixels, rounded by adding 0.5 before the cast; a density of 2.75 gives
            // 44.5, stored as 44, and a density of 1.5 gives 24.5, stored as 24.
            final int padding_16dp = (int) (16 * scale + 0.5f);

            final AccountAdapter accountsAdapter = new AccountAdapter(getActivity(), R.layout.leftaligned_account_rowlayout, realAccounts, System.currentTimeMillis(), null);
            final AlertDialog.Builder firstAccSelection = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            firstAccSelection
                    .setTitle(R.string.merge_select_account)
                    .setSingleChoiceItems(accountsAdapter, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkedItem = i;
                            final Account sourceAccount = realAccounts.get(checkedItem);
                            // Only the first word of the source name is used as the prefix: a
                            // source named "XYZ Savings" matches accounts whose names start with
                            // "XYZ". A name with no space uses the whole name.
                            String [] name = sourceAccount.getName().split(" ");
                            final ArrayList<Account> refinedAccounts = new ArrayList<>();

                            for(int j = 0; j < realAccounts.size(); j++) {
                                if(j != checkedItem) {
                                    Account acc = realAccounts.get(j);

                                    // Allowed target types for each source type: 1 takes 1 or 2, 2
                                    // takes 2 or 1, 3 takes only 3, 4 takes 4, 2 or 1, and 6 takes
                                    // 6 or 3; all also need the name prefix to match.
                                    switch (sourceAccount.getType()) {
                                        case 1:
                                            if (acc.getName().startsWith(name[0]) && (acc.getType() == sourceAccount.getType()
                                                    || acc.getType() == 2))
                                                refinedAccounts.add(acc);
                                            break;

                                        case 2:
                                            if (acc.getName().startsWith(name[0]) && (acc.getType() == sourceAccount.getType()
                                                    || acc.getType() == 1))
                                                refinedAccounts.add(acc);
                                            break;

                                        case 3:
                                            if (acc.getName().startsWith(name[0]) && acc.getType() == sourceAccount.getType())
                                                refinedAccounts.add(acc);
                                            break;

                                        case 4:
                                            if (acc.getName().startsWith(name[0]) && (acc.getType() == sourceAccount.getType()
                                                    || acc.getType() == 2
                                                    || acc.getType() == 1))
                                                refinedAccounts.add(acc);
                                            break;

                                        case 6:
                                            if (acc.getName().startsWith(name[0]) && (acc.getType() == sourceAccount.getType()
                                                    || acc.getType() == 3))
                                                refinedAccounts.add(acc);
                                            break;

                                        default:
                                            break;

                                    }
                                }
                            }

                            // With no candidates only a toast appears, and the first list stays
                            // open because it is dismissed only in the other branch.
                            if(refinedAccounts.size() == 0) {
                                Toast.makeText(getActivity(), getString(R.string.no_accounts_to_merge), Toast.LENGTH_SHORT).show();
                            } else {
                                AccountAdapter accountsAdapter = new AccountAdapter(getActivity(), R.layout.leftaligned_account_rowlayout, refinedAccounts, System.currentTimeMillis(), null);
                                // The inner selection restarts at 0 for each new candidate list.
                                innerCheckedItem = 0;

                                View view = getActivity().getLayoutInflater().inflate(R.layout.merge_source_account_title, null);
                                ImageView sourceAccIcon = (ImageView) view.findViewById(R.id.source_account_icon);
                                TextView sourceAccName = (TextView) view.findViewById(R.id.source_account_name);
                                TextView sourceAccPan = (TextView) view.findViewById(R.id.source_account_pan);

                                // Header icon: a bank icon looked up from the trimmed, uppercased
                                // name and the type; when none is found, types 4 and 6 get the
                                // bill drawable and type 2 the card drawable over the account
                                // color, and other types keep the layout's image over that color.
                                Integer resId = Util.getBankIconFromName(sourceAccount.getName().trim().toUpperCase(), sourceAccount.getType());
                                if (resId == null) {
                                    if (sourceAccount.getType() == 4 || sourceAccount.getType() == 6) {
                                        sourceAccIcon.setImageResource(R.drawable.ic_bill);
                                    } else if (sourceAccount.getType() == 2) {
                                        sourceAccIcon.setImageResource(R.drawable.ic_small_creditcard);
                                    }
                                    sourceAccIcon.setBackgroundColor(WalnutResourceFactory.getAccountColor(getActivity(), sourceAccount));
                                } else {
                                    sourceAccIcon.setImageResource(resId);
                                    sourceAccIcon.setBackgroundColor(Color.TRANSPARENT);
                                }

                                sourceAccName.setText(sourceAccount.getDisplayName());
                                sourceAccPan.setText(sourceAccount.getDisplayPan());


                                final AlertDialog.Builder secondAccSelection = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                                secondAccSelection
                                        .setCustomTitle(view)
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                final AlertDialog alert = firstAccSelection.create();
                                                ColorDrawable divider = new ColorDrawable(getActivity().getResources().getColor(R.color.walnut_light_grey_stroke_light_theme));
                                                alert.getListView().setDivider(divider);
                                                alert.getListView().setDividerHeight(1);
                                                alert.getListView().setFooterDividersEnabled(false);
                                                alert.getListView().setPadding(padding_16dp, 0, padding_16dp, 0);
                                                alert.show();
                                            }
                                        })
                                        .setSingleChoiceItems(accountsAdapter, innerCheckedItem, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                innerCheckedItem = i;

                                                // The source account is taken again from
                                                // checkedItem, which still holds the position chosen
                                                // in the first list.
                                                final Account sourceAccount = realAccounts.get(checkedItem);
                                                final Account targetAccount = refinedAccounts.get(innerCheckedItem);

                                                View view = getActivity().getLayoutInflater().inflate(R.layout.merge_accounts_confirm, null);
                                                ImageView sourceAccImageView = (ImageView) view.findViewById(R.id.card_icon_view);
                                                ImageView targetAccImageView = (ImageView) view.findViewById(R.id.card_icon_view2);
                                                TextView sourceAccNameTV = (TextView) view.findViewById(R.id.bank_header);
                                                TextView targetAccNameTV = (TextView) view.findViewById(R.id.bank_header2);
                                                TextView sourceAccPanTV = (TextView) view.findViewById(R.id.cardnum);
                                                TextView targetAccPanTV = (TextView) view.findViewById(R.id.cardnum2);
                                                TextView merge_bank_read = (TextView) view.findViewById(R.id.merge_bank_read);

                                                Integer resId = Util.getBankIconFromName(sourceAccount.getName().trim().toUpperCase(), sourceAccount.getType());
                                                if (resId == null) {
                                                    if (sourceAccount.getType() == 4 || sourceAccount.getType() == 6) {
                                                        sourceAccImageView.setImageResource(R.drawable.ic_bill);
                                                    } else if (sourceAccount.getType() == 2) {
                                                        sourceAccImageView.setImageResource(R.drawable.ic_small_creditcard);
                                                    }
                                                    sourceAccImageView.setBackgroundColor(WalnutResourceFactory.getAccountColor(getActivity(), sourceAccount));
                                                } else {
                                                    sourceAccImageView.setImageResource(resId);
                                                    sourceAccImageView.setBackgroundColor(Color.TRANSPARENT);
                                                }

                                                resId = Util.getBankIconFromName(targetAccount.getName().trim().toUpperCase(), targetAccount.getType());
                                                if (resId == null) {
                                                    if (targetAccount.getType() == 4 || targetAccount.getType() == 6) {
                                                        targetAccImageView.setImageResource(R.drawable.ic_bill);
                                                    } else if (targetAccount.getType() == 2) {
                                                        targetAccImageView.setImageResource(R.drawable.ic_small_creditcard);
                                                    }
                                                    targetAccImageView.setBackgroundColor(WalnutResourceFactory.getAccountColor(getActivity(), targetAccount));
                                                } else {
                                                    targetAccImageView.setImageResource(resId);
                                                    targetAccImageView.setBackgroundColor(Color.TRANSPARENT);
                                                }

                                                sourceAccNameTV.setText(sourceAccount.getDisplayName());
                                                targetAccNameTV.setText(targetAccount.getDisplayName());
                                                sourceAccPanTV.setText(sourceAccount.getDisplayPan());
                                                targetAccPanTV.setText(targetAccount.getDisplayPan());

                                                // Labels are the display name, plus " - " and the
                                                // getDisplayPan value when that is not empty; "Card"
                                                // with "1234" gives "Card - 1234", and "Card" with
                                                // an empty value gives "Card".
                                                final String source = sourceAccount.getDisplayName()
                                                        + (TextUtils.isEmpty(sourceAccount.getDisplayPan()) ? "" : " - "
                                                        + sourceAccount.getDisplayPan());
                                                final String target = targetAccount.getDisplayName()
                                                        + (TextUtils.isEmpty(targetAccount.getDisplayPan()) ? "" : " - "
                                                        + targetAccount.getDisplayPan());

                                                // The highlight color resource value is concatenated
                                                // into font tags around the source and target
                                                // labels, and the markup goes through Html.fromHtml
                                                // into a spannable message.
                                                String text = getString(R.string.merge_accounts_confirm_prefix) + " <bold><font color=\""
                                                        + getActivity().getResources().getColor(R.color.account_name_highlight)
                                                        + "\">" + source + "</font></bold> to <bold><font color=\""
                                                        + getActivity().getResources().getColor(R.color.account_name_highlight)
                                                        + "\">" + target + "</font></bold>.";

                                                merge_bank_read.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                                                builder
                                                        .setTitle(getString(R.string.title_merge_accounts))
                                                        .setView(view)
                                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                DBHelper dbHelper = DBHelper.getInstance(getActivity());
                                                                // On OK the database merge runs from the dialog
                                                                // callback, a stats hit records both names, and
                                                                // broadcastUpdate sends an update through the app's
                                                                // LocalBroadcastManager.
                                                                dbHelper.mergeAccounts(sourceAccount, targetAccount);
                                                                WalnutApp.getInstance().sendAppStatsHit("AccountMerged", sourceAccount.getName() + " -> " + targetAccount.getName(), 1L);
                                                                WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(getActivity()));
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.cancel, null)
                                                        .show();

                                                // The candidate list closes once the confirmation is
                                                // shown; cancelling the confirmation reopens neither
                                                // list.
                                                dialogInterface.dismiss();
                                            }
                                        });

                                // The same divider, divider height, footer setting and 16 dp side
                                // padding are applied to the list before show(), matching the
                                // first list.
                                AlertDialog alert = secondAccSelection.create();
                                ColorDrawable divider = new ColorDrawable(getActivity().getResources()
                                        .getColor(R.color.walnut_light_grey_stroke_light_theme));
                                alert.getListView().setDivider(divider);
                                alert.getListView().setDividerHeight(1);
                                alert.getListView().setFooterDividersEnabled(false);
                                alert.getListView().setPadding(padding_16dp, 0, padding_16dp, 0);
                                alert.show();

                                // The first list closes only after a second list has been built
                                // and shown.
                                dialogInterface.dismiss();
                            }
                        }
                    });

            AlertDialog alert = firstAccSelection.create();
            ColorDrawable divider = new ColorDrawable(getActivity().getResources()
                    .getColor(R.color.walnut_light_grey_stroke_light_theme));
            alert.getListView().setDivider(divider);
            alert.getListView().setDividerHeight(1);
            alert.getListView().setFooterDividersEnabled(false);
            alert.getListView().setPadding(padding_16dp, 0, padding_16dp, 0);
            alert.show();

            return true;
        }
    };

    /**
     * Settings intent chosen in showDialogToEnablePinPattern and kept in a field so that dialog's
     * Enable button can resolve and launch the same intent.
     */
    private Intent mSettingsSecurityIntent = null;
    /**
     * Non-null while the security choice dialog is open; the preference handler builds a new one
     * only when this is null, and the dialog's onDismiss sets it back to null.
     */
    private AlertDialog mSecuritySelectionDialog = null;
    /**
     * Security level chooser. Tapping an entry whose value differs from the stored level calls
     * changeSecurityFeature with 0, 1 or 2, while tapping the current level does nothing. The
     * stored int doubles as the preselected index, so the entries array must list the levels in
     * the order 0, 1, 2.
     */
    private Preference.OnPreferenceClickListener mSecurityPrefClicked = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(mSecuritySelectionDialog == null) {
                final CharSequence[] securityValues = getResources().getStringArray(R.array.pref_security_values);
                final CharSequence[] securityDialogValues = getResources().getStringArray(R.array.pref_security_entries);
                int preselect = sp.getInt(getString(R.string.pref_security), 0);

                View titleView = getActivity().getLayoutInflater().inflate(R.layout.dialog_title_subtitle, null);
                TextView mDialogTitle = (TextView)titleView.findViewById(R.id.dialog_title);
                TextView mDialogSubTitle = (TextView)titleView.findViewById(R.id.dialog_subtitle);

                mDialogTitle.setText(getString(R.string.security_disclaimer_title));
                mDialogSubTitle.setText(getString(R.string.security_disclaimer_description));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert)
                        .setCustomTitle(titleView)
                        .setPositiveButton(getString(R.string.cancel), null)
                        .setSingleChoiceItems(securityDialogValues, preselect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selection) {
                                if(TextUtils.equals(securityValues[selection], getString(R.string.pref_security_none_value))
                                        && (sp.getInt(getString(R.string.pref_security), 0) != 0)) {
                                    changeSecurityFeature(0);
                                } else if(TextUtils.equals(securityValues[selection]
                                        , getString(R.string.pref_security_balance_value))
                                        && (sp.getInt(getString(R.string.pref_security), 0) != 1)) {
                                    changeSecurityFeature(1);
                                } else if(TextUtils.equals(securityValues[selection]
                                        , getString(R.string.pref_security_app_value))
                                        && (sp.getInt(getString(R.string.pref_security), 0) != 2)) {
                                    changeSecurityFeature(2);
                                }
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                mSecuritySelectionDialog = null;
                            }
                        });
                mSecuritySelectionDialog = builder.show();
            }

            return true;
        }
    };

    /**
     * Non-null while the enable-lock prompt is open, so showDialogToEnablePinPattern shows at most
     * one at a time; its onDismiss clears it.
     */
    private AlertDialog mEnablePinDialog = null;
    /**
     * Factory that sets the start action; a null action becomes "none", so the equals calls in
     * onStartMoved never see null.
     */
    public static AppPrefFragment newInstance(String action) {
        AppPrefFragment frag = new AppPrefFragment();
        frag.mAction = (action == null)? "none" : action;
        return frag;
    }

    /**
     * addPreferencesFromResource must run before onStartMoved, because onStartMoved finds every
     * preference by key in that hierarchy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, " ------ onCreate ---------");

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_preferences);
        setHasOptionsMenu(true);

        // After recreation the saved action is used, so a start action such as "EditTags" opens
        // its dialog again whenever the fragment is rebuilt; a bundle without the entry gives
        // null, which becomes "none" below.
        if(savedInstanceState != null) {
            this.mAction = savedInstanceState.getString("action");
        }

        if(this.mAction == null) {
            this.mAction = "none";
        }
        // Runs during onCreate; the one dialog it cannot show yet is deferred through
        // showDuplicateNotiDialog until onActivityCreated.
        onStartMoved();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, " ------ onActivityCreated ---------");

        if(showDuplicateNotiDialog) {
            this.showDuplicateNotificationDialog();
            showDuplicateNotiDialog = false;
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, " ------ onStart ---------");
        super.onStart();

        // Pairs with the unregister in onStop, so changes written while the fragment is stopped
        // are not delivered to it.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * On API 18 and up, resynchronises the notification switch with system listener access each
     * time the screen resumes, for example after returning from the settings screen: stored on
     * without access unchecks it, and granted access checks it.
     */
    @Override
    public void onResume() {
        Log.i(TAG, " ------ onResume ---------");
        super.onResume();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(sp.getBoolean(mNotiPref.getKey(), false)) {
                if(!isNotificationPermissionGiven(getActivity()))
                    mNotiPref.setChecked(false);
            }

            if(isNotificationPermissionGiven(getActivity())) {
                mNotiPref.setChecked(true);
            }
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, " ------ onStop ---------");
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("action", mAction);
    }

    /**
     * Called for every key written to the default preferences, including the fragment's own
     * writes; only the smart-notification and backup keys are handled, and nothing runs while the
     * fragment is not added.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(isAdded()) {
            Log.i(TAG, key +" changed");
            // Smart-notification switch. Turning it off while the mNotiPref switch (key
            // R.string.pref_key_notification_enable) is on asks the user to confirm, on API 18+ only.
            if(key.equals(getString(R.string.pref_key_smart_notifications))) {
                // Marks that notification access has been offered; the SuppressSmsNotifications
                // start action sets the same key.
                sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                boolean state = mSmartNotiPref.isChecked();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (!state) {
                        boolean duplicateNotificationState = sp.getBoolean(getString(R.string.pref_key_notification_enable), false);
                        if (duplicateNotificationState) {
                            showNotificationOptionDialog();
                        }
                    }
                }
            } else if (key.equals(getString(R.string.pref_backup_restore))) {
               // Backup switch cases by master sync and the new switch value: sync off and switch
               // on asks to turn on auto sync; sync on and switch off asks whether to turn backup
               // off; sync on and switch on applies the photo settings directly. Sync off and
               // switch off reaches only the final calls.
               final boolean masterSync = ContentResolver.getMasterSyncAutomatically();

                if(!masterSync && sp.getBoolean(getString(R.string.pref_backup_restore), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                    builder
                            .setTitle(getActivity().getString(R.string.auto_sync_dialog_title))
                            .setMessage(getActivity()
                                    .getString(R.string.enable_auto_sync_dialog))
                            .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Enable turns master sync on, keeps the switch on, clears the
                                    // restore-completed flag, sets delete to appearance 0,
                                    // refreshes the summary and restores the photo settings,
                                    // including the receiver for the wifi-only value.
                                    ContentResolver.setMasterSyncAutomatically(true);
                                    mBackRestorePref.setChecked(true);
                                    sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false)
                                            .apply();
                                    mDeleteBackup.setEnabledAppearance(0);
                                    setBackupRestoreSummary(mBackRestorePref);
                                    String backupPhoto = sp.getString(getString(R.string.pref_backup_photos_spec),
                                            getString(R.string.pref_backup_photos_default_spec));
                                    if(TextUtils.equals(backupPhoto
                                            ,getString(R.string.pref_backup_photos_only_wifi))) {
                                        enableNetworkChangeReceiver(true);
                                    }
                                    mBackupPhotosPref.setEnabled(true);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel turns the switch back off, which writes the key
                                    // again, so this method runs once more with sync off and the
                                    // switch off and reaches only the final calls.
                                    mBackRestorePref.setChecked(false);
                                    enableNetworkChangeReceiver(false);
                                    mBackupPhotosPref.setEnabled(false);
                                }
                            });

                    builder.show();

                } else if(masterSync && !sp.getBoolean(getString(R.string.pref_backup_restore)
                        , false)) {
                    // The switch was turned off while sync is on: Yes keeps it off and disables
                    // the photo settings, while No turns it back on, clears the restore-completed
                    // flag and restores the photo settings.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                    builder
                            .setTitle(R.string.copy_backup_dialog_title)
                            .setMessage(R.string.copy_backup_dialog_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mBackRestorePref.setChecked(false);
                                    enableNetworkChangeReceiver(false);
                                    mBackupPhotosPref.setEnabled(false);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mBackRestorePref.setChecked(true);
                                    sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false)
                                            .apply();
                                    mDeleteBackup.setEnabledAppearance(0);
                                    String backupPhoto = sp.getString(getString(R.string.pref_backup_photos_spec),
                                            getString(R.string.pref_backup_photos_default_spec));
                                    if(TextUtils.equals(backupPhoto
                                            ,getString(R.string.pref_backup_photos_only_wifi))) {
                                        enableNetworkChangeReceiver(true);
                                    }
                                    mBackupPhotosPref.setEnabled(true);
                                }
                            });

                    builder.show();
                } else if(sp.getBoolean(getString(R.string.pref_backup_restore)
                        , false)) {
                    String backupPhoto = sp.getString(getString(R.string.pref_backup_photos_spec),
                            getString(R.string.pref_backup_photos_default_spec));
                    if(TextUtils.equals(backupPhoto
                            , getString(R.string.pref_backup_photos_only_wifi))) {
                        enableNetworkChangeReceiver(true);
                    }
                    mBackupPhotosPref.setEnabled(true);
                }

                // These run right after any dialog is shown, not after the user answers, so the
                // summary reflects the switch value stored at this moment.
                WalnutApp.setupSync(getActivity());
                WalnutApp.requestSync(getActivity());
                setBackupRestoreSummary(mBackRestorePref);
            }

        }
    }

    /**
     * Resolves each preference, attaches its handler and initial summary from stored values,
     * removes entries and categories that do not apply, and runs the start action. It needs
     * addPreferencesFromResource to have run first, and every key it looks up must exist in that
     * XML because the results are used directly.
     */
    private void onStartMoved() {
        Log.i(TAG, " ------ onStartMoved ---------");
        mDBHelper = DBHelper.getInstance(getActivity());

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here as well as in onStart, so changes made by the start action's dialogs
        // opened during onCreate already reach onSharedPreferenceChanged.
        sp.registerOnSharedPreferenceChangeListener(this);

        mSmartNotiPref = (SwitchPreference) findPreference(getString(R.string.pref_key_smart_notifications));

        mNotiPref = (SwitchPreference) findPreference(getString(R.string.pref_key_notification_enable));
        mNotiPref.setOnPreferenceClickListener(mNotiPrefClickListener);

        mSummaryPref = findPreference(getString(R.string.summaryType));
        mSummaryPref.setOnPreferenceClickListener(summaryClickListener);
        mSummaryPref.setSummary(sp.getString(getString(R.string.summaryType), "Daily"));

        mSummaryTimePref = findPreference(getString(R.string.pref_summary_time));
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
        Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        // Same conversion as timeClickListener: the hour and minute of the stored instant in
        // Asia/Calcutta are shown through hh:mm a, so a stored wall time of 20:00 there shows
        // "08:00 PM".
        startCal.setTimeInMillis(sp.getLong(getString(R.string.pref_summary_time), 22));

        Calendar localCal = Calendar.getInstance();
        localCal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
        localCal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
        localCal.set(Calendar.SECOND, 0);
        localCal.set(Calendar.MILLISECOND, 0);
        mSummaryTimePref.setSummary(df.format(localCal.getTime()));
        mSummaryTimePref.setOnPreferenceClickListener(timeClickListener);

        mBillDatePref = findPreference(getString(R.string.bill_due_date_pref_key));
        mBillDatePref.setOnPreferenceClickListener(billDaysClickListener);
        int billDays = sp.getInt(mBillDatePref.getKey(), 2);              //default is 2 days
        if(billDays!=0)
            mBillDatePref.setSummary(billDays + " days before and on the due date");
        else
            mBillDatePref.setSummary("On the due date");

        mRescanPref = findPreference(getString(R.string.pref_key_rescan));
        mRescanPref.setOnPreferenceClickListener(reScanClickListener);

        mRescanBetweenDates = findPreference(getString(R.string.pref_key_rescan_dates));
        mRescanBetweenDates.setOnPreferenceClickListener(reScanClickListener);

        // The reload and recent-rescan entries are taken off the developer category, leaving the
        // between-dates rescan; their handles stay set because reScanClickListener reads their
        // keys.
        PreferenceCategory miscCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_developer));
        mReloadPref = findPreference(getString(R.string.pref_key_reload));
        miscCategory.removePreference(mReloadPref);
        miscCategory.removePreference(mReloadPref);
        miscCategory.removePreference(mRescanPref);

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Rules version from preferences, -1 when never stored; it is joined with the database
        // version into the version summary, and a tap on that entry goes to
        // prefVersionClickListener.
        int ruleVersion = sp.getInt("Pref-RulesVersion", -1);

        Preference pref = findPreference(getString(R.string.pref_version_key));
        pref.setSummary("4.2.37v278r" + ruleVersion + "d" + DBHelper.getDatabaseVersion());
        pref.setOnPreferenceClickListener(prefVersionClickListener);
        pref = findPreference(getString(R.string.pref_about_key));
        pref.setOnPreferenceClickListener(prefAboutWalnutClickListener);
        pref = findPreference(getString(R.string.pref_rate_key));
        pref.setOnPreferenceClickListener(prefRateWalnutClickListener);

        mAccountPref = findPreference(getString(R.string.pref_accounts_key));
        mAccountPref.setOnPreferenceClickListener(prefAccountsClickListener);

        pref = findPreference(getString(R.string.pref_title_categories));
        pref.setOnPreferenceClickListener(prefCategoryClickListener);

        pref = findPreference(getString(R.string.pref_title_tags));
        pref.setOnPreferenceClickListener(prefTagClickListener);

        pref = findPreference(getString(R.string.pref_merge_accounts_key));
        pref.setOnPreferenceClickListener(prefMergeAccountClickListener);

        mBackupNowPref = findPreference(getString(R.string.pref_backup_now));
        mBackupNowPref.setOnPreferenceClickListener(backupNowClickListener);

        mDeleteBackup = (DisabledPreference) findPreference(getString(R.string.pref_delete_backup));
        mDeleteBackup.setOnPreferenceClickListener(mDeleteBackupClickListener);

        mBackupPhotosPref = findPreference(getString(R.string.pref_backup_photos_spec));
        mBackupPhotosPref.setOnPreferenceClickListener(backupPhotosClickListener);
        mBackupPhotosPref.setSummary(sp.getString(getString(R.string.pref_backup_photos_spec)
                , getString(R.string.pref_backup_photos_default_spec)));

        mBackRestorePref = (SwitchPreference) findPreference(getString(R.string.pref_backup_restore));
        setBackupRestoreSummary(mBackRestorePref);

        mSavedCardsBanksPref = findPreference(getString(R.string.pref_saved_cards_key));
        mSavedCardsBanksPref.setOnPreferenceClickListener(prefSaveCardsBanksClickListener);

        // The payments category is removed when isAnyPaymentEnabled is false or
        // Otp.isVerificationRequired is true.
        if(!WalnutApp.getInstance().isAnyPaymentEnabled() || Otp.isVerificationRequired(getActivity())) {
            PreferenceScreen preferenceScreen =
                    (PreferenceScreen)findPreference(getResources()
                            .getString(R.string.preferences_main));
            PreferenceCategory paymentCategory =
                    (PreferenceCategory)findPreference(getString(R.string.pref_cat_payments));
            preferenceScreen.removePreference(paymentCategory);
        }

        // Start actions call a preference's own click handler directly, as if the user had tapped
        // it, while onCreate is still running.
        if (this.mAction.equals("EnablePhotoBackup")) {
            backupPhotosClickListener.onPreferenceClick(mBackupPhotosPref);
        }

        if (this.mAction.equals("ManageAccounts")) {
            mAccountPref.getOnPreferenceClickListener().onPreferenceClick(mAccountPref);
        }

        if (this.mAction.equals("EditTags") || this.mAction.equals("NewTag")) {
            Preference tagPref = findPreference(getString(R.string.pref_title_tags));
            tagPref.getOnPreferenceClickListener().onPreferenceClick(tagPref);
        }

        // SuppressSmsNotifications marks access as offered, cancels notification 4471 and checks
        // the notification switch; if access is still missing on API 18 and up, the access dialog
        // is deferred through showDuplicateNotiDialog.
        if (this.mAction.equals("SuppressSmsNotifications")) {
            sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
            cancelNotification(4471L);
            mNotiPref.setChecked(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                if(sp.getBoolean(getString(R.string.pref_key_notification_enable), false)) {
                    if(!isNotificationPermissionGiven(getActivity())) {
                        Log.i(TAG, "Notifications enabled, but no permissions1");
                        showDuplicateNotiDialog = true;
                    }
                }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sp.getBoolean(mNotiPref.getKey(), false)
                && !isNotificationPermissionGiven(getActivity())) {
            Log.i(TAG, "Notifications enabled, but no permissions2");
            mNotiPref.setChecked(false);
        }

        // Below API 18 the notification switch is removed entirely.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference(getResources().getString(R.string.pref_category_key_notifications));
            preferenceCategory.removePreference(mNotiPref);
        }

        // The security category is kept only when the device can detect a lock setup and either
        // has no lock or can resolve the verify intent; otherwise doesLockExists becomes false and
        // the category is removed below.
        boolean doesLockExists = Lock.doesDeviceSupportDetectingSecuritySetup();
        if(doesLockExists) {
            Intent securityIntent = Lock.getVerifySecuritySetupIntent(getActivity(), "");
            if(!(Lock.doesDeviceHaveSecuritySetup(getActivity())
                    && getActivity().getPackageManager().resolveActivity(securityIntent, 0) == null)) {
                mSecurityPref = findPreference(getString(R.string.pref_security));
                mSecurityPref.setOnPreferenceClickListener(mSecurityPrefClicked);
                // With no device lock, the stored level is reset to 0, so the summary below shows
                // none.
                if (!Lock.doesDeviceHaveSecuritySetup(getActivity())) {
                    sp.edit().putInt(getString(R.string.pref_security)
                            , 0).apply();
                }
                // Summary mapping: 2 uses pref_security_app, 1 uses pref_security_balance, and any
                // other value uses pref_security_none.
                if (sp.getInt(getString(R.string.pref_security), 0) == 2) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_app));
                } else if (sp.getInt(getString(R.string.pref_security), 0) == 1) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_balance));
                } else {
                    mSecurityPref.setSummary(getString(R.string.pref_security_none));
                }
            } else {
                doesLockExists = false;
            }
        }

        if(!doesLockExists) {
            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.preferences_main));
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.pref_cat_security));
            screen.removePreference(preferenceCategory);
        }
    }

    /**
     * Cancels a notification by id, skipping -1; the long id is narrowed to int for
     * NotificationManager.
     */
    private void cancelNotification(long id) {
        if(id != -1) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel((int)id);
        }
    }

    /**
     * Non-cancelable dialog asking for notification listener access, shown only while the fragment
     * is added and only when none is already open. Cancel unchecks the notification switch; Done
     * enables the listener service and opens the system access settings when access is missing.
     */
    private void showDuplicateNotificationDialog() {
        if(!mDupNotifDialogShown && isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_bank_notification_pref, null);
            mDone = (Button) view.findViewById(R.id.done);
            mCancel = (Button) view.findViewById(R.id.cancel);

            view.findViewById(R.id.header_txt);

            builder.setView(view);
            builder.setCancelable(false);
            mSmartNotiDialog = builder.show();

            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDupNotifDialogShown = false;
                    SwitchPreference dupNotiPref = (SwitchPreference) findPreference(getString(R.string.pref_key_notification_enable));
                    // Unchecking writes the notification key, so onSharedPreferenceChanged runs,
                    // but that key has no branch there.
                    dupNotiPref.setChecked(false);
                    if(mSmartNotiDialog!= null && mSmartNotiDialog.isShowing()) {
                        mSmartNotiDialog.dismiss();
                        mSmartNotiDialog = null;
                    }
                }
            });

            mDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDupNotifDialogShown = false;
                    // The intent is null when access is already granted; in that case only the
                    // service component gets enabled.
                    Intent intent = enableNotificationService(getActivity());
                    if(intent != null && getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivityForResult(intent, 4471);
                    }
                    if(mSmartNotiDialog != null && mSmartNotiDialog.isShowing()) {
                        mSmartNotiDialog.dismiss();
                        mSmartNotiDialog = null;
                    }
                }
            });

            mDupNotifDialogShown = true;
        }
    }

    /**
     * Enables the notification listener service component when it is not already enabled, without
     * killing the app, and returns an intent for the system listener settings only when this
     * package lacks access. FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity
     * context; the caller shown checks that it resolves.
     */
    public static Intent enableNotificationService(Activity activity) {
        Intent intent = null;
        PackageManager pm = activity.getPackageManager();
        ComponentName notiComponentName = new ComponentName(activity, WalnutNotificationService.class);

        if(pm.getComponentEnabledSetting(notiComponentName)!= PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            Log.i(TAG, "Enabling Component : " + notiComponentName.toString());
            pm.setComponentEnabledSetting(notiComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        if(!isNotificationPermissionGiven(activity)) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Reads the secure setting listing enabled notification listeners and tests whether it
     * contains this package name; a null setting means no listener is enabled and gives false.
     */
    public static boolean isNotificationPermissionGiven(Context context) {
        String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
    }

    /**
     * Recomputes the backup switch summary and the delete preference's appearance from master
     * sync, the switch value and the pending counts. While anything is pending it runs itself
     * again after one second, and the up-to-date branch closes the backup-now dialog.
     */
    private void setBackupRestoreSummary(Preference preference) {
        long txnCount = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false);
        long stmtCount = WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false);
        long smsCount = WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false);
        long evtCount = WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);
        long pending = txnCount + stmtCount + smsCount + evtCount;
        String backupPhotoPref = sp.getString(getString(R.string.pref_backup_photos_spec)
                , getString(R.string.pref_backup_photos_default_spec));

        // Photos count as pending unless the photo value is R.string.pref_backup_photos_disable and the R.string.pref_backup_do_not_ask flag is
        // unset. For example, 3 records and 2 photos give 5 when photos count, 3 when not.
        if(!TextUtils.equals(backupPhotoPref, getString(R.string.pref_backup_photos_disable))
                || sp.getBoolean(getString(R.string.pref_backup_do_not_ask), false)) {
            pending += WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();
        }

        final boolean masterSync = ContentResolver.getMasterSyncAutomatically();

        // With master sync off the switch, the network receiver and the photo setting are all
        // turned off before the summary is chosen.
        if(!masterSync) {
            mBackRestorePref.setChecked(false);
            enableNetworkChangeReceiver(false);
            mBackupPhotosPref.setEnabled(false);
        }
        // Branch order: sync off with switch off shows disabled from settings; switch off alone
        // shows the user-disabled text; sync off alone shows disabled from settings; then pending
        // work or up to date. Sync on, switch on and 5 pending items give "In progress" and a
        // recheck after 1000 ms.
        if(!masterSync && !sp.getBoolean(getResources()
                .getString(R.string.pref_backup_restore), true)) {

            preference.setSummary(R.string.disabled_from_settings);

        } else if(!sp.getBoolean(getResources().getString(R.string.pref_backup_restore)
                , true)) {      //user-specified disabled

            preference.setSummary(sp.getString(getString(R.string.pref_backup_restore_status_disabled)
                    , "Disabled"));

            // mDeviceUUID is assigned only here; DeleteBackupFromServer sends it. Delete looks
            // enabled (1) only with a known device id and the R.string.pref_restore_completed_flag flag unset.
            mDeviceUUID = sp.getString("Pref-Device-Uuid", null);
            if(mDeviceUUID != null && !sp.getBoolean(getString(R.string.pref_restore_completed_flag), false)) {
                mDeleteBackup.setEnabledAppearance(1);
            }

        } else if(!masterSync){
            preference.setSummary(R.string.disabled_from_settings);

        } else if(pending > 0) {
            preference.setSummary(sp.getString(getString(R.string.pref_backup_restore_status_in_progress)
                    , "In progress"));
            // While work is pending the restore-completed flag is cleared and delete shows
            // appearance 0.
            sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
            mDeleteBackup.setEnabledAppearance(0);

            // Check the backup state again a second later
            Handler h = new Handler();
            // The recheck is skipped once the fragment is no longer added, which ends the loop;
            // each pass posts at most one further check.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppPrefFragment.this.isAdded())
                        setBackupRestoreSummary(mBackRestorePref);
                }
            }, 1000);

        } else {
            preference.setSummary(sp.getString(getString(R.string.pref_backup_restore_status_up_to_date)
                    , "Up to date"));
            sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
            mDeleteBackup.setEnabledAppearance(0);
            // Up to date resets the backup-now summary and closes its dialog, ending the flow
            // started by backupNowClickListener.
            mBackupNowPref.setSummary(getString(R.string.backup_now_summary));
            if(mBackupNowDialog != null) {
                mBackupNowDialog.dismiss();
                mBackupNowDialog = null;
            }
        }
    }

    /**
     * Starts a backup from the backup-now dialog. With the switch off it turns the switch on and
     * restores the photo settings, and the write sends onSharedPreferenceChanged into its backup
     * branch, which requests sync. With the switch on it requests sync when records are pending,
     * or when only photos are pending and the do-not-ask flag is set; otherwise it reports up to
     * date and closes the dialog.
     */
    private void backupImmediately() {
        if(!sp.getBoolean(getString(R.string.pref_backup_restore), false)) {
            mBackupNowPref.setSummary(getString(R.string.backup_immediately));
            mBackRestorePref.setChecked(true);
            sp.edit().putBoolean(getString(R.string.pref_restore_completed_flag), false).apply();
            mDeleteBackup.setEnabledAppearance(0);
            mBackupPhotosPref.setEnabled(true);
            String backupPhoto = sp.getString(getString(R.string.pref_backup_photos_spec),
                    getString(R.string.pref_backup_photos_default_spec));
            if(TextUtils.equals(backupPhoto
                    ,getString(R.string.pref_backup_photos_only_wifi))) {
                enableNetworkChangeReceiver(true);
            }
        } else {  //back and restore enabled
            long txnCount = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false);
            long stmtCount = WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false);
            long smsCount = WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false);
            long evtCount = WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);
            long pending = txnCount + stmtCount + smsCount + evtCount;
            int photoCnt =  WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();

            Log.i(TAG, "pending " + pending + " photoCnt " + photoCnt);

            if(pending > 0) {
                WalnutApp.setupSync(getActivity());
                WalnutApp.requestSync(getActivity());
                setBackupRestoreSummary(mBackRestorePref);
                mBackupNowPref.setSummary(getString(R.string.backup_immediately));
            } else if(photoCnt > 0 &&  sp.getBoolean(getString(R.string.pref_backup_do_not_ask), false)){
                WalnutApp.setupSync(getActivity());
                WalnutApp.requestSync(getActivity());
                setBackupRestoreSummary(mBackRestorePref);
                mBackupNowPref.setSummary(getString(R.string.backup_immediately));
            } else {
                Toast.makeText(getActivity(), "Up to date", Toast.LENGTH_LONG).show();
                if(mBackupNowDialog != null) {
                    mBackupNowDialog.dismiss();
                    mBackupNowDialog = null;
                }
            }
        }
    }

    /**
     * Offers deletion only when the preference looks enabled and no delete dialog is showing.
     * Delete swaps its button for a spinner, makes the keep option unclickable and starts
     * DeleteBackupFromServer, whose onPostExecute closes the dialog.
     */
    private Preference.OnPreferenceClickListener mDeleteBackupClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // && binds tighter than ||, so this reads: appearance enabled, and either a dialog
            // exists but is not showing or no dialog exists.
            if(mDeleteBackup.mEnabledAppearance &&
                    (mDeleteBackupDialog != null && !mDeleteBackupDialog.isShowing()
                            || mDeleteBackupDialog == null)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                final View view = LayoutInflater.from(getActivity()).inflate(R.layout.delete_backup_confirm, null);

                builder.setView(view);

                mDeleteBackupDialog = builder.create();

                final TextView deleteBackupTV = (TextView) view.findViewById(R.id.delete_txt);
                final TextView dontDeleteBackupTV = (TextView) view.findViewById(R.id.message_txt);

                deleteBackupTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
                        pb.setVisibility(View.VISIBLE);
                        deleteBackupTV.setVisibility(View.GONE);
                        dontDeleteBackupTV.setClickable(false);
                        DeleteBackupFromServer deleteBackupFromServer = new DeleteBackupFromServer();
                        deleteBackupFromServer.execute();
                    }
                });

                dontDeleteBackupTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDeleteBackupDialog.dismiss();
                    }
                });

                // Not cancelable, so the dialog ends only through the keep option or through the
                // result of the delete task.
                mDeleteBackupDialog.setCancelable(false);
                mDeleteBackupDialog.show();
            }
            return true;
        }
    };

    /**
     * Delete confirmation dialog. The keep option dismisses it without clearing the field, which
     * the click check treats like no dialog.
     */
    private AlertDialog mDeleteBackupDialog = null;

    /**
     * Handles results for the security codes. For 4501, 4502 and 4503, RESULT_OK stores level 0, 2
     * or 1, closes the choice dialog, broadcasts the change, shows a notice and records analytics;
     * any other result puts the choice dialog's check back on the stored level and resets
     * lock-verified. 4504 and 4505 come back from device settings and retry levels 2 and 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4501:
                if(resultCode == Activity.RESULT_OK) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_none));
                    if(mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.dismiss();
                        mSecuritySelectionDialog = null;
                    }
                    sp.edit().putInt(getString(R.string.pref_security), 0).apply();
                    // Lock-verified is set to 0 here; leaving it at 3 would make
                    // changeSecurityFeature skip the next request.
                    Lock.getInstance(getActivity()).setLockVerified(0);
                    WalnutApp.broadcastSecurityChanged(LocalBroadcastManager.getInstance(getActivity()), true);
                    WalnutApp.broadcastHideBalance(LocalBroadcastManager.getInstance(getActivity()), false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                    builder.setMessage("Lock feature has been disabled.\n\nYou can re-enable this feature anytime from app settings");
                    builder.setPositiveButton("Ok Got it!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    WalnutApp.getInstance().sendAppStatsHit("SecurityFeatureEnabled", "Disabled", 1L);
                    FirebaseAnalytics.getInstance(getActivity()).setUserProperty(
                            "SecurityFeatureEnabled", "Disabled");
                } else {
                    int preselect = sp.getInt(getString(R.string.pref_security), 0);
                    if(mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.getListView().setItemChecked(preselect, true);
                    }
                    // On failure lock-verified returns to 2 only when app lock is still the stored
                    // level, otherwise to 0, replacing the 3 set before the request.
                    if(preselect == 2) {
                        Lock.getInstance(getActivity()).setLockVerified(2);
                    } else {
                        Lock.getInstance(getActivity()).setLockVerified(0);
                    }
                }
                break;

            case 4502:
                if(resultCode == Activity.RESULT_OK) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_app));
                    if(mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.dismiss();
                        mSecuritySelectionDialog = null;
                    }
                    WalnutApp.broadcastSecurityChanged(LocalBroadcastManager.getInstance(getActivity()), true);
                    sp.edit().putInt(getString(R.string.pref_security), 2).apply();
                    Lock.getInstance(getActivity()).setLockVerified(2);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                    builder.setMessage("Application Lock has been enabled. Now, enter your phone's PIN/Pattern to access Walnut\n\nYou can disable this feature anytime from app settings");
                    builder.setPositiveButton("Ok Got it!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    WalnutApp.getInstance().sendAppStatsHit("SecurityFeatureEnabled", "AppLock", 1L);
                    FirebaseAnalytics.getInstance(getActivity()).setUserProperty(
                            "SecurityFeatureEnabled", "AppLock");
                } else {
                    int preselect = sp.getInt(getString(R.string.pref_security), 0);
                    if(mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.getListView().setItemChecked(preselect, true);
                    }
                    Lock.getInstance(getActivity()).setLockVerified(0);
                }
                break;

            case 4503:
                if(resultCode == Activity.RESULT_OK) {
                    mSecurityPref.setSummary(getString(R.string.pref_security_balance));
                    if(mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.dismiss();
                        mSecuritySelectionDialog = null;
                    }
                    WalnutApp.broadcastSecurityChanged(LocalBroadcastManager.getInstance(getActivity()), true);
                    sp.edit().putInt(getString(R.string.pref_security), 1).apply();
                    Lock.getInstance(getActivity()).setLockVerified(0);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
                    builder.setMessage("Hide Bank balance feature has been enabled. Now, enter your phone's PIN/Pattern to view Bank balances\n\nYou can disable this feature anytime from app settings");
                    builder.setPositiveButton("Ok Got it!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    WalnutApp.getInstance().sendAppStatsHit("SecurityFeatureEnabled", "HideBalance", 1L);
                    FirebaseAnalytics.getInstance(getActivity()).setUserProperty(
                            "SecurityFeatureEnabled", "HideBalance");
                } else {
                    int preselect = sp.getInt(getString(R.string.pref_security), 0);
                    if(mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.getListView().setItemChecked(preselect, true);
                    }
                    if(preselect == 2) {
                        Lock.getInstance(getActivity()).setLockVerified(2);
                    } else {
                        Lock.getInstance(getActivity()).setLockVerified(0);
                    }
                }
                break;

            case 4504:
                changeSecurityFeature(2);
                break;

            case 4505:
                changeSecurityFeature(1);
                break;
        }
    }

    /**
     * Begins a change to level 2, 1 or 0. With a device lock it sets lock-verified to 3 and asks
     * the host activity to start the verify intent under 4502, 4503 or 4501, and a call while the
     * value is already 3 does nothing. Without a lock, levels 1 and 2 show the enable-lock prompt
     * and level 0 is stored at once.
     */
    private void changeSecurityFeature(int securityType) {
        if(securityType == 2) {
            if(Lock.doesDeviceHaveSecuritySetup(getActivity())) {
                if(Lock.getInstance(getActivity()).getLockVerified() != 3) {
                    Lock.getInstance(getActivity()).setLockVerified(3);
                    getActivity().startActivityForResult(Lock.getVerifySecuritySetupIntent(getActivity(),
                            getString(R.string.access_app)), 4502);
                }
            } else {
                showDialogToEnablePinPattern(securityType);
            }
        } else if(securityType == 1) {
            if(Lock.doesDeviceHaveSecuritySetup(getActivity())) {
                if(Lock.getInstance(getActivity()).getLockVerified() != 3) {
                    Lock.getInstance(getActivity()).setLockVerified(3);
                    getActivity().startActivityForResult(Lock.getVerifySecuritySetupIntent(getActivity(),
                            getString(R.string.hide_balance)), 4503);
                }
            } else {
                showDialogToEnablePinPattern(securityType);
            }
        } else if(Lock.doesDeviceHaveSecuritySetup(getActivity())) {
            if(Lock.getInstance(getActivity()).getLockVerified() != 3) {
                Lock.getInstance(getActivity()).setLockVerified(3);
                getActivity().startActivityForResult(Lock.getVerifySecuritySetupIntent(getActivity(),
                        getString(R.string.remove_security_user_string)), 4501);
            }
        } else {
            sp.edit().putInt(getString(R.string.pref_security), 0).apply();
        }
    }

    /**
     * Prompt to set a device lock, shown once at a time. A non-empty
     * WalnutApp.getMiUiVersionProperty value selects the general settings action, otherwise the
     * security settings action; the message follows the same choice and, for the second, whether
     * that action resolves. Enable starts settings under 4504 or 4505, and Cancel restores the
     * choice dialog's check to the stored level.
     */
    private void showDialogToEnablePinPattern(final int securityType) {
        if(mEnablePinDialog == null) {
            String miUiVersion = WalnutApp.getMiUiVersionProperty();
            if(miUiVersion != null && !TextUtils.isEmpty(miUiVersion)) {
                mSettingsSecurityIntent = new Intent("android.settings.SETTINGS");
            } else {
                mSettingsSecurityIntent = new Intent("android.settings.SECURITY_SETTINGS");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            if(miUiVersion != null && !TextUtils.isEmpty(miUiVersion)) {
                builder.setMessage("It seems you have not enabled any security lock on your phone\n\nPlease enable this from your phone's settings under 'Lock screen & password' to use this feature");
            } else if(mSettingsSecurityIntent != null
                    && getActivity().getPackageManager().resolveActivity(mSettingsSecurityIntent, 0) != null) {
                builder.setMessage("It seems you have not enabled any security lock on your phone\n\nPlease enable to use this feature");
            } else {
                builder.setMessage("It seems you have not enabled any security lock on your phone\n\nPlease enable this from your phone's settings under 'Security' to use this feature");
            }
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Nothing happens when no activity handles the chosen settings action.
                    if(getActivity().getPackageManager().resolveActivity(mSettingsSecurityIntent, 0) == null) {
                        return;
                    }
                    if(securityType == 2) {
                        getActivity().startActivityForResult(mSettingsSecurityIntent, 4504);
                    } else {
                        getActivity().startActivityForResult(mSettingsSecurityIntent, 4505);
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int preselect = sp.getInt(getString(R.string.pref_security), 0);
                    if(mSecuritySelectionDialog != null && mSecuritySelectionDialog.isShowing()) {
                        mSecuritySelectionDialog.getListView().setItemChecked(preselect, true);
                    }
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mEnablePinDialog = null;
                }
            });
            mEnablePinDialog = builder.show();
        }
    }

    /**
     * Sets the network change receiver component enabled or disabled without killing the app;
     * every caller here enables it only when the stored photo value is the wifi-only one.
     */
    private void enableNetworkChangeReceiver(boolean state){
        if(state) {
            Log.d(TAG, "Enabling NetworkChangeReceiver");
        } else {
            Log.d(TAG, "Disabling NetworkChangeReceiver");
        }

        ComponentName receiver = new ComponentName(getActivity(), NetworkChangeReceiver.class);
        PackageManager pm = getActivity().getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                state?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Builds the rescan-range dialog; Yes records a stats hit and starts the between-dates read
     * with mode 4 and the two calendars. Both calendars are normalised on every opening, so an
     * earlier range is kept but snapped by the day helpers.
     */
    private void showDatesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rescan_dates, null);

        builder
                .setTitle(R.string.pref_rescan_dial_title)
                .setMessage(getString(R.string.pref_rescan_dial_msg_dates))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WalnutApp.getInstance().sendAppStatsHit("PrefRescanSelected", "BetweenDates", 1L);
                        // The calendar objects are passed when Yes is tapped, so dates picked
                        // after the dialog opened are the ones used.
                        WalnutApp.startServiceToReadDataBetweenDates(4, mStartCal, mEndCal);
                    }
                })
                .setNegativeButton(R.string.no, null);

        builder.setView(view);

        LinearLayout startDateLL = (LinearLayout) view.findViewById(R.id.start_date_ll);
        LinearLayout endDateLL = (LinearLayout) view.findViewById(R.id.end_date_ll);
        mStartDateET = (EditText) view.findViewById(R.id.start_date);
        mEndDateET = (EditText) view.findViewById(R.id.end_date);
        Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
        Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);

        mEndDateET.setText(Util.DateTimeUtil.getFormattedDateString(mEndCal));
        mStartDateET.setText(Util.DateTimeUtil.getFormattedDateString(mStartCal));
        startDateLL.setOnClickListener(mStartCalClickListener);
        endDateLL.setOnClickListener(mEndCalClickListener);

        mStartDateET.setOnClickListener(mStartCalClickListener);
        mEndDateET.setOnClickListener(mEndCalClickListener);

        builder.show();

    }

    /**
     * Inflates one tag row with "#" before the name; position 0 inserts it at the top and any
     * other value appends it. The "Online" tag gets no delete button, while other tags can be
     * removed from the view, mTags and the database after confirmation.
     */
    private void addTagToView(final Context context, Tag tag, int position, final ViewGroup parentView) {
        final View view = LayoutInflater.from(context).inflate(R.layout.tag_category_row, null);
        ImageView iv = (ImageView) view.findViewById(R.id.colorView);
        iv.setVisibility(View.GONE);
        view.findViewById(R.id.imageView).setVisibility(View.GONE);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText("#" + tag.getTag());
        view.setTag(tag);

        ImageView deleteIV = (ImageView)view.findViewById(R.id.delete);
        if(TextUtils.equals(tag.getTag(), "Online")) {
            deleteIV.setVisibility(View.GONE);
        } else {
            deleteIV.setVisibility(View.VISIBLE);
            deleteIV.setTag(view);
            deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row and its tag are read back from the view tags set above: the delete
                    // icon holds its row, and the row holds its Tag.
                    final View view = (View) v.getTag();
                    final Tag tag = (Tag) view.getTag();
                    new AlertDialog.Builder(context, R.style.Theme_Walnut_Dialog_Alert)
                            .setMessage(getString(R.string.delete_tag_confirmation
                                    , "#" + tag.getTag()))
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    parentView.removeView(view);
                                    mTags.remove(tag);

                                    WalnutApp.getInstance().sendAppStatsHit("TagAdded", null, -1L);
                                    mDBHelper.deleteTag(tag.getTag());
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show();
                }
            });
        }
        if(position == 0)
            parentView.addView(view, 0);
        else
            parentView.addView(view);
    }

    /**
     * Inflates a category row at the top of the list with a filled color icon and a color button,
     * adding a delete button only for custom categories. A color change updates the map, saves it,
     * redraws the icon and broadcasts an update; deletion removes the row and the map entry and
     * calls updateTransactionCategoryDeleted.
     */
    private void addCategoryToView(final Context context, final String category, final ViewGroup parentView) {
        View view = LayoutInflater.from(context).inflate(R.layout.tag_category_row, null);
        final ImageView iv = (ImageView) view.findViewById(R.id.colorView);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        ImageView deleteIV = (ImageView) view.findViewById(R.id.delete);
        ImageView changeCategoryColorIV = (ImageView) view.findViewById(R.id.imageView);
        deleteIV.setVisibility(View.GONE);
        // Both buttons are hidden and cleared first; the color button is always turned back on,
        // the delete button only for custom categories.
        deleteIV.setOnClickListener(null);
        changeCategoryColorIV.setVisibility(View.GONE);
        changeCategoryColorIV.setOnClickListener(null);

        tv.setText(WalnutApp.getCategoryName(context, category));
        view.setTag(category);
        final CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(context, category);
        iv.setImageDrawable(categoryInfo.getNewDrawableFilled(context));

        changeCategoryColorIV.setVisibility(View.VISIBLE);
        changeCategoryColorIV.setTag(view);
        changeCategoryColorIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View view = (View) v.getTag();
                final String category = (String) view.getTag();
                WalnutResourceFactory.showCategoryColorPickerDialog(getActivity(), category, new WalnutResourceFactory.OnCategoryColorChangeListener() {
                    @Override
                    public void OnCategoryColorChange(int newColor) {
                        // mAllCategories must contain this category; the map is saved and replaced
                        // with the returned one before the icon is redrawn from getCategoryInfo.
                        CategoryInfo catInfo = mAllCategories.get(category);
                        catInfo.setColor(newColor);
                        mAllCategories = WalnutApp.getInstance().saveCustomCategoriesFromPref(mAllCategories);
                        ImageView iv = (ImageView) view.findViewById(R.id.colorView);
                        CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(context, category);
                        iv.setImageDrawable(categoryInfo.getNewDrawableFilled(context));
                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(getActivity()));
                    }
                });
            }
        });

        if(categoryInfo.isCustomCategory()) {
            deleteIV.setVisibility(View.VISIBLE);
            deleteIV.setTag(view);
            deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View view = (View) v.getTag();
                    final String category = (String) view.getTag();
                    new AlertDialog.Builder(context, R.style.Theme_Walnut_Dialog_Alert)
                            .setMessage(getString(R.string.pref_summary_remove_category, category))
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    parentView.removeView(view);
                                    // The map entry is removed only in memory; it reaches storage
                                    // when the category dialog's Done button runs
                                    // saveCustomCategoriesFromPref.
                                    mAllCategories.remove(category);
                                    WalnutApp.getInstance().sendAppStatsHit("CategoryAdded", category, -1L);
                                    mDBHelper.updateTransactionCategoryDeleted(category);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show();
                }
            });
        }
        parentView.addView(view, 0);
    }

    /**
     * Asks about turning smart notifications off while the notification switch is on; No turns the
     * smart switch back on and Yes leaves it off. Not cancelable, so one of the two buttons must
     * be chosen.
     */
    private void showNotificationOptionDialog() {
        if(isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Walnut_Dialog_Alert);
            builder.setCancelable(false);
            builder
                    .setTitle(getString(R.string.pref_title_smart_notifications))
                    .setMessage(getString(R.string.pref_notif_access_learn_more))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checking the switch writes its key, so onSharedPreferenceChanged
                            // runs with the state on and shows no dialog.
                            mSmartNotiPref.setChecked(true);
                        }
                    })
                    .show();
        }
    }

    /**
     * Background request that deletes the server backup for mDeviceUUID. doInBackground returns
     * null on success or an error string; onPostExecute closes the dialog if it is still showing
     * and, on success, calls updateModifyCountFlag(0, -1), sets the restore-completed flag and
     * sets appearance 2.
     */
    class DeleteBackupFromServer extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String errString = null;
            Walnut service = WalnutApp.getInstance().getWalnutApiService();
            WalnutMUserProfile userProfile = new WalnutMUserProfile();
            userProfile.setDeviceUuid(mDeviceUUID);
            Walnut.Backup.Delete deleteBackup = null;
            // IllegalArgumentException is also logged to Crashlytics; IO and security failures are
            // only printed. All three give the same error string.
            try {
                deleteBackup = service.backup().delete(userProfile);
                deleteBackup.execute();
            } catch (IllegalArgumentException e) {
                Crashlytics.log(e.getMessage());
                Crashlytics.logException(e);
                errString = "Error deleting backup";
            } catch (IOException e) {
                e.printStackTrace();
                errString = "Error deleting backup";
            } catch (SecurityException e) {
                e.printStackTrace();
                errString = "Error deleting backup";
            }
            return errString;
        }

        @Override
        protected void onPostExecute(String errString) {
            super.onPostExecute(errString);
            // Every UI step checks isAdded and isFinishing, because the task can finish after the
            // screen has gone.
            if(!isCancelled() && isAdded() && !getActivity().isFinishing() && mDeleteBackupDialog != null
                    && mDeleteBackupDialog.isShowing()) {
                mDeleteBackupDialog.dismiss();
                mDeleteBackupDialog = null;
            }

            // Database and preference updates on success run even while the fragment is detached;
            // the flag key is read through the preference's context rather than the fragment's
            // getString for that reason.
            if (errString == null) {
                WalnutApp.getInstance().getDbHelper().updateModifyCountFlag(0L, -1L);
                // Success sets the R.string.pref_restore_completed_flag flag and appearance 2. setBackupRestoreSummary then
                // keeps delete disabled until backup is turned on again, which clears the flag.
                sp.edit().putBoolean(mDeleteBackup.getContext().getString(R.string.pref_restore_completed_flag), true).apply();
                mDeleteBackup.setEnabledAppearance(2);
                WalnutApp.getInstance().sendAppStatsHit("BackupDeleted", "nothing", 0L);
                if (!isCancelled() && isAdded() && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), "Backup deleted", Toast.LENGTH_LONG).show();
                }
            } else {
                // Failure shows the error string as the title over the try-again message, only
                // while the screen is still active.
                if (!isCancelled() && isAdded() && !getActivity().isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
                            , R.style.Theme_Walnut_Dialog_Alert);

                    builder.setMessage(getString(R.string.error_try_again))
                            .setTitle(errString)
                            .setPositiveButton(R.string.ok,null);

                    builder.show();
                }
            }
        }
    }
}
