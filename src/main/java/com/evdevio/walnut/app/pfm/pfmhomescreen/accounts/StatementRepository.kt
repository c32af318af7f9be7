/*
 * Builds the accounts section's state afresh on every load, straight from the enabled accounts in
 * the database.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.accounts

import android.content.Context
import com.evdevio.walnut.app.db.DBHelper
import com.evdevio.walnut.app.repository.HomeSectionRepository

/** The home screen's accounts section: the bank and card accounts kept, shown when there are any. */
class StatementRepository(context: Context) : HomeSectionRepository<HomeLayoutAccountsState, HomeLayoutAccountsEvent>(context) {
    override suspend fun loadState(): HomeLayoutAccountsState {
        // Keeps only the enabled accounts whose type is 1, 2 or 3.
        val accounts = DBHelper.getInstance(context).enabledAccounts.filter { it.type == 1 || it.type == 2 || it.type == 3 }
        // An empty list sets showAccounts to false, so HomeLayoutAccounts draws nothing.
        return HomeLayoutAccountsState(showAccounts = accounts.isNotEmpty(), accounts = accounts)
    }
}
