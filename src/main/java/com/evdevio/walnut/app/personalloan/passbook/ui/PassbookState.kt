package com.evdevio.walnut.app.personalloan.passbook.ui

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails

/** The passbook's header: the loan account it belongs to, once known. */
data class PassbookState(val subtitle: String? = null, val showSubtitle: Boolean = false)

sealed class PassbookEffect {
    data class Navigate(val intent: Intent, val requestCode: Int = -1) : PassbookEffect()
}

sealed class PassbookEvent {
    data class OpenDetails(val passbookDetails: PlPassBookDetails) : PassbookEvent()
}

/** The passbook's header: the loan account number of the stored loan; left as it is when the loan can't be had. */
internal suspend fun PlPassBookActVM.loadPassbookDetails() {
    val lan = runCatching { personalLoanRepository.getPlAppDetailsAndTranches(false).flowOn(Dispatchers.IO).first().appDetails.lan }.getOrNull()
    setState(state.copy(subtitle = lan, showSubtitle = lan != null))
}
