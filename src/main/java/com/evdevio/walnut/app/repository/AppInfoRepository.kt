package com.evdevio.walnut.app.repository

import android.content.Context
import android.preference.PreferenceManager

/** What the app knows about this install. */
object AppInfoRepository {

    /** The device's id with the backend (given at sign-up), or null before sign-up. */
    @JvmStatic
    fun getDeviceId(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Device-Uuid", null)
}
