/*
 * Groups the SMS, contacts and location permissions behind integer ids and answers both one-off
 * checks (companion functions) and interactive requests (instances). showPermissions must come
 * first: it stores the callback, adds a label per id to the container and asks for whatever is
 * missing. The screen then forwards its result to onRequestPermissionsResult, which routes it to
 * onGranted or onDenied. Only permissions still missing are asked for, so the request can be
 * smaller than the ids given.
 */
package com.evdevio.walnut.app.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.WalnutApp

/**
 * The permission checks of the other versions. The required permissions are the SMS ones the
 * app cannot work without (as the main program's PermissionModel asks for them); the secondary
 * one is the contacts permission that groups and splits use.
 *
 * An instance asks for a list of permission groups ([FIRST_REQUIRED_PERMISSION] SMS,
 * [SECOND_REQUIRED_PERMISSION] contacts, [THIRD_REQUIRED_PERMISSION] location): it lists them in the
 * screen's container, asks Android for the missing ones and tells the callback whether all were
 * granted, once the screen hands it the result.
 */
class PermissionUtils {

    /** Set by the screen once it has asked. */
    var requested = false
    private var callback: PermissionCallback? = null

    fun showPermissions(activity: Activity, container: ViewGroup, permissionIds: List<Int?>, callback: PermissionCallback) {
        this.callback = callback
        val missing = ArrayList<String>()
        for (id in permissionIds) {
            val row = TextView(activity)
            // A null id fails the !! and an id missing from LABELS makes getValue throw, both
            // before any request is made.
            row.text = activity.getString(LABELS.getValue(id!!))
            container.addView(row)
            // filterTo appends into one shared list, so all ids end up in a single request. For
            // example, ids [1, 2] with both SMS permissions held and contacts missing give missing
            // = [READ_CONTACTS]. A repeated id adds its label and its missing permissions again.
            PERMISSIONS.getValue(id).filterTo(missing) { !granted(activity, it) }
        }
        // With nothing missing the callback runs at once and Android is never asked, so no result
        // comes back.
        if (missing.isEmpty()) {
            callback.onGranted()
        } else {
            // The answer arrives later in the activity, which must pass it to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // Without an earlier showPermissions there is no callback, and the result is dropped.
        val callback = callback ?: return
        // Every asked permission must be granted; a single refusal, or an empty array from an
        // interrupted request, goes to onDenied.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            callback.onGranted()
        } else {
            callback.onDenied()
        }
    }

    companion object {
        const val FIRST_REQUIRED_PERMISSION = 1
        const val SECOND_REQUIRED_PERMISSION = 2
        const val THIRD_REQUIRED_PERMISSION = 3
        /**
         * Kept apart from PermissionRequester's 4512 and NotificationPermissionHelper's 101, so
         * each class picks out only its own results.
         */
        private const val REQUEST_CODE = 10006

        /**
         * Shared by the FIRST id's request and hasPermissions, so both test the same pair.
         */
        private val REQUIRED = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        private val PERMISSIONS = mapOf(
            FIRST_REQUIRED_PERMISSION to REQUIRED,
            SECOND_REQUIRED_PERMISSION to arrayOf(Manifest.permission.READ_CONTACTS),
            THIRD_REQUIRED_PERMISSION to arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        )
        /**
         * Every id in PERMISSIONS needs a label here too, or showPermissions throws for it.
         */
        private val LABELS = mapOf(
            FIRST_REQUIRED_PERMISSION to R.string.permission_sms_reason,
            SECOND_REQUIRED_PERMISSION to R.string.permission_contacts_reason,
            THIRD_REQUIRED_PERMISSION to R.string.permission_location_reason
        )

        private fun granted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun hasPermissions(context: Context) = REQUIRED.all { granted(context, it) }

        /**
         * Checks against the application instance instead of a passed context; grants belong to
         * the whole package, so the answer is the same.
         */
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

        /**
         * True when fine location is missing or, from Android 10 (Q), background location is;
         * below Q only the first counts.
         */
        @JvmStatic
        fun shouldRequestLocationPermission(context: Context) =
            isLocationPermissionRequired(context) || isBackgroundLocationPermissionRequired(context)
    }
}
