/*
 * A notification settings screen that loads its switches from an XML preference resource and keeps
 * them in step with shared preferences and with whether the system has granted
 * notification-listener access. onCreate calls onStartMoved to look up the preferences, wire their
 * click listeners and set their enabled state, summaries and visibility. The fragment also listens
 * for shared preference changes between onStart and onStop. onResume re-reads the access state
 * each time so the main switch matches it after the user returns from the system settings screen.
 * The summary time pickers save a time in epoch milliseconds and then ask WalnutApp to set the
 * alarms up again.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.evdevio.walnut.app.components.Dialogs;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.services.WalnutNotificationService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AppPrefNotificationFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  final static String TAG = AppPrefNotificationFragment.class.getSimpleName();
  SharedPreferences sp;
  AlertDialog mSmartNotiDialog;
  Button mDone, mCancel;
  private String mAction;

  /**
   * Guards showDuplicateNotificationDialog so that a second dialog is not stacked on one that is
   * open; either of the dialog's buttons clears it.
   */
  private boolean mDupNotifDialogShown = false;
  private SwitchPreference mSmartNotiPref, mNotiPref, mDailySummaryPref, mWeeklySummaryPref;
  Preference mDailySummaryTimePref, mWeeklySummaryTimePref;
  /**
   * Set in onStartMoved while onCreate runs, then read and cleared in onActivityCreated, so the
   * access dialog is only built once the host activity has been created.
   */
  private boolean showDuplicateNotiDialog = false;
  private PreferenceCategory mNotifPrefCategory;
  private Preference mWalnutInBackground;
  private PowerManager mPM;

  public AppPrefNotificationFragment() { }

  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, " ------ onCreate ---------");
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.app_preferences_notifications);
    setHasOptionsMenu(true);
    if (savedInstanceState != null) {
      // The action is restored here after the fragment is recreated, because newInstance stores it
      // in a plain field and onSaveInstanceState is the only thing that carries it across.
      mAction = savedInstanceState.getString("action");
    }
    // Must run after addPreferencesFromResource, since every findPreference call in onStartMoved
    // needs the inflated hierarchy.
    onStartMoved();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    if (!isAdded()) return;

    // Turning smart notifications off while the notification switch is on shows an explanation
    // dialog. Its negative button turns smart notifications back on, and its positive button
    // leaves them off.
    if (key.equals(getString(R.string.pref_key_smart_notifications))) {
      sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
      boolean isPreciseNotificaionEnabled = mSmartNotiPref.isChecked();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        if (!isPreciseNotificaionEnabled &&
                sp.getBoolean(getString(R.string.pref_key_notification_enable), false)) {
          showNotificationOptionDialog();
        }
      }
    } else if (TextUtils.equals(key, getString(R.string.pref_key_daily_summary))) {
      // The default of false must match the one used in onStartMoved, or the time row's enabled
      // state would differ between first display and later toggles.
      boolean isDailySummaryEnabled = sp.getBoolean(getString(R.string.pref_key_daily_summary), false);
      String action = isDailySummaryEnabled ? "SummaryEnabled" : "SummaryDisabled";
      mDailySummaryTimePref.setEnabled(isDailySummaryEnabled);
      WalnutApp.getInstance().sendAppStatsHit("DailySummary", action, 0L);
      WalnutApp.startServiceToSetupAlarms();
    } else if (TextUtils.equals(key, getString(R.string.pref_key_weekly_summary))) {
      // Unlike daily summaries, weekly summaries default to on, which matches the check in
      // onStartMoved.
      boolean isDailySummaryEnabled = sp.getBoolean(getString(R.string.pref_key_weekly_summary), true);
      String action = isDailySummaryEnabled ? "SummaryEnabled" : "SummaryDisabled";
      mWeeklySummaryTimePref.setEnabled(isDailySummaryEnabled);
      WalnutApp.getInstance().sendAppStatsHit("WeeklySummary", action, 0L);
      WalnutApp.startServiceToSetupAlarms();
    }
  }

  private void onStartMoved() {
    sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // This also registers in onCreate, before onStart runs, so changes made while the screen is
    // being built are already delivered.
    sp.registerOnSharedPreferenceChangeListener(this);
    mSmartNotiPref = (SwitchPreference) findPreference(getString(R.string.pref_key_smart_notifications));
    mNotiPref = (SwitchPreference) findPreference(getString(R.string.pref_key_notification_enable));
    mNotiPref.setOnPreferenceClickListener(mNotiPrefClickListener);
    // When this app is the default SMS app, both notification switches are shown but disabled.
    if(SmsUtil.isDefaultSmsApp(getActivity())){
      mNotiPref.setEnabled(false);
      mSmartNotiPref.setEnabled(false);
    } else {
      mNotiPref.setEnabled(true);
      mSmartNotiPref.setEnabled(true);
    }

    // Entered through the SuppressSmsNotifications action: the notification with id 4471 is
    // cancelled and the switch is forced on. If access is still missing, the access dialog is
    // queued for onActivityCreated.
    if (mAction != null && mAction.equals("SuppressSmsNotifications")) {
      sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
      cancelNotification(4471L);
      mNotiPref.setChecked(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
              sp.getBoolean(getString(R.string.pref_key_notification_enable), false) &&
              !isNotificationPermissionGiven(getActivity())) {
        Log.i(TAG, "Notifications enabled, but no permissions1");
        showDuplicateNotiDialog = true;
      }
    } else {
      // On a normal entry, a switch that says on while the system has not granted listener access
      // is turned off, so the screen never claims more than is granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
              sp.getBoolean(mNotiPref.getKey(), false) && !isNotificationPermissionGiven(getActivity())) {
        Log.i(TAG, "Notifications enabled, but no permissions2");
        mNotiPref.setChecked(false);
      }
    }

    mNotifPrefCategory =
            (PreferenceCategory) findPreference(getResources().getString(R.string.pref_category_key_notifications));
    // Notification-listener access is only checked on JELLY_BEAN_MR2 and later, so the switch is
    // removed from the category on older releases.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      mNotifPrefCategory.removePreference(mNotiPref);
    }

    SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a");
    mDailySummaryPref = (SwitchPreference) findPreference(getString(R.string.pref_key_daily_summary));
    mWeeklySummaryPref = (SwitchPreference) findPreference(getString(R.string.pref_key_weekly_summary));
    mDailySummaryTimePref = findPreference(getString(R.string.pref_key_daily_summary_time));
    // Stored times are epoch milliseconds read in the Asia/Calcutta zone, and seconds and
    // milliseconds are zeroed so only hour and minute show. With no stored value, 22 ms after the
    // epoch formats as 05:30 AM in that zone.
    Calendar calSentTimeToday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
    calSentTimeToday.setTimeInMillis(sp.getLong(getString(R.string.pref_key_daily_summary_time), 22L));
    calSentTimeToday.set(Calendar.SECOND, 0);
    calSentTimeToday.set(Calendar.MILLISECOND, 0);
    mDailySummaryTimePref.setSummary(fmt.format(calSentTimeToday.getTime()));
    mDailySummaryTimePref.setOnPreferenceClickListener(dailyTimeClickListener);

    mWeeklySummaryTimePref = findPreference(getString(R.string.pref_key_weekly_summary_time));
    calSentTimeToday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
    // The fallback here is 11, while weeklyTimeClickListener falls back to 22; both fall within
    // the same minute of the epoch, so they display the same time.
    calSentTimeToday.setTimeInMillis(sp.getLong(getString(R.string.pref_key_weekly_summary_time), 11L));
    calSentTimeToday.set(Calendar.SECOND, 0);
    calSentTimeToday.set(Calendar.MILLISECOND, 0);
    mWeeklySummaryTimePref.setSummary(fmt.format(calSentTimeToday.getTime()));
    mWeeklySummaryTimePref.setOnPreferenceClickListener(weeklyTimeClickListener);

    if (sp.getBoolean(getString(R.string.pref_key_daily_summary), false)){
      mDailySummaryTimePref.setEnabled(true);
    } else {
      mDailySummaryTimePref.setEnabled(false);
    }
    if (sp.getBoolean(getString(R.string.pref_key_weekly_summary), true)){
      mWeeklySummaryTimePref.setEnabled(true);
    } else {
      mWeeklySummaryTimePref.setEnabled(false);
    }

    mPM = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
    mWalnutInBackground = findPreference(getString(R.string.pref_key_walnut_in_background));
    // The background row is kept only on Android M and later, only when the
    // Pref-ShowBatteryOptimizeCard flag is set, and only on a device whose Build.MANUFACTURER
    // matches; in every other case it is removed.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sp.getBoolean("Pref-ShowBatteryOptimizeCard",false)) {
      if(Build.MANUFACTURER.toLowerCase().contains("oneplus")){
        mWalnutInBackground.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                    Dialogs.showBatteryOptimisationDialog(getActivity());
                    return false;
                  }
                });
      }else{
        mNotifPrefCategory.removePreference(mWalnutInBackground);
      }
    } else {
      mNotifPrefCategory.removePreference(mWalnutInBackground);
    }
  }

  /**
   * Sets mAction directly rather than through fragment arguments, so the value survives recreation
   * only through onSaveInstanceState.
   */
  public static AppPrefNotificationFragment newInstance(String action) {
    AppPrefNotificationFragment fragment = new AppPrefNotificationFragment();
    fragment.mAction = action;
    return fragment;
  }

  private void showNotificationOptionDialog() {
    if (!isAdded()) {
      return;
    }

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
    // Not cancelable, so the user must pick a button and the smart switch ends up in a definite
    // state.
    alertDialogBuilder.setCancelable(false);
    alertDialogBuilder.setTitle(getString(R.string.pref_title_smart_notifications))
    .setMessage(getString(R.string.pref_notif_access_learn_more)).
            setPositiveButton(getString(R.string.pref_got_it),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // No need to uncheck/check
              }
            })
            .setNegativeButton(getString(R.string.pref_dont_enable),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                mSmartNotiPref.setChecked(true);
              }
            });
    alertDialogBuilder.show();
  }

  @Override
  public void onStart() {
    Log.i(TAG, " ------ onStart ---------");

    super.onStart();
    // Registering a listener that is already registered leaves SharedPreferences with a single
    // entry, so repeating the call from onStartMoved causes no double callbacks.
    sp.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onStop() {
    Log.i(TAG, " ------ onStop ---------");

    // Unregistering in onStop means preference changes made while the screen is hidden are not
    // acted on here.
    sp.unregisterOnSharedPreferenceChangeListener(this);

    super.onStop();
  }

  private void showDuplicateNotificationDialog() {
    // Returns early if the dialog is already up, or if the fragment is detached and getActivity
    // could be null.
    if(mDupNotifDialogShown || !this.isAdded()) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
    // Inflated with a null parent because the dialog supplies its own container.
    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_bank_notification_pref, null);

    mDone = (Button) dialogView.findViewById(R.id.done);
    mCancel = (Button) dialogView.findViewById(R.id.cancel);
    dialogView.findViewById(R.id.description);
    builder.setView(dialogView);
    builder.setCancelable(false);
    mSmartNotiDialog = builder.show();

    // Cancel turns the notification switch back off, since the user declined to grant access.
    mCancel.setOnClickListener(v -> {
      mDupNotifDialogShown = false;
      SwitchPreference switchPref = (SwitchPreference) findPreference(getString(R.string.pref_key_notification_enable));
      switchPref.setChecked(false);
      if (mSmartNotiDialog != null && mSmartNotiDialog.isShowing()) {
        mSmartNotiDialog.dismiss();
        mSmartNotiDialog = null;
      }
    });

    mDone.setOnClickListener(v -> {
      mDupNotifDialogShown = false;
      // The settings intent is null when access is already granted. resolveActivity also guards
      // against devices with no settings screen for that action.
      Intent notifServiceSettingsIntent = enableNotificationService(getActivity());
      if (notifServiceSettingsIntent != null && getActivity().getPackageManager().resolveActivity(notifServiceSettingsIntent, 0) != null) {
        startActivityForResult(notifServiceSettingsIntent, 4471);
      }
      if (mSmartNotiDialog != null && mSmartNotiDialog.isShowing()) {
        mSmartNotiDialog.dismiss();
        mSmartNotiDialog = null;
      }
    });
    // Set after the dialog is shown, so the guard only blocks later calls once a dialog really
    // exists.
    mDupNotifDialogShown = true;
  }

  @Override
  public void onResume() {
    Log.i(TAG, " ------ onResume ---------");

    super.onResume();
    // Runs on every resume, including the return from the listener settings screen. The switch is
    // turned off if it is on without access, or turned on whenever access is present.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      if (sp.getBoolean(mNotiPref.getKey(), false) &&
              !isNotificationPermissionGiven(getActivity())) {
        mNotiPref.setChecked(false);
      } else if (isNotificationPermissionGiven(getActivity())) {
        mNotiPref.setChecked(true);
      }
    }
    ((AppExpenseSettingsActivity) getActivity()).onSectionAttached("Notification Settings");
  }

  /**
   * Is Notification Access Enabled ?
   */
  public static boolean isNotificationPermissionGiven(Context context) {
    // The secure setting holds the enabled listener components as package/class names. A prefix of
    // "package/" matches any listener from this app; for example "com.evdevio.walnut.app/…Service"
    // contains "com.evdevio.walnut.app/". A missing setting counts as not granted.
    String enabledListeners = Settings.Secure.getString(context.getContentResolver(),
            "enabled_notification_listeners");
    String myListener = context.getPackageName() + "/";
    boolean enabled = enabledListeners != null && enabledListeners.contains(myListener);
    return enabled;
  }

  /**
   * Makes sure WalnutNotificationService is enabled as a component without killing the running
   * app. It then returns an intent for the listener settings screen only when access is still
   * missing, and returns null otherwise.
   */
  public static Intent enableNotificationService(Activity activity) {
    PackageManager pm = activity.getPackageManager();
    ComponentName compName =
            new ComponentName(activity, WalnutNotificationService.class);

    int currentState = pm.getComponentEnabledSetting(compName);
    if (currentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
      Log.i(TAG, "Enabling Component : " + compName.toString());
      pm.setComponentEnabledSetting(compName,
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
              PackageManager.DONT_KILL_APP);
    }

    if (!isNotificationPermissionGiven(activity)) {
      Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    return null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.i(TAG, " ------ onActivityCreated ---------");

    // The flag is cleared after use, so a later re-creation of the activity does not show the
    // dialog again unless onStartMoved sets the flag once more.
    if (showDuplicateNotiDialog) {
      showDuplicateNotificationDialog();
      showDuplicateNotiDialog = false;
    }
  }

  private NotificationManager getNotificationManager() {
    return (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private void cancelNotification(long notificationId) {
    // -1 means there is nothing to cancel; other ids are narrowed to int, as NotificationManager
    // expects.
    if(notificationId != -1){
      getNotificationManager().cancel((int)notificationId);
    }
  }

  private Preference.OnPreferenceClickListener mNotiPrefClickListener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // By the time this listener runs, the switch has already toggled and saved its new value. A
      // switch turned on without access shows the explanation dialog, and a switch turned off
      // opens the listener settings screen so access can be revoked there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        boolean prefEnabled = sp.getBoolean(getString(R.string.pref_key_notification_enable), false);
        if (prefEnabled) {
          if (!isNotificationPermissionGiven(getActivity())) {
            Log.i(TAG, "Notifications enabled, but no permissions4");
            showDuplicateNotificationDialog();
          }
        } else {
          Intent notifServiceSettingsIntent = new Intent(
              "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
          if (getActivity().getPackageManager().
              resolveActivity(notifServiceSettingsIntent, 0) != null) {
            startActivityForResult(notifServiceSettingsIntent, 4471);
          }
        }
      }
      // Returning true marks the click as handled.
      return true;
    }
  };

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (mAction != null) {
      savedInstanceState.putString("action", mAction);
    }
  }

  /**
   * Opens a time picker preset from the stored daily time. OK stores today's date at the chosen
   * hour and minute in Asia/Calcutta as epoch milliseconds, updates the row's summary and has
   * WalnutApp set the alarms up again.
   */
  private Preference.OnPreferenceClickListener dailyTimeClickListener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // curTime is only logged, and -1 shows that no value has been stored yet.
      long curTime = sp.getLong(getString(R.string.pref_key_daily_summary_time), -1);

      Calendar calSentTimeToday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
      calSentTimeToday.setTimeInMillis(sp.getLong(getString(R.string.pref_key_daily_summary_time), 22L));
      calSentTimeToday.set(Calendar.SECOND, 0);
      calSentTimeToday.set(Calendar.MILLISECOND, 0);
      Log.i(TAG, "Daily Summary Time : " + calSentTimeToday.getTime() + ":" +curTime);

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
      final TimePicker timePicker = new TimePicker(getActivity());
      timePicker.setCurrentHour(calSentTimeToday.get(Calendar.HOUR_OF_DAY));
      timePicker.setCurrentMinute(calSentTimeToday.get(Calendar.MINUTE));

      alertDialogBuilder.setView(timePicker);
      alertDialogBuilder.setTitle(R.string.pref_title_daily_summary_time)
              .setPositiveButton(R.string.ok, (dialog, which) -> {
                if(timePicker != null){
                  Log.i(TAG, "Time selected : " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
                  Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                  // The seconds and milliseconds of the current moment are kept in the stored
                  // value; readers zero them before use.
                  cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                  cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                  //Save it in the preferences for future usage
                  sp.edit().putLong(getString(R.string.pref_key_daily_summary_time), cal.getTimeInMillis()).apply();

                  SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a");
                  mDailySummaryTimePref.setSummary(fmt.format(cal.getTime()));

                  WalnutApp.startServiceToSetupAlarms();
                }
              });

      // create alert dialog
      android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

      // show it
      alertDialog.show();
      return true;
    }
  };

  /**
   * Works the same way as dailyTimeClickListener, but reads and writes the weekly summary time key
   * and summary row.
   */
  private Preference.OnPreferenceClickListener weeklyTimeClickListener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      long curTime = sp.getLong(getString(R.string.pref_key_weekly_summary_time), -1);

      Calendar calSentTimeToday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
      calSentTimeToday.setTimeInMillis(sp.getLong(getString(R.string.pref_key_weekly_summary_time), 22L));
      calSentTimeToday.set(Calendar.SECOND, 0);
      calSentTimeToday.set(Calendar.MILLISECOND, 0);
      Log.i(TAG, "Weekly Summary Time : " + calSentTimeToday.getTime() + ":" +curTime);

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
      final TimePicker timePicker = new TimePicker(getActivity());
      timePicker.setCurrentHour(calSentTimeToday.get(Calendar.HOUR_OF_DAY));
      timePicker.setCurrentMinute(calSentTimeToday.get(Calendar.MINUTE));

      alertDialogBuilder.setView(timePicker);
      alertDialogBuilder.setTitle(R.string.pref_title_weekly_summary_time)
              .setPositiveButton(R.string.ok, (dialog, which) -> {
                if(timePicker != null){
                  Log.i(TAG, "Time selected : " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
                  Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                  cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                  cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                  //Save it in the preferences for future usage
                  sp.edit().putLong(getString(R.string.pref_key_weekly_summary_time), cal.getTimeInMillis()).apply();

                  SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a");
                  mWeeklySummaryTimePref.setSummary(fmt.format(cal.getTime()));

                  WalnutApp.startServiceToSetupAlarms();
                }
              });

      // create alert dialog
      android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

      // show it
      alertDialog.show();
      return true;
    }
  };
}
