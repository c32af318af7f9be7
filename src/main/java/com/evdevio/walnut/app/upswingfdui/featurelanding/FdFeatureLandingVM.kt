/*
 * Holds the landing screen's state, built from two sources: landing data flowing from the
 * repository, and FD journey state pushed by UpswingClient through bind. Each source rebuilds the
 * state while keeping the other's fields, so neither overwrites the other. Events from the
 * activity pass through handleDelegateEvent, which adds a deeplink when the SDK status is pending
 * before handing the event to the client. Client effects either show the day-zero permission
 * dialog or do nothing. Any back result in the SDK status emits the back effect.
 */
package com.evdevio.walnut.app.upswingfdui.featurelanding

import android.app.Application
import com.evdevio.walnut.app.utility.AppDispatchers
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.personalloan.dayzeropermission.DayZeroPermissionFragment
import com.evdevio.walnut.app.repository.UpswingRepository
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEffect
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform
import com.evdevio.walnut.app.base.BaseViewModel

class FdFeatureLandingVM(
    application: Application,
    private val upswingFdRepository: UpswingRepository,
    private val delegate: UpswingClient
) : BaseViewModel<FdFeatureLandingState, FeatureLandingEffect, FeatureLandingEvent>(application) {

    private val LOG_TAG = "FdFeatureLandingVM"

    private var isProcessing: Boolean = false

    init {
        // The state is set first, so the casts of getState() in computeJob and in the client
        // callbacks find an FdFeatureLandingState.
        setState(FdFeatureLandingState())
        computeJob()
        // Reset before bind, so the client starts this screen as not yet launched.
        delegate.isLaunched = false
        delegate.bind(
            viewModelScope,
            ::handleUpswingFdDelegateViewState,
            ::handleUpswingFdDelegateViewEffect
        )
    }

    private fun computeJob() {
        // Each emission from the repository replaces the landing data of the state, keeping the FD
        // journey's part. The repository and the transform run on the io dispatcher, the state is
        // set on the main thread, as the journey's is.
        upswingFdRepository.getFeatureLandingData()

            .transform { landingData ->

                emit(
                    FdFeatureLandingState(
                        header = landingData.header,
                        advantages = landingData.advantages,
                        title = landingData.title
                    )
                )
            }.flowOn(AppDispatchers.io)
            .onEach {
                // Keeps the journey state already held. A landing emission therefore never drops
                // the loading or status data.
                setState(it.copy(upswingState = (getState() as FdFeatureLandingState).upswingState))
            }
            .launchIn(viewModelScope)
    }

    fun handleDelegateEvent(delegateEvent: FeatureLandingEvent.DelegateEvent) {
        val upswingEvent = delegateEvent.event
        if (upswingEvent is UpswingFdDelegateEvent.HandleUpswingFdEntryEvent) {
            val upswingState = (getState() as FdFeatureLandingState).upswingState

            // The when on a nullable Boolean takes the true branch only when state, status and
            // pending are all present and true. Null or false gives a null URL.
            val accessUrl = when (upswingState?.sdkStatus?.isPending()) {
                true -> "https://upswing.access.partner/AXCF?action=webview&redirect=app/home%23dashboard%3FactiveTab=PENDING%26source=DEEPLINK"
                else -> null
            }

            // The event property is overwritten in place. The client then gets the copy, and any
            // earlier deeplinkUrl is replaced, even by null.
            delegateEvent.event = upswingEvent.copy(deeplinkUrl = accessUrl)
        }
        // Events of other types go to the client unchanged.
        delegate.handleEvent(delegateEvent.event)
    }

    private fun handleUpswingFdDelegateViewEffect(viewEffect: UpswingFdDelegateEffect) {
        when (viewEffect) {
            is UpswingFdDelegateEffect.ShowDayZeroPermissionEffect -> {
                // Shown on the fragment manager that the effect carries, under the tag
                // "DayZeroPermFrag".
                DayZeroPermissionFragment.newInstance(DayZeroPermissionFragment.DayZeroPermissionMode.UpswingFd)
                    .show(viewEffect.fragmentManager, "DayZeroPermFrag")
            }
            is UpswingFdDelegateEffect.NoOp -> {

            }
        }
    }

    private fun handleUpswingFdDelegateViewState(upswingState: UpswingFdDelegateState) {
        isProcessing = upswingState.sdkStatus?.isPending() ?: false
        val currentState = getState() as FdFeatureLandingState
        // Landing fields are copied from the current state, so a journey update keeps the header,
        // advantages and title.
        setState(
            FdFeatureLandingState(
                header = currentState.header,
                advantages = currentState.advantages,
                title = currentState.title,
                upswingState = upswingState
            )
        )
        val backResultKey = upswingState.sdkStatus?.getBackResult()
        // Any non-null back result, whatever its value, emits the back effect, and the activity
        // then finishes.
        backResultKey?.let {
            setEffect(FeatureLandingEffect.FeatureLandingBackEffect)
        }
    }
}
