/*
 * Reports the outcome of a notification permission request to analytics once. The screen sets
 * requestPending when it asks and forwards its results here; only a pending result with the
 * matching code is logged.
 */
package com.evdevio.walnut.app.permissions

import android.content.Context
import android.content.pm.PackageManager
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.evdevio.walnut.app.analytics.AnalyticsTracker

/**
 * The notification permission asked for by a screen ([context]): the answer to the request
 * (code 101) it has pending is reported to the analytics.
 */
class NotificationPermissionHelper(val context: Context) {
    var requestPending = false

    fun onPermissionResult(grantResults: IntArray, requestCode: Int) {
        if (requestCode != REQUEST_CODE || !requestPending) return
        // Cleared before logging, so a repeated result for the same code is not logged twice.
        requestPending = false
        // An empty grant array, which Android gives for an interrupted request, is logged as not
        // granted.
        AnalyticsTracker.getEventsManager(context).logEvent(AnalyticsEvent.PermissionStatus(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
    }

    companion object {
        const val REQUEST_CODE = 101
    }
}
