/*
 * State, effect and event types of the FD landing page. Its events wrap journey events so the page
 * can hand them on to the journey client.
 */
package com.evdevio.walnut.app.upswingfdui.featurelanding

import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState

/** The FD landing page: its header lines, advantages, the button's title, and the journey's state. */
data class FdFeatureLandingState(
    val header: List<String>? = null,
    val advantages: List<String>? = null,
    val title: String? = null,
    val upswingState: UpswingFdDelegateState? = null
)

/**
 * FeatureLandingBackEffect is a single object, so every back effect compares equal.
 */
sealed class FeatureLandingEffect {
    object FeatureLandingBackEffect : FeatureLandingEffect()
}

/**
 * The wrapped event is a var, so a handler can replace it in place before forwarding.
 */
sealed class FeatureLandingEvent {
    /** An event for the FD journey; the view model may rewrite it before passing it on. */
    class DelegateEvent(var event: UpswingFdDelegateEvent) : FeatureLandingEvent()
}
