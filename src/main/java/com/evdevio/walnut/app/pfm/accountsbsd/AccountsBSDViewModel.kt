/*
 * Builds the list of accounts for a sheet when the view model is created. It loads accounts of
 * seven type codes from the database and sorts them with AccountTypeAndPanComparator. For type 3
 * accounts it fills billCycleDay from SharedPreferences, and it can put an "all accounts" entry at
 * the top. The list is published once in AccountsBSDState, and all of this runs synchronously in
 * init.
 */
package com.evdevio.walnut.app.pfm.accountsbsd

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import com.evdevio.walnut.app.accounts.AccountTypeAndPanComparator
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.base.BaseViewModel

class AccountsBSDViewModel(
    private val application: Application,
    private val sp : SharedPreferences,
    savedStateHandle: SavedStateHandle,
    dbHelper : WalnutDatabase
) : BaseViewModel<AccountsBSDState, AccountsBSDEffect, Any>(
    application
) {
    /**
     * The key is read exactly as spelled, and a missing value means no "all accounts" entry.
     */
    private val shouldShowAllAccounts = savedStateHandle.get<Boolean>(
        "shoouldShowAllAccounts"
    ) ?: false

    init {

        // A default state is set first, because the final setState below builds on
        // getState().copy.
        setState(AccountsBSDState())

        // Only accounts whose type is in this array are fetched; the apply block then sorts and
        // edits that returned list in place.
        val accounts = dbHelper
            .getAccountsByType(
                intArrayOf(
                    3,
                    1,
                    2,
                    7,
                    17,
                    18,
                    26
                )
            )
            .apply {
                // Sorting happens before the optional entry is inserted, so that entry stays at
                // index 0 whatever the comparator would do with it.
                sortWith(
                    AccountTypeAndPanComparator()
                )

                for (account in this){
                    when(account.type){
                        // Only accounts of type 3 carry a stored bill cycle day
                        3->{
                            // The key joins name and pan with a hyphen, for example name "Card"
                            // and pan "1234" give "Card-1234"; if nothing is stored, the day is 1.
                            account.billCycleDay = sp.getInt(
                                "${account.name}-${account.pan}",
                                1
                            )
                        }
                        else->{

                        }
                    }
                }
                // The entry is built from the all_accounts string with a blank second value and 0.
                // It goes in after the bill-cycle loop, so it is never checked for type 3.
                if (shouldShowAllAccounts) {
                    add(
                        0,
                        Account(
                            application
                                .getString(
                                    R.string.all_accounts
                                ),
                            "",
                            0
                        )
                    )
                }
            }

        // Only the accounts field changes; every other field keeps its default value.
        setState(
            getState()
                .copy(
                    accounts = accounts
                )
        )
    }
}
