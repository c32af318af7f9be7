/*
 * Replaces remindersUiState in the PfmFragVM screen state with each incoming reminders state, and
 * copy leaves all other fields as they are.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.reminders.HomeLayoutRemindersState

internal class RemindersStateHandler(private val viewModel: PfmFragVM) : (HomeLayoutRemindersState) -> Unit {

    override fun invoke(viewState: HomeLayoutRemindersState) {
        viewModel.updateState(viewModel.state.copy(remindersUiState = viewState))
    }
}
