/*
 * Folds each new accounts-section state into the PfmFragVM screen state, and copy leaves the other
 * fields unchanged.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsState

internal class AccountsStateHandler(private val viewModel: PfmFragVM) : (HomeLayoutAccountsState) -> Unit {

    override fun invoke(viewState: HomeLayoutAccountsState) {
        // showAccounts is written to a top-level field as well as kept inside accountsUiState.
        viewModel.updateState(
            viewModel.state.copy(
                showAccounts = viewState.showAccounts,
                accountsUiState = viewState
            )
        )
    }
}
