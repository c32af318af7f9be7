package com.evdevio.walnut.app.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.evdevio.walnut.app.WalnutApp

/**
 * The permission checks of the other versions. The required permissions are the SMS ones the
 * app cannot work without (as the main program's PermissionModel asks for them); the secondary
 * one is the contacts permission that groups and splits use.
 */
class PermissionUtils {

    companion object {
        private val REQUIRED = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)

        private fun granted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun hasPermissions(context: Context) = REQUIRED.all { granted(context, it) }

        @JvmStatic
        fun hasSecondaryPermissions() = granted(WalnutApp.getInstance(), Manifest.permission.READ_CONTACTS)

        @JvmStatic
        fun hasLocationPermission(context: Context) = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

        @JvmStatic
        fun isLocationPermissionRequired(context: Context) = !hasLocationPermission(context)

        /** From Android 10 location in the background is a permission of its own. */
        @JvmStatic
        fun isBackgroundLocationPermissionRequired(context: Context) =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        @JvmStatic
        fun shouldRequestLocationPermission(context: Context) =
            isLocationPermissionRequired(context) || isBackgroundLocationPermissionRequired(context)
    }
}
