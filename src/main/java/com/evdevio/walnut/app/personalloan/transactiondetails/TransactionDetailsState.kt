package com.evdevio.walnut.app.personalloan.transactiondetails

import android.graphics.Color
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassbookAdditionalInfo

/** One passbook entry as its details screen shows it: status chip, amount, and the entry's details. */
data class TransactionDetailsState(
    val statusBackgroundColor: Int = Color.TRANSPARENT,
    val statusTextColor: Int = Color.BLACK,
    val statusText: String = "",
    val amount: String = "",
    val statusImageUrl: String? = null,
    val trancheList: List<PlPassbookAdditionalInfo> = emptyList()
)
