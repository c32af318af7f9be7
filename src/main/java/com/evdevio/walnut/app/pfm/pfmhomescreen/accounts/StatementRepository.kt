package com.evdevio.walnut.app.pfm.pfmhomescreen.accounts

import android.content.Context
import com.evdevio.walnut.app.db.DBHelper
import com.evdevio.walnut.app.repository.HomeSectionRepository

/** The home screen's accounts section: the accounts kept, shown when there are any. */
class StatementRepository(context: Context) : HomeSectionRepository<HomeLayoutAccountsState, HomeLayoutAccountsEvent>(context) {
    override suspend fun loadState(): HomeLayoutAccountsState {
        val accounts = DBHelper.getInstance(context).enabledAccounts
        return HomeLayoutAccountsState(showAccounts = accounts.isNotEmpty(), accounts = accounts)
    }
}
