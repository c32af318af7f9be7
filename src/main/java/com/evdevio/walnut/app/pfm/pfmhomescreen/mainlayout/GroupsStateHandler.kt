/*
 * Stores each groups-section state in the PfmFragVM screen state, built with copy so the other
 * fields keep their current values.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsState

internal class GroupsStateHandler(private val viewModel: PfmFragVM) : (HomeLayoutGroupsState) -> Unit {

    override fun invoke(viewState: HomeLayoutGroupsState) {
        viewModel.updateState(viewModel.state.copy(groupsUiState = viewState))
    }
}
