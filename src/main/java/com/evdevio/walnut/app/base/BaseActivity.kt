/*
 * Wires an AppCompat screen to a BaseViewModel through two LiveData streams. State values pass
 * straight into a chain of overridable render hooks. The effect stream carries only a counter that
 * wakes the screen, which then pulls every queued effect from the view model and hands each one to
 * a second hook chain. Both observers are bound to the activity's lifecycle, so nothing arrives
 * while it is stopped.
 */
package com.evdevio.walnut.app.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.evdevio.walnut.app.analytics.AnalyticsTracker

/**
 * The screen base for the view-based MVI screens: it observes the view model that
 * [getViewModel] returns and hands each state to [renderViewState] and each effect, once, to
 * [handleViewEffect]. Observation starts once the screen's own onCreate has run (its views exist),
 * and states reach the screen while it is started. A screen without a view model keeps null.
 *
 * The hooks go by several names in the screens; each one, unless overridden, passes on to the
 * next, so a screen overrides the one it names.
 */
abstract class BaseActivity<S, E> : AppCompatActivity() {

    /**
     * Returning null, the default, makes onPostCreate return before it registers any observer.
     */
    open fun getViewModel(): BaseViewModel<*, *, *>? = null

    /**
     * Each call returns a new helper bound to this activity; the helper keeps no state of its own.
     */
    fun getActivityHelper() = ActivityHelper()

    /** Screen bookkeeping: a screen opened afresh (not recreated) is logged to analytics. */
    inner class ActivityHelper {
        fun onFirstCreate() {
            // Logs the runtime class's simple name, so a subclass logs its own name rather than
            // BaseActivity.
            AnalyticsTracker.getInstance(this@BaseActivity).logEvent(AnalyticsEvent.ScreenOpened(this@BaseActivity.javaClass.simpleName))
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // getViewModel is called only once here, so a view model it returns later is never
        // observed.
        val viewModel = getViewModel() ?: return
        @Suppress("UNCHECKED_CAST")
        viewModel.viewStates().observe(this) { state -> if (state != null) renderViewState(state as S) }
        viewModel.effectSignal().observe(this) {
            // One signal can stand for several effects, because postValue merges values sent
            // before the main thread runs and an inactive observer gets only the latest. So the
            // loop drains the queue until pollEffect returns null.
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val effect = (viewModel.pollEffect() ?: break) as E
                handleViewEffect(effect)
            }
        }
    }

    /**
     * The default chain is renderViewState, handleViewState, onViewState, then onViewStateChanged,
     * which does nothing. An override stops the links after it unless it calls super.
     */
    open fun renderViewState(viewState: S) = handleViewState(viewState)

    open fun handleViewState(viewState: S) = onViewState(viewState)

    open fun onViewState(viewState: S) = onViewStateChanged(viewState)

    open fun onViewStateChanged(viewState: S) {}

    /**
     * Same chain for effects, ending in showViewEffect, which does nothing.
     */
    open fun handleViewEffect(viewEffect: E) = onViewEffect(viewEffect)

    open fun onViewEffect(viewEffect: E) = showViewEffect(viewEffect)

    open fun showViewEffect(viewEffect: E) {}
}

/** The names the screens give this base. */
typealias MviActivity<S, E, A> = BaseActivity<S, E>
/**
 * Both aliases fix S and E to Any, so their hooks receive untyped states and effects.
 */
typealias FdBaseActivity = BaseActivity<Any, Any>
typealias ScreenActivity = BaseActivity<Any, Any>
