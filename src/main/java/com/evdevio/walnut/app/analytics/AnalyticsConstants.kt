package com.evdevio.walnut.app.analytics

/**
 * Names the other versions look up at run time (screens started by class name, screen tags).
 */
object AnalyticsConstants {
    /** The settings screen a notification's "Settings" action opens (it takes the action naming the setting). */
    const val SETTINGS_ACTIVITY_CLASSNAME = "com.evdevio.walnut.app.settings.AppSubSettingsActivity"
}
