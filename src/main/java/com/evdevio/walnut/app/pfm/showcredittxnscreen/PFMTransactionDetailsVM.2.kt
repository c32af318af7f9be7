package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.Application
import android.content.ContentValues
import analytics.AnalyticsEvent
import base.BaseViewModel
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.CreditCategorySelected
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.CreditCategoryUpdated
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.DebitCategorySelected
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.DebitCategoryUpdated
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import details.PFMTransactionDetailsState
import details.TransactionAction
import java.util.Random
import javax.inject.Inject
import tracking.AnalyticsTracker
import util.TextUtils2

// View model of the transaction details screen: picks a category for a
// transaction, builds the list of actions offered for it, and updates the
// matching statement when a transaction is applied to it.
@HiltViewModel
class PFMTransactionDetailsVM @Inject constructor(
    val savedState: androidx.lifecycle.s0_2,
    val application: Application,
    val database: WalnutDatabase,
    val random: Random
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>(
    PFMTransactionDetailsState()
) {

    companion object {

        fun applyTxnToStatement(txn: Transaction, pfmTxnDetailsVM: PFMTransactionDetailsVM) {
            pfmTxnDetailsVM.database.getAccountById(txn.accountId, true)?.also {
                // Only account types 11 and 12 have statements adjusted. A missing account or any
                // other type leaves the database untouched.
                if (it.type == 11 || it.type == 12) {
                    // statement type follows the account type
                    val stmtType = if (it.type == 11) {
                        5
                    } else {
                        6
                    }
                    val accountIds = intArrayOf(txn.accountId)
                    val stmtTypes = intArrayOf(stmtType)
                    val listStmts =
                        pfmTxnDetailsVM.database.getStatements(accountIds, stmtTypes, null, null, false)
                    var latestStmt: Statement? = null
                    val txnCreatedTime = txn.txnDate.time
                    if (TextUtils2.isNotEmpty(listStmts)) {
                        for (stmt in listStmts) {
                            // The first statement in the returned order whose due date is at or
                            // before the transaction date is used. Later matches are ignored, and
                            // if none match, nothing is updated.
                            if (stmt.dueDate.time <= txnCreatedTime) {
                                latestStmt = stmt
                                break
                            }
                        }
                    }
                    latestStmt?.also {
                        if (!it.isPaid) {
                            // Only an unpaid statement is reduced, by the full transaction amount.
                            // For example, 5000 minus a 1200 transaction leaves 3800. Only the
                            // amount column is written back.
                            it.amount -= txn.amount
                            val stmtRepository = pfmTxnDetailsVM.database.statementTable
                            val values = ContentValues()
                            values.put("amount", it.amount)
                            stmtRepository.update(it, values)
                        }
                    }
                }
            }
        }

        fun buildActions(
            pfmTxnDetailsVM: PFMTransactionDetailsVM,
            txn: Transaction? = pfmTxnDetailsVM.currentState().transaction,
            linkCount: Int = pfmTxnDetailsVM.currentState().linkCount,
            phone: String? = pfmTxnDetailsVM.currentState().phone
        ): ArrayList<TransactionAction> {
            val txnActions = ArrayList<TransactionAction>()
            if (txn != null) {
                if (txn.isCredit) {
                    // LinkSpend is offered only while the credit has no links.
                    if (linkCount == 0) {
                        txnActions.add(TransactionAction.LinkSpend)
                    }
                    // The duplicate checks read the transaction held in the current state, not the
                    // txn argument. If the state has no transaction, both comparisons fail and
                    // LinkDuplicate is not added.
                    if (pfmTxnDetailsVM.currentState().transaction?.isDuplicate == false
                            && pfmTxnDetailsVM.currentState().transaction?.hasDuplicateTxn() == false) {
                        txnActions.add(TransactionAction.LinkDuplicate)
                    }
                } else {
                    txnActions.add(TransactionAction.LinkRefund)
                    if (pfmTxnDetailsVM.currentState().transaction?.isDuplicate == false
                            && pfmTxnDetailsVM.currentState().transaction?.hasDuplicateTxn() == false) {
                        txnActions.add(TransactionAction.LinkDuplicate)
                    }
                    if (!txn.hasPos()) {
                        // An ATM toggle is offered only when the transaction has no POS and its
                        // type is not 7. Types 3 and 15 get it only when flag 0x200000 is already
                        // set, so they can be unmarked but never marked.
                        if (txn.txnType != 7 && (txn.txnType != 3 && txn.txnType != 15 || (txn.flags and 0x200000) != 0)) {
                            if ((txn.flags and 0x200000) != 0) {
                                txnActions.add(TransactionAction.UnMarkAsAtmWithdrawal)
                            } else {
                                txnActions.add(TransactionAction.MarkAsAtmWithdrawal)
                            }
                        }
                    }
                    if (TextUtils2.isNotEmpty(phone)) {
                        txnActions.add(TransactionAction.Call)
                    }
                }
            }
            // Delete is always offered and always last, even when there is no transaction.
            txnActions.add(TransactionAction.Delete)
            return txnActions
        }
    }

    var account: Account? = null
    var linkedDebitTxn: Transaction? = null
    var searchQuery: String? = null
    var chooseCategory: Boolean = false
    var categoryName: String? = null

    lateinit var logTag: String
    var categoryColor = 0

    lateinit var apiCallback: MerchantResultsListener

    fun launchCategoryChooser() {
        // This throws if the state holds no transaction, so the chooser must only be opened once
        // one is loaded.
        val txn = currentState().transaction!!
        if (txn.isCredit) {
            var color: Int
            // pick a color different from the previous one
            do {
                color = CategoryInfoBase.mediatorCategoryColors[random.nextInt(CategoryInfoBase.mediatorCategoryColors.size)]
            } while (categoryColor == color)
            categoryColor = color

            sendEvent(
                CreditCategorySelected(
                    categoryColor,
                    { categoryInfoBase ->
                        if (categoryInfoBase is CreditCategoryInfo) {
                            // The CategoryChanged flag is false on the credit path and true on the
                            // debit path.
                            AnalyticsTracker.getInstance(application).track(AnalyticsEvent.CategoryChanged(false))
                            // The raw color is saved to preferences before it is replaced by the
                            // mapped color. The event after it carries the mapped one, so these
                            // two steps must stay in this order.
                            CreditCategoryRepository.addNewCreditCategoryToPref(categoryInfoBase.color,
                                application, categoryInfoBase.category, categoryInfoBase.isIncome)
                            categoryInfoBase.color = CategoryInfoBase.getMappedColor(application,
                                categoryInfoBase.color)
                            sendEvent(
                                CreditCategoryUpdated(categoryInfoBase))

                            updateState(
                                currentState().copy(
                                    creditCategory = currentState().creditCategory
                                )
                            )
                        }
                    }
                )
            )
        } else {
            var color: Int
            // pick a color different from the previous one
            do {
                color = CategoryInfoBase.mediatorCategoryColors[random.nextInt(CategoryInfoBase.mediatorCategoryColors.size)]
            } while (categoryColor == color)
            categoryColor = color

            sendEvent(
                DebitCategorySelected(categoryColor,
                    { categoryInfoBase ->
                        if (categoryInfoBase is DebitCategoryInfo) {
                            AnalyticsTracker.getInstance(application).track(AnalyticsEvent.CategoryChanged(true))
                            DebitCategoryRepository.getInstance().addNewDebitCategoryToPref(application, categoryInfoBase.color, categoryInfoBase.category)
                            categoryInfoBase.color = CategoryInfoBase.getMappedColor(application, categoryInfoBase.color)
                            sendEvent(DebitCategoryUpdated(categoryInfoBase))
                            updateState(currentState().copy(
                                debitCategory = currentState().debitCategory))
                        }
                    })
            )
        }
    }
}
