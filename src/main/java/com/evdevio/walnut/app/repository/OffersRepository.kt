/*
 * Supplies the offers section. Each load reads the ongoing drawdowns through DBHelper, passing a
 * new Date each time so the cut-off moves with the clock.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.loc.components.LoanDrawDown
import com.evdevio.walnut.app.db.DBHelper
import java.util.Date

/** The line of credit's drawdowns with EMIs still running: the offers card. */
data class OffersState(val offers: List<LoanDrawDown>)

sealed class OffersEvent {
    object GetOffers : OffersEvent()
    object Reload : OffersEvent()
}

class OffersRepository(context: Context) : HomeSectionRepository<OffersState, OffersEvent>(context) {
    override suspend fun loadState() = OffersState(DBHelper.getInstance(context).getOnGoingDrawDown(Date()))
}
