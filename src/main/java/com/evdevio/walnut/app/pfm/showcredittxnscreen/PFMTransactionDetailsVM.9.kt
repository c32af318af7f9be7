package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.Application
import android.view.View
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.Cluster
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.ShortSms
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.repository.AccountRepository
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryInfoRepository
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.LocaleUtils
import common.LoadState
import common.TextUtils2
import logging.AppLogger
import viewstate.PFMTransactionDetailsState
import base.BaseViewModel
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Builds the state of the details screen for one transaction. The fields below keep what the last
 * loadTransaction found, so later calls can use the same statement, linked and duplicate
 * transactions.
 */
class PFMTransactionDetailsVM(
    val application: Application,
    val database: WalnutDatabase
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>() {

    var statement: Statement? = null
    var onlineSpend = false
    var recursionAccountUuid: String? = null
    var account: Account? = null
    var clusterCycle: Int = 0
    var visitCount = 0
    var hasPendingChanges = false

    var photoFile: File? = null

    var txnCategories: String? = null
    var originalPos: String? = null
    var categoryName: String? = null

    var linkedCreditTxn: Transaction? = null
    var linkedDebitTxn: Transaction? = null
    var duplicateTxn: Transaction? = null
    var billStatement: Statement? = null

    var initialized = false
    lateinit var apiCallback: MerchantResultsListener
    val logTag: String

    init {
        logTag = TAG
    }

    /**
     * Loads the transaction with this number and fills the whole screen state. If none is found, a
     * toast is shown, the screen is closed, and the state ends as Done with a null txn.
     */
    fun loadTransaction(txnNumber: String?, launchedFrom: String?) {
        val t = database.getTransaction(txnNumber)
        if (t != null) {
            // The transaction and its credit flag are set first. The full state is set only at the
            // end, after all lookups below.
            setState(
                currentState().copy(
                    txn = t,
                    isCredit = t.isCredit,
                )
            )

            sendEvent(PFMTransactionDetailsEvent.TxnLoaded(t._id.toInt(), t.body))

            if (!t.isCredit) {
                countSimilarExpenses(t)
            }

            txnCategories = t.txnCategories
            categoryName = t.placeName
            originalPos = t.pos

            val txnCategoryName: CharSequence = formatPlaceName(t) ?: ""
            val txnTime = AppUtils.CalendarHelper.getFormattedDate(
                Calendar.getInstance().also { it.time = t.txnDate })
            val txnAmount = formatAmount(t)
            var currencyAmount: String? = null
            if (t.isForeignCurrencyTxn && TextUtils2.isNotEmpty(t.currencySymbol)) {
                // The separator comes from the default locale. For example, 12.5 with symbol "€"
                // gives "€ 12.50", or "€ 12,50" where a comma is the decimal sign.
                val decimalFormat: NumberFormat = DecimalFormat("0.00")
                currencyAmount = t.currencySymbol + " " + decimalFormat.format(t.currencyAmount)
            }

            // The first category of a credit decides its category info
            val creditCategoryInfo: CreditCategoryInfo? =
                if (t.isCredit && TextUtils2.isNotEmpty(t.txnCategories)) {
                    // Empty entries are dropped only at the end. "food,travel," gives "food".
                    val keyCat = Regex(",").split(t.txnCategories)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    CreditCategoryRepository.getCategoryInfo(application, keyCat)
                } else null
            val newCreditCategoryInfo: CreditCategoryInfo? =
                if (t.isCredit) CreditCategoryInfo.newInstanceNewCategory(application) else null

            var showAtmView = false
            var categoryDetails: DebitCategoryInfo? = null
            if (!t.isCredit) {
                if (t.txnType == 1 || t.txnType == 2 || t.txnType == 7 || t.txnType == 4 || t.txnType == 5
                    || t.txnType == 9 || t.txnType == 6 || t.txnType == 10 || t.txnType == 13
                    || t.txnType == 14 || t.txnType == 16 || t.txnType == 18
                ) {
                    val categories = t.txnCategories
                    if (categories != null && categories.isNotEmpty()) {
                        // Every category other than online is checked. categoryDetails ends up
                        // holding the last one, so "online,food" resolves to food.
                        for (cat in Regex(",").split(categories).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                            if (application.getString(R.string.cat_online) != cat) {
                                categoryDetails = DebitCategoryInfoRepository.findCategory(application, cat)
                                // For an uncategorised debit not of type 7, fetchTransactionInfo
                                // runs. When launched from "NewReminder", only initialized is set
                                // instead.
                                if (cat == application.getString(R.string.cat_uncategorised) && t.txnType != 7) {
                                    if (launchedFrom == "NewReminder") initialized = true
                                    else fetchTransactionInfo(t, initialized)
                                }
                            }
                        }
                    }
                } else if (t.txnType == 3 || t.txnType == 15) {
                    showAtmView = true
                }
            }

            val newDebitCategoryInfo: DebitCategoryInfo? =
                if (!t.isCredit) DebitCategoryInfo.newInstanceNewCategory(application) else null

            var categoryBadgeVisibility: Int
            var reminderInfoIconResId: Int
            var reminderInfoText: String
            if (!t.isCredit) {
                categoryBadgeVisibility =
                    if ((!t.hasPos() && !t.isWalnutMerchantTxn) || !(t.amount > 0.0)) View.GONE else View.VISIBLE
                // No badge when the transaction's account is of type 7
                if (categoryBadgeVisibility == View.VISIBLE && t.txnType == 7) {
                    // The scan stops at the first account with a matching _id. If none matches,
                    // the badge stays visible.
                    var matchedAccount: Account? = null
                    for (item in AccountRepository.getInstance().getAccounts(false, application)) {
                        if ((item as Account)._id == t.accountId) {
                            matchedAccount = item
                            break
                        }
                    }
                    if (matchedAccount != null && matchedAccount.type == 7) {
                        categoryBadgeVisibility = View.GONE
                    }
                }
                if (categoryBadgeVisibility == View.VISIBLE) {
                    // The result depends on visitCount. 1 gives a medal, 5 or less (0 included) a
                    // star, 6 to 10 a heart, and 11 or more a crown. For example, 7 gives a heart.
                    val count = visitCount
                    if (count == 1) {
                        reminderInfoIconResId = R.drawable.ic_medal
                        reminderInfoText = application.getString(R.string.first_visit)
                    } else if (count <= 5) {
                        reminderInfoIconResId = R.drawable.ic_star
                        reminderInfoText = application.getString(R.string.visit_count, count)
                    } else if (count > 10) {
                        reminderInfoIconResId = R.drawable.ic_crown
                        reminderInfoText = application.getString(R.string.visit_count, count)
                    } else {
                        reminderInfoIconResId = R.drawable.ic_heart
                        reminderInfoText = application.getString(R.string.visit_count, count)
                    }
                } else {
                    reminderInfoText = ""
                    reminderInfoIconResId = 0
                }
            } else {
                categoryBadgeVisibility = View.GONE
                reminderInfoText = ""
                reminderInfoIconResId = 0
            }

            var shortName: String
            // The name is the account display name, or the category when that is empty, in upper
            // case. The PAN is added unless it is "unknown" or "messages" in any case. "hdfc" with
            // PAN "1234" gives "HDFC 1234".
            if (t.category != null) {
                val accountDisplayName = t.accountDisplayName
                val category =
                    if (accountDisplayName == null || accountDisplayName.isEmpty()) t.category else t.accountDisplayName
                shortName = category.uppercase(Locale.getDefault())
                if (!"unknown".equals(t.panNo, true) && !"messages".equals(t.panNo, true)) {
                    shortName = shortName + " " + t.panNo.uppercase(Locale.getDefault())
                }
            } else {
                shortName = t.panNo.uppercase(Locale.getDefault())
            }

            val txnAccount = database.getAccountById(t.accountId, false)

            val (expenseMessageText, expenseVisibility) = if (!t.isExpenseAccount) {
                Pair(application.getString(R.string.account_not_expense_msg), View.VISIBLE)
            } else Pair("", View.GONE)

            var incomeText = application.getString(R.string.income)
            var expenseText = application.getString(R.string.expense)

            var incomeIgnoreText: String? = null
            var expenseIgnoreText: String? = null
            // A duplicate has its label replaced by the duplicate text, and its ignore sub-text
            // stays null.
            if (t.isCredit) {
                if (!t.isDuplicate) {
                    incomeIgnoreText =
                        if (t.isAnIncome) application.getString(R.string.income_sub_text) else application.getString(
                            R.string.not_an_income_sub_text
                        )
                } else {
                    incomeText = application.getString(R.string.duplicate)
                }
            } else if (!t.isDuplicate) {
                expenseIgnoreText =
                    if (t.isNotAnExpense) application.getString(R.string.not_expense_sub_text) else application.getString(
                        R.string.expense_sub_text
                    )
            } else {
                expenseText = application.getString(R.string.duplicate)
            }

            var duplicateVisibility = View.GONE
            // Only transactions not marked duplicate look for one. A stored link by uuid is tried
            // first, then a search. The debit search is skipped for types 14 and 7.
            if (!t.isDuplicate) {
                duplicateTxn = database.getDuplicateTxn(t.uuid)
                if (t.isCredit) {
                    if (null == duplicateTxn) duplicateTxn = database.findDuplicateCreditTxn(t, null, true)
                } else {
                    if (null == duplicateTxn && t.txnType != 14 && t.txnType != 7)
                        duplicateTxn = database.findDuplicateDebitTxn(t)
                }
                duplicateVisibility = if (duplicateTxn != null) View.VISIBLE else View.GONE
            }

            if (t.isCredit) {
                // Only the first refund detail is used to find the refunded debit.
                linkedDebitTxn = if (t.refundLinkedTxnDetails != null && t.refundLinkedTxnDetails.size > 0) {
                    val details = t.refundLinkedTxnDetails[0] as Transaction.RefundTxnDetail
                    database.getTransaction(details.txnUUID)
                } else null
            }

            val refundDebitTxn = linkedDebitTxn
            val refundTxnVisibility = if (refundDebitTxn != null) View.VISIBLE else View.GONE
            var totalRefundText = ""
            val originalExpenseTxnText: String
            if (refundDebitTxn != null) {
                totalRefundText = TextUtils2.formatAmountText(
                    LocaleUtils.getNFormatForLocale(application).format(refundDebitTxn.amount)
                )
                Calendar.getInstance().time = refundDebitTxn.txnDate
                // The whole txnCategories string is compared. "walnut_rewards" matches only when
                // it is the sole category, and anything else reads as a refund.
                originalExpenseTxnText = if (t.txnCategories == "walnut_rewards") {
                    "Reward for " + AppUtils.toDisplayName(refundDebitTxn.placeNameOrPos)
                } else if (t.txnCategories == "walnut_reimbursement") {
                    "Reimbursement for " + AppUtils.toDisplayName(refundDebitTxn.placeNameOrPos)
                } else {
                    "Refund for " + AppUtils.toDisplayName(refundDebitTxn.placeNameOrPos)
                }
            } else {
                originalExpenseTxnText = ""
            }

            var refundTxnRefList = ""
            var refundTxnDetailsText = ""
            var refundTxnsTextVisibility = View.GONE
            // Debits with refundLinkedBy 0, 5 or 6 show no refund text. For an amount of 1000 and
            // amountAfterRefund of 600, both texts show 400 refunded.
            if (!t.isCredit && t.refundLinkedBy != 0 && t.refundLinkedBy != 5 && t.refundLinkedBy != 6) {
                refundTxnDetailsText = application.getString(
                    R.string.refund_amount,
                    TextUtils2.formatAmountText(LocaleUtils.getNFormatForLocale(application).format(t.amount)),
                    TextUtils2.formatAmountText(
                        LocaleUtils.getNFormatForLocale(application).format(
                            t.amount - t.amountAfterRefund
                        )
                    )
                )
                // The plural form and the count come from the number of linked refund details, not
                // from the amount.
                val detailsCount = t.refundLinkedTxnDetails.size
                refundTxnRefList = application.resources.getQuantityString(
                    R.plurals.refund_linked_transaction,
                    detailsCount,
                    detailsCount,
                    LocaleUtils.getNFormatForLocale(application).format(
                        t.amount - t.amountAfterRefund
                    )
                )
                refundTxnsTextVisibility = View.VISIBLE
            }

            // Statements are looked up for the transaction itself, else for its parent transaction
            if (t.uuid != null) {
                if (t.isCredit) {
                    statement = database.getStatementByTxnUUID(t.uuid)
                    if (statement == null) {
                        val id = database.getParentTxnUUID(t.uuid)
                        if (id != null) {
                            val linkedStmtTxn = database.txnHelper.getTransactionByUUID(id)
                            if (linkedStmtTxn != null) statement = database.getStatementByTxnUUID(linkedStmtTxn.uuid)
                        }
                    }

                    billStatement = database.getBillStatementByTxnUUID(t.uuid)
                    if (billStatement == null) {
                        val id = database.getParentTxnUUID(t.uuid)
                        if (id != null) {
                            val linkedStmtTxn = database.txnHelper.getTransactionByUUID(id)
                            if (linkedStmtTxn != null) billStatement =
                                database.getBillStatementByTxnUUID(linkedStmtTxn.uuid)
                        }
                    }
                } else {
                    // For debits, the bill statement lookup fills statement, and billStatement is
                    // not touched here.
                    statement = database.getBillStatementByTxnUUID(t.uuid)
                    if (statement == null) {
                        val id = database.getParentTxnUUID(t.uuid)
                        if (id != null) {
                            val linkedStmtTxn = database.txnHelper.getTransactionByUUID(id)
                            if (linkedStmtTxn != null)
                                statement = database.getBillStatementByTxnUUID(linkedStmtTxn.uuid)
                        }
                    }
                }
            }

            val statementInfo = statement
            val statementInfoText: String?
            val statementVisibility: Int
            if (statementInfo != null) {
                val displayPan = statementInfo.displayPan
                // The PAN is shown only when it is non-empty and not exactly "Unknown". Unlike the
                // panNo checks, this comparison is case-sensitive.
                val hasPan = !(displayPan == null || displayPan.isEmpty()) && "Unknown" != statementInfo.displayPan
                if (!t.isCredit) {
                    statementInfoText = if (hasPan) application.getString(
                        R.string.bill_payment_for_pan,
                        statementInfo.accountDisplayName,
                        statementInfo.displayPan
                    ) else application.getString(
                        R.string.bill_payment_for, statementInfo.accountDisplayName
                    )
                } else {
                    statementInfoText = statementInfo.accountDisplayName +
                            (if (hasPan) " (" + statementInfo.displayPan + ")" else "")
                }
                statementVisibility = View.VISIBLE
            } else {
                statementVisibility = View.GONE
                statementInfoText = null
            }

            var recurringText = ""
            var recurringVisibility = View.GONE
            var recCycleHint = ""
            var recurringHintVisibility = View.GONE

            if (!t.isCredit) {
                // A recursionAccountUuid already set is kept. The transaction's value fills it
                // only when it is null or empty, so an earlier value wins on a later load.
                val currentUuid = recursionAccountUuid
                if (currentUuid == null || currentUuid.isEmpty()) {
                    recursionAccountUuid = t.recursionAccountUUID
                }
                val recursionAccount = database.getAccountByUUID(recursionAccountUuid, false)
                account = recursionAccount
                if (recursionAccount != null) {
                    clusterCycle = recursionAccount.clusterCycle
                    // Flag 2 shows the recurring hint and flag 1 asks whether the spend recurs.
                    // Both need a non-null recursion type for clusterCycle.
                    if (account!!.recursionFlag == 2) {
                        if (null != Cluster.ClusterRecursion.getRecursionType(clusterCycle)) {
                            recCycleHint = application.getString(
                                R.string.recurring_spend,
                                Cluster.ClusterRecursion.getRecursionType(clusterCycle)
                            )
                            recurringHintVisibility = View.VISIBLE
                        }
                    } else if (account!!.recursionFlag == 1
                        && null != Cluster.ClusterRecursion.getRecursionType(clusterCycle)
                    ) {
                        recurringText = application.getString(
                            R.string.is_this_recurring_spend,
                            Cluster.ClusterRecursion.getRecursionType(clusterCycle).lowercase(Locale.ROOT)
                        )
                        recurringVisibility = View.VISIBLE
                    }
                }
            }

            // A credit reads its linked transaction directly. A debit goes through
            // getLinkedTransaction with true.
            linkedCreditTxn = if (t.linkedTxnUUID != null) {
                if (t.isCredit) database.getTransaction(t.linkedTxnUUID)
                else database.txnHelper.getLinkedTransaction(t.linkedTxnUUID, true)
            } else null

            var linkedTxnCategory = ""
            var linkedTxnAccount: Account? = null
            if (!t.isCredit) {
                // The linked name follows the same rule as shortName. It uses the display name,
                // else the category, plus the PAN unless that is "unknown" or "messages".
                linkedCreditTxn?.let { linked ->
                    val linkedDisplayName = linked.accountDisplayName
                    val linkedTxnAccName =
                        if (linkedDisplayName == null || linkedDisplayName.isEmpty()) linked.category
                        else linked.accountDisplayName
                    linkedTxnCategory =
                        if (!"unknown".equals(linked.panNo, true) && !"messages".equals(linked.panNo, true))
                            linkedTxnAccName.uppercase(Locale.getDefault()) + " " +
                                    linked.panNo.uppercase(Locale.getDefault())
                        else linkedTxnAccName.uppercase(Locale.getDefault())
                    linkedTxnAccount = database.getAccountById(linked.accountId, false)
                }
            }

            val linkedTxn = linkedCreditTxn
            val linkTxnVisibility = if (linkedTxn != null) View.VISIBLE else View.GONE
            var linkTxnText = ""
            var linkedCreditTxnAmount = ""
            if (linkedTxn != null) {
                linkTxnText =
                    if (t.isCredit) application.getString(R.string.linked_debit_transaction) else application.getString(
                        R.string.linked_credit_transaction
                    )
                linkedCreditTxnAmount = TextUtils2.formatAmountText(
                    LocaleUtils.getNFormatForLocale(application).format(linkedTxn.amount)
                )
            }

            val isSplitView: Boolean
            val split: Group?
            if (!t.isCredit) {
                // A split with a group found always shows the split view. Without a group, the
                // rule matches the unsplit one: shown unless it is not an expense, with type 7
                // always shown. Credits never show it.
                if (t.isTxnSplit) {
                    split = database.getSplitGroup(t._id)
                    if (split != null) {
                        AppLogger.debug(logTag, "Group found to be $split")
                        isSplitView = true
                    } else {
                        isSplitView = !(t.isNotAnExpense && t.txnType != 7)
                    }
                } else {
                    isSplitView = !t.isNotAnExpense || t.txnType == 7
                    split = null
                }
            } else {
                isSplitView = false
                split = null
            }

            val tags: ArrayList<Tag> = database.getAllTags()

            val txnTags = t.txnTags
            val txnTagsList = com.google.android.gms.internal.clearcut.z_2.j<Tag>()
            // Tags already in the state are kept. A tag from the transaction is added only if no
            // existing tag has the same name, ignoring case. Names missing from getAllTags are
            // dropped.
            txnTagsList.addAll(currentState().txnTags)
            if (txnTags != null) {
                for (tStr in Regex(",").split(txnTags).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    val tag = tags.firstOrNull { it.tag == tStr }
                    if (tag != null) {
                        if (tag.tag == application.getString(R.string.tag_online)) {
                            // onlineSpend is only ever set to true here, never back to false.
                            onlineSpend = true
                        }
                        val tagFound = currentState().txnTags.any { it.tag.equals(tag.tag, true) }
                        if (!tagFound) txnTagsList.add(tag)
                    }
                }
            }

            // Collects the SMS chain of the transaction, newest first
            val message = StringBuilder()
            // Debits of type 7 or 14 get no particulars. The chain follows smsPreviousUUID until a
            // lookup returns null.
            if (t.isCredit || (t.txnType != 7 && t.txnType != 14)) {
                var originalSms: ShortSms? = database.getSmsById(t.smsId)
                while (originalSms != null) {
                    // SMS with empty bodies are skipped, but the chain goes on past them. Entries
                    // are written as "[number] body" and separated by a blank line.
                    if (TextUtils2.isNotEmpty(originalSms.body)) {
                        if (message.isNotEmpty()) message.append("\n\n")
                        message.append("[").append(originalSms.number).append("] ")
                            .append(originalSms.body)
                    }
                    originalSms = database.getSmsByUUID(originalSms.smsPreviousUUID)
                }
            }

            // Shown only when no refunded debit was found and the category string is exactly one
            // of these three.
            val showReportMissingPassbook = if (linkedDebitTxn == null
                && (t.txnCategories == "walnut_refund" || t.txnCategories == "walnut_reimbursement"
                        || t.txnCategories == "walnut_rewards")
            ) View.VISIBLE else View.GONE

            val possibleActions =
                buildActions(this, t, showReportMissingPassbook, 12)

            AppLogger.debug(logTag, "txnPhotoServerPath: " + t.txnPhotoServerPath)

            // An ATM banner takes priority. Otherwise the credit or debit category info decides
            // the banner.
            val txnCategoryImage = if (showAtmView) {
                R.drawable.banner_atm
            } else if (t.isCredit) {
                CreditCategoryInfo.getCategoryBanner(creditCategoryInfo!!)
            } else {
                DebitCategoryInfo.getCategoryBanner(categoryDetails!!)
            }

            val currentBillStatement = billStatement
            val billVisibility = if (currentBillStatement != null) View.VISIBLE else View.GONE
            // The text uses the bill statement found for credits or their parent transaction.
            val billInfoText = if (currentBillStatement != null) {
                "Money received from " + billStatement?.accountDisplayName
            } else ""

            val hasParticulars = message.isNotEmpty()

            setState(
                currentState().copy(
                    loadState = LoadState.Done,
                    txn = t,
                    isCredit = t.isCredit,
                    txnCategory = txnCategoryName,
                    txnDate = txnTime,
                    txnAmount = txnAmount,
                    txnCurrencyName = currencyAmount,
                    creditCategoryInfo = creditCategoryInfo,
                    newCreditCategoryInfo = newCreditCategoryInfo,
                    txnCategoryImage = txnCategoryImage,
                    categoryDetails = categoryDetails,
                    showAtmView = showAtmView,
                    newDebitCategoryInfo = newDebitCategoryInfo,
                    categoryBadgeVisibility = categoryBadgeVisibility,
                    reminderInfoImage = reminderInfoIconResId,
                    reminderInfoText = reminderInfoText,
                    account = txnAccount,
                    shortName = shortName,
                    linkedTxnCategory = linkedTxnCategory,
                    linkedTxnAccount = linkedTxnAccount,
                    expenseVisibility = expenseVisibility,
                    expenseMessageText = expenseMessageText,
                    incomeText = incomeText,
                    incomeIgnoreText = incomeIgnoreText,
                    isAnIncome = t.isAnIncome,
                    expenseText = expenseText,
                    expenseIgnoreText = expenseIgnoreText,
                    isAnExpense = t.isAnExpense,
                    duplicateVisibility = duplicateVisibility,
                    linkTxnVisibility = linkTxnVisibility,
                    linkTxnText = linkTxnText,
                    linkedCreditTxnAmount = linkedCreditTxnAmount,
                    statementVisibility = statementVisibility,
                    statementInfoText = statementInfoText,
                    refundTxnVisibility = refundTxnVisibility,
                    originalExpenseTxnText = originalExpenseTxnText,
                    totalRefundText = totalRefundText,
                    reportMissingPassbookVisibility = showReportMissingPassbook,
                    billVisibility = billVisibility,
                    billInfoText = billInfoText,
                    refundTxnsTextVisibility = refundTxnsTextVisibility,
                    refundTxnRefList = refundTxnRefList,
                    refundTxnDetailsText = refundTxnDetailsText,
                    recurringVisibility = recurringVisibility,
                    recurringText = recurringText,
                    recurringHintVisibility = recurringHintVisibility,
                    recCycleHint = recCycleHint,
                    possibleActions = possibleActions,
                    txnNotes = t.txnNote,
                    isSplitView = isSplitView,
                    split = split,
                    tags = tags,
                    txnTags = txnTagsList,
                    formattedNetworkReferenceId = t.formattedNetworkReferenceId,
                    originalParticularsVisibility = if (hasParticulars) View.VISIBLE else View.GONE,
                    originalParticulars = if (hasParticulars) message.toString() else null,
                )
            )

            updateTxnPhoto()

        } else {
            // The state still moves to Done with a null txn, so the screen does not stay loading.
            sendEvent(PFMTransactionDetailsEvent.ShowToast("Transaction not found"))
            sendEvent(PFMTransactionDetailsEvent.CloseScreen(null))
            setState(
                currentState().copy(
                    loadState = LoadState.Done,
                    txn = null,
                )
            )
        }
    }
}
