/*
 * Supplies the statements section. Each bind, GetStatements event or Reload event reads the unpaid
 * statements again through DBHelper, and both events do the same thing.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.ShortSms
import com.evdevio.walnut.app.db.DBHelper

/** The bills not yet paid, as the program's home lists them. */
data class StatementState(val statements: List<ShortSms>)

sealed class StatementEvent {
    object GetStatements : StatementEvent()
    object Reload : StatementEvent()
}

class StatementRepository(context: Context) : HomeSectionRepository<StatementState, StatementEvent>(context) {
    override suspend fun loadState() = StatementState(DBHelper.getInstance(context).unpaidStatments)
}
