/*
 * Keeps one process-wide AnalyticsTracker, created when the companion loads, and hands it out
 * through three static accessors that Java can call directly.
 */
package com.evdevio.walnut.app.analytics

import android.content.Context

/**
 * The one events manager of the app, as the screens and services reach it.
 */
class AnalyticsTracker private constructor() : EventsManager() {

    companion object {
        private val instance = AnalyticsTracker()

        /**
         * The context is not read: all three accessors return the same instance.
         */
        @JvmStatic
        fun getInstance(context: Context): AnalyticsTracker = instance

        @JvmStatic
        fun get(context: Context): AnalyticsTracker = instance

        @JvmStatic
        fun getEventsManager(context: Context): EventsManager = instance
    }
}
