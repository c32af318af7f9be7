/*
 * The only behaviour this adds to HomeSectionRepository is loadState. Each call builds a fresh
 * CardState from a single DBHelper query over account types 1, 2 and 3.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.db.DBHelper

/** The user's debit (type 1) and credit (types 2, 3) card accounts. */
data class CardState(val cards: List<Account>)

sealed class CardEvent {
    object Reload : CardEvent()
}

class CardRepository(context: Context) : HomeSectionRepository<CardState, CardEvent>(context) {
    override suspend fun loadState() = CardState(DBHelper.getInstance(context).getAccountByTypes(intArrayOf(1, 2, 3)))
}
