package com.evdevio.walnut.app.personalloan.dayzeropermission

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** The permissions the day-zero checks (SMS backup, location, device) need. */
object Utilities {

    private val SMS = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
    private val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    private val DEVICE = arrayOf(Manifest.permission.READ_PHONE_STATE)

    private fun Activity.denied(permissions: Array<String>) =
        permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

    /**
     * The day-zero permissions not yet granted, and whether one of the kinds denied was asked for
     * before (its "seen" flag is set).
     */
    fun getDeniedDayZeroPermissions(
        activity: Activity,
        isSmsPermAlreadySeen: Boolean,
        isLocationPermAlreadySeen: Boolean,
        isDevicePermAlreadySeen: Boolean
    ): Pair<Array<String>, Boolean> {
        val sms = activity.denied(SMS)
        val location = activity.denied(LOCATION)
        val device = activity.denied(DEVICE)
        val seenBefore = (sms.isNotEmpty() && isSmsPermAlreadySeen) ||
            (location.isNotEmpty() && isLocationPermAlreadySeen) ||
            (device.isNotEmpty() && isDevicePermAlreadySeen)
        return Pair((sms + location + device).toTypedArray(), seenBefore)
    }

    /**
     * The SMS permissions the app's own features need at launch: the request code (4812) and the
     * permissions still to ask for, or no code when all are granted.
     */
    fun buildPfmPermission(activity: Activity, source: String, prefs: SharedPreferences): Pair<Int?, Array<String>> {
        val denied = activity.denied(SMS).toTypedArray()
        return Pair(if (denied.isEmpty()) null else 4812, denied)
    }
}
