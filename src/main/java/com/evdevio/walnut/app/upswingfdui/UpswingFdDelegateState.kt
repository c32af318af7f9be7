/*
 * These are the values exchanged between UpswingClient and the screens. The state goes out through
 * the bound onState callback, the events come in through handleEvent, and the effects go out
 * through onEffect.
 */
package com.evdevio.walnut.app.upswingfdui

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.evdevio.walnut.app.apimodels.upswing.UpswingFdDetails

/** The fixed-deposit journey as the screens show it: loading, the user's deposits, and the partner journey's status. */
data class UpswingFdDelegateState(
    val isLoading: Boolean = false,
    val details: UpswingFdDetails? = null,
    val sdkStatus: UpswingSdkStatus? = null
)

/** The status of the user's journey with the partner (from get_fd_config). */
data class UpswingSdkStatus(val status: String?) {
    /** A deposit is still being booked. */
    fun isPending() = status.equals("PENDING", ignoreCase = true)

    /** The journey ended with a deposit booked: the screens that led to it close. */
    fun getBackResult(): String? = status?.takeIf { it.equals("BOOKED", ignoreCase = true) }
}

/**
 * Each subclass has its own branch in UpswingClient.handleEvent: entry, starting an intent from
 * the application context, or a forced reload.
 */
sealed class UpswingFdDelegateEvent {
    /**
     * Opens the partner's FD journey from a screen (parentView tells which); deeplinkUrl picks the
     * journey's page. requestCode is set when the screen comes back from the day-zero permission
     * request (4817).
     */
    data class HandleUpswingFdEntryEvent(
        val activity: Activity,
        val fragmentManager: FragmentManager,
        val parentView: Int = 0,
        val showProgressBar: Boolean = false,
        val includeInitiatedFdsInNominee: Boolean = false,
        val requestCode: Int? = null,
        val deeplinkUrl: String? = null,
        val wasOpenedByUser: Boolean? = null
    ) : UpswingFdDelegateEvent()

    /** Starts a screen of the journey (a page of the app's web view). */
    data class StartIntent(val intent: Intent) : UpswingFdDelegateEvent()

    /** Loads the user's deposits again. */
    object Reload : UpswingFdDelegateEvent()
}

/**
 * Sent through the callback given to UpswingClient.bind; the entry sends at most one of these per
 * call.
 */
sealed class UpswingFdDelegateEffect {
    /** The day-zero permissions are needed before the journey opens. */
    data class ShowDayZeroPermissionEffect(val fragmentManager: FragmentManager) : UpswingFdDelegateEffect()

    /** The journey opened; nothing for the screen to do (noOpId: the request code, viewId: the screen). */
    data class NoOp(val noOpId: Int, val viewId: Int) : UpswingFdDelegateEffect()
}
