package com.evdevio.walnut.app.pfm.pfmhomescreen.accounts

import com.evdevio.walnut.app.components.Account

/**
 * The accounts section of the home screens: the accounts it lists, shown only when there are any.
 */
data class HomeLayoutAccountsState(
    val showAccounts: Boolean = false,
    val accounts: List<Account> = emptyList()
)
