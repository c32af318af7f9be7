package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.Application
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evdevio.walnut.app.apimodels.ApiPfmMMerchant
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.services.MerchantCheckInWorker
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.TransactionRepository2
import com.evdevio.walnut.app.review.InAppReviewManager
import com.google.gson.Gson
import java.util.Locale
import state.PFMTransactionDetailsState
import base.BaseViewModel
import analytics.AnalyticsTracker
import events.AnalyticsEvent
import logging.AppLogger
import util.TextUtils2

/**
 * Holds the editable state of one transaction and writes it back. Debits and credits follow
 * separate paths, each of which may ask to apply the edit to similar transactions.
 */
class PFMTransactionDetailsVM(
    private val application: Application,
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>(
    PFMTransactionDetailsState()
) {

    private val database: WalnutDatabase = WalnutDatabase.getInstance(application)

    var account: Account? = null

    private val logTag: String = "PFMTransactionDetailsVM"

    /**
     * Must be assigned before saveTransactionDetails runs. Reading it uninitialised throws.
     */
    lateinit var txnOriginalCategory: String

    var originalPos: String? = null

    var originalPlaceName: String? = null

    /**
     * Set during a debit save when a walnut_ category is picked for a known place or merchant. It
     * is read after the transaction is written.
     */
    var checkInPending: Boolean = false

    /**
     * Saves the tags, category, note and expense or income flag of the shown transaction and
     * offers to apply the change to similar transactions. Returns false when a dialog or a
     * message was shown instead.
     */
    fun saveTransactionDetails(): Boolean {
        // The transaction must be set in the state before saving, otherwise the non-null assertion
        // throws.
        val isCredit = viewState.txn!!.isCredit
        val context = application
        val db = database
        if (!isCredit) {
            //debit transactions
            val txn = viewState.txn!!
            // Tags are joined with commas in list order, and each tag is saved as it goes. For
            // example, "food" then "trip" gives "food,trip". An empty list leaves txnTags null.
            var tag: String? = null
            for (t in viewState.tags) {
                tag = if (tag == null) t.tag else tag + "," + t.tag
                db.saveTag(t)
            }
            txn.txnTags = tag
            //Update Category and Note
            val category = viewState.selectedCategory?.category
            // TextUtils.equals treats two nulls as equal and does not throw on null, so a missing
            // stored category still compares safely.
            if (category != null && TextUtils.equals(category, txn.txnCategories).not()) {

                txn.txnCategories = category
                if (category.startsWith("walnut_")) {
                    if (TextUtils2.isNotEmpty(txn.placeId) || txn.merchantId > -1L) {
                        // A check-in is queued only for categories with the walnut_ prefix, and
                        // only when the transaction has a place id or a merchant id of 0 or more.
                        checkInPending = true
                    }
                }
            }
            val note = viewState.note
            // An empty note is stored as null rather than "". The analytics event and the review
            // request fire only when a non-empty note differs from the stored one.
            if (TextUtils2.isNotEmpty(note)) {
                if (note != viewState.txn!!.txnNote) {
                    val analytics: AnalyticsTracker =
                        AnalyticsTracker.getInstance(context)
                    analytics.track(AnalyticsEvent.TransactionNoteAdded)
                    InAppReviewManager.requestInAppReviewFor(logTag,
                        context,
                        InAppReviewManager.ReviewTrigger.on_transaction_note_added
                    )
                }
                viewState.txn!!.txnNote = note
            } else {
                viewState.txn!!.txnNote = null
            }
            // The expense flag changes only when the selection disagrees with the stored state.
            // Saving without toggling leaves the duplicate handling untouched.
            if (txn.isNotAnExpense && viewState.expenseSelected) {
                txn.setIsExpense()
                // Un-duplicating clears both sides of the link. The partner loses its
                // has-duplicate flag first, while duplicateOfTxnUUID still points to it. Only then
                // are this row's own duplicate fields nulled and written.
                if (txn.isDuplicate) {
                    if (txn.duplicateOfTxnUUID != null) {
                        val transaction = db.getTransactionByUUID(txn.duplicateOfTxnUUID)
                        if (transaction != null) {
                            transaction.setHasDuplicateTxn(false)
                            db.transactionTable.update(transaction)
                        }
                    }
                    txn.isDuplicate = false
                    txn.duplicateOfTxnUUID = null
                    db.updateDuplicate(txn)
                    if (txn.derivedBalance != null) {
                        if (txn.balance == null || txn.balance!!.balance == 0.0) {
                            // Marking a duplicate as an expense puts its amount back into the
                            // running total. When a derived balance exists and no real balance was
                            // reported (null, or exactly 0.0), the amount is subtracted: derived
                            // 5000.0 with amount 200.0 becomes 4800.0.
                            txn.derivedBalance = txn.derivedBalance!! - txn.amount
                            db.updateDerivedBalance(txn)
                        }
                    }
                }
            } else if (!txn.isNotAnExpense && !viewState.expenseSelected) {
                txn.setIsNotAnExpense()
            }
            // The edited transaction is persisted before any prompt is raised. Cancelling the
            // similar-transactions dialog, or returning false below, leaves this save in place.
            db.updateTransaction(txn)
            if (checkInPending) {
                AppLogger.debug(
                    logTag,
                    "\n>>>>>>>>>>>>\nCheckIn API Called\n" + txn.getWalnutMMerchant(context) + ">>>>>>>>>>>>\n"
                )
                val walnutMMerchant: ApiPfmMMerchant = txn.getWalnutMMerchant(context)
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val inputData = Data.Builder()
                    .putString("Merchant", Gson().toJson(walnutMMerchant))
                    .build()
                val checkInRequest = OneTimeWorkRequest.Builder(MerchantCheckInWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .build()
                // The unique name with REPLACE keeps at most one pending check-in. A later save
                // swaps out a queued request that has not run yet. The work waits for a connected
                // network, so saving offline still succeeds.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("CheckInMerchant", ExistingWorkPolicy.REPLACE, checkInRequest)
            }
            // Only debits of types 1, 2, 16 and 18 that have a pos are offered bulk correction.
            // The lookup below uses the same type set.
            if ((txn.txnType == 1 || txn.txnType == 2 || txn.txnType == 16 || txn.txnType == 18) && txn.hasPos()) {
                if ((TextUtils2.isNotEmpty(category) && txnOriginalCategory != category)
                    || (TextUtils2.isNotEmpty(txnOriginalCategory) && TextUtils2.isNotEmpty(txn.placeName)
                            && txnOriginalCategory.lowercase(Locale.ROOT) != txn.placeName.lowercase(Locale.ROOT))
                ) {
                    //ask option for other manual corrections
                    val transactions: ArrayList<Transaction> = ArrayList()
                    val list = TransactionRepository2.getInstance(context).getTransactionsByPos(
                        intArrayOf(1, 2, 16, 18),
                        txn.pos,
                        null,
                        null,
                        null,
                        false,
                        0,
                        false
                    )
                    var categoryChanged = false
                    var placeNameChanged = false
                    AppLogger.debug(
                        logTag,
                        " txncat : " + viewState.txn!!.txnCategories + " mTxnOriginalCategory : " + txnOriginalCategory + " category : " + viewState.selectedCategory?.category
                    )
                    // The stored category is compared against the value captured when the screen
                    // opened. Editing and then reverting does not count as a change.
                    if (TextUtils2.isNotEmpty(viewState.txn!!.txnCategories) && viewState.txn!!.txnCategories != txnOriginalCategory) {
                        categoryChanged = true
                    }
                    if (TextUtils2.isNotEmpty(viewState.txn!!.placeName) && TextUtils2.isNotEmpty(originalPlaceName)) {
                        if (originalPlaceName!!.lowercase(Locale.ROOT) != viewState.txn!!.placeName.lowercase(Locale.ROOT)) {
                            placeNameChanged = true
                        }
                    }
                    AppLogger.debug(
                        logTag,
                        " mOriginalPlaceName : " + originalPlaceName + " place  : " + viewState.txn!!.placeName + " pos " + viewState.txn!!.pos
                    )
                    AppLogger.debug(
                        logTag,
                        " categoryChanged : " + categoryChanged + " posChanged : " + placeNameChanged
                    )
                    for (similarSms in list) {
                        if (similarSms.uuid != txn.uuid) {
                            // Each similar transaction is added at most once. The category test
                            // wins, and the place-name test runs only for rows the category test
                            // did not take. The edited transaction itself is skipped by uuid.
                            if (categoryChanged && similarSms.txnCategories != category) {
                                transactions.add(similarSms)
                            } else if (placeNameChanged) {
                                if (similarSms.placeName != viewState.txn!!.placeName) {
                                    transactions.add(similarSms)
                                }
                            }
                        }
                    }
                    // Pluralisation follows the count: 1 gives "Found 1 below transaction at ", 3
                    // gives "Found 3 below transactions at ".
                    if (transactions.size >= 1) {
                        val spanStringBuilder = SpannableStringBuilder()
                        spanStringBuilder.append(
                            "Found " + transactions.size + " below transaction" +
                                    (if (transactions.size == 1) " " else "s ") + "at "
                        )
                        if (categoryChanged && placeNameChanged) {
                            // The start index is taken before appending so the colour span covers
                            // just the inserted name. EXCLUSIVE_EXCLUSIVE keeps text appended
                            // afterwards uncoloured.
                            var index = spanStringBuilder.length
                            spanStringBuilder.append(txn.placeNameOrPos)
                            spanStringBuilder.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.appprimary
                                    )
                                ), index, spanStringBuilder.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            spanStringBuilder.append(
                                " , " + "do you wish to change their name & category too?"
                            )
                        } else if (placeNameChanged) {
                            spanStringBuilder.append("this merchant, do you wish to change their name to ")
                            var index = spanStringBuilder.length
                            // The highlighted name is upper-cased in the default locale for
                            // display. The comparisons above use Locale.ROOT.
                            spanStringBuilder.append(txn.placeName.uppercase(Locale.getDefault()))
                            spanStringBuilder.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.appprimary
                                    )
                                ), index, spanStringBuilder.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            spanStringBuilder.append(" ?")
                        } else {
                            var index = spanStringBuilder.length
                            spanStringBuilder.append(txn.placeNameOrPos)
                            spanStringBuilder.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.appprimary
                                    )
                                ), index, spanStringBuilder.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            // This branch runs only when the category changed without a place-name
                            // change.
                            spanStringBuilder.append(" , " + "do you wish to change their category to ")
                            index = spanStringBuilder.length
                            spanStringBuilder.append(
                                DebitCategoryInfo.getCategoryNameFromCategory(context, category!!)
                            )
                            spanStringBuilder.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.appprimary
                                    )
                                ), index, spanStringBuilder.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            spanStringBuilder.append(" too?")
                        }
                        val onConfirm = {
                            updateSimilarDebitTransactions(transactions, categoryChanged, category, placeNameChanged, txn)
                        }
                        val onCancel = { onSimilarTransactionsSkipped() }
                        sendEvent(
                            PFMTransactionDetailsEvent.ShowDebitSimilarTransactions(
                                spanStringBuilder,
                                transactions,
                                onConfirm,
                                onCancel
                            )
                        )
                        // Returning false keeps the screen open. The dialog callbacks carry on
                        // with either the bulk update or the skip.
                        return false
                    }
                }
            }
            // A photoSaveState of 0 blocks completion. The user gets a wait message and false
            // comes back, even though the transaction was already written.
            if (viewState.photoSaveState != 0) {
                return true
            }
            val message = context.getString(R.string.please_wait_saving_photo)
            sendEvent(PFMTransactionDetailsEvent.ShowMessage(message))
            return false
        }
        // Credit path. Every debit save has already returned above.
        var tag: String? = null
        for (t in viewState.tags) {
            tag = if (tag == null) t.tag else tag + "," + t.tag
            db.saveTag(t)
        }
        viewState.txn!!.txnTags = tag
        val walnutDb = WalnutDatabase.getInstance(context)
        //Update Category and Note
        viewState.txn!!.txnCategories = viewState.currentCategory?.category

        // A credit with no pos takes the current category's display name as its pos.
        if (!viewState.txn!!.hasPos()) {
            viewState.txn!!.pos = viewState.currentCategory?.categoryName
        }
        val note = viewState.note
        if (TextUtils2.isNotEmpty(note)) {
            if (note != viewState.txn!!.txnNote) {
                val analytics: AnalyticsTracker =
                    AnalyticsTracker.getInstance(context)
                analytics.track(AnalyticsEvent.TransactionNoteAdded)
                InAppReviewManager.requestInAppReviewFor(logTag,
                    context,
                    InAppReviewManager.ReviewTrigger.on_transaction_note_added
                )
            }
            viewState.txn!!.txnNote = note
        } else {
            viewState.txn!!.txnNote = null
        }
        if (!viewState.txn!!.isAnIncome && viewState.incomeSelected) {
            if (viewState.txn!!.isDuplicate) {
                if (viewState.txn!!.duplicateOfTxnUUID != null) {
                    val transaction = walnutDb.getTransactionByUUID(viewState.txn!!.duplicateOfTxnUUID)
                    if (transaction != null) {
                        transaction.setHasDuplicateTxn(false)
                        walnutDb.transactionTable.update(transaction)
                    }
                }
                viewState.txn?.let { txn ->
                    txn.isDuplicate = false
                    txn.duplicateOfTxnUUID = null
                    walnutDb.updateDuplicate(txn)
                    if (txn.derivedBalance != null) {
                        if (txn.balance == null || txn.balance!!.balance == 0.0) {
                            // This mirrors the debit path with the sign flipped, because income
                            // raises the balance. A derived balance of 5000.0 with an amount of
                            // 200.0 becomes 5200.0. It is skipped when the message carried a
                            // non-zero balance.
                            txn.derivedBalance = txn.amount + txn.derivedBalance!!
                            walnutDb.updateDerivedBalance(txn)
                        }
                    }
                }
            }
            viewState.txn!!.setIsAnIncome()
        } else if (viewState.txn!!.isAnIncome && !viewState.incomeSelected) {
            viewState.txn!!.setIsNotAnIncome()
        }
        // Credits are written through both the credit update and the general update.
        walnutDb.updateCreditTransaction(viewState.txn!!)
        walnutDb.updateTransaction(viewState.txn!!)
        if (viewState.txn!!.hasPos()) {
            if ((viewState.currentCategory != null && txnOriginalCategory != viewState.currentCategory?.category)
                || (TextUtils2.isNotEmpty(originalPlaceName) && TextUtils2.isNotEmpty(viewState.txn!!.placeName)
                        && originalPlaceName!!.lowercase(Locale.ROOT) != viewState.txn!!.placeName.lowercase(Locale.ROOT))
                || (TextUtils2.isNotEmpty(originalPos) && TextUtils2.isNotEmpty(viewState.txn!!.pos)
                        && originalPos!!.lowercase(Locale.ROOT) != viewState.txn!!.pos.lowercase(Locale.ROOT))
            ) {
                if (viewState.currentCategory != null && txnOriginalCategory != viewState.currentCategory?.category) {
                    // The categorised-by value 8 and the analytics event are recorded only when
                    // the category itself changed, not for name or pos edits.
                    viewState.txn!!.setCreditTxnCategorisedBy(8)
                    walnutDb.updateCategorisedBy(viewState.txn!!)
                    val analytics: AnalyticsTracker =
                        AnalyticsTracker.getInstance(context)
                    analytics.track(AnalyticsEvent.CreditCategoryChanged)
                }
                //save the manually corrected category
                CreditCategoryRepository.saveUserCorrection(
                    viewState.txn!!.pos,
                    txnOriginalCategory,
                    viewState.currentCategory!!.category,
                    originalPlaceName,
                    viewState.txn!!.placeName,
                    viewState.txn!!.number,
                    viewState.txn!!.body,
                    context
                )
                //ask option for other manual corrections
                val transactions: ArrayList<Transaction> = ArrayList()
                // Credit corrections only look at other type 17 transactions sharing this pos.
                val list = TransactionRepository2.getInstance(context).getTransactionsByPos(
                    intArrayOf(17),
                    viewState.txn!!.pos,
                    null,
                    null,
                    null,
                    false,
                    0,
                    false
                )
                AppLogger.debug(
                    logTag,
                    " txncat : " + viewState.txn!!.txnCategories + " mTxnOriginalCategory : " + txnOriginalCategory + " category : " + viewState.currentCategory?.category
                )
                val catChanged = TextUtils2.isNotEmpty(viewState.txn!!.txnCategories) &&
                        viewState.txn!!.txnCategories != txnOriginalCategory
                var posNameChanged = TextUtils2.isNotEmpty(viewState.txn!!.placeName) &&
                        TextUtils2.isNotEmpty(originalPlaceName) &&
                        originalPlaceName!!.lowercase(Locale.ROOT) != viewState.txn!!.placeName.lowercase(Locale.ROOT)
                // A pos edit also counts as a name change. Both sides are compared in Locale.ROOT
                // so the result does not depend on the device language.
                if (TextUtils2.isNotEmpty(viewState.txn!!.pos)) {
                    if (originalPos!!.lowercase(Locale.ROOT) != viewState.txn!!.pos!!.lowercase(Locale.ROOT)) {
                        posNameChanged = true
                    }
                }
                AppLogger.debug(
                    logTag,
                    " mOriginalPlaceName : " + originalPlaceName + " place  : " + viewState.txn!!.placeName + " pos " + viewState.txn!!.pos
                )
                AppLogger.debug(
                    logTag,
                    " categoryChanged : " + catChanged + " posChanged : " + posNameChanged
                )
                for (similarSms in list) {
                    if (similarSms.uuid != viewState.txn!!.uuid) {
                        if (catChanged && similarSms.txnCategories != viewState.currentCategory?.category) {
                            transactions.add(similarSms)
                        } else if (posNameChanged) {
                            // A similar credit counts when its place name differs ignoring case
                            // (both must be non-empty), or when its pos differs ignoring case.
                            if ((TextUtils2.isNotEmpty(viewState.txn!!.placeName) && TextUtils2.isNotEmpty(similarSms.placeName)
                                        && viewState.txn!!.placeName.lowercase(Locale.ROOT) != similarSms.placeName.lowercase(Locale.ROOT))
                                || viewState.txn!!.pos.lowercase(Locale.ROOT) != similarSms.pos.lowercase(Locale.ROOT)
                            ) {
                                transactions.add(similarSms)
                            }
                        }
                    }
                }
                if (transactions.size >= 1) {
                    val spanStringBuilder = SpannableStringBuilder()
                    spanStringBuilder.append(
                        "Found " + transactions.size + " below transaction" + (
                                if (transactions.size == 1) {
                                    " "
                                } else {
                                    "s "
                                }) + "at "
                    )
                    if (catChanged && posNameChanged) {
                        var index = spanStringBuilder.length
                        spanStringBuilder.append(viewState.txn!!.pos.uppercase(Locale.getDefault()))
                        spanStringBuilder.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.appprimary
                                )
                            ), index, spanStringBuilder.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spanStringBuilder.append(
                            " , " + "do you wish to change their name & category too?"
                        )
                    } else if (posNameChanged) {
                        spanStringBuilder.append("this merchant, do you wish to change their name to ")
                        var index = spanStringBuilder.length
                        spanStringBuilder.append(viewState.txn!!.placeName.uppercase(Locale.getDefault()))
                        spanStringBuilder.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.appprimary
                                )
                            ), index, spanStringBuilder.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spanStringBuilder.append(" ?")

                    } else {
                        var index = spanStringBuilder.length
                        spanStringBuilder.append(viewState.txn!!.pos.uppercase(Locale.getDefault()))
                        spanStringBuilder.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.appprimary
                                )
                            ), index, spanStringBuilder.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spanStringBuilder.append(
                            " , " + "do you wish to change their category to "
                        )
                        index = spanStringBuilder.length
                        spanStringBuilder.append(
                            CreditCategoryRepository.getCategoryInfo(
                                context,
                                viewState.currentCategory?.category!!
                            ).categoryName
                        )
                        spanStringBuilder.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.appprimary
                                )
                            ), index, spanStringBuilder.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spanStringBuilder.append(" too?")
                    }
                    AppLogger.debug(
                        logTag,
                        " catChanged : " + catChanged + " posNameChanged : " + posNameChanged
                    )
                    // The credit dialog passes back the transactions the user ticked, so only
                    // those are updated. The debit confirm above always applies to the whole found
                    // list.
                    val onConfirm = { selectedTransactions: List<Transaction> ->
                        updateCategoryOfTransactions(catChanged, posNameChanged, walnutDb, selectedTransactions)
                    }
                    val onCancel = { onSimilarTransactionsSkipped() }
                    sendEvent(
                        PFMTransactionDetailsEvent.ShowCreditSimilarTransactions(
                            spanStringBuilder,
                            transactions,
                            onConfirm,
                            onCancel
                        )
                    )
                    return false
                }
            }
        }
        // Same photo gate as the debit path. It is reached only when no similar-transactions
        // dialog was shown.
        if (viewState.photoSaveState == 0) {
            val message = context.getString(R.string.please_wait_saving_photo)
            sendEvent(PFMTransactionDetailsEvent.ShowMessage(message))
            return false
        } else {
            return true
        }
    }
}
