package com.evdevio.walnut.app.personalloan.passbook.ui

import android.content.Intent
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails

/** The passbook's header: the loan account it belongs to, once known. */
data class PassbookState(val subtitle: String? = null, val showSubtitle: Boolean = false)

sealed class PassbookEffect {
    data class Navigate(val intent: Intent, val requestCode: Int = -1) : PassbookEffect()
}

sealed class PassbookEvent {
    data class OpenDetails(val passbookDetails: PlPassBookDetails) : PassbookEvent()
}
