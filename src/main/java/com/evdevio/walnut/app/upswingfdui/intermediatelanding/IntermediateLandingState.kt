/*
 * State, effects and actions of the FD landing shown to users who already hold deposits.
 */
package com.evdevio.walnut.app.upswingfdui.intermediatelanding

import android.content.Context
import android.content.Intent
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState

/** The FD landing for users with deposits: the journey's state and the two texts of the page. */
data class IntermediateLandingState(
    val upswingFdDelegateState: UpswingFdDelegateState?,
    val leftActionText: String,
    val helpAndFaqText: String
)

sealed class IntermediateLandingEffect {
    /**
     * Has the same fields as UpswingFdDelegateEffect.NoOp: the request code and the screen id.
     */
    data class NoOp(val noOpId: Int, val viewId: Int) : IntermediateLandingEffect()
    data class StartActivity(val intent: Intent) : IntermediateLandingEffect()
}

sealed class IntermediateLandingAction {
    /**
     * Carries a Context because UpswingClient.handleLeftActionClick starts the dashboard from it.
     */
    data class LeftActionClicked(val context: Context) : IntermediateLandingAction()
    /** An event for the FD journey. */
    data class Delegate(val event: UpswingFdDelegateEvent) : IntermediateLandingAction()
}
