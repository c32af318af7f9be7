/*
 * Turns the passbook entry passed to the screen into one TransactionDetailsState for
 * PlTransactionDetailsActivity. A default state is set first, and then loadTransactionDetails
 * replaces it with status colors, the formatted amount, the image URL and the sorted tranche list.
 * If the entry is missing from the saved state, the default state stays.
 */
package com.evdevio.walnut.app.personalloan.transactiondetails

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.NumberFormatUtils
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.base.BaseViewModel
import app.base2.BaseWidget
import android.graphics.Color
import java.text.NumberFormat

class PlTransactionDetailsVM(
    private val application: Application,
    savedStateHandle: SavedStateHandle,
    private val personalLoanRepository: PersonalLoanRepository
) : BaseViewModel<TransactionDetailsState, BaseWidget, Any>(application) {

    /**
     * Read under the key "PL_PASSBOOK_ITEM_EXTRA"; it is null when that extra was not passed.
     */
    private val passBookDetails = savedStateHandle
        .get<PlPassBookDetails>("PL_PASSBOOK_ITEM_EXTRA")
    /**
     * Built from the application, so amounts follow whatever format NumberFormatUtils picks for
     * it.
     */
    private val numberFormat: NumberFormat = NumberFormatUtils.getNumberFormat(application)

    init {
        // The default state goes in first, so the screen has a state to show even when no entry
        // can be loaded.
        setState(TransactionDetailsState())

        viewModelScope.launch {
           loadTransactionDetails()
        }
    }

    /** The entry's status and amount, and its details in the server's order. */
    private fun loadTransactionDetails() {
        // With no entry, the method returns and the default state set in init stays.
        val details = passBookDetails ?: return
        val status = details.txnStatus.orEmpty()
        // The status is matched ignoring case, so "SUCCESS" and "Success" both take the first
        // color; any other text, including an empty status, takes the third.
        val statusColor = when {
            status.equals("success", true) -> Color.rgb(0x2E, 0x7D, 0x32)
            status.equals("failed", true) -> Color.rgb(0xC6, 0x28, 0x28)
            else -> Color.rgb(0xEF, 0x6C, 0x00)
        }
        // The background keeps the RGB of the status color but uses alpha 0x33 (51 of 255), giving
        // a faint version of the text color.
        setState(
            TransactionDetailsState(
                statusBackgroundColor = Color.argb(0x33, Color.red(statusColor), Color.green(statusColor), Color.blue(statusColor)),
                statusTextColor = statusColor,
                statusText = status,
                amount = details.txnAmount?.let { numberFormat.format(it) } ?: "",
                statusImageUrl = details.imageUrlLight,
                trancheList = details.plPassbookAdditionalInfo.orEmpty().sortedBy { it.order }
            )
        )
    }
}
