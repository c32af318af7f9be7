/*
 * Stores each tags-section state as tagsUiState in the PfmFragVM screen state, and copy leaves
 * every other field unchanged.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.tags.HomeLayoutTagsState

internal class TagsStateHandler(private val viewModel: PfmFragVM) : (HomeLayoutTagsState) -> Unit {

    override fun invoke(viewState: HomeLayoutTagsState) {
        viewModel.updateState(viewModel.state.copy(tagsUiState = viewState))
    }
}
