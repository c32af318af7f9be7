/*
 * Tells a callback whether location is on, counting either the GPS or the network provider. Each
 * check reads the location service from the activity passed to it, while the stored activity only
 * marks the helper as live: after clear, checks still run and log but never call back.
 */
package com.evdevio.walnut.app.utility

import android.app.Activity
import android.content.Context
import android.location.LocationManager

/** Tells a web page's location request whether location is switched on. */
class GpsStatusCheckUtil private constructor(private var activity: Activity?) {

    fun checkGpsStatus(activity: Activity, tag: String, callback: (Boolean) -> Unit) {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        AppLogger.log(tag, "checkGpsStatus() enabled=$enabled")
        if (this.activity != null) callback(enabled)
    }

    fun clear() {
        activity = null
    }

    companion object {
        @JvmStatic
        fun createNewInstance(activity: Activity) = GpsStatusCheckUtil(activity)
    }
}
