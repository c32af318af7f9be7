package com.evdevio.walnut.app.personalloan.repaymentschedulescreen

import android.content.Intent
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheEmiItem

/** The EMIs of a tranche, in the order the server gives them. */
data class PlRepaymentScheduleState(val emiList: List<PlTrancheEmiItem> = emptyList())

sealed class PlRepaymentScheduleEffect {
    data class OpenScreen(val intent: Intent) : PlRepaymentScheduleEffect()
}
