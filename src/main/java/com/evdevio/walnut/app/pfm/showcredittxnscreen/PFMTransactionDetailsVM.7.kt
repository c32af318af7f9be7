package com.evdevio.walnut.app.pfm.showcredittxnscreen

import analytics.AnalyticsTracker
import analyticsevents.AnalyticsEvent
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.View
import broadcast.BroadcastRegistry
import com.evdevio.walnut.app.apimodels.ApiPfmMConversionRate
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.TxnListActivity
import com.evdevio.walnut.app.repository.TransactionRepository2
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.NumberFormatUtils
import screenstate.PFMTransactionDetailsState
import textutils.TextUtils2
import viewmodel.BaseViewModel
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale

// Reads a preference of type T, falling back to the given default.
private inline fun <reified T> SharedPreferences.pfmRead(key: String, default: T): T = when (T::class) {
    // T is reified, so the branch is chosen by the requested type, and the unchecked casts match
    // what each getter returns. Any other type throws.
    String::class -> getString(key, default as String) as T
    Int::class -> getInt(key, default as Int) as T
    Boolean::class -> getBoolean(key, default as Boolean) as T
    Float::class -> getFloat(key, default as Float) as T
    Long::class -> getLong(key, default as Long) as T
    // A Double is kept as its raw long bits, so the value must have been written with
    // doubleToRawLongBits under the same key; the default goes through the same round trip and
    // comes back unchanged.
    Double::class -> java.lang.Double.longBitsToDouble(
        getLong(key, java.lang.Double.doubleToRawLongBits(default as Double))
    ) as T
    else -> throw UnsupportedOperationException("Not yet implemented")
}

class PFMTransactionDetailsVM : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>() {

    private lateinit var application: Application
    private lateinit var prefs: SharedPreferences
    private lateinit var database: WalnutDatabase
    private lateinit var upswingManager: UpswingClient

    private lateinit var analytics: BroadcastRegistry
    private lateinit var refreshReceiver: RefreshReceiver
    private lateinit var screenTag: String
    private lateinit var apiCallback: MerchantResultsListener

    private var isDirty: Boolean = false
    private var firstTxnDate: Long = 0
    private var visitCount: Int = 0
    var hasPendingChanges: Boolean = false

    private var linkedDebitTxn: Transaction? = null

    var isRefreshing: Boolean = false
    private var categoryName: String? = null

    /**
     * Assumes refreshReceiver and analytics were initialised. Otherwise lateinit access throws
     * here.
     */
    override fun onCleared() {
        super.onCleared()
        analytics.unregister(refreshReceiver)
    }

    fun updatePlaceAndAmount(pos: String, oldAmount: Double, date: Calendar, rate: Double) {
        var oldAmount = oldAmount
        val txn: Transaction? = currentState().transaction
        if (txn != null) {
            // Both branches leave placeAlternateName equal to the current pos, because the else
            // branch runs only when placeName equals pos.
            if (txn.placeName != txn.pos) {
                txn.placeAlternateName = txn.pos
            } else {
                txn.placeAlternateName = txn.placeName
            }
            txn.placeName = pos

            val decimalFormat = DecimalFormat("0.00")
            var newCurrencyAmount = ""
            // currencyAmount keeps the entered amount before it is converted. With 10.00 at rate
            // 83.5, currencyAmount is 10.0, amount becomes 835.0, and detail3 shows the symbol
            // followed by "10.00". With rate 1.0 on a non-foreign transaction, nothing is
            // converted.
            if (txn.isForeignCurrencyTxn || rate != 1.0) {
                txn.currencyAmount = oldAmount
                if (txn.isForeignCurrencyTxn && TextUtils2.isNotEmpty(txn.currencySymbol)) {
                    newCurrencyAmount = txn.currencySymbol + " " + decimalFormat.format(oldAmount)
                }
                oldAmount *= rate
            }

            txn.amount = oldAmount
            txn.txnDate = date.time
            val calendar = Calendar.getInstance()
            calendar.setTime(txn.txnDate)
            txn.conversionRate = rate
            // isDirty is set and the row written before the state update, so the screen never
            // shows values that were not persisted.
            isDirty = true
            database.updateTransaction(txn)

            setState(
                currentState().copy(
                    topIcon = R.drawable.ic_accept,
                    title = AppUtils.toCamelCase(pos),
                    amountText = TextUtils2.trimDecimalPoint(
                        NumberFormatUtils.getAmountFormat(application).format(txn.amount)
                    ),
                    detail2 = AppUtils.CalendarHelper.getTxnFormattedDate(calendar),
                    detail3 = newCurrencyAmount
                )
            )
        }
    }


    fun updatePlaceAndAmountWithRate(
        updateConversionRate: Boolean,
        pos: String,
        oldAmount: Double,
        date: Calendar,
        rate: Double
    ) {
        var oldAmount = oldAmount
        val txn = currentState().transaction
        if (txn != null) {

            // Unlike updatePlaceAndAmount, the previous placeName is kept as the alternate name,
            // and pos is used only when placeName is empty.
            if (TextUtils2.isNotEmpty(txn.placeName)) {
                txn.placeAlternateName = txn.placeName
            } else {
                txn.placeAlternateName = txn.pos
            }
            txn.placeName = pos

            val decimalFormat = DecimalFormat("0.00")
            var newCurrencyAmount = ""
            if (txn.isForeignCurrencyTxn || rate != 1.0) {
                txn.currencyAmount = oldAmount
                if (txn.isForeignCurrencyTxn && TextUtils2.isNotEmpty(txn.currencySymbol)) {
                    newCurrencyAmount = txn.currencySymbol + " " + decimalFormat.format(oldAmount)
                }
                oldAmount *= rate
            }
            txn.amount = oldAmount

            val newAmountString: String
            // With any refundLinkedBy other than 0, 5 or 6, the amount shown is amountAfterRefund
            // instead of the full amount.
            if (txn.refundLinkedBy != 0 && txn.refundLinkedBy != 5 && txn.refundLinkedBy != 6) {
                newAmountString = TextUtils2.trimDecimalPoint(
                    NumberFormatUtils.getAmountFormat(application).format(txn.amountAfterRefund)
                )
            } else {
                newAmountString = TextUtils2.trimDecimalPoint(
                    NumberFormatUtils.getAmountFormat(application).format(txn.amount)
                )
            }

            txn.txnDate = date.time
            val calendar = Calendar.getInstance()
            calendar.setTime(txn.txnDate)
            txn.conversionRate = rate

            // Only when asked, the rate is saved against txn.currencySymbol and an analytics event
            // is logged; the transaction itself is updated either way.
            if (updateConversionRate) {
                AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvent.ConversionRateUpdated)
                val apiPfmMConversionRate = ApiPfmMConversionRate()
                apiPfmMConversionRate.rate = rate
                apiPfmMConversionRate.currency = txn.currencySymbol
                database.insertConversionRate(apiPfmMConversionRate)

            }
            isDirty = true
            database.updateTransaction(txn)

            setState(
                currentState().copy(
                    topIcon = R.drawable.ic_accept,
                    title = formatPlaceName(txn) ?: "",
                    amountText = newAmountString,
                    detail2 = AppUtils.CalendarHelper.getTxnFormattedDate(calendar),
                    detail3 = newCurrencyAmount
                )
            )
        }
    }

    fun refreshRefundSummary() {
        // Requires a loaded transaction; the !! throws if there is none.
        val txn = currentState().transaction!!
        if (txn.isCredit) {
            var linkedDebitTxn: Transaction? = null
            // Only the first refund link is resolved, even when several exist.
            if (currentState().transaction!!.refundLinkedTxnDetails != null
                && currentState().transaction!!.refundLinkedTxnDetails.size > 0
            ) {
                linkedDebitTxn = database.getTransactionByUUID(
                    (currentState().transaction!!.refundLinkedTxnDetails[0] as Transaction.RefundTxnDetail).txnUUID
                )
            }
            this.linkedDebitTxn = linkedDebitTxn

            var amountString = ""
            var title: String? = ""
            linkedDebitTxn?.let { txn1 ->
                amountString = TextUtils2.trimDecimalPoint(
                    NumberFormatUtils.getAmountFormat(application).format(txn1.amount)
                )
                val calendar = Calendar.getInstance()
                calendar.setTime(txn1.txnDate)
                // The title prefix follows this credit's category; any category other than rewards
                // or reimbursement is labelled as a refund.
                if (currentState().transaction!!.txnCategories == "walnut_rewards") {
                    title = "Reward for " + AppUtils.toCamelCase(txn1.placeNameOrPos)
                } else if (currentState().transaction!!.txnCategories == "walnut_reimbursement") {
                    title =
                        "Reimbursement for " + AppUtils.toCamelCase(txn1.placeNameOrPos)
                } else {
                    title = "Refund for " + AppUtils.toCamelCase(txn1.placeNameOrPos)
                }
            }

            // The "add refund details" entry appears only on refund, reward or reimbursement
            // credits that have no linked debit yet.
            val addRefundDetailsVisible = if (
                linkedDebitTxn == null &&
                ((currentState().transaction!!.txnCategories == "walnut_refund") ||
                        (currentState().transaction!!.txnCategories == "walnut_rewards") ||
                        (currentState().transaction!!.txnCategories == "walnut_reimbursement"))
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

            val actions = buildActions(this@PFMTransactionDetailsVM, txn, addRefundDetailsVisible, 12)

            setState(
                currentState().copy(
                    topIcon = R.drawable.ic_accept,
                    refundBadgeGroup = if (linkedDebitTxn != null) View.VISIBLE else View.GONE,
                    linkedTxnTitle = title ?: "",
                    amountWithRateText = amountString,
                    addRefundDetails = addRefundDetailsVisible,
                    actions = actions
                )
            )

            val intent = Intent("ReloadData")
            isDirty = true
        } else {
            val amountString =
                if (txn.refundLinkedBy != 0 && txn.refundLinkedBy != 5 && txn.refundLinkedBy != 6) {
                    TextUtils2.trimDecimalPoint(
                        NumberFormatUtils.getAmountFormat(application).format(txn.amountAfterRefund)
                    )
                } else {
                    TextUtils2.trimDecimalPoint(NumberFormatUtils.getAmountFormat(application).format(txn.amount))
                }
            var rateText = ""
            var expenseText = ""
            val refundExpenseVisible =
                if (txn.refundLinkedBy != 0 && txn.refundLinkedBy != 5 && txn.refundLinkedBy != 6) {
                    // The plural string is chosen by the number of linked refund entries.
                    val count = txn.refundLinkedTxnDetails.size
                    rateText =
                        application.resources.getQuantityString(
                            R.plurals.refund_linked_transaction,
                            count,
                            count
                        )
                    // Shows the original amount and the refunded part. With amount 1000 and
                    // amountAfterRefund 400 this reads 1000 and 600.
                    expenseText = application.getString(
                        R.string.refund_amount,
                        TextUtils2.trimDecimalPoint(NumberFormatUtils.getAmountFormat(application).format(txn.amount)),
                        TextUtils2.trimDecimalPoint(
                            NumberFormatUtils.getAmountFormat(application).format(txn.amount - txn.amountAfterRefund)
                        )
                    )
                    View.VISIBLE
                } else {
                    View.GONE
                }


            setState(
                currentState().copy(
                    topIcon = R.drawable.ic_accept,
                    amountText = amountString,
                    refundDetailsVisibility = refundExpenseVisible,
                    detail1 = rateText,
                    refundAmountDetail = expenseText
                )
            )

            val intent = Intent("ReloadData")
        }
    }

    fun countSimilarExpenses(txn: Transaction) {
        val repository = TransactionRepository2.getInstance(application)

        // The search matches on placeName when it is set, otherwise on pos, and is capped at 1024
        // rows.
        val allTxns = TransactionRepository2.queryTransactions(
            repository,
            Transaction.getAllExpenseTypes(),
            if (TextUtils2.isNotEmpty(txn.placeName)) null else txn.pos,
            if (TextUtils2.isNotEmpty(txn.placeName)) txn.placeName else null,
            null,
            null,
            true,
            0,
            false,
            1024
        )


        // When nothing matches, visitCount and firstTxnDate keep their earlier values.
        if (allTxns.size >= 1) {
            visitCount = 0
            // The date of the first row is taken even if that row is later skipped. The zero check
            // below replaces it only when that date is zero.
            firstTxnDate = allTxns.get(0).txnDate.time
            for (aTxn in allTxns) {
                // Duplicates and rows with a zero or negative amount are never counted.
                if (!aTxn.isDuplicate && aTxn.amount > 0.0) {
                    if (firstTxnDate == 0L) {
                        firstTxnDate = aTxn.txnDate.time
                    }
                    if (Transaction.isMerchantCardType(aTxn.txnType)
                        && aTxn.isAnExpense && aTxn.isExpenseAccount
                        && (aTxn.hasPos() || aTxn.isWalnutMerchantTxn || aTxn.isPosMerchantTxn
                                || aTxn.txnType == 7 || aTxn.txnType == 14
                                || (!aTxn.hasPos()
                                && !TextUtils.isEmpty(aTxn.placeName)
                                && !aTxn.placeName.equals(txn.pos, true)))
                        && (aTxn.txnType != 18
                                || aTxn.isPosMerchantTxn || aTxn.isWalnutMerchantTxn
                                || (!TextUtils.isEmpty(aTxn.placeName)
                                && !aTxn.placeName.equals(txn.pos, true)))
                    ) {
                        visitCount = visitCount + 1
                        if (!aTxn.isNotAnExpense) {
                            aTxn.amount
                        }
                    }
                }
            }
        }
    }

    fun showAccountBillCycle(account: Account?) {
        // A null account does nothing.
        if (account != null) {
            val accountFullName = account.displayFullName
            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            if (account.type == 3) {
                val accName = account.name + "-" + account.pan
                // The bill cycle day is stored per card under "name-pan" and defaults to 1, which
                // makes the cycle the calendar month.
                val billCycleDay = prefs.pfmRead(accName, 1)
                account.billCycleDay = billCycleDay
                // Before the bill day, the cycle runs from the bill day of last month to the day
                // before this month's bill day. On or after it, the cycle runs from this month's
                // bill day to the day before next month's. With day 15 on 10 Mar the label is "15
                // Feb - 14 Mar"; on 20 Mar it is "15 Mar - 14 Apr".
                if (cal1.get(Calendar.DATE) < account.billCycleDay) {
                    cal1.set(Calendar.DATE, account.billCycleDay)
                    cal1.add(Calendar.DATE, -1)
                    // The month is moved back before the day is set, so cal2 lands on the bill day
                    // of the previous month.
                    cal2.add(Calendar.MONTH, -1)
                    cal2.set(Calendar.DATE, account.billCycleDay)
                } else {
                    cal1.set(Calendar.DATE, account.billCycleDay)
                    cal1.add(Calendar.MONTH, 1)
                    cal1.add(Calendar.DATE, -1)
                    cal2.set(Calendar.DATE, account.billCycleDay)
                }
                AppUtils.CalendarHelper.setStartOfDay(cal2)
                AppUtils.CalendarHelper.setEndOfDay(cal1)
                val billCycleFilter = (cal2.get(Calendar.DATE)).toString() + " " +
                        cal2
                            .getDisplayName(
                                Calendar.MONTH,
                                Calendar.SHORT,
                                Locale.ENGLISH
                            ) + " - " +
                        cal1
                            .get(Calendar.DAY_OF_MONTH) + " " +
                        cal1
                            .getDisplayName(
                                Calendar.MONTH,
                                Calendar.SHORT,
                                Locale.ENGLISH
                            )

                sendEffect(
                    PFMTransactionDetailsEvent.StartActivityEffect(
                        TxnListActivity.getLaunchIntent(
                            application,
                            account._id,
                            cal2.timeInMillis,
                            -1L,
                            accountFullName,
                            billCycleFilter
                        ),
                        4448
                    )
                )
            } else {
                // Other account types use the current calendar month from its first day, labelled
                // with the short month name.
                AppUtils.CalendarHelper.setStartOfMonth(cal2)
                val billCycleFilter =
                    cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)

                sendEffect(
                    PFMTransactionDetailsEvent.StartActivityEffect(
                        TxnListActivity.getLaunchIntent(
                            application,
                            account._id,
                            cal2.timeInMillis,
                            -1L,
                            accountFullName,
                            billCycleFilter
                        ),
                        4448
                    )
                )
            }

        }
    }
}
