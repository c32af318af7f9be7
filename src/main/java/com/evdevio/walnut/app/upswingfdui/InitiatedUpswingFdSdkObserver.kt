/*
 * Uses the client's isSdkInitiated flag to notice a return to the screen after the FD SDK was
 * started. On start, if the flag is set, it clears the flag, marks the client state as loading and
 * asks for a refresh. On destroy it clears the flag and removes itself from the activity's
 * lifecycle. The other callbacks only call super.
 */
package com.evdevio.walnut.app.upswingfdui

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class InitiatedUpswingFdSdkObserver(
    private val viewModel: UpswingClient,
    private val activity: FragmentActivity
) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)

        // Clearing here keeps a flag set before destruction from triggering a refresh later.
        viewModel.isSdkInitiated = false
        activity.lifecycle.removeObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // The flag is cleared before refreshing, so one SDK start leads to one refresh, however
        // often onStart fires.
        if (viewModel.isSdkInitiated) {
            viewModel.isSdkInitiated = false
            val currentVmState = viewModel.getCurrentState()
            viewModel.updateState(
                currentVmState.copy(isLoading = true)
            )
            viewModel.refreshState(true)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        if (viewModel.isSdkInitiated) {
            val subscriptionId = viewModel.subscriptionId
        }
    }
}
