package com.evdevio.walnut.app.personalloan.loandetailscreen

import android.content.Intent
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheDisbursedAmountBreakup
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheGeneratedDocuments

/** What the loan details screen shows, as PlLoanDetailsActVM computes it from the tranche and the loan status. */
data class PlLoanDetailsState(
    val isForPastLoan: Boolean = false,
    val lan: String? = null,
    val emiAmount: String? = null,
    val totalPrinciple: String? = null,
    val interestRate: String? = null,
    val tenure: String? = null,
    val emiPaidCount: Int = 0,
    val totalEmiCount: Int = 0,
    val emiRemainingCount: Int = 0,
    val principalOutstanding: String? = null,
    val disbursedAmount: String? = null,
    val disbursalDate: String? = null,
    val repaymentStartDate: String? = null,
    val repaymentEndDate: String? = null,
    val loanClosureDate: String? = null,
    val policyNumber: String? = null,
    val insuredExpiryDate: String? = null,
    val insuredAmount: String? = null,
    val isDocumentsAvailable: Boolean = false,
    val isInsuranceDetailsAvailable: Boolean = false,
    val disbursementBreakups: List<DisbursedAmountBreakupItem> = emptyList(),
    val generatedDocuments: List<GeneratedDocumentItem> = emptyList(),
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorCodeOrMessage: Int? = null,
    val extensionAmount: String? = null,
    val accruedCharges: String? = null,
    val isStatusError: Boolean = false,
    val statusError: Int? = null,
    val isAmountHidden: Boolean = false,
    val isAutoDebitEnabled: Boolean = false,
    val repaymentBank: String? = null,
    val repaymentMode: String? = null,
    val repaymentAccountNo: String? = null
)

sealed class PlLoanDetailsEffect {
    data class OpenScreen(val intent: Intent, val requestCode: Int = -1) : PlLoanDetailsEffect()
    data class ShowMessage(val message: String) : PlLoanDetailsEffect()
    /** A document's download started: its row in the documents list shows it. */
    data class DownloadProgress(val code: Int) : PlLoanDetailsEffect()
    data class NavigateBack(val resultCode: Int) : PlLoanDetailsEffect()
}

sealed class PlLoanDetailsViewEvent {
    object ToggleBalanceVisibility : PlLoanDetailsViewEvent()
    data class DownloadDocument(val url: String?, val documentId: String, val code: Int) : PlLoanDetailsViewEvent()
    data class BackPressed(val shouldReload: Boolean = false) : PlLoanDetailsViewEvent()
    object CopyLanClicked : PlLoanDetailsViewEvent()
    object HelpClicked : PlLoanDetailsViewEvent()
    object PastLoansClicked : PlLoanDetailsViewEvent()
    object PayEmiClicked : PlLoanDetailsViewEvent()
    object NavigateBackClicked : PlLoanDetailsViewEvent()
    data class ActivityResultReceived(val requestCode: Int) : PlLoanDetailsViewEvent()
}

/** One line of the disbursed amount's breakup, its amount formatted. */
data class DisbursedAmountBreakupItem(val title: String, val amount: String)

/** A document of the loan; its URL may be missing until asked for. */
data class GeneratedDocumentItem(val documentId: String, val documentName: String, val documentUrl: String?)

/** Breakup lines in the order the server gives them. */
class DisbursedAmountBreakupComparator : Comparator<PlTrancheDisbursedAmountBreakup> {
    override fun compare(a: PlTrancheDisbursedAmountBreakup, b: PlTrancheDisbursedAmountBreakup) = a.order.compareTo(b.order)
}

/** Documents in the order the server gives them. */
class GeneratedDocumentComparator : Comparator<PlTrancheGeneratedDocuments> {
    override fun compare(a: PlTrancheGeneratedDocuments, b: PlTrancheGeneratedDocuments) = a.order.compareTo(b.order)
}
