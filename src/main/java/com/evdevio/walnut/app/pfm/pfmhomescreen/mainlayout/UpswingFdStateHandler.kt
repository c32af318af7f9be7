/*
 * Puts each incoming UpswingFdDelegateState into upswingFdUiState of the PfmFragVM screen state,
 * with the other fields copied as they are.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState

internal class UpswingFdStateHandler(private val viewModel: PfmFragVM) : (UpswingFdDelegateState) -> Unit {

    override fun invoke(viewState: UpswingFdDelegateState) {
        viewModel.updateState(viewModel.state.copy(upswingFdUiState = viewState))
    }
}
