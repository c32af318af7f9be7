/*
 * Drives the intermediate landing screen. It seeds the screen state with two localized labels,
 * forwards screen actions to the Upswing client, and maps the client's state and effect callbacks
 * back into this view model. The client is bound in init with viewModelScope. Each delegate state
 * replaces only the delegate part of the screen state, and the labels carry over unchanged. A
 * delegate effect either becomes a screen NoOp effect or directly shows the day-zero permission
 * dialog.
 */
package com.evdevio.walnut.app.upswingfdui.intermediatelanding

import android.app.Application
import com.evdevio.walnut.app.personalloan.dayzeropermission.DayZeroPermissionFragment
import com.evdevio.walnut.app.upswingfdui.R
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEffect
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState
import com.evdevio.walnut.app.base.BaseViewModel

class UpswingFdIntermediateLandingVM(application: Application, private val delegate: UpswingClient) :
    BaseViewModel<IntermediateLandingState,
            IntermediateLandingEffect,
            IntermediateLandingAction>(application) {

    init {
        val viewDashboardText = application.getString(R.string.view_dashboard)
        val helpAndFaqText = application.getString(R.string.help_and_faq)
        // The delegate part starts as null and stays null until handleUpswingFdDelegateViewState
        // first runs.
        setState(
            IntermediateLandingState(
                upswingFdDelegateState = null,
                leftActionText = viewDashboardText,
                helpAndFaqText = helpAndFaqText
            )
        )
        // Binding comes after the initial setState, so a state callback that reads currentState()
        // finds the label texts it needs to copy.
        delegate.bind(viewModelScope,
            ::handleUpswingFdDelegateViewState,
            ::handleUpswingFdDelegateViewEffect)
    }

    /**
     * Left-action clicks and delegate events go straight to the client. The view model keeps no
     * state of its own for them.
     */
    fun onLeftActionClick(action: IntermediateLandingAction.LeftActionClicked) {
        delegate.handleLeftActionClick(action.context)
    }

    fun onEvent(action: IntermediateLandingAction.Delegate) = delegate.handleEvent(action.event)

    private fun handleUpswingFdDelegateViewState(upswingFdDelegateViewState: UpswingFdDelegateState) {
        // Rebuilds the whole state, copying both label texts from the current state so that only
        // the delegate part changes.
        val existingState = currentState()
        setState(
            IntermediateLandingState(
                upswingFdDelegateState = upswingFdDelegateViewState,
                leftActionText = existingState.leftActionText,
                helpAndFaqText = existingState.helpAndFaqText
            )
        )
    }

    private fun handleUpswingFdDelegateViewEffect(upswingFdDelegateViewEffect: UpswingFdDelegateEffect) {
        // NoOp is passed on as a screen effect with its ids kept. The permission case shows the
        // dialog right here, using the fragment manager carried in the effect, and sends no screen
        // effect.
        when (upswingFdDelegateViewEffect) {
            is UpswingFdDelegateEffect.NoOp -> sendEffect(
                IntermediateLandingEffect.NoOp(
                    upswingFdDelegateViewEffect.noOpId,
                    upswingFdDelegateViewEffect.viewId
                )
            )
            is UpswingFdDelegateEffect.ShowDayZeroPermissionEffect ->
                DayZeroPermissionFragment.newInstance(DayZeroPermissionFragment.DayZeroPermissionMode.UpswingFd)
                    .show(upswingFdDelegateViewEffect.fragmentManager, "DayZeroPermFrag")
        }
    }
}
