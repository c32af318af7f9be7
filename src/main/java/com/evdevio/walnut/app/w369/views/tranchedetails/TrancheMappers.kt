/*
 * Turns stored pay-later tranche data into the display strings of the tranche state.
 * TrancheDetailsMapper builds the summary and RepaymentScheduleMapper the EMI rows. The
 * comparators order loan-summary, paid-at-purchase and document entries by their order field. The
 * mappers share one CurrencyFormatter, whose NumberFormat is built once from a context.
 */
package com.evdevio.walnut.app.w369.views.tranchedetails

import android.content.Context
import com.evdevio.walnut.app.apimodels.paylater.PayLaterGeneratedDocuments
import com.evdevio.walnut.app.apimodels.paylater.PayLaterLoanSummary
import com.evdevio.walnut.app.apimodels.paylater.PayLaterPaidDuringPurchase
import com.evdevio.walnut.app.apimodels.paylater.PayLaterRepaymentSchedule
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.utility.formatDateMillis
import java.text.NumberFormat

/** The rupee format the tranche screen shows amounts in. */
class CurrencyFormatter(context: Context) {
    /**
     * NumberFormat is not thread-safe, so a formatter shared between mappers must be used from one
     * thread at a time.
     */
    val formatter: NumberFormat = NumberFormatUtils.currencyFormat(context)
}

/** The purchase's summary as the screen shows it. */
class TrancheDetailsMapper(private val currencyFormatter: CurrencyFormatter) {
    fun mapToState(item: PayLaterTrancheDetailsItem): TrancheSummary {
        val format = currencyFormatter.formatter
        // A non-null cancel message is the only sign of cancellation, and it hides both the
        // gradient and the background.
        val cancelled = item.cancelledTrancheMessage != null
        return TrancheSummary(
            emiAmount = format.format(item.emiAmount),
            totalOrderAmount = format.format(item.totalOrderAmount),
            paidAmount = format.format(item.paidAmount),
            outstandingAmount = format.format(item.outstandingAmount),
            emiProgress = "${item.paidEMIs}/${item.totalEMIs}",
            status = item.status,
            isOverdue = item.isOverdue,
            offerTags = item.offerTags,
            cancelledMessage = item.cancelledTrancheMessage,
            hideGradient = cancelled,
            hideBackground = cancelled
        )
    }
}

/** The tranche's data as stored; the screen needs nothing of it beyond the other mappers. */
class TrancheDataMapper

/** The EMIs in the server's order. */
class RepaymentScheduleMapper(private val currencyFormatter: CurrencyFormatter) {
    fun mapToState(schedule: List<PayLaterRepaymentSchedule>): List<RepaymentScheduleRow> =
        schedule.sortedBy { it.order }.map {
            RepaymentScheduleRow(formatDateMillis(it.emiDate), currencyFormatter.formatter.format(it.emiAmount), it.emiStatus, it.isHighlighted)
        }
}

class LoanSummaryComparator : Comparator<PayLaterLoanSummary> {
    /**
     * Ascending by order; the two comparators below follow the same pattern.
     */
    override fun compare(a: PayLaterLoanSummary, b: PayLaterLoanSummary) = a.order.compareTo(b.order)
}

class PaidDuringPurchaseComparator : Comparator<PayLaterPaidDuringPurchase> {
    override fun compare(a: PayLaterPaidDuringPurchase, b: PayLaterPaidDuringPurchase) = a.order.compareTo(b.order)
}

class GeneratedDocumentsComparator : Comparator<PayLaterGeneratedDocuments> {
    override fun compare(a: PayLaterGeneratedDocuments, b: PayLaterGeneratedDocuments) = a.order.compareTo(b.order)
}
