package com.evdevio.walnut.app.analytics

/**
 * Names the other versions look up at run time (screens started by class name, screen tags).
 */
object AnalyticsConstants {
    /** The app settings screen, opened from a notification's "Settings" action. */
    const val SETTINGS_ACTIVITY_CLASSNAME = "com.evdevio.walnut.app.AppSettingsActivity"
}
