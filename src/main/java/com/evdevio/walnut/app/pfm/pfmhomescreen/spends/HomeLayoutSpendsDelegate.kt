package com.evdevio.walnut.app.pfm.pfmhomescreen.spends

import android.content.Context
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.db.DBHelper
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.repository.HomeSectionRepository
import com.evdevio.walnut.app.utility.TextUtils2
import java.util.Calendar
import java.util.Locale

/** The home screen's spends section: what was spent this month, from the stored spends. */
class HomeLayoutSpendsDelegate(context: Context) : HomeSectionRepository<HomeLayoutSpendsState, HomeLayoutSpendsEvent>(context) {
    override suspend fun loadState(): HomeLayoutSpendsState {
        val from = TextUtils2.setMonthStart(Calendar.getInstance())
        val to = TextUtils2.setMonthEnd(Calendar.getInstance())
        val total = DBHelper.getInstance(context).getTotalSpends(from.time, to.time)
        if (total <= 0) return HomeLayoutSpendsState()
        val month = from.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)
        return HomeLayoutSpendsState(
            showSpends = true,
            showPrimaryText = WalnutApp.getInstance().currencyNumberFormat.format(total),
            showSecondaryText = context.getString(R.string.home_spends_month, month)
        )
    }
}
