/*
 * Answers with one boolean. The || short-circuits below TIRAMISU, so POST_NOTIFICATIONS is only
 * looked up from API 33 on, where it is a runtime grant.
 */
package com.evdevio.walnut.app.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Whether the app may post notifications (always, before Android 13). */
object NotificationPermissionChecker {
    @JvmStatic
    fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
