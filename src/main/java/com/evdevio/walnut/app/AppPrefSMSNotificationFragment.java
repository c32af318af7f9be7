/*
 * A preference screen for SMS settings, loaded from an XML resource. It chooses which spam switch
 * to show by checking whether this app is the default SMS app, and it offers a row that adds an
 * inbox shortcut through Util. onCreate calls onStartMoved to look up and wire the preferences.
 * The fragment also registers for shared preference changes between onStart and onStop, but the
 * callback takes no action. The action passed to newInstance is kept across recreation through
 * onSaveInstanceState and read back in onCreate.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

public class AppPrefSMSNotificationFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final static String TAG = AppPrefSMSNotificationFragment.class.getSimpleName();

  private SharedPreferences sp;
  private String mAction;
  private SwitchPreference mSpamWarningSP,mSpamNotificationPref;
  private Preference mAddCleanSmsShortcutPref;

  public AppPrefSMSNotificationFragment() {}

  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, " ------ onCreate ---------");
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.app_preferences_sms);
    setHasOptionsMenu(true);
    if (savedInstanceState != null) {
      mAction = savedInstanceState.getString("action");
    }
    onStartMoved();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    // Only checks that the fragment is attached; no preference key is acted on here.
    if (!isAdded()) return;
  }

  private void onStartMoved() {
    sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    sp.registerOnSharedPreferenceChangeListener(this);
    mAddCleanSmsShortcutPref = findPreference(getString(R.string.pref_key_add_clean_sms_shortcut));
    mAddCleanSmsShortcutPref.setOnPreferenceClickListener(mAddAppShortcutClickListener);
    mSpamNotificationPref = (SwitchPreference) findPreference(getString(R.string.pref_key_spam_notifications));
    mSpamWarningSP = (SwitchPreference) findPreference(getString(R.string.pref_key_spam_warnings));
    PreferenceCategory spamPrefCategory=
            (PreferenceCategory) findPreference(getString(R.string.pref_category_key_sms));
    // Only one spam switch is left in the category: spam notifications when this app is the
    // default SMS app, and spam warnings when it is not.
    if(SmsUtil.isDefaultSmsApp(getActivity())) {
      spamPrefCategory.removePreference(mSpamWarningSP);
    } else {
      spamPrefCategory.removePreference(mSpamNotificationPref);
    }
  }

  /**
   * Sets mAction as a field rather than through fragment arguments, so onSaveInstanceState is what
   * keeps it after the fragment is recreated.
   */
  public static AppPrefSMSNotificationFragment newInstance(String action) {
    AppPrefSMSNotificationFragment fragment = new AppPrefSMSNotificationFragment();
    fragment.mAction = action;
    return fragment;
  }

  @Override
  public void onStart() {
    Log.i(TAG, " ------ onStart ---------");
    super.onStart();
    sp.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onStop() {
    Log.i(TAG, " ------ onStop ---------");
    // Unregistering here, in step with onStart, stops callbacks while the screen is hidden.
    sp.unregisterOnSharedPreferenceChangeListener(this);
    super.onStop();
  }

  @Override
  public void onResume() {
    Log.i(TAG, " ------ onResume ---------");
    super.onResume();
    ((AppSmsSettingsActivity) getActivity()).onSectionAttached("SMS");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.i(TAG, " ------ onActivityCreated ---------");
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (mAction != null) {
      savedInstanceState.putString("action", mAction);
    }
  }

  /**
   * Clicking the row asks Util to create the inbox shortcut, and returning true marks the click as
   * handled.
   */
  private Preference.OnPreferenceClickListener mAddAppShortcutClickListener =
      preference -> {
        createInboxAppShortcut(getActivity());
        return true;
      };

  private void createInboxAppShortcut(Context context) {
    Util.createInboxAppShortcut(context, true);
  }
}
