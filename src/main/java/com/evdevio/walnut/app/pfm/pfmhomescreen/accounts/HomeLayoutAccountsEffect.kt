/*
 * One-off requests from the accounts section: offer a choice of accounts together with the current
 * one and a callback for the pick, or start an activity for a result.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.accounts

import android.content.Intent
import com.evdevio.walnut.app.components.Account

sealed class HomeLayoutAccountsEffect {
    /** Offers the accounts to choose from; the choice goes to [callback]. */
    data class AccountsSelectEffect(
        val account: Account,
        val accounts: List<Account>,
        val callback: (Account) -> Unit
    ) : HomeLayoutAccountsEffect()

    data class AccountsStartActivityEffect(val intent: Intent, val requestCode: Int) : HomeLayoutAccountsEffect()
}
