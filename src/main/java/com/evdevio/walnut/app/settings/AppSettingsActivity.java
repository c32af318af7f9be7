/*
 * Runs the app settings screen. It binds the layout, wires the settings rows to click listeners,
 * and on a fresh launch auto-clicks the row picked by the launching intent's action. The rescan
 * rows open confirmation dialogs; the inbox rescan dialog holds start and end date fields whose
 * pickers bound each other through the shared startDate and endDate calendars. The
 * recurring-spends row shows a count read from the database, refreshed whenever a child activity
 * returns OK. dataReloaded and pendingAction survive recreation through the saved-state bundle,
 * and finish() uses them to report either RESULT_OK with resultAction or the canceled default.
 */
package com.evdevio.walnut.app.settings;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewbinding.ViewBindings;

import cn.AppLogger;

import com.evdevio.walnut.app.database.QueryBuilders;
import com.evdevio.walnut.app.database.TransactionDao;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.ConfirmRecurringListener;
import com.evdevio.walnut.app.sync.BackupWorker;
import com.evdevio.walnut.app.utility.AppUtils;
import com.google.android.gms.internal.measurement.d9_2;

import eb.DeviceLogTable;
import eb.DeviceLogger;

import h.AnalyticsTracker;

import hc.StartDateSetListener;

import la.AppLockClickListener;
import la.LaunchMoneyManagerClickListener;
import la.NotificationRemindersClickListener;
import la.ProfileBarClickListener;
import la.ProfileRowClickListener;
import la.VersionClickListener;

import q9.AccountsClickListener;

import r9.BackupClickListener;

import td.EndDatePickerShowListener;
import td.EndDateSetListener;
import td.ReparseConfirmListener;
import td.StartDatePickerShowListener;

import ud.AppSettingsBinding;

import java.util.Calendar;

import va.SecurityClickListener;

import x9.EventsManager;

public class AppSettingsActivity extends AppCompatActivity
{
    private static final String TAG = "AppSettingsAct";

    /**
     * Bundle key under which dataReloaded is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String UPDATE_RESULT = "UpdateResult";
    /**
     * Bundle key for pendingAction, written and read alongside UPDATE_RESULT.
     */
    public static final String ACTION = "Action";

    /**
     * Assigned in onCreate only after every required view has been found, since onCreate throws
     * before this point otherwise, so code running later can dereference its views without null
     * checks.
     */
    public AppSettingsBinding binding;

    public SharedPreferences preferences;
    public WalnutDatabase appDatabase;
    public EventsManager helper;
    /**
     * Becomes true when a child activity returns RESULT_OK; finish() then reports RESULT_OK to the
     * caller instead of DEFAULT_RESULT.
     */
    public boolean dataReloaded = false;
    /**
     * The launching intent's action on a fresh start, or the saved value after recreation; it
     * picks the auto-clicked row, changes back-press handling, and makes onActivityResult close
     * the screen once a child returns.
     */
    public String pendingAction;
    /**
     * Set only when a child result carries the "ReloadData" action, and becomes the action of the
     * result intent built in finish().
     */
    private String resultAction;

    /**
     * Results with this code only flag a reload and refresh the count; unlike the codes below they
     * never close the activity for a pending action.
     */
    private static final int APP_SETTINGS_ACTIVITY_REQUEST_CODE = 4493;
    public static final int ACCOUNT_SETTINGS_ACTIVITY_REQUEST_CODE = 4700;
    public static final int APPLOCK_ACTIVITY_REQUEST_CODE = 4562;
    public static final int CHANGE_PATTERN_REQUEST_CODE = 4563;
    public static final int CHANGE_PIN_REQUEST_CODE = 4608;
    public static final int CHANGE_PASSWORD_REQUEST_CODE = 4609;

    /**
     * RESULT_CANCELED, reported by finish() when no child returned OK.
     */
    public static final int DEFAULT_RESULT = RESULT_CANCELED;

    /**
     * Assigned in onCreate; RescanClickListener tells rows apart by comparing the clicked view's
     * tag with the tags these containers receive there.
     */
    public LinearLayout recurringSpendsContainer, rescanDataContainer, rescanInboxContainer, reloadDataContainer;
    public TextView recurringSpendsText;
    /**
     * Point at the fields of the most recently built inbox-rescan dialog and are reassigned each
     * time that dialog is created.
     */
    public EditText startDateInput,endDateInput;
    /**
     * State shared by the inbox-rescan dialog and both date pickers: the start picker's maximum is
     * endDate and the end picker's minimum is startDate, so the chosen range cannot invert.
     */
    public final Calendar startDate = Calendar.getInstance();
    public final Calendar endDate = Calendar.getInstance();
    /**
     * finish() clears the device log table once this reaches 5 and device logging is enabled.
     */
    public int sessionCount = 0;

    /**
     * Each listener is created once per activity and reused for every click on the views it is
     * attached to.
     */
    public final ProfileBarClickListener recurringSpendsClickListener = new ProfileBarClickListener(10, this);
    public final RescanClickListener rescanClickListener = new RescanClickListener();
    public final StartDateClickListener startDateClickListener = new StartDateClickListener();
    public final EndDateClickListener endDateClickListener = new EndDateClickListener();

    /**
     * Chooses a dialog from the clicked view's tag, which must be a non-null String or the cast or
     * equals call throws. Reload and rescan-data show a plain confirmation handing type 2 or 3 to
     * ReparseConfirmListener; rescan-inbox builds a date-range dialog and returns early; a tag
     * matching none of them reaches the plain dialog with an empty message and type 0.
     */
    public class RescanClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String tag = (String)view.getTag();
            AppLogger.log(TAG, tag + " clicked");

            String messageStr = "";
            int reparseType = 0;
            if(tag.equals(reloadDataContainer.getTag())) {
                messageStr = getString(R.string.reload_confirm_msg);
                reparseType = 2;
            }
            else if(tag.equals(rescanDataContainer.getTag())) {
                messageStr = getString(R.string.reparse_confirm_msg);
                reparseType = 3;
            }
            else if(tag.equals(rescanInboxContainer.getTag())) {
                // Inbox rescan needs a date range, so it gets its own dialog built from
                // show_dates_dialog instead of the plain confirmation below.
                AlertDialog.Builder dialog = new AlertDialog.Builder(AppSettingsActivity.this,R.style.AppCompatAlertDialogStyle);

                View dialogView = LayoutInflater.from(AppSettingsActivity.this).inflate(R.layout.show_dates_dialog, null, false);

                // Binds the dialog's views, stopping at the first one that is missing
                int viewId = R.id.SDDEndDate;
                EditText SDDEndDate = (EditText) ViewBindings.findChildViewById(dialogView, viewId);
                if (SDDEndDate != null) {
                    viewId = R.id.SDDEndDateContainer;
                    LinearLayout SDDEndDateContainer = (LinearLayout) ViewBindings.findChildViewById(dialogView, viewId);
                    if (SDDEndDateContainer != null) {
                        viewId = R.id.SDDStartDate;
                        EditText SDDStartDate = (EditText) ViewBindings.findChildViewById(dialogView, viewId);
                        if (SDDStartDate != null) {
                            viewId = R.id.SDDStartDateContainer;
                            LinearLayout SDDStartDateContainer = (LinearLayout) ViewBindings.findChildViewById(dialogView, viewId);
                            if (SDDStartDateContainer != null) {
                                LinearLayout dialogRoot = (LinearLayout) dialogView;

                                // Confirmation goes to ConfirmRecurringListener rather than
                                // ReparseConfirmListener, so this branch does not use reparseType.
                                dialog.setTitle(R.string.reparse_confirm)
                                        .setMessage(getString(R.string.reparse_between_dates_confirm_msg))
                                        .setPositiveButton(R.string.yes,new ConfirmRecurringListener(AppSettingsActivity.this, 1))
                                        .setNegativeButton(R.string.no,null)
                                        .setView(dialogRoot);

                                startDateInput = SDDStartDate;
                                endDateInput = SDDEndDate;
                                // Resets both shared calendars each time the dialog opens, so a
                                // range picked in an earlier dialog does not carry over, then
                                // shows the reset dates in the fields.
                                AppUtils.CalendarHelper.resetEndDate(endDate);
                                AppUtils.CalendarHelper.resetStartDate(startDate);
                                endDateInput.setText(AppUtils.CalendarHelper.formatDate(endDate));
                                startDateInput.setText(AppUtils.CalendarHelper.formatDate(startDate));
                                // Both the row container and the field itself open the same
                                // picker, so a tap anywhere on the row works.
                                SDDStartDateContainer.setOnClickListener(startDateClickListener);
                                SDDEndDateContainer.setOnClickListener(endDateClickListener);
                                startDateInput.setOnClickListener(startDateClickListener);
                                endDateInput.setOnClickListener(endDateClickListener);
                                dialog.show();
                                // Returning here skips the generic confirmation dialog built after
                                // the branch.
                                return;
                            }
                        }
                    }
                }
                // Only reached when a lookup failed; viewId still holds that view's ID, so if
                // SDDStartDate is absent the message names R.id.SDDStartDate.
                throw new NullPointerException("Missing required view with ID: ".concat(dialogView.getResources().getResourceName(viewId)));
            }
            // Reached for reload, rescan-data and any unmatched tag, with the message and type
            // chosen above.
            AlertDialog.Builder dialog = new AlertDialog.Builder(AppSettingsActivity.this,R.style.AppCompatAlertDialogStyle);
            dialog.setTitle(R.string.reparse_confirm)
                    .setMessage(messageStr)
                    .setPositiveButton(R.string.yes,new ReparseConfirmListener(this,reparseType))
                    .setNegativeButton(R.string.no,null)
                    .create();
            dialog.show();
        }
    }
    /**
     * Opens a date picker for the range start, seeded from startDate; its allowed span runs from a
     * fixed floor up to the current endDate, keeping start no later than end.
     */
    public final class StartDateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            int startYear, startMonth, startDay;

            startYear = startDate.get(Calendar.YEAR);
            startMonth = startDate.get(Calendar.MONTH);
            startDay = startDate.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog startDB = new DatePickerDialog(AppSettingsActivity.this,
                    AppUtils.getDatePickerTheme(),
                    new StartDateSetListener(1, this),
                    startYear, startMonth, startDay);

            DatePicker dbStartPicker = startDB.getDatePicker();
            // Month and year are forced to January 1970; the other fields still hold today's
            // values and are left to normalizeMinDate.
            Calendar minDate = Calendar.getInstance();
            minDate.set(Calendar.MONTH, Calendar.JANUARY);
            minDate.set(Calendar.YEAR, 1970);
            AppUtils.CalendarHelper.normalizeMinDate(minDate);
            dbStartPicker.setMinDate(minDate.getTimeInMillis());
            // Capping at endDate means the start can move up to, but never past, the chosen end.
            dbStartPicker.setMaxDate(endDate.getTimeInMillis());

            startDB.setOnShowListener(new StartDatePickerShowListener(this, startDB));
            startDB.show();
        }
    }

    /**
     * Opens a date picker for the range end, seeded from endDate, allowing dates from the current
     * startDate up to the moment of the click.
     */
    public final class EndDateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            int endYear, endMonth, endDay;

            endYear = endDate.get(Calendar.YEAR);
            endMonth = endDate.get(Calendar.MONTH);
            endDay = endDate.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog endDB = new DatePickerDialog(AppSettingsActivity.this,
                    AppUtils.getDatePickerTheme(),
                    new EndDateSetListener(this),
                    endYear, endMonth, endDay);

            DatePicker dbEndPicker = endDB.getDatePicker();
            dbEndPicker.setMinDate(startDate.getTimeInMillis());
            // Calendar.getInstance() is read on each click, so the end can never be later than the
            // current time.
            dbEndPicker.setMaxDate(Calendar.getInstance().getTimeInMillis());

            endDB.setOnShowListener(new EndDatePickerShowListener(this, endDB));
            endDB.show();
        }
    }


    /**
     * Builds and checks the view binding, loads preferences, the database and the events tracker,
     * restores or reads pendingAction, and attaches the row listeners. On a fresh launch it
     * auto-clicks one row chosen by that action; it then refreshes the recurring-spends count and
     * tags the rescan rows. Field order matters here: recurringSpendsContainer and
     * recurringSpendsText must be assigned before updateRecurringSpendsCount dereferences them,
     * and the rescan tags must be set before RescanClickListener compares them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        AppLogger.log(TAG, " ------ onCreate ---------");
        super.onCreate(savedInstanceState);
        // Inflated with no parent; the root is later cast to LinearLayout when the binding is
        // built.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_app_settings, null, false);

        // Binds the layout's views, stopping at the first one that is missing
        AppSettingsBinding inflatedBinding = null;
        // The title and toolbar lookups only confirm these views exist; they are not stored in the
        // binding.
        int viewId = R.id.AAPToolbarTitle;
        if ((TextView) ViewBindings.findChildViewById(view, viewId) != null) {
            viewId = R.id.AASVersionTV;
            TextView versionTextView = (TextView) ViewBindings.findChildViewById(view, viewId);
            if (versionTextView != null) {
                viewId = R.id.APRecurringSpendsTV;
                TextView recurringSpendsTextView = (TextView) ViewBindings.findChildViewById(view, viewId);
                if (recurringSpendsTextView != null) {
                    viewId = R.id.flBack;
                    FrameLayout flBack = (FrameLayout) ViewBindings.findChildViewById(view, viewId);
                    if (flBack != null) {
                        viewId = R.id.llAccountsContainer;
                        LinearLayout llAccountsContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                        if (llAccountsContainer != null) {
                            viewId = R.id.llBackupContainer;
                            LinearLayout llBackupContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                            if (llBackupContainer != null) {
                                viewId = R.id.llLaunchMoneyManagerContainer;
                                LinearLayout llLaunchMoneyManagerContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                if (llLaunchMoneyManagerContainer != null) {
                                    viewId = R.id.llNotificationRemindersContainer;
                                    LinearLayout llNotificationRemindersContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                    if (llNotificationRemindersContainer != null) {
                                        viewId = R.id.llRecurringSpends;
                                        LinearLayout llRecurringSpends = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                        if (llRecurringSpends != null) {
                                            viewId = R.id.llReloadDataContainer;
                                            LinearLayout llReloadDataContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                            if (llReloadDataContainer != null) {
                                                viewId = R.id.llRescanDataContainer;
                                                LinearLayout llRescanDataContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                                if (llRescanDataContainer != null) {
                                                    viewId = R.id.llRescanInboxContainer;
                                                    LinearLayout llRescanInboxContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                                    if (llRescanInboxContainer != null) {
                                                        viewId = R.id.llSecurityContainer;
                                                        LinearLayout llSecurityContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                                        if (llSecurityContainer != null) {
                                                            viewId = R.id.llTransactionsContainer;
                                                            LinearLayout llTransactionsContainer = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                                            if (llTransactionsContainer != null) {
                                                                viewId = R.id.switchLaunchMoneyManager;
                                                                SwitchCompat switchLaunchMoneyManager = (SwitchCompat) ViewBindings.findChildViewById(view, viewId);
                                                                if (switchLaunchMoneyManager != null) {
                                                                    viewId = R.id.toolbar;
                                                                    if ((LinearLayout) ViewBindings.findChildViewById(view, viewId) != null) {
                                                                        inflatedBinding = new AppSettingsBinding((LinearLayout) view,
                                                                                versionTextView, recurringSpendsTextView,
                                                                                flBack, llAccountsContainer, llBackupContainer,
                                                                                llLaunchMoneyManagerContainer,
                                                                                llNotificationRemindersContainer, llRecurringSpends,
                                                                                llReloadDataContainer, llRescanDataContainer,
                                                                                llRescanInboxContainer, llSecurityContainer,
                                                                                llTransactionsContainer, switchLaunchMoneyManager);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // inflatedBinding stays null exactly when some lookup failed, and viewId then names the
        // first missing view.
        if (inflatedBinding == null)
        {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
        }
        binding = inflatedBinding;
        setContentView(view);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        appDatabase = WalnutDatabase.getInstance(this);
        helper = AnalyticsTracker.getEventsManager(this);

        binding.flBack.setOnClickListener(new ProfileRowClickListener(7, this));

        // A fresh launch reads the intent action; after recreation both fields come from the
        // bundle, so a reload flagged before rotation is still reported.
        if (savedInstanceState == null)
        {
            pendingAction = getIntent().getAction();
        }
        else
        {
            dataReloaded = savedInstanceState.getBoolean(UPDATE_RESULT, false);
            pendingAction = savedInstanceState.getString(ACTION);
        }

        binding.llAccountsContainer.setOnClickListener(new AccountsClickListener(10, this));
        binding.llTransactionsContainer.setOnClickListener(new LaunchMoneyManagerClickListener(9, this));
        binding.llNotificationRemindersContainer.setOnClickListener(new NotificationRemindersClickListener(7, this));
        binding.llBackupContainer.setOnClickListener(new BackupClickListener(10, this));

        binding.llSecurityContainer.setVisibility(View.VISIBLE);
        binding.llSecurityContainer.setOnClickListener(new AppLockClickListener(6, this));

        TextView versionTV = binding.AASVersionTV;
        versionTV.setOnClickListener(new VersionClickListener(6, this));
        // The rules-version preference reads as -1 when it was never stored.
        versionTV.setText("Version 8.6.0v860r" + preferences.getInt("Pref-RulesVersion", -1) + "d126");

        // Runs only on a fresh launch so that recreation does not reopen a sub-screen.
        // TextUtils.equals treats a null action as unequal to each string, so a null or unmatched
        // action clicks nothing; for example "ShowNotificationSettings" clicks the notification
        // reminders row. App lock also matches the action prefixed with the package name.
        if (savedInstanceState == null) {
            final String enableAppLockAction = getApplicationContext().getPackageName() + ".EnableAppLock";

            if (TextUtils.equals(pendingAction, "ShowAccountSettings") ||
                    TextUtils.equals(pendingAction, "DetectMissedCreditTxnSettings"))
                binding.llAccountsContainer.callOnClick();
            else if (TextUtils.equals(pendingAction, "EnablePhotoBackup"))
                binding.llBackupContainer.callOnClick();
            else if (TextUtils.equals(pendingAction, "EnableAppLock") ||
                    TextUtils.equals(pendingAction, enableAppLockAction))
                binding.llSecurityContainer.callOnClick();
            else if (TextUtils.equals(pendingAction, "HideDuplicateSMSNotification") ||
                    TextUtils.equals(pendingAction, "ShowNotificationSettings"))
                binding.llNotificationRemindersContainer.callOnClick();
        }

        recurringSpendsContainer = binding.llRecurringSpends;
        recurringSpendsText = binding.APRecurringSpendsTV;
        recurringSpendsContainer.setOnClickListener(recurringSpendsClickListener);

        SwitchCompat launchMoneyManagerSwitch = binding.switchLaunchMoneyManager;
        // The switch mirrors the stored preference, unchecked when it is unset.
        boolean launchInMoneyManagerPrefState = preferences.getBoolean("Pref-launch-in-money-manager-enabled", false);
        launchMoneyManagerSwitch.setChecked(launchInMoneyManagerPrefState);

        binding.llLaunchMoneyManagerContainer.setOnClickListener(new SecurityClickListener(4, this));

        updateRecurringSpendsCount();

        // Tags must be set before a click reaches RescanClickListener, which branches on them.
        rescanDataContainer = binding.llRescanDataContainer;
        rescanDataContainer.setTag("RescanData");
        rescanDataContainer.setOnClickListener(rescanClickListener);

        rescanInboxContainer = binding.llRescanInboxContainer;
        rescanInboxContainer.setTag("RescanInbox");
        rescanInboxContainer.setOnClickListener(rescanClickListener);

        reloadDataContainer = binding.llReloadDataContainer;
        reloadDataContainer.setTag("ReloadData");

        // The reload and rescan-data rows end up hidden, leaving the inbox rescan as the only
        // visible rescan row.
        reloadDataContainer.setVisibility(View.GONE);
        reloadDataContainer.setVisibility(View.GONE);

        rescanDataContainer.setVisibility(View.GONE);
    }

    /**
     * Counts accounts with recurring spends and shows or hides the recurring-spends row. The query
     * joins transactions to accounts and keeps rows with a non-null recursionAccountUUID,
     * recursionFlag equal to 1, and txnDate at or after three months ago in milliseconds. Grouping
     * by recursionAccountUUID turns the row count into a count of distinct accounts.
     */
    public final void updateRecurringSpendsCount() {
        TransactionDao transactionDao = appDatabase.transactionDao;
        Calendar cal = Calendar.getInstance();
        // The cutoff is the current moment minus three calendar months, compared against txnDate
        // as milliseconds.
        cal.add(Calendar.MONTH,-3);
        // One row per account with recurring spends in the last three months
        String[] columns = {"recursionAccountUUID", "recursionFlag", "txnDate"};
        SQLiteQueryBuilder builder = QueryBuilders.newQueryBuilder("walnutTransactions LEFT JOIN walnutAccounts ON walnutTransactions.recursionAccountUUID = walnutAccounts.UUID");
        String selection = "recursionAccountUUID is not null and recursionFlag  = " + String.valueOf(1) + " and txnDate >= '"
                + String.valueOf(cal.getTimeInMillis()) + "'";
        // Because of the grouping, two accounts with five and two matching transactions give two
        // rows, so the text shows 2 rather than 7.
        Cursor cursor = builder.query(transactionDao.database, columns, selection, null, "recursionAccountUUID", null, "txnDate DESC");
        int numRecurringSpends;
        // A null cursor is treated the same as an empty result, giving a count of zero.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            numRecurringSpends = cursor.getCount();
        }
        else {
            numRecurringSpends = 0;
        }
        // The cursor is closed whether or not any rows were found.
        if (cursor != null) {
            cursor.close();
        }
        if(numRecurringSpends > 0) {
            recurringSpendsContainer.setVisibility(View.VISIBLE);
            recurringSpendsText.setText(getString(R.string.recurring_spends_number, numRecurringSpends));
        }
        else {
            recurringSpendsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * When pendingAction is one of the notification-settings actions, back closes the screen at
     * once, even with fragments on the back stack. Otherwise a fragment back stack is popped
     * first, and only an empty stack finishes. The isFinishing checks keep finish from running
     * twice.
     */
    @Override
    public final void onBackPressed() {
        Intent intent = getIntent();
        if(intent != null &&
                (TextUtils.equals(pendingAction, "ShowNotificationSettings") ||
                        TextUtils.equals(pendingAction, "HideDuplicateSMSNotification"))) {
            if(!isFinishing())
                finish();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        else if(!isFinishing())
        {
            finish();
        }
    }

    /**
     * Optionally clears the device log table, then sets the result before super.finish(), which is
     * required for the caller to receive it. A delete failure is printed and logged rather than
     * rethrown, so the result is still set. When dataReloaded is true the result is RESULT_OK with
     * an intent whose action is resultAction; otherwise it is DEFAULT_RESULT.
     */
    @Override
    public final void finish()
    {
        if(sessionCount >= 5 && DeviceLogger.isEnabled()) {
            DeviceLogTable logTable = (DeviceLogTable) DeviceLogger.store.table;
            logTable.open();
            SQLiteDatabase logDatabase = logTable.database;
            if (logDatabase != null) {
                try {
                    logDatabase.delete("device_logs", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    DeviceLogger.log("DeviceLogTable", "DeviceLogTable: Exception occurred while deleteAllDeviceLogs: " + e);
                }
            }
        }
        if (dataReloaded)
        {
            Intent intent = new Intent().setAction(resultAction);
            setResult(RESULT_OK, intent);
        }
        else
            setResult(DEFAULT_RESULT);
        super.finish();
    }

    /**
     * The toolbar home button goes through onBackPressed, so it follows the same pending-action
     * and back-stack rules.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A backup starts on every pause, including when this screen opens a child activity.
     */
    @Override
    public final void onPause() {
        super.onPause();

        BackupWorker.Companion.backupDataImmediately(this);
    }

    /**
     * Saves the two fields that onCreate restores when savedInstanceState is non-null.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(ACTION, pendingAction);
        savedInstanceState.putBoolean(UPDATE_RESULT, dataReloaded);
    }

    /**
     * A resultCode of -1 is RESULT_OK. For APP_SETTINGS_ACTIVITY_REQUEST_CODE it only flags the
     * reload and refreshes the count. The other listed codes also record a "ReloadData" action and
     * broadcast through the local manager. When pendingAction is non-empty they then close the
     * screen whatever the resultCode; for example, if a child started with CHANGE_PIN_REQUEST_CODE
     * returns -1 while pendingAction is "EnableAppLock", dataReloaded becomes true and finish()
     * reports RESULT_OK.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == APP_SETTINGS_ACTIVITY_REQUEST_CODE) {
            if (resultCode == -1) {
                AppLogger.log(TAG, "**** Reloading data ***");
                dataReloaded = true;
                updateRecurringSpendsCount();
            }
        }
        else if (requestCode == ACCOUNT_SETTINGS_ACTIVITY_REQUEST_CODE ||
                requestCode == APPLOCK_ACTIVITY_REQUEST_CODE ||
                requestCode == CHANGE_PATTERN_REQUEST_CODE ||
                requestCode == CHANGE_PIN_REQUEST_CODE ||
                requestCode == CHANGE_PASSWORD_REQUEST_CODE)
        {
            if (resultCode == -1) {
                // A result without the "ReloadData" action leaves resultAction as it was.
                if (data != null && TextUtils.equals(data.getAction(), "ReloadData"))
                    resultAction = "ReloadData";

                AppLogger.log(TAG, "**** Reloading data ***");
                dataReloaded = true;
                updateRecurringSpendsCount();
                d9_2.e(LocalBroadcastManager.getInstance(this));
            }

            if (!TextUtils.isEmpty(pendingAction)) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
