/*
 * Takes analytics events and writes each to the Android log at info level. Every public entry
 * point delegates to logEvent, so a subclass that overrides logEvent changes all of them.
 */
package com.evdevio.walnut.app.analytics

import android.util.Log

/**
 * Where the screens send their analytics events. The event service itself can't be had here: this
 * is a plain stand-in that logs each event with its parameters (tag "Analytics").
 * The screens call it by several names; all of them log the event.
 */
open class EventsManager {

    open fun logEvent(event: AnalyticsEvent) {
        // Example: CloseClick logs as "CloseClick", and ScreenOpened("home") logs as "ScreenOpened
        // {screen=home}".
        Log.i("Analytics", if (event.params.isEmpty()) event.name else "${event.name} ${event.params}")
    }

    fun track(event: AnalyticsEvent) = logEvent(event)

    infix fun trackEvent(event: AnalyticsEvent) = logEvent(event)

    fun send(event: AnalyticsEvent) = logEvent(event)

    fun sendEvent(event: AnalyticsEvent) = logEvent(event)

    fun log(event: AnalyticsEvent) = logEvent(event)
}
