/*
 * Every settings page is this fragment, inflated from a different preferences XML. Each subclass
 * picks its resource in a no-argument constructor, which is the constructor the fragment manager
 * calls when it recreates a fragment.
 */
package com.evdevio.walnut.app.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.evdevio.walnut.app.R

/**
 * A page of the sub-settings screen: the preferences of [preferencesRes], kept in the default
 * shared preferences. [action] is the intent action the page was opened for.
 */
open class SettingsPageFragment(private val preferencesRes: Int) : PreferenceFragmentCompat() {
    /**
     * JvmField makes this a plain field, so Java code reads and writes it directly rather than
     * through accessors.
     */
    @JvmField
    var action: String? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // When rootKey is not null, only the nested preference screen with that key is shown, not
        // the whole XML.
        setPreferencesFromResource(preferencesRes, rootKey)
    }
}

/** Backup: back up now, restore, photos, delete the backup. */
class BackupFragment : SettingsPageFragment(R.xml.pref_sub_backup_security)

/** Security: the app lock. */
class SecurityFragment : SettingsPageFragment(R.xml.pref_sub_backup_security)

/** Accounts (and merging them), categories, tags and the expense limits. */
class AccountFragment : SettingsPageFragment(R.xml.expense_settings_preference)

/** Notifications and the daily and weekly summaries. */
class NotificationFragment : SettingsPageFragment(R.xml.app_preferences_notifications)

/** The transaction settings. */
class TransactionFragment : SettingsPageFragment(R.xml.expense_settings_preference)

/**
 * Photo backup: when [notifyOnExit] is set and the page is still showing, leaving the screen
 * tells the app to refresh.
 */
class PhotoBackupFragment : SettingsPageFragment(R.xml.pref_sub_backup_security), AppSubSettingsActivity.BackPressHandler {
    /**
     * A plain field for Java callers, false until they set it.
     */
    @JvmField
    var notifyOnExit = false
}
