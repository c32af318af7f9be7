/*
 * Declares the tranche screen's types: the state and its rows, events for the screen, actions for
 * the view model, and the error view's callback. Every state field has a default, so
 * TrancheDetailsState() on its own renders as loading.
 */
package com.evdevio.walnut.app.w369.views.tranchedetails

import android.content.Intent

/** A pay-later purchase (tranche): the merchant, its EMIs, what was paid, its documents. */
data class TrancheDetailsState(
    val merchantInfo: MerchantInfo? = null,
    val details: TrancheSummary = TrancheSummary(),
    val repaymentSchedule: List<RepaymentScheduleRow> = emptyList(),
    val purchaseDetails: PurchaseDetails? = null,
    /** The error shown instead of the page: 1 no internet, 2 other, 0 none. */
    val errorCode: Int = 0,
    /** The server has no such purchase. */
    val pageNotFound: Boolean = false
) {
    /** Nothing to show yet: no purchase, no error, not "not found". */
    val isLoading: Boolean get() = merchantInfo == null && errorCode == 0 && !pageNotFound
}

/**
 * Setting this to non-null is what ends isLoading when there is no error.
 */
data class MerchantInfo(val merchantLogoUrl: String?, val merchantName: String)

/** The purchase's summary: EMI, amounts, progress, status; a cancelled purchase is shown without the coloured background. */
data class TrancheSummary(
    val emiAmount: String = "",
    val totalOrderAmount: String = "",
    val paidAmount: String = "",
    val outstandingAmount: String = "",
    val emiProgress: String = "",
    val status: String = "",
    val isOverdue: Boolean = false,
    val offerTags: List<String> = emptyList(),
    val cancelledMessage: String? = null,
    val hideGradient: Boolean = false,
    val hideBackground: Boolean = false
)

/** One EMI of the schedule. */
data class RepaymentScheduleRow(val date: String, val amount: String, val status: String, val isHighlighted: Boolean)

/** What was bought: the amount, the loan's summary and what was paid at purchase (name to value), and the documents (id, name, URL). */
data class PurchaseDetails(
    val purchaseAmount: String,
    val loanSummary: List<Pair<String, String>>,
    val paidDuringPurchase: List<Pair<String, String>>,
    val generatedDocuments: List<Triple<String, String, String?>>
)

sealed class TrancheEvent {
    /**
     * Carries a ready Intent; ShowDialogEvent carries the dialog's properties as one string.
     */
    data class OpenIntentEvent(val intent: Intent) : TrancheEvent()
    data class ShowDialogEvent(val dialogProps: String) : TrancheEvent()
}

sealed class TrancheAction {
    /** The page's help action: the pay-later FAQ. */
    object RetryAction : TrancheAction()
    /**
     * Sent by the error view's callback below to load the purchase again.
     */
    object ReloadAction : TrancheAction()
    /**
     * documentUrl may be null, matching the nullable third part of generatedDocuments.
     */
    data class DocumentClickAction(val documentId: String, val documentName: String, val documentUrl: String?) : TrancheAction()
}

/** The error view's action: loads the purchase again. */
class ShopFragAction(private val activity: AxPlTrancheDetailsActivity) : (Boolean) -> Unit {
    /**
     * The no-internet flag is ignored, so any error reloads.
     */
    override fun invoke(isNoInternet: Boolean) = activity.viewModel.onViewEvent(TrancheAction.ReloadAction)
}
