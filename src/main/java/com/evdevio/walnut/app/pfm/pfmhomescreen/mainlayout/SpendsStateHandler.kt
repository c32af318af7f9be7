/*
 * Applies each spends-section state to the PfmFragVM screen state in a single updateState call.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsState

internal class SpendsStateHandler(private val viewModel : PfmFragVM) : (HomeLayoutSpendsState) -> Unit {

    override fun invoke(viewState: HomeLayoutSpendsState) {
        // The whole state is stored as spendsUiState, and its flag, three text values and two
        // Lottie values are also copied into top-level fields. showLottie feeds spendsLottieUrl.
        viewModel.updateState(
            viewModel.state.copy(
                spendsUiState = viewState,
                showSpends = viewState.showSpends,
                spendsPrimaryText = viewState.showPrimaryText,
                spendsSecondaryText = viewState.showSecondaryText,
                spendsTertiaryText = viewState.showTertiaryText,
                spendsLottieUrl = viewState.showLottie,
                spendsLottieText = viewState.showLottieText
            )
        )
    }
}
