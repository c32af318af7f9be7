package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.provider.MediaStore
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import android.support.v4.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evdevio.walnut.app.GroupViewActivity
import com.evdevio.walnut.app.MerchantTxnListActivity
import com.evdevio.walnut.app.RecentGroupsActivity
import com.evdevio.walnut.app.SelectTxnActivity
import com.evdevio.walnut.app.TxnListActivity
import com.evdevio.walnut.app.BillReviewActivity
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.evdevio.walnut.app.analytics.AnalyticsEvent as AnalyticsEvents
import com.evdevio.walnut.app.analytics.AnalyticsEvent as SplitEvent
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.api.ApiClient
import com.evdevio.walnut.app.api.MerchantSearch
import com.evdevio.walnut.app.apimodels.ApiPfmMConversionRate
import com.evdevio.walnut.app.apimodels.ApiPfmMMerchant
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.Cluster
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.ImageApi
import com.evdevio.walnut.app.components.LocalMerchant
import com.evdevio.walnut.app.components.ShortSms
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.components.WalnutResourceFactory
import com.evdevio.walnut.app.pfm.ShareVisitCallback
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen.AddNewReminderActivity
import com.evdevio.walnut.app.pfm.services.MerchantCheckInWorker
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.CreditCategorySelected
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.CreditCategoryUpdated
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.DebitCategorySelected
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsEvent.DebitCategoryUpdated
import com.evdevio.walnut.app.repository.AccountRepository
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import com.evdevio.walnut.app.repository.RefundRepository
import com.evdevio.walnut.app.repository.TransactionRepository2
import com.evdevio.walnut.app.repository.TxnSmsRepository
import com.evdevio.walnut.app.R as ResourceR
import com.evdevio.walnut.app.R as UtilityR
import com.evdevio.walnut.app.review.InAppReviewManager
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.AppLogger as AppLog
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.LoadState
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.utility.TextUtils2
import com.google.gson.Gson
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reads a preference of type T, falling back to the given default.
private inline fun <reified T> SharedPreferences.pfmRead(key: String, default: T): T = when (T::class) {
    // Dispatch is on the reified T, so the type of the default picks the getter:
    // prefs.pfmRead(key, 1) reads with getInt, and a type outside these six throws
    // UnsupportedOperationException.
    String::class -> getString(key, default as String) as T
    Int::class -> getInt(key, default as Int) as T
    Boolean::class -> getBoolean(key, default as Boolean) as T
    Float::class -> getFloat(key, default as Float) as T
    Long::class -> getLong(key, default as Long) as T
    // SharedPreferences has no double getter, so a Double is kept as the raw bits of a long; the
    // default is turned into bits the same way, so a missing key reads back as that default, for
    // example 2.5 in and 2.5 out.
    Double::class -> java.lang.Double.longBitsToDouble(
        getLong(key, java.lang.Double.doubleToRawLongBits(default as Double))
    ) as T
    else -> throw UnsupportedOperationException("Not yet implemented")
}

/**
 * Dependencies come in through the constructor: the saved-state handle carries the launch extras
 * read here (TxnUUID, StaTxnId, StaStmtId, dayCycle, clusterAmount), and the application getter is
 * exposed to Java under the name getApp.
 */
class PFMTransactionDetailsVM(
    @get:JvmName("getApp") val application: Application,
    val savedState: SavedStateHandle,
    val prefs: SharedPreferences,
    val database: WalnutDatabase,
    val upswingManager: UpswingClient
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>(application) {
    var isUpdated: Boolean = false
    /**
     * Statement tied to the shown transaction, found by loadTransaction from the transaction's
     * UUID or its parent's. OpenBill and UnlinkBill act only while it is set, and UnlinkBill sets
     * it back to null so a second press does nothing.
     */
    var statement: Statement? = null
    /**
     * Set by every edit that is held only in state rather than written at once. BackPressed saves
     * and finishes with ReloadData only while it is true, and SplitTxn saves first and clears it
     * once that save has gone through.
     */
    var hasPendingChanges: Boolean = false
    var accountUuid: String? = null
    /**
     * Recursion account of a debit, loaded by loadTransaction through recursionAccountUuid and
     * left null for credits. NewReminder, SetReminder (which requires it), IgnoreRecurring and the
     * 4446 result read it.
     */
    var account: Account? = null
    var startDay: Int = 0
    var endDay: Int = 0
    var startDate: Long = 0L
    var isMerchantListVisible: Boolean = false
    var isSearchingMerchants: Boolean = false
    var imageFile: File? = null
    var imagePath: String? = null
    var notes: String? = null
    var amountText: String? = null
    var isEditMode: Boolean = false
    var transaction: Transaction? = null
    var originalTransaction: Transaction? = null
    var parentTransaction: Transaction? = null
    var parentStatement: Statement? = null

    /**
     * Used as the log tag and also passed to AddNewReminderActivity.newIntent and to the photo
     * file helpers, so those callees receive this same string.
     */
    val logTag: String = "PFMTransactionDetailsVM"
    /**
     * Local broadcast manager that uiEventHandler is registered with in init; onCleared
     * unregisters it, so each registration is paired with one removal.
     */
    val analytics: LocalBroadcastManager = LocalBroadcastManager.getInstance(application)
    val random = Random()
    var mediatorColor: Int =
        CategoryInfoBase.mediatorCategoryColors[random.nextInt(CategoryInfoBase.mediatorCategoryColors.size)]
    var isFirstLoad: Boolean = true

    /**
     * Reloads the shown transaction from the database when either update action is broadcast
     * locally, so changes written elsewhere in the app show here without reopening the screen.
     */
    val uiEventHandler: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("walnut.app.WALNUT_UPDATE" == intent.action || intent.action == "walnut.app.WALNUT_UPDATE_SPLIT") {
                AppLogger.log(logTag, "mWalnutReceiver : walnut.app.WALNUT_UPDATE")
                // Before the first load, or after a load that found nothing, txn is null and the
                // broadcast is ignored.
                if (viewState.txn != null) {
                    loadTransaction(viewState.txn!!.uuid, null)
                }
            }
        }
    }

    /**
     * UUID passed under TxnUUID in the saved state; when it is absent, init looks the transaction
     * up by the StaTxnId row id instead.
     */
    var screenTag: String? = savedState.get<String>("TxnUUID")

    /**
     * Receives the outcome of the MerchantSearch that fetchTransactionInfo starts. Each outcome
     * hides the progress bar, sends ShowCheckins with merchantActionHandler and
     * merchantListVisibilityHandler, and clears isSearchingMerchants.
     */
    val merchantSearchListener: MerchantSearch.MerchantSearchCallback = object : MerchantSearch.MerchantSearchCallback {
        // On failure the list shown holds at most the one local entry that addLocalMerchant builds
        // from the transaction's own names, and the error text goes to the view with it.
        override fun onError(merchantSearch: MerchantSearch, txn: Transaction, errorMsg: String) {
            AppLogger.log(logTag, "onError")
            updateState(viewState.copy(progressVisibility = 8))
            val merchants = ArrayList<LocalMerchant>()
            val hasLocalMerchant = addLocalMerchant(this@PFMTransactionDetailsVM, merchants)
            sendEffect(
                PFMTransactionDetailsEvent.ShowCheckins(
                    txn, merchantSearch.query, merchants, errorMsg, hasLocalMerchant,
                    merchantActionHandler, merchantListVisibilityHandler
                )
            )
            // categoryLoading is cleared here only for an uncategorised transaction; others keep
            // their flag.
            if (txn.isNotCategorised()) {
                updateState(viewState.copy(categoryLoading = false))
            }
            isSearchingMerchants = false
        }

        // merchants is the search result and may be null or empty; merchantList starts as the same
        // list and is swapped for a fresh one only when there are no results at all.
        override fun onResults(merchantSearch: MerchantSearch, txn: Transaction, merchants: ArrayList<LocalMerchant>?) {
            var merchantList = merchants
            AppLogger.log(logTag, "onResults")
            updateState(viewState.copy(progressVisibility = 8))
            if (merchants == null || merchants.size == 0) {
                TransactionRepository2.getInstance(application)
            }
            // Name matching reads the transaction held in state, while the payment check and the
            // effect use the txn the search was started with.
            val currentTxn = viewState.txn!!
            val tag = logTag
            // A merchant whose name matches the transaction's place name or alternate name means the place is already listed
            var hasPlace = false
            if (merchants != null) {
                for (merchant in merchants) {
                    AppLogger.log(tag, " name : " + merchant.name + " > " + currentTxn.placeName + " " + currentTxn.placeAlternateName)
                    // Both sides are lowercased before comparing, so a place name "Cafe One"
                    // matches a merchant named "CAFE ONE"; an empty place name never matches and
                    // falls through to the alternate-name check.
                    if (TextUtils2.isNotEmpty(currentTxn.placeName)
                        && currentTxn.placeName.lowercase(Locale.ROOT) == merchant.name?.lowercase(Locale.ROOT)
                    ) {
                        hasPlace = true
                        break
                    }
                    // Without an alternate name only the place-name check applies to this
                    // merchant, and the loop moves on.
                    if (!TextUtils2.isNotEmpty(currentTxn.placeAlternateName)) {
                        continue
                    }
                    if (currentTxn.placeAlternateName.lowercase(Locale.getDefault()) == merchant.name?.lowercase(Locale.ROOT)) {
                        hasPlace = true
                        break
                    }
                }
            }
            AppLogger.log(tag, " hasPlace : $hasPlace")
            AppLogger.log(tag, "above alt : " + txn.placeAlternateName + " place : " + txn.placeName + " pos : " + txn.pos)
            // With results, the local entry goes into the same list unless a listed merchant
            // already matched the place or the txn is a payment. With null results, merchantList
            // becomes a new list holding only the local entry, so the view still gets one choice.
            val hasLocalMerchant: Boolean
            if (merchants != null) {
                hasLocalMerchant = if (hasPlace || txn.isTxnPayment()) {
                    false
                } else {
                    addLocalMerchant(this@PFMTransactionDetailsVM, merchants)
                }
            } else if (hasPlace) {
                hasLocalMerchant = false
            } else {
                merchantList = ArrayList()
                hasLocalMerchant = addLocalMerchant(this@PFMTransactionDetailsVM, merchantList)
            }
            if (merchantList != null) {
                AppLogger.log(tag, " merchants size : " + merchantList.size)
            }
            // Same effect as onError, but carrying the search's list and an empty error text.
            sendEffect(
                PFMTransactionDetailsEvent.ShowCheckins(
                    txn, merchantSearch.query, merchantList, "", hasLocalMerchant,
                    merchantActionHandler, merchantListVisibilityHandler
                )
            )
            isSearchingMerchants = false
        }
    }

    /**
     * Handler built around this view model and handed to the view inside every ShowCheckins
     * effect.
     */
    val merchantActionHandler = MerchantActionHandler(this)
    /**
     * The view reports through this lambda whether the merchant list is showing; the lambda only
     * updates isMerchantListVisible.
     */
    val merchantListVisibilityHandler: (Boolean) -> Unit = { isMerchantListVisible = it }

    /**
     * For a credit, the first debit among its refund links, set by loadTransaction and
     * refreshRefundSummary. While it is null, refund, reimbursement and rewards credits show the
     * report-missing-passbook row, and OpenRefundTxn and UnlinkRefund do nothing.
     */
    var linkedDebitTxn: Transaction? = null
    var searchQuery: String? = null
    var chooseCategory: Boolean = false
    var categoryName: String? = null

    /**
     * Last colour handed to the category chooser; the next pick is redrawn until it differs, so
     * two openings in a row do not get the same colour.
     */
    var categoryColor = 0

    var linkedStatement: Statement? = null
    /**
     * Recurrence cycle of the recursion account, copied from it by loadTransaction and replaced by
     * the dayCycle a 4446 result returns; Cluster.ClusterRecursion.getRecursionType turns it into
     * the text of the recurring prompt and hint.
     */
    var clusterCycle = 0
    /**
     * Camera output file set by launchCamera. A 4508 result without a data URI falls back to it,
     * and a cancelled result or PhotoCancelled sets it back to null.
     */
    var photoFile: File? = null
    /**
     * The transaction tied to this one as a duplicate, found by loadTransaction or picked through
     * MarkAsDuplicate. OpenDuplicateTxn and NotDuplicate need it, and NotDuplicate clears it.
     */
    var duplicateTxn: Transaction? = null
    /**
     * Becomes true on the first LoadDetails, or inside loadTransaction when it was launched from a
     * new reminder. Afterwards a 4446 result triggers a forced merchant refetch, and an
     * uncategorised load passes it to fetchTransactionInfo as forceRefresh.
     */
    var initialized = false

    /**
     * Fields below are plain ViewModel properties, not state, so the view never sees them
     * directly; linkedTxn, linkedDebitTxn, duplicateTxn, statement and reminderStatement stay null
     * until details are fetched and act as guards for the matching open or unlink actions.
     */
    var isCategoryChosen = false
    var isStatementLinked = false
    var recurringKey: String? = null
    /**
     * Day cycle for the reminder screen: NewReminder reads it from the saved-state dayCycle (0
     * when missing) and puts it in the intent, while SetReminder takes the account's cluster cycle
     * and leaves it out of the intent.
     */
    var dayCycle = 0
    var txnId = 0L
    /**
     * Lets LoadDetails start the merchant fetch once per view model; ReloadDetails does not check
     * it.
     */
    var detailsFetched = false
    var lastPhotoPath: String? = null
    /**
     * The other side of a link, read by loadTransaction: for a credit the linked debit, for a
     * debit the linked credit. OpenLinkedTxnAccount and the credit branches of OpenLinkedTxn and
     * UnlinkTxn act only while it is set.
     */
    var linkedTxn: Transaction? = null
    /**
     * Reminder statement that OpenReminderBill opens and NotReminderPayment unmarks;
     * NotReminderPayment sets it back to null after writing the statement.
     */
    var reminderStatement: Statement? = null

    var photoRequestCode = 0

    /**
     * Category string of the transaction when it was loaded, or "" when it had none.
     * saveTransactionDetails compares against it to see whether the user changed the category, so
     * loadTransaction has to set it before any save, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txnOriginalCategory: String

    /**
     * Pos and place name as loaded. The save compares them with the edited values after
     * lowercasing, so renaming "cafe" to "CAFE" does not count as a change.
     */
    var originalPos: String? = null

    var originalPlaceName: String? = null

    /**
     * Set during a debit save when the new category starts with the built-in prefix and the
     * transaction has a place id or a merchantId above -1; it makes the save queue the merchant
     * check-in work.
     */
    var checkInPending: Boolean = false

    /**
     * Count of past visits to this merchant, worked out by countSimilarExpenses for debits. It
     * picks the badge icon and text in loadTransaction and the message and picture in
     * shareVisitImage.
     */
    var visitCount = 0
    private var firstTxnDate: Long = 0
    var isRefreshing: Boolean = false

    val mRandom = Random()

    var mPhotoFile: File? = null

    /**
     * Guards uploadPhoto so the server copy of the photo is fetched at most once per view model.
     */
    var photoUploadStarted = false


    // Cleared once a merchant lookup has been started
    var canFetchMerchantInfo = true

    /**
     * Set when one of the transaction's tags equals the online tag string; nothing in this class
     * sets it back to false.
     */
    var onlineSpend = false
    /**
     * UUID of the recursion account. loadTransaction fills it from the transaction only while it
     * is empty, so a reload keeps the first value, and the recursion-flag updates use it.
     */
    var recursionAccountUuid: String? = null
    var txnCategories: String? = null
    /**
     * For a credit, a bill statement found by its own UUID or its parent's; when set, the bill row
     * reads "Money received from" followed by the statement's account name.
     */
    var billStatement: Statement? = null


    /**
     * Runs once per view model: seeds an empty state, starts listening for update broadcasts,
     * loads the transaction, picks a location for the map and binds the deposits client.
     */
    init {
        // Row id fallback; -1 means no id was passed.
        val setStaFlag = savedState.get<Long>("StaTxnId") ?: -1L

        // An initial state has to exist before anything reads viewState or calls copy on it.
        updateState(PFMTransactionDetailsState())

        val intentFilter = IntentFilter("walnut.app.WALNUT_UPDATE")
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_SPLIT")
        // Both update actions go to the one receiver, and onCleared removes it.
        analytics.registerReceiver(uiEventHandler, intentFilter)

        // Only when no UUID was passed but a row id was, the UUID is read from that row.
        if (screenTag == null && setStaFlag != -1L) {
            screenTag = database.getTransaction(setStaFlag).uuid
        }
        screenTag?.let {
            // loadTransaction runs synchronously, so by the next line viewState.txn holds the
            // loaded transaction, or null when none was found.
            loadTransaction(it, null)
            // A location is set only for debits that have no pending edits yet.
            viewState.txn?.let { txn ->
                if (!txn.isCredit() && !hasPendingChanges) {
                    // A point whose latitude and longitude are both 90.0 counts as no location,
                    // while (90.0, 77.2) passes because one coordinate differs. The place location
                    // wins over the transaction's own location when both exist.
                    if (txn.placeLocation != null && (txn.placeLocation.latitude != 90.0 || txn.placeLocation.longitude != 90.0)) {
                        // buildActions called with only the view model takes txn, linkCount and
                        // phone from the current state.
                        updateState(viewState.copy(possibleActions = buildActions(this), txnLocation = txn.placeLocation, txnAddress = null))
                    } else if (txn.location != null && (txn.location.latitude != 90.0 || txn.location.longitude != 90.0)) {
                        updateState(viewState.copy(possibleActions = buildActions(this), txnLocation = txn.location, txnAddress = null))
                    }
                }
            }
        }

        // The client's loading flag is cleared before it is bound.
        upswingManager.isLoading = false
        // The screen keeps nothing of the deposits' state; the client only needs a scope to work in.
        upswingManager.bind(viewModelScope, {}, {})
    }


    /**
     * Opens the category chooser for the shown transaction: a fresh colour is drawn, then a
     * selection event carries a callback that runs with the category the user picks.
     */
    fun launchCategoryChooser() {
        val txn = currentState().txn!!
        // Credits go through CreditCategoryRepository and CreditCategorySelected; debits through
        // DebitCategoryRepository and DebitCategorySelected.
        if (txn.isCredit) {
            var color: Int
            // pick a color different from the previous one
            do {
                // The palette needs a colour other than categoryColor, or this loop does not end.
                color = CategoryInfoBase.mediatorCategoryColors[random.nextInt(CategoryInfoBase.mediatorCategoryColors.size)]
            } while (categoryColor == color)
            categoryColor = color

            // The callback runs later, from the view; only a CreditCategoryInfo is acted on and
            // anything else is ignored.
            sendEvent(
                CreditCategorySelected(
                    categoryColor,
                    { categoryInfoBase ->
                        if (categoryInfoBase is CreditCategoryInfo) {
                            AnalyticsTracker.getInstance(application).track(AnalyticsEvent.CategoryChanged(false))
                            // The picked colour is stored before it is mapped; the info then
                            // carries the mapped colour for display and the update event.
                            CreditCategoryRepository.addNewCreditCategoryToPref(categoryInfoBase.color,
                                application, categoryInfoBase.category, categoryInfoBase.isIncome)
                            categoryInfoBase.color = CategoryInfoBase.getMappedColor(application,
                                categoryInfoBase.color)
                            sendEvent(
                                CreditCategoryUpdated(categoryInfoBase))

                            // Copies the state with the same creditCategory, so the view is handed
                            // the state again after the update event.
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
                            // Debit path: tracks CategoryChanged(true) where the credit path sends
                            // false, stores the new category, maps its colour and hands the state
                            // back the same way.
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

    /**
     * Handles screens started from here for a result, matched by the request code their
     * StartActivityEffect carried; a code with no branch is logged as a warning.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            // 4446 is the reminder screen, started by NewReminder and SetReminder.
            4446 -> {
                val transaction = state.txn!!
                // A return from the reminder screen triggers a forced merchant refetch only after
                // LoadDetails has run.
                if (initialized) {
                    fetchTransactionInfo(transaction, true)
                }
                // A cancelled result brings back the recurring question when the account's
                // recursion flag is 1, or hides it when the cycle maps to no recurrence type;
                // other non-OK codes change nothing.
                if (resultCode != Activity.RESULT_OK) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        if (account?.recursionFlag == 1) {
                            val recursionPhrase: String
                            val recursionPhraseVisibility: Int
                            if (Cluster.ClusterRecursion.getRecursionType(clusterCycle) != null) {
                                recursionPhrase = application.getString(
                                    R.string.is_this_recurring_spend,
                                    Cluster.ClusterRecursion.getRecursionType(clusterCycle).lowercase(Locale.ROOT)
                                )
                                recursionPhraseVisibility = View.VISIBLE
                            } else {
                                recursionPhrase = ""
                                recursionPhraseVisibility = View.GONE
                            }
                            updateState(
                                state.copy(
                                    recurringVisibility = recursionPhraseVisibility,
                                    recurringText = recursionPhrase,
                                    recurringHintVisibility = View.GONE,
                                    recCycleHint = ""
                                )
                            )
                        }
                    }
                } else {
                    // Both extras default to -1. So a missing or non-positive dayCycle takes the
                    // else branch: the recursion flag for recursionAccountUuid is cleared and the
                    // account is saved.
                    val recursionAccountID = intent!!.getIntExtra("recurringTxnAccountID", -1)
                    val cycle = intent.getIntExtra("dayCycle", -1)
                    // A positive cycle marks the cluster of similar transactions as recurring,
                    // with that cycle and the delta getRecursionDeltaByType gives for it, for the
                    // account id the extra returned.
                    if (cycle > 0) {
                        clusterCycle = cycle
                        Cluster.updateClusterTxns(
                            application,
                            transaction,
                            cycle,
                            Cluster.CLUSTER_AMOUNT_VARIATION_FACTOR,
                            Cluster.ClusterRecursion.getRecursionDeltaByType(cycle),
                            true,
                            recursionAccountID
                        )

                        AnalyticsTracker.getInstance(application)
                            .track(AnalyticsEvent.RegularBilledYesClicked)

                        // The hint and category refresh happen only when the transaction has a
                        // recursion account UUID; the question is hidden and the recurring-spend
                        // hint shown in its place.
                        if (!transaction.recursionAccountUUID.isNullOrEmpty()) {
                            val recurringSpendText = application.getString(
                                R.string.recurring_spend,
                                Cluster.ClusterRecursion.getRecursionType(clusterCycle)!!
                            )
                            val categoryInfo = DebitCategoryRepository.getCategoryInfo(application, transaction.txnCategories)
                            updateState(
                                state.copy(
                                    categoryBanner = DebitCategoryInfo.getCategoryBanner(categoryInfo),
                                    debitCategory = categoryInfo,
                                    recurringVisibility = View.GONE,
                                    recurringText = "",
                                    recurringHintVisibility = View.VISIBLE,
                                    recCycleHint = recurringSpendText
                                )
                            )
                            // Marks the change so back press saves and finishes with ReloadData.
                            hasPendingChanges = true
                        }
                    } else {
                        database.updateRecursionFlag(0, recursionAccountUuid)
                        database.updateAccount(account)
                        hasPendingChanges = true
                    }
                }
            }

            // 4508 is a photo from the camera (launchCamera) or the gallery (launchGallery).
            4508 -> {
                if (resultCode == Activity.RESULT_OK) {
                    var photoUri: Uri? = null
                    // The gallery returns the picked image as intent data; the camera writes into
                    // the file given as EXTRA_OUTPUT and may return no data, so photoFile is used
                    // then.
                    if (intent != null && intent.data != null) {
                        photoUri = intent.data
                    } else {
                        val file = photoFile
                        if (file != null) {
                            photoUri = Uri.fromFile(file)
                        }
                    }
                    if (photoUri != null) {
                        AppLog.debug(logTag, "URI $photoUri")

                        chooseCategory = true
                        // Progress shows from here until saveTransactionPhoto hides it.
                        updateState(
                            state.copy(
                                photoLayoutVisibility = View.VISIBLE,
                                photoProgressVisibility = View.VISIBLE
                            )
                        )

                        // Resolve the picked image off the main thread, then hand the result back on it
                        viewModelScope.launch {
                            // The copy runs on Dispatchers.Default, and saveTransactionPhoto,
                            // which writes state and the database, runs back on Main; a null path
                            // from an unreadable image saves nothing.
                            var savedPhotoUri = async(Dispatchers.Default) { resolveImageFilePath(photoUri) }.await()
                            withContext(Dispatchers.Main) {
                                savedPhotoUri?.let { saveTransactionPhoto(it) }
                            }
                        }
                    }
                    // Checked right after the copy is launched and before it finishes, so a
                    // transaction with no photo yet reads as unavailable until
                    // saveTransactionPhoto sets it.
                    if (state.txn != null) {
                        if (state.txn!!.txnPhoto == null) {
                            updateState(
                                state.copy(photoAvailable = false)
                            )
                        }
                    }

                    // Offer photo backup once when backups are on but photos are set to never be backed up
                    if (prefs.getBoolean("Pref-Backup-Restore", true)) {
                        // The ask flag is written the first time the notice is sent, so it shows
                        // once while that preference stays set.
                        if (!prefs.getBoolean("Pref-Ask-For-Photo-Backup", false)) {
                            val photosBackup = prefs.getString(
                                application.getString(R.string.pref_backup_photos_spec),
                                application.getString(R.string.pref_backup_photos_default_spec)
                            ) as String
                            // Only the disabled value triggers the notice; any other spec,
                            // including the default, skips it.
                            if (photosBackup == application.getString(R.string.pref_backup_photos_disable)) {
                                prefs.edit().putBoolean("Pref-Ask-For-Photo-Backup", true).apply()
                                sendEffect(PFMTransactionDetailsEvent.ShowPhotoBackupDisabled)
                            }
                        }
                    }
                } else {
                    // Any non-OK result drops the camera file reference.
                    photoFile = null
                    if (state.txn!!.txnPhoto == null) {
                        updateState(
                            state.copy(photoAvailable = false)
                        )
                    }
                }
            }

            // 4601 is the credit transaction opened by OpenCreditTxn; a ReloadData result marks
            // pending changes and reloads.
            4601 -> {
                if (resultCode == Activity.RESULT_OK && intent != null && intent.action == "ReloadData") {
                    hasPendingChanges = true
                    Intent("ReloadData")
                    if (state.txn != null) {
                        loadTransaction(state.txn!!.uuid, null)
                    }
                }
            }

            4814 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // A missing extra gives -1, and nothing is marked when that lookup returns
                    // null.
                    duplicateTxn = database.getTransactionById(intent.getLongExtra("TransactionId", -1L))
                    if (state.txn != null && duplicateTxn != null) {
                        // Mark the picked transaction as a duplicate of the current one
                        state.txn!!.setHasDuplicateTxn(true)
                        database.updateTransaction(state.txn)
                        duplicateTxn!!.setDuplicate(true)
                        duplicateTxn!!.setDuplicateOfTxnUUID(state.txn!!.uuid)
                        database.updateDuplicate(duplicateTxn)

                        // Copy balance details
                        if (state.txn!!.getDerivedBalance() != null) {
                            duplicateTxn!!.setDerivedBalance(state.txn!!.getDerivedBalance())
                            duplicateTxn!!.setBalanceValid(state.txn!!.isBalanceValid())
                            database.updateDerivedBalance(duplicateTxn)
                        }

                        // Rebuilding the actions drops LinkDuplicate, which buildActions offers
                        // only while the shown txn has no duplicate.
                        updateState(
                            state.copy(
                                duplicateVisibility = View.VISIBLE,
                                possibleActions = buildActions(this)
                            )
                        )
                    }
                }
            }

            // 4448 is the daily merchant list or the account's bill-cycle list; it reloads
            // whenever the result action is ReloadData, whatever the result code.
            4448 -> {
                if (intent != null && intent.action == "ReloadData") {
                    hasPendingChanges = true
                    Intent("ReloadData")
                    if (state.txn != null) {
                        loadTransaction(state.txn!!.uuid, null)
                    }
                }
            }

            // 4449 is a refund or duplicate transaction opened from here; the same reload rule as
            // 4448 applies.
            4449 -> {
                if (intent != null && intent.action == "ReloadData") {
                    hasPendingChanges = true
                    Intent("ReloadData")
                    if (state.txn != null) {
                        loadTransaction(state.txn!!.uuid, null)
                    }
                }
            }

            // 4450 is the group picker started by SplitTxn; a group id of 0 or more opens that
            // group with this txn's row id, and that screen returns as 4452.
            4450 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val groupId = intent!!.getLongExtra("GroupId", -1L)
                    if (groupId >= 0L) {
                        try {
                            val groupIntent = Intent(application, GroupViewActivity::class.java)
                            groupIntent.putExtra("GroupID", groupId)
                            groupIntent.putExtra("TxnId", state.txn!!.get_id())
                            sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(groupIntent, 4452))
                        } catch (e: ClassNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // 4451 is the refund picker. In both branches the debit goes first to linkRefund: a
            // credit links the picked transaction before itself, a debit links itself before the
            // picked one.
            4451 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    if (state.txn!!.isCredit) {
                        val debitTxn = database.getTransactionById(intent.getLongExtra("TransactionId", -1L))
                        val creditTxn = state.txn
                        if (creditTxn != null) {
                            RefundRepository.linkRefund(application, debitTxn, creditTxn)
                            // Re-derives the refund rows without a full reload.
                            refreshRefundSummary()
                        }
                    } else {
                        val linkedDebitTxn = database.getTransactionById(intent.getLongExtra("TransactionId", -1L))
                        RefundRepository.linkRefund(application, state.txn!!, linkedDebitTxn)
                        refreshRefundSummary()
                    }
                }
            }

            // 4452 is the group screen; on OK the transaction is reloaded so the split shows.
            4452 -> {
                if (resultCode == Activity.RESULT_OK) {
                    loadTransaction(state.txn!!.uuid, null)
                }
            }

            else -> {
                AppLog.warn(logTag, application.getString(R.string.unknown_activity_request_code, requestCode))
            }
        }
    }

    /**
     * Entry point for every view action. Each branch edits the loaded transaction and writes it,
     * edits only the state and sets hasPendingChanges, or sends an effect; most branches use
     * state.txn!!, so they rely on loadTransaction having found the transaction.
     */
    fun process(viewEvent: ActionSource) {
        when (viewEvent) {
            is ActionSource.MenuItemClicked -> {
                // Menu items are dropped until the load has finished and found a transaction.
                if (state.loadState == LoadState.Loaded && state.txn != null) {
                    when (viewEvent.itemKey) {
                        "StaTxnAsAnExpense" -> {
                            // Flag changes from the menu are written straight away and shown with
                            // the accept icon; they do not set hasPendingChanges.
                            val transaction = state.txn!!
                            transaction.setIsExpense()
                            database.updateTxnFlags(state.txn)
                            updateState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnExpense = state.txn!!.isAnExpense()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "NewReminder" -> viewModelScope.launch {
                            // Runs in viewModelScope after a 10 ms delay; no reminder is offered
                            // when the account is missing or its recursion flag is 2.
                            delay(10L)
                            val account = account
                            if (account != null && account.getRecursionFlag() != 2) {
                                savedState.get<Double>("clusterAmount")?.toDouble()
                                // A missing dayCycle extra becomes 0.
                                val savedDayCycle = savedState.get<Int>("dayCycle")
                                dayCycle = savedDayCycle ?: 0
                                val intent = AddNewReminderActivity.newIntent(
                                    application, account, state.txn!!, logTag
                                )
                                // Brings an existing reminder screen to the top instead of
                                // stacking another one.
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                intent.putExtra("dayCycle", dayCycle)
                                intent.action = "recurringTxn"
                                // The answer comes back to onActivityResult as 4446.
                                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4446))
                            }
                        }
                        "StaTxnShare" -> viewModelScope.launch {
                            delay(10L)
                            shareVisitImage()
                        }
                        "StaTxnSplit" -> viewModelScope.launch {
                            delay(10L)
                            sendEffect(PFMTransactionDetailsEvent.ShowSplitOptions())
                        }
                        "StaTxnAsNotAnExpense" -> {
                            val transaction = state.txn!!
                            transaction.setIsNotAnExpense()
                            database.updateTxnFlags(state.txn)
                            updateState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnExpense = state.txn!!.isAnExpense()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "TxnAsAnIncome" -> {
                            val transaction = state.txn!!
                            transaction.setIsAnIncome()
                            database.updateIncomeFlags(state.txn!!)
                            updateState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnIncome = state.txn!!.isAnIncome()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "TxnNotDuplicate" -> {
                            // Undoes a duplicate mark: the original loses its has-duplicate flag,
                            // this txn loses its duplicate link, and its derived balance is moved
                            // by the amount.
                            val transaction = state.txn!!
                            val originalTxn = database.getTxnByUUID(transaction.getDuplicateOfTxnUUID())
                            if (originalTxn != null) {
                                originalTxn.setHasDuplicateTxn(false)
                                database.updateTxnFlags(originalTxn)
                            }
                            val txn = state.txn
                            if (txn != null) {
                                txn.setDuplicate(false)
                                txn.setDuplicateOfTxnUUID(null)
                                if (txn.isCredit()) {
                                    txn.setIsAnIncome()
                                    database.updateTransaction(txn)
                                    // The amount goes back into the derived balance only when
                                    // there is one and the real balance is null or 0.0: with a
                                    // derived balance of 1000 and an amount of 200, a credit ends
                                    // at 1200 and a debit at 800.
                                    if (txn.getDerivedBalance() != null &&
                                        (txn.getBalance() == null || txn.getBalance().getBalance() == 0.0)
                                    ) {
                                        val derivedBalance = txn.getDerivedBalance()
                                        txn.setDerivedBalance(txn.getAmount() + derivedBalance)
                                        database.updateDerivedBalance(txn)
                                    }
                                } else {
                                    txn.setIsExpense()
                                    database.updateTransaction(txn)
                                    if (txn.getDerivedBalance() != null &&
                                        (txn.getBalance() == null || txn.getBalance().getBalance() == 0.0)
                                    ) {
                                        txn.setDerivedBalance(txn.getDerivedBalance() - txn.getAmount())
                                        database.updateDerivedBalance(txn)
                                    }
                                }
                            }
                            updateState(state.copy(feedbackIcon = R.drawable.ic_accept))
                        }
                        "TxnNotAReminderPayment" -> {
                            // The statement comes from the StaStmtId launch extra; without it the
                            // item does nothing.
                            val stmtId = savedState.get<Long>("StaStmtId") ?: -1L
                            if (stmtId != -1L) {
                                val stmt = database.getStatementById(stmtId)
                                if (stmt != null) {
                                    stmt.setPaid(false)
                                    stmt.setTxnUUID(null)
                                    // A type-17 statement whose account has no PAN also has its
                                    // amount reset to 0.0.
                                    if (stmt.getStmtType() == 17) {
                                        val account = database.getAccountById(stmt.getAccountId())
                                        if (account != null) {
                                            val pan = account.getPan()
                                            if (pan.isNullOrEmpty()) {
                                                stmt.setAmount(0.0)
                                            }
                                        }
                                    }
                                    database.updateStatement(stmt)
                                    updateState(state.copy(reminderVisibility = 8, reminderText = ""))
                                }
                            }
                        }
                        "TxnAsNotAnIncome" -> {
                            val transaction = state.txn!!
                            transaction.setIsNotAnIncome()
                            database.updateIncomeFlags(state.txn!!)
                            updateState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnIncome = state.txn!!.isAnIncome()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "StaTxnNotBill" -> {
                            val transaction = state.txn!!
                            // Credit: the statement stays paid while a debit txn UUID is still on
                            // it; only the credit link is removed.
                            if (transaction.isCredit()) {
                                val stmtId = savedState.get<Long>("StaStmtId") ?: -1L
                                if (stmtId != -1L) {
                                    val stmt = database.getStatementById(stmtId)
                                    if (stmt != null) {
                                        if (stmt.isPaid()) {
                                            val txnUUID = stmt.getTxnUUID()
                                            if (txnUUID.isNullOrEmpty()) {
                                                stmt.setPaid(false)
                                            }
                                        }
                                        stmt.setCreditTxnUUID(null)
                                        database.updateStatement(stmt)
                                        updateState(state.copy(billVisibility = 8))
                                    }
                                }
                            } else {
                                // Debit: the category goes back to uncategorised and the expense
                                // flag follows the type, so types 5, 4 and 18 become not an
                                // expense and every other type an expense.
                                transaction.setTxnCategories(application.getString(R.string.cat_uncategorised))
                                if (transaction.getTxnType() != 5 && transaction.getTxnType() != 4 &&
                                    transaction.getTxnType() != 18
                                ) {
                                    transaction.setIsExpense()
                                } else {
                                    transaction.setIsNotAnExpense()
                                }
                                updateState(
                                    state.copy(
                                        feedbackIcon = R.drawable.ic_accept,
                                        isAnExpense = state.txn!!.isAnExpense()
                                    )
                                )
                                Intent("ReloadData")
                                database.updateIncomeFlags(transaction)
                                val stmtId = savedState.get<Long>("StaStmtId") ?: -1L
                                if (stmtId != -1L) {
                                    val stmt = database.getStatementById(stmtId)
                                    if (stmt != null) {
                                        // The statement stays paid while a credit txn UUID is
                                        // still on it; then the debit link is removed, and a
                                        // type-7 statement whose account has no PAN gets its
                                        // amount reset.
                                        if (stmt.isPaid()) {
                                            val creditTxnUUID = stmt.getCreditTxnUUID()
                                            if (creditTxnUUID.isNullOrEmpty()) {
                                                stmt.setPaid(false)
                                            }
                                        }
                                        stmt.setTxnUUID(null)
                                        if (stmt.getStmtType() == 7) {
                                            val account = database.getAccountById(stmt.getAccountId())
                                            if (account != null) {
                                                val pan = account.getPan()
                                                if (pan.isNullOrEmpty()) {
                                                    stmt.setAmount(0.0)
                                                }
                                            }
                                        }
                                        database.updateStatement(stmt)
                                        updateState(state.copy(billVisibility = 8))
                                    }
                                }
                            }
                        }
                        "StaAddConversionRate" -> viewModelScope.launch {
                            // Opens the transaction editor with both flags true, where
                            // ShowConversionRate passes false for the same values.
                            delay(10L)
                            val txn = state.txn
                            if (txn != null) {
                                // A currency amount of exactly 0.0 means there is none, so the
                                // editor starts from the amount; a currencyAmount of 12.5 gives
                                // "12.50" plus " (symbol)" for a foreign txn, and the rate shows
                                // to four places, 0.0125 as "0.0125".
                                val noCurrencyAmount = txn.getCurrencyAmount() == 0.0
                                var currencySuffix = ""
                                val amountText: String
                                if (!noCurrencyAmount) {
                                    if (txn.isForeignCurrencyTxn() && TextUtils2.isNotEmpty(txn.getCurrencySymbol())) {
                                        currencySuffix = " (" + txn.getCurrencySymbol() + ")"
                                    }
                                    amountText = String.format("%.2f", txn.getCurrencyAmount())
                                } else {
                                    amountText = String.format("%.2f", txn.getAmount())
                                }
                                val instance = Calendar.getInstance()
                                instance.time = txn.getTxnDate()
                                val isCredit = state.isCredit
                                val dateText = AppUtils.CalendarHelper.getTxnFormattedDate(instance)
                                val sourceText = getTxnSourceText(txn)!!.toString()
                                val rateText = String.format("%.4f", txn.getConversionRate())
                                val formattedAmount = TextUtils2.formatAmount(
                                    NumberFormatUtils.getAmountFormat(application).format(txn.getAmount())
                                )
                                sendEffect(
                                    PFMTransactionDetailsEvent.ShowEditTransaction(
                                        isCredit, true, dateText, instance, sourceText, amountText,
                                        currencySuffix, rateText, formattedAmount, true
                                    )
                                )
                            }
                        }
                        else -> {}
                    }
                }
            }
            // The month name is today's month in short English form, not the transaction's; the
            // place falls back to the trimmed pos, which must not be null.
            ActionSource.OpenMonthlyMerchantTxns -> {
                val transaction = state.txn!!
                val displayName = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                val placeName = if (transaction.getPlaceName() != null) {
                    transaction.getPlaceName()
                } else {
                    val pos = transaction.getPos()!!
                    pos.trim()
                }
                val intent = MerchantTxnListActivity.launchIntent(application, -1, 0L, -1L, displayName, placeName)
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4529))
            }
            ActionSource.ShareTxn -> shareVisitImage()
            is ActionSource.PhotoSourceSelected -> {
                val source = viewEvent.source
                // Source 1 opens the camera, 2 the gallery, and any other value is ignored.
                if (source != 1) {
                    if (source == 2) {
                        launchGallery()
                    }
                } else {
                    launchCamera()
                }
            }
            ActionSource.OpenTxnSms -> TxnSmsRepository.openTxnSms(application, state.txn)
            ActionSource.OpenAccount -> {
                val sms = state.txn!!
                // Opens the bill-cycle list of the account this transaction belongs to.
                showAccountBillCycle(database.readAccount(sms.getAccountId()))
            }
            ActionSource.OpenLinkedTxnAccount -> {
                linkedTxn?.let {
                    showAccountBillCycle(database.readAccount(it.getAccountId()))
                }
            }
            is ActionSource.NotesChanged -> {
                // Notes are only held in state; the save writes them.
                updateState(state.copy(notes = viewEvent.notes))
                hasPendingChanges = true
            }
            // A credit opens the debit loaded into linkedTxn; a debit opens its linkedTxnUUID
            // directly.
            ActionSource.OpenLinkedTxn -> {
                val transaction = state.txn!!
                if (transaction.isCredit()) {
                    linkedTxn?.let {
                        val intent = PFMTransactionDetailsActivity.createIntent(application, it.getUUID())
                        sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent))
                    }
                } else {
                    val linkedTxnUUID = state.txn!!.getLinkedTxnUUID()
                    val intent = PFMTransactionDetailsActivity.createIntent(application, linkedTxnUUID)
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent))
                }
            }
            // Unlinking needs confirmation; the credit side runs its changes in the confirm
            // callback, and the debit side hands the linked credit to UpdateCreditTxn.
            ActionSource.UnlinkTxn -> {
                val transaction = state.txn!!
                if (transaction.isCredit()) {
                    if (linkedTxn != null) {
                        val message = application.getString(R.string.unlink_debit_txn)
                        sendEffect(PFMTransactionDetailsEvent.ShowUnlinkConfirmation(message) {
                            // Both transactions lose the link; the credit goes back to the default
                            // credit category, its income flag follows that category's isIncome,
                            // and a credit with no pos gets "Credit" as pos.
                            linkedTxn?.setLinkedTxnUUID(null)
                            database.updateLinkedTxn(linkedTxn)
                            val txn = state.txn
                            if (txn != null) {
                                txn.setLinkedTxnUUID(null)
                                txn.setTxnCategories("walnut_credit")
                                if (CreditCategoryRepository.getCategoryInfo(application, txn.getTxnCategories()).isIncome) {
                                    txn.setIsAnIncome()
                                } else {
                                    txn.setIsNotAnIncome()
                                }
                                if (!txn.hasPos()) {
                                    txn.setPos("Credit")
                                    database.updateTxnPos(txn)
                                }
                                database.updateLinkedTxn(txn)
                            }
                            // Category info is read again after the reset so the banner and income
                            // switch match what was written.
                            val info = CreditCategoryRepository.getCategoryInfo(application, state.txn!!.getTxnCategories())
                            val currentState = state
                            val anIncome = state.txn!!.isAnIncome()
                            val categoryBanner = CreditCategoryInfo.getCategoryBanner(info)
                            updateState(
                                currentState.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    creditCategory = info,
                                    categoryBanner = categoryBanner,
                                    isAnIncome = anIncome,
                                    linkedTxnVisibility = 8,
                                    linkedTxnTitle = "",
                                    linkedTxnCategory = ""
                                )
                            )
                            Intent("ReloadData")
                            hasPendingChanges = true
                        })
                    }
                } else {
                    val creditTxn = database.getTxnByUUID(state.txn!!.getLinkedTxnUUID())
                    if (creditTxn != null) {
                        val message = application.getString(R.string.unlink_credit_txn)
                        sendEffect(PFMTransactionDetailsEvent.ShowUnlinkConfirmation(message, UpdateCreditTxn(creditTxn, this)))
                    }
                }
            }
            ActionSource.ChooseCategory -> launchCategoryChooser()
            // On confirm the file is deleted and both photo paths cleared; the cleared paths reach
            // the database when the pending save runs.
            ActionSource.DeletePhoto -> {
                sendEffect(PFMTransactionDetailsEvent.ShowDeletePhotoConfirmation {
                    TextUtils2.deleteFile(state.txn?.getTxnPhoto())
                    state.txn!!.setTxnPhoto(null)
                    state.txn!!.setTxnPhotoServerPath(null)
                    updateState(
                        state.copy(
                            feedbackIcon = R.drawable.ic_accept,
                            photoAvailable = false,
                            photoLayoutVisibility = 8
                        )
                    )
                    hasPendingChanges = true
                })
            }
            // Opens the photo in another app, granting read permission on the URI.
            ActionSource.ViewPhoto -> {
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val transaction = state.txn!!
                if (transaction.getTxnPhoto() != null) {
                    val externalFilesDir = application.getExternalFilesDir(null)
                    // Photos inside the app's external files dir go through the app's FileProvider
                    if (TextUtils2.isNotEmpty(externalFilesDir?.absolutePath) &&
                        state.txn!!.getTxnPhoto().startsWith(application.getExternalFilesDir(null)!!.absolutePath)
                    ) {
                        val authority = application.packageName + ".fileprovider"
                        val txnPhoto = state.txn!!.getTxnPhoto()
                        intent.setDataAndType(FileProvider.getUriForFile(application, authority, File(txnPhoto)), "image/*")
                    } else {
                        val txnPhoto = state.txn!!.getTxnPhoto()
                        intent.setDataAndType(Uri.fromFile(File(txnPhoto)), "image/*")
                    }
                    // Nothing starts when no installed app handles the view intent.
                    if (application.packageManager.resolveActivity(intent, 0) != null) {
                        sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent))
                    }
                }
            }
            is ActionSource.IncomeToggled -> {
                // Toggling income on a duplicate first undoes the duplicate mark and adds the
                // amount back into a derived balance that has no real balance behind it; the
                // income flag itself stays in state until save.
                val transaction = state.txn!!
                if (transaction.isDuplicate()) {
                    if (state.txn!!.getDuplicateOfTxnUUID() != null) {
                        val originalTxn = database.getTxnByUUID(state.txn!!.getDuplicateOfTxnUUID())
                        if (originalTxn != null) {
                            originalTxn.setHasDuplicateTxn(false)
                            database.updateTxnFlags(originalTxn)
                        }
                    }
                    val txn = state.txn
                    if (txn != null) {
                        txn.setDuplicate(false)
                        txn.setDuplicateOfTxnUUID(null)
                        database.updateTransaction(txn)
                        if (txn.getDerivedBalance() != null &&
                            (txn.getBalance() == null || txn.getBalance().getBalance() == 0.0)
                        ) {
                            val derivedBalance = txn.getDerivedBalance()
                            txn.setDerivedBalance(txn.getAmount() + derivedBalance)
                            database.updateDerivedBalance(txn)
                        }
                    }
                }
                val sms = state.txn
                if (sms != null) {
                    val currentState = state
                    val title = application.getString(R.string.income)
                    val subText = if (viewEvent.isChecked) {
                        application.getString(R.string.income_sub_text)
                    } else {
                        application.getString(R.string.not_an_income_sub_text)
                    }
                    updateState(
                        currentState.copy(
                            feedbackIcon = R.drawable.ic_accept,
                            incomeText = title,
                            incomeIgnoreText = subText,
                            isAnIncome = viewEvent.isChecked
                        )
                    )
                    // Checking income on an account that is neither type 7 nor an expense account
                    // shows the account warning instead of the usual text.
                    val message = if (viewEvent.isChecked) {
                        if (sms.getAccountType() != 7 && !sms.isExpenseAccount()) {
                            application.getString(R.string.account_not_an_income_sub_text)
                        } else {
                            application.getString(R.string.income_sub_text)
                        }
                    } else {
                        application.getString(R.string.not_an_income_sub_text)
                    }
                    sendEffect(PFMTransactionDetailsEvent.ShowSnackbar(message))
                }
                hasPendingChanges = true
            }
            is ActionSource.ExpenseToggled -> {
                val transaction = state.txn!!
                // A type-7 transaction keeps isExpenseChecked true even when the user unchecks the
                // switch.
                val expenseChecked = viewEvent.isChecked || transaction.getTxnType() == 7
                val currentState = state
                val title = application.getString(R.string.expense)
                val subText = if (viewEvent.isChecked) {
                    application.getString(R.string.expense_sub_text)
                } else {
                    application.getString(R.string.not_expense_sub_text)
                }
                updateState(
                    currentState.copy(
                        feedbackIcon = R.drawable.ic_accept,
                        expenseText = title,
                        expenseIgnoreText = subText,
                        isAnExpense = viewEvent.isChecked,
                        isExpenseChecked = expenseChecked
                    )
                )
                val message = if (viewEvent.isChecked) {
                    // Checking expense on a non-expense account shows the account warning instead.
                    if (!transaction.isExpenseAccount()) {
                        application.getString(R.string.account_not_an_expense_sub_text)
                    } else {
                        application.getString(R.string.expense_sub_text)
                    }
                } else {
                    application.getString(R.string.not_expense_sub_text)
                }
                sendEffect(PFMTransactionDetailsEvent.ShowSnackbar(message))
                hasPendingChanges = true
            }
            is ActionSource.OpenGroup -> {
                try {
                    AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvents.GroupOpened)
                    val intent = Intent(application, GroupViewActivity::class.java)
                    intent.putExtra("GroupID", viewEvent.groupId)
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4452))
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                }
            }
            is ActionSource.SplitTxn -> {
                // Pending edits are saved first; a false result means a dialog or toast was shown,
                // and the split is not started.
                if (hasPendingChanges) {
                    if (!saveTransactionDetails()) {
                        return
                    }
                    hasPendingChanges = false
                }
                val transaction = state.txn!!
                // Only positive amounts can be split; zero or negative shows the negative-amount
                // toast.
                if (transaction.getAmount() > 0.0) {
                    if (viewEvent.fromMenu) {
                        AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvents.SplitTxnFromMenu)
                    } else {
                        AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvents.SplitTxn)
                    }
                    val intent = Intent(application, RecentGroupsActivity::class.java)
                    intent.action = "SplitTxnIntoGroup"
                    val sms = state.txn!!
                    intent.putExtra("TransactionId", sms.get_id())
                    // The chosen group comes back as 4450.
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4450))
                } else {
                    val message = application.getString(R.string.negative_txn_msg)
                    sendEffect(PFMTransactionDetailsEvent.ShowToast(message))
                }
            }
            ActionSource.DeleteSplit -> {
                val transaction = state.txn!!
                val onDeleted = DeleteSplitTransactionAction(transaction, this)
                // The delete task runs only for a split transaction, while the toast shows either
                // way; DeleteSplitTransactionAction receives the outcome.
                if (transaction.isTxnSplit()) {
                    ApiClient.TxnSplitDeleteTask(application, transaction, onDeleted)
                        .executeOnExecutor(ApiClient.getExecutor())
                }
                val message = application.getString(R.string.deleting_split)
                sendEffect(PFMTransactionDetailsEvent.ShowToast(message))
            }
            ActionSource.LoadDetails -> {
                // Starts the merchant lookup once and marks the view model initialized, which
                // changes how later 4446 results and uncategorised loads fetch.
                if (!detailsFetched) {
                    detailsFetched = true
                    initialized = true
                    fetchTransactionInfo(state.txn!!, false)
                }
            }
            // Asks for a forced refresh, but fetchTransactionInfo starts a search only while
            // canFetchMerchantInfo is true, and the first search clears it.
            ActionSource.ReloadDetails -> fetchTransactionInfo(state.txn!!, true)
            is ActionSource.ActivityResult -> onActivityResult(viewEvent.requestCode, viewEvent.resultCode, viewEvent.data)
            ActionSource.DeleteTxn -> {
                val transaction = state.txn!!
                // A credit is deleted with its photo after a plain confirmation and the screen
                // closes with ReloadData; a debit gets the dialog that can also remove its split
                // group.
                if (transaction.isCredit()) {
                    sendEffect(PFMTransactionDetailsEvent.ShowDeleteConfirmation {
                        val sms = state.txn!!
                        val id = sms.get_id()
                        database.deleteTransaction(state.txn?.getTxnPhoto(), id)
                        val intent = Intent("ReloadData")
                        sendEffect(PFMTransactionDetailsEvent.Finish(intent))
                    })
                } else {
                    val txn = state.txn
                    val group = state.split
                    val onDelete = DeleteTxnAction(transaction, this)
                    val onDeleteWithSplit = DeleteTxnAndSplitAction(transaction, this)
                    sendEffect(PFMTransactionDetailsEvent.ShowDeleteTransaction(group, txn, onDelete, onDeleteWithSplit))
                }
            }
            // Same editor values as StaAddConversionRate, but with both flags false.
            ActionSource.ShowConversionRate -> {
                var currencySuffix = ""
                val transaction = state.txn
                if (transaction != null) {
                    val amountText: String
                    if (transaction.getCurrencyAmount() != 0.0) {
                        if (transaction.isForeignCurrencyTxn() && TextUtils2.isNotEmpty(transaction.getCurrencySymbol())) {
                            currencySuffix = " (" + transaction.getCurrencySymbol() + ")"
                        }
                        amountText = String.format("%.2f", transaction.getCurrencyAmount())
                    } else {
                        amountText = String.format("%.2f", transaction.getAmount())
                    }
                    val instance = Calendar.getInstance()
                    instance.time = transaction.getTxnDate()
                    val isCredit = state.isCredit
                    val dateText = AppUtils.CalendarHelper.getTxnFormattedDate(instance)
                    val sourceText = getTxnSourceText(transaction)!!.toString()
                    val rateText = String.format("%.4f", transaction.getConversionRate())
                    val formattedAmount = TextUtils2.formatAmount(
                        NumberFormatUtils.getAmountFormat(application).format(transaction.getAmount())
                    )
                    sendEffect(
                        PFMTransactionDetailsEvent.ShowEditTransaction(
                            isCredit, false, dateText, instance, sourceText, amountText,
                            currencySuffix, rateText, formattedAmount, false
                        )
                    )
                }
            }
            ActionSource.RemoveCategory -> {
                val transaction = state.txn!!
                // The category becomes "other" and is written at once; the state then shows that
                // category's banner.
                transaction.setTxnCategories("other")
                database.updateTxnCategories(transaction)
                val info = DebitCategoryRepository.getCategoryInfo(application, state.txn!!.getTxnCategories())
                updateState(
                    state.copy(
                        categoryBanner = DebitCategoryInfo.getCategoryBanner(info),
                        debitCategory = info
                    )
                )
                hasPendingChanges = true
            }
            is ActionSource.CallNumber -> {
                // Spaces are removed before dialing, so "98 76 54" becomes "tel:987654"; the dial
                // action only fills the number in and places no call.
                val uri = Uri.parse("tel:" + viewEvent.phoneNumber.replace(" ", ""))
                val intent = Intent("android.intent.action.DIAL", uri)
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent))
            }
            is ActionSource.NavigateToPlace -> {
                // Builds a maps request with the place as destination address, "daddr=" followed
                // by latitude and longitude.
                val query = "daddr=" + viewEvent.location.latitude + "," + viewEvent.location.longitude
                val uri = Uri.parse("http://maps.google.com/maps?" + query)
                val intent = Intent("android.intent.action.VIEW", uri)
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent))
            }
            ActionSource.SwitchTxnType -> {
                val transaction = state.txn!!
                // The type switch runs on Dispatchers.IO inside ToggleTxnTypeCoroutine.
                viewModelScope.launch(Dispatchers.IO, block = ToggleTxnTypeCoroutine(transaction, this))
            }
            is ActionSource.PlaceAndAmountEdited -> {
                val transaction = state.txn!!
                // Credits go through updatePlaceAndAmount, which stores no conversion rate; debits
                // also pass whether the amount changed, which decides whether the rate is stored.
                if (transaction.isCredit()) {
                    updatePlaceAndAmount(viewEvent.placeName, viewEvent.amount, viewEvent.date, viewEvent.conversionRate)
                } else {
                    updatePlaceAndAmountWithRate(
                        viewEvent.isAmountChanged, viewEvent.placeName, viewEvent.amount,
                        viewEvent.date, viewEvent.conversionRate
                    )
                }
            }
            is ActionSource.CreditCategorySaved -> saveCreditCategory(viewEvent.info)
            is ActionSource.CreditCategorySelected -> applyCreditCategory(viewEvent.info)
            is ActionSource.DebitCategorySelected -> applyDebitCategory(viewEvent.info)
            is ActionSource.DebitCategoryRemoved -> removeDebitCategory(viewEvent.info)
            ActionSource.ShowTagSuggestions -> {
                // Hides the tag list (8 is View.GONE) and shows the suggestions (0 is
                // View.VISIBLE).
                updateState(state.copy(tagsVisibility = 8, tagSuggestionsVisibility = 0))
            }
            is ActionSource.TagsFiltered -> filterTags(viewEvent.tags)
            is ActionSource.TagRemoved -> removeTag(viewEvent.tag)
            is ActionSource.AddTag -> addTag()
            ActionSource.UploadPhoto -> uploadPhoto()
            // Upload progress events need no handling here.
            ActionSource.PhotoUploadStarted, ActionSource.PhotoUploadFinished -> {}
            ActionSource.RetryPhotoUpload -> uploadPhoto()
            ActionSource.EnablePhotoBackup -> {
                // The settings screen is looked up by class name at run time and opened on its
                // photo backup setting.
                val intent = Intent(application, Class.forName("com.evdevio.walnut.app.settings.AppSubSettingsActivity")).setAction("EnablePhotoBackup")
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent))
            }
            is ActionSource.BackPressed -> {
                // Notes from the view are taken only when not empty, so an emptied notes field
                // does not mark a change here.
                if (TextUtils2.isNotEmpty(viewEvent.notes)) {
                    updateState(state.copy(notes = viewEvent.notes))
                    hasPendingChanges = true
                }
                if (hasPendingChanges) {
                    // Closes with ReloadData only when the save completes; a false result leaves
                    // the screen open while its dialog or toast shows.
                    if (saveTransactionDetails()) {
                        val intent = Intent("ReloadData")
                        sendEffect(PFMTransactionDetailsEvent.Finish(intent))
                    }
                } else {
                    val transaction = state.txn
                    val uuid = transaction?.getUUID()
                    // A txn without a UUID was never saved, so its photo is discarded
                    if (uuid.isNullOrEmpty()) {
                        TextUtils2.deleteFile(state.txn?.getTxnPhoto())
                    }
                    sendEffect(PFMTransactionDetailsEvent.Finish(null))
                }
            }
            is ActionSource.StartForResult -> {
                val intent = viewEvent.intent
                val requestCode = viewEvent.requestCode
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, requestCode))
            }
            // Drops the camera file; the photo is marked unavailable only when the transaction has
            // none.
            ActionSource.PhotoCancelled -> {
                photoFile = null
                val transaction = state.txn!!
                if (transaction.getTxnPhoto() == null) {
                    updateState(state.copy(photoAvailable = false))
                }
            }
            ActionSource.OpenReminderBill -> {
                if (reminderStatement != null) {
                    val intent = Intent(application, BillReviewActivity::class.java)
                    // The bill screen opens at the statement's due date for its account and
                    // returns as 4455.
                    intent.putExtra("startPoint", reminderStatement!!.getDueDate().time)
                    intent.putExtra("accountID", reminderStatement!!.getAccountId())
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4455))
                }
            }
            ActionSource.NotReminderPayment -> {
                val stmt = reminderStatement
                // Unmarks the reminder statement as paid and as paid manually, writes it and hides
                // the reminder row.
                if (stmt != null) {
                    stmt.setTxnUUID(null)
                    reminderStatement!!.setPaid(false)
                    reminderStatement!!.setMarkedAsPaidManually(false)
                    database.updateStatement(reminderStatement)
                    reminderStatement = null
                    updateState(state.copy(reminderVisibility = 8))
                }
            }
            ActionSource.OpenRefundTxn -> {
                val refund = linkedDebitTxn
                if (refund != null) {
                    val intent = PFMTransactionDetailsActivity.createIntent(application, refund.getUUID())
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4449))
                }
            }
            // Picker limited to debits of the same account, with this transaction's date as end
            // point; the choice returns as 4451.
            ActionSource.SelectDebitForRefund -> {
                val intent = Intent(application, SelectTxnActivity::class.java)
                intent.action = "SelectTxnForRefund"
                intent.putExtra("AccountName", state.txn!!.getAccountName())
                intent.putExtra("ShowOnlyDebits", true)
                intent.putExtra("AccountID", state.txn!!.getAccountId())
                intent.putExtra("EndPoint", state.txn!!.getTxnDate().time)
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4451))
            }
            ActionSource.UnlinkRefund -> {
                val transaction = state.txn
                if (transaction != null) {
                    val refund = linkedDebitTxn
                    if (refund != null) {
                        RefundRepository.unlinkRefund(application, refund, transaction)
                        refreshRefundSummary()
                    }
                }
            }
            ActionSource.ShowRefundTxns -> {
                // Loads each refund-linked transaction by UUID, sets customData on it and skips
                // those not found; nothing shows when there are no links.
                val transaction = state.txn!!
                if (transaction.getRefundLinkedTxnDetails() != null &&
                    transaction.getRefundLinkedTxnDetails().size > 0
                ) {
                    val list = ArrayList<Transaction>()
                    for (detail in transaction.getRefundLinkedTxnDetails()) {
                        val txnUUID = detail.txnUUID
                        val refund = database.txnDao.getTxnByUUID(txnUUID, true)
                        if (refund != null) {
                            refund.customData = true
                            list.add(refund)
                        }
                    }
                    sendEffect(PFMTransactionDetailsEvent.ShowLinkedRefundTxns(list))
                }
            }
            is ActionSource.LinkRefund -> {
                RefundRepository.linkRefund(application, state.txn!!, viewEvent.txn)
                refreshRefundSummary()
            }
            is ActionSource.UnlinkRefundTxn -> {
                RefundRepository.unlinkRefund(application, state.txn!!, viewEvent.txn)
                refreshRefundSummary()
            }
            is ActionSource.OpenCreditTxn -> {
                val uuid = viewEvent.creditTxn.getUUID()
                val intent = PFMTransactionDetailsActivity.createIntent(application, uuid)
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4601))
            }
            // Picker limited to credits of the same account, with this transaction's date as start
            // point; the choice returns as 4451.
            ActionSource.SelectCreditForRefund -> {
                val intent = Intent(application, SelectTxnActivity::class.java)
                intent.action = "SelectTxnForRefund"
                intent.putExtra("AccountName", state.txn!!.getAccountName())
                intent.putExtra("ShowOnlyCredits", true)
                intent.putExtra("AccountID", state.txn!!.getAccountId())
                intent.putExtra("StartPoint", state.txn!!.getTxnDate().time)
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4451))
            }
            ActionSource.SetReminder -> {
                // Requires account, which loadTransaction sets only for debits with a recursion
                // account.
                val account = account!!
                dayCycle = account.getClusterCycle()
                val intent = AddNewReminderActivity.newIntent(application, account, state.txn!!, logTag)
                intent.action = "recurringTxn"
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4446))
            }
            ActionSource.IgnoreRecurring -> {
                // Clears the recurring state of the recursion account, saves the account and hides
                // the question.
                database.updateRecurringState(0, recursionAccountUuid)
                database.updateAccount(account)
                hasPendingChanges = true
                updateState(state.copy(recurringVisibility = 8))
            }
            ActionSource.OpenDailyMerchantTxns -> {
                val instance = Calendar.getInstance()
                // The start of the transaction's day is passed, so the list covers that day at
                // this merchant.
                instance.timeInMillis = state.txn!!.getTxnDate().time
                AppUtils.CalendarHelper.normalize(instance)
                val timeInMillis = instance.timeInMillis
                val intent = MerchantTxnListActivity.launchIntent(application, timeInMillis, -1L, state.txn!!.getPlaceNameOrPos())
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4448))
            }
            ActionSource.OpenDuplicateTxn -> {
                val duplicate = duplicateTxn
                if (duplicate != null) {
                    val intent = PFMTransactionDetailsActivity.createIntent(application, duplicate.getUUID())
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4449))
                }
            }
            ActionSource.NotDuplicate -> {
                // Both sides are cleared: this txn loses has-duplicate and duplicateTxn loses its
                // link, and with no real balance its derived balance gets the amount added for a
                // credit or subtracted for a debit.
                hasPendingChanges = true
                val transaction = state.txn!!
                if (transaction.isCredit()) {
                    val txn = state.txn
                    if (txn != null) {
                        txn.setHasDuplicateTxn(false)
                        database.updateTxnFlags(txn)
                    }
                    val duplicate = duplicateTxn
                    if (duplicate != null) {
                        duplicate.setDuplicate(false)
                        duplicate.setDuplicateOfTxnUUID(null)
                        database.updateTransaction(duplicate)
                        if (duplicate.getDerivedBalance() != null &&
                            (duplicate.getBalance() == null || duplicate.getBalance().getBalance() == 0.0)
                        ) {
                            val derivedBalance = duplicate.getDerivedBalance()
                            duplicate.setDerivedBalance(duplicate.getAmount() + derivedBalance)
                            database.updateDerivedBalance(duplicate)
                        }
                        updateState(state.copy(feedbackIcon = R.drawable.ic_accept, duplicateVisibility = 8))
                        Intent("ReloadData")
                    }
                    duplicateTxn = null
                } else {
                    val txn = state.txn
                    if (txn != null) {
                        txn.setHasDuplicateTxn(false)
                        database.updateTxnFlags(txn)
                    }
                    val duplicate = duplicateTxn
                    if (duplicate != null) {
                        duplicate.setDuplicate(false)
                        duplicate.setDuplicateOfTxnUUID(null)
                        database.updateTransaction(duplicate)
                        if (duplicate.getDerivedBalance() != null &&
                            (duplicate.getBalance() == null || duplicate.getBalance().getBalance() == 0.0)
                        ) {
                            duplicate.setDerivedBalance(duplicate.getDerivedBalance() - duplicate.getAmount())
                            database.updateDerivedBalance(duplicate)
                        }
                        updateState(state.copy(feedbackIcon = R.drawable.ic_accept, duplicateVisibility = 8))
                        Intent("ReloadData")
                    }
                    duplicateTxn = null
                }
            }
            ActionSource.CopyToClipboard -> {
                // originalParticulars is the SMS chain built while loading.
                TxnSmsRepository.copyToClipboard(application, state.originalParticulars)
                val message = application.getString(R.string.copied_to_clipboard)
                sendEffect(PFMTransactionDetailsEvent.ShowSnackbar(message))
            }
            ActionSource.UnlinkBill -> {
                val transaction = state.txn!!
                // A credit removes only its credit link and a debit only its debit link; the
                // statement stays paid while the other side is still linked.
                if (transaction.isCredit()) {
                    if (statement != null) {
                        updateState(state.copy(feedbackIcon = R.drawable.ic_accept))
                        hasPendingChanges = true
                        statement!!.setCreditTxnUUID(null)
                        if (statement!!.isPaid()) {
                            val txnUUID = statement!!.getTxnUUID()
                            if (txnUUID.isNullOrEmpty()) {
                                statement!!.setPaid(false)
                                statement!!.setMarkedAsPaidManually(false)
                            }
                        }
                        database.updateStatement(statement)
                        // Clearing the field hides the row and makes a second press do nothing.
                        statement = null
                        updateState(state.copy(billVisibility = 8))
                    }
                } else if (statement != null) {
                    updateState(state.copy(feedbackIcon = R.drawable.ic_accept))
                    hasPendingChanges = true
                    statement!!.setTxnUUID(null)
                    if (statement!!.isPaid()) {
                        val creditTxnUUID = statement!!.getCreditTxnUUID()
                        if (creditTxnUUID.isNullOrEmpty()) {
                            statement!!.setPaid(false)
                            statement!!.setMarkedAsPaidManually(false)
                        }
                    }
                    database.updateStatement(statement)
                    statement = null
                    updateState(state.copy(billVisibility = 8))
                    Intent("ReloadData")
                }
            }
            ActionSource.OpenBill -> {
                if (statement != null) {
                    val intent = Intent(application, BillReviewActivity::class.java)
                    intent.putExtra("startPoint", statement!!.getDueDate().time)
                    intent.putExtra("accountID", statement!!.getAccountId())
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4455))
                }
            }
            is ActionSource.ContactsPermissionDenied -> {
                // Both permission cases show a snackbar whose settings action runs
                // OpenAppSettings.
                val message = getApplication<Application>().getString(R.string.contacts_permission_needed)
                val action = getApplication<Application>().getString(R.string.settings)
                val onAction = OpenAppSettings(viewEvent, this)
                sendEffect(PFMTransactionDetailsEvent.ShowPermissionSnackbar(message, action, onAction))
            }
            is ActionSource.CameraPermissionDenied -> {
                val message = application.getString(R.string.camera_permission_needed)
                val action = getApplication<Application>().getString(R.string.settings)
                val onAction = OpenAppSettings(viewEvent, this)
                sendEffect(PFMTransactionDetailsEvent.ShowPermissionSnackbar(message, action, onAction))
            }
            ActionSource.OpenPlaceTxns -> {
                val instance = Calendar.getInstance()
                val transaction = state.txn
                if (transaction != null) {
                    instance.timeInMillis = transaction.getTxnDate().time
                    AppUtils.CalendarHelper.normalize(instance)
                    val intent = MerchantTxnListActivity.launchIntent(application, instance.timeInMillis, -1L, transaction.getPlaceNameOrPos())
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent))
                }
            }
            // Asks the picker for same-account transactions to mark as duplicate, credits only
            // when this is a credit; the choice returns as 4814.
            ActionSource.MarkAsDuplicate -> {
                val intent = Intent(application, SelectTxnActivity::class.java)
                intent.action = "SelectTxnForDuplicate"
                intent.putExtra("AccountName", state.txn!!.getAccountName())
                intent.putExtra("ShowOnlyCredits", state.isCredit)
                intent.putExtra("AccountID", state.txn!!.getAccountId())
                intent.putExtra("TxnUUID", state.txn!!.getUUID())
                sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(intent, 4814))
            }
            is ActionSource.UpswingAction -> {
                val upswingEvent = viewEvent.event
                // Deposit events go straight to the client.
                upswingManager.handleEvent(upswingEvent)
            }
            else -> {}
        }
    }

    /**
     * Saves the tags, category, note and expense or income flag of the shown transaction and
     * offers to apply the change to similar transactions. Returns false when a dialog or a
     * message was shown instead.
     */
    fun saveTransactionDetails(): Boolean {
        // Debits and credits take separate paths; both end by returning true only when
        // photoSaveState is not 0.
        val isCredit = viewState.txn!!.isCredit
        val context = application
        val db = database
        if (!isCredit) {
            //debit transactions
            val txn = viewState.txn!!
            var tag: String? = null
            // Selected tags are joined in order with commas and each is saved, so ["food", "trip"]
            // gives "food,trip" and no tags gives null.
            for (t in viewState.selectedTags) {
                tag = if (tag == null) t.tag else tag + "," + t.tag
                db.saveTag(t)
            }
            txn.txnTags = tag
            //Update Category and Note
            val category = viewState.debitCategory?.category
            // The category is replaced only when the state holds one that differs from the stored
            // value.
            if (category != null && TextUtils.equals(category, txn.txnCategories).not()) {

                txn.txnCategories = category
                // A category with this prefix on a transaction tied to a place or merchant queues
                // a check-in after the write.
                if (category.startsWith("walnut_")) {
                    if (TextUtils2.isNotEmpty(txn.placeId) || txn.merchantId > -1L) {
                        checkInPending = true
                    }
                }
            }
            val note = viewState.notes
            // An empty note clears the stored note; analytics and the review request fire only
            // when the note text changed.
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
            // The stored flag follows the switch. Turning a not-an-expense txn into an expense
            // also undoes a duplicate mark: a derived balance of 1000 with an amount of 250 and no
            // real balance becomes 750.
            if (txn.isNotAnExpense && viewState.isAnExpense) {
                txn.setIsExpense()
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
                            txn.derivedBalance = txn.derivedBalance!! - txn.amount
                            db.updateDerivedBalance(txn)
                        }
                    }
                }
            } else if (!txn.isNotAnExpense && !viewState.isAnExpense) {
                txn.setIsNotAnExpense()
            }
            // Written before the similar-transactions question, so this txn is saved whichever
            // answer the user gives.
            db.updateTransaction(txn)
            // Queued as unique work "CheckInMerchant" with REPLACE, so a newer request replaces a
            // pending one; it waits for a network connection, and the merchant travels as JSON
            // under "Merchant".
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
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("CheckInMerchant", ExistingWorkPolicy.REPLACE, checkInRequest)
            }
            // The similar-transactions question applies to debits of types 1, 2, 16 and 18 that
            // have a pos, and only when the category or place name differs from what was loaded.
            if ((txn.txnType == 1 || txn.txnType == 2 || txn.txnType == 16 || txn.txnType == 18) && txn.hasPos()) {
                if ((TextUtils2.isNotEmpty(category) && txnOriginalCategory != category)
                    || (TextUtils2.isNotEmpty(originalPlaceName) && TextUtils2.isNotEmpty(txn.placeName)
                            && originalPlaceName!!.lowercase(Locale.ROOT) != txn.placeName.lowercase(Locale.ROOT))
                ) {
                    //ask option for other manual corrections
                    val transactions: ArrayList<Transaction> = ArrayList()
                    // Fetches transactions of the same four types that share this pos.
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
                        " txncat : " + viewState.txn!!.txnCategories + " mTxnOriginalCategory : " + txnOriginalCategory + " category : " + viewState.debitCategory?.category
                    )
                    // Compares the category now on the txn, set by the step above, with the loaded
                    // one.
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
                    // This txn is skipped. Another is picked when its category differs from the
                    // new one, or, failing that, when the place name changed and its own place
                    // name differs.
                    for (similarSms in list) {
                        if (similarSms.uuid != txn.uuid) {
                            if (categoryChanged && similarSms.txnCategories != category) {
                                transactions.add(similarSms)
                            } else if (placeNameChanged) {
                                if (similarSms.placeName != viewState.txn!!.placeName) {
                                    transactions.add(similarSms)
                                }
                            }
                        }
                    }
                    // Builds the question: with 3 matches it starts "Found 3 below transactions at
                    // ", and with 1 match the "s" is dropped.
                    if (transactions.size >= 1) {
                        val spanStringBuilder = SpannableStringBuilder()
                        spanStringBuilder.append(
                            "Found " + transactions.size + " below transaction" +
                                    (if (transactions.size == 1) " " else "s ") + "at "
                        )
                        // Both changes highlight the place and ask about name and category; a name
                        // change alone highlights the new name; a category change alone highlights
                        // the place and the new category's name.
                        if (categoryChanged && placeNameChanged) {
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
                        // On confirm every listed transaction is updated; either answer closes the
                        // screen with ReloadData, so false is returned to keep the caller from
                        // closing it too.
                        val onConfirm = {
                            updateSimilarDebitTransactions(transactions, categoryChanged, category, placeNameChanged, txn)
                        }
                        val onCancel = { onSimilarTransactionsSkipped() }
                        sendEvent(
                            PFMTransactionDetailsEvent.ShowSimilarDebitTxns(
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
            // photoSaveState 0 is the value saveTransactionPhoto holds while writing; the save is
            // refused with a toast until it becomes 1.
            if (viewState.photoSaveState != 0) {
                return true
            }
            val message = context.getString(R.string.please_wait_saving_photo)
            sendEvent(PFMTransactionDetailsEvent.ShowToast(message))
            return false
        }
        // Credit path: tags are joined and saved the same way.
        var tag: String? = null
        for (t in viewState.selectedTags) {
            tag = if (tag == null) t.tag else tag + "," + t.tag
            db.saveTag(t)
        }
        viewState.txn!!.txnTags = tag
        // The category line below copies the state's choice without comparing, so a null choice
        // stores null.
        val walnutDb = WalnutDatabase.getInstance(context)
        //Update Category and Note
        viewState.txn!!.txnCategories = viewState.creditCategory?.category

        // A credit without a pos takes its category's display name as pos.
        if (!viewState.txn!!.hasPos()) {
            viewState.txn!!.pos = viewState.creditCategory?.categoryName
        }
        val note = viewState.notes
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
        // Switching a duplicate to income undoes the duplicate and adds the amount back to the
        // derived balance, 1000 plus 250 giving 1250.
        if (!viewState.txn!!.isAnIncome && viewState.isAnIncome) {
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
                            txn.derivedBalance = txn.amount + txn.derivedBalance!!
                            walnutDb.updateDerivedBalance(txn)
                        }
                    }
                }
            }
            viewState.txn!!.setIsAnIncome()
        } else if (viewState.txn!!.isAnIncome && !viewState.isAnIncome) {
            viewState.txn!!.setIsNotAnIncome()
        }
        walnutDb.updateTransaction(viewState.txn!!)
        // Credits with a pos ask about similar ones when the category, place name or pos differs
        // from what was loaded.
        if (viewState.txn!!.hasPos()) {
            if ((viewState.creditCategory != null && txnOriginalCategory != viewState.creditCategory?.category)
                || (TextUtils2.isNotEmpty(originalPlaceName) && TextUtils2.isNotEmpty(viewState.txn!!.placeName)
                        && originalPlaceName!!.lowercase(Locale.ROOT) != viewState.txn!!.placeName.lowercase(Locale.ROOT))
                || (TextUtils2.isNotEmpty(originalPos) && TextUtils2.isNotEmpty(viewState.txn!!.pos)
                        && originalPos!!.lowercase(Locale.ROOT) != viewState.txn!!.pos.lowercase(Locale.ROOT))
            ) {
                // A changed category records 8 as the categorised-by value and is tracked.
                if (viewState.creditCategory != null && txnOriginalCategory != viewState.creditCategory?.category) {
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
                    viewState.creditCategory!!.category,
                    originalPlaceName,
                    viewState.txn!!.placeName,
                    viewState.txn!!.number,
                    viewState.txn!!.body,
                    context
                )
                //ask option for other manual corrections
                val transactions: ArrayList<Transaction> = ArrayList()
                // Similar credits are those of type 17 sharing this pos.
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
                    " txncat : " + viewState.txn!!.txnCategories + " mTxnOriginalCategory : " + txnOriginalCategory + " category : " + viewState.creditCategory?.category
                )
                val catChanged = TextUtils2.isNotEmpty(viewState.txn!!.txnCategories) &&
                        viewState.txn!!.txnCategories != txnOriginalCategory
                // A pos change also counts as a name change here.
                var posNameChanged = TextUtils2.isNotEmpty(viewState.txn!!.placeName) &&
                        TextUtils2.isNotEmpty(originalPlaceName) &&
                        originalPlaceName!!.lowercase(Locale.ROOT) != viewState.txn!!.placeName.lowercase(Locale.ROOT)
                if (TextUtils2.isNotEmpty(originalPos) && TextUtils2.isNotEmpty(viewState.txn!!.pos)) {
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
                // Picks those whose category differs from the new one, or else, on a name change,
                // those whose place name or pos differs.
                for (similarSms in list) {
                    if (similarSms.uuid != viewState.txn!!.uuid) {
                        if (catChanged && similarSms.txnCategories != viewState.creditCategory?.category) {
                            transactions.add(similarSms)
                        } else if (posNameChanged) {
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
                    // The highlighted text is the uppercased pos, or the new place name when only
                    // the name changed.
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
                                viewState.creditCategory?.category!!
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
                    // Unlike the debit question, the confirm callback receives only the
                    // transactions the user picked.
                    val onConfirm = { selectedTransactions: List<Transaction> ->
                        updateCategoryOfTransactions(catChanged, posNameChanged, walnutDb, selectedTransactions)
                    }
                    val onCancel = { onSimilarTransactionsSkipped() }
                    sendEvent(
                        PFMTransactionDetailsEvent.ShowSimilarCreditTxns(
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
        // Same photo check as the debit path.
        if (viewState.photoSaveState == 0) {
            val message = context.getString(R.string.please_wait_saving_photo)
            sendEvent(PFMTransactionDetailsEvent.ShowToast(message))
            return false
        } else {
            return true
        }
    }

    /**
     * Puts every stored tag in availableTags and keeps in selectedTags the stored tags found in
     * selectedList, in database order; a selected tag that is not stored is dropped.
     */
    fun filterTags(selectedList: List<Tag>) {
        val unselectedList = database.getAllTags()
        val selectedTags = database.getAllTags().toMutableList()
        val iterator = unselectedList.iterator()
        while (iterator.hasNext()) {
            val tag = iterator.next()
            if (!selectedList.contains(tag)) {
                selectedTags.remove(tag)
            }
        }
        updateState(
            currentState.copy(
                availableTags = unselectedList,
                selectedTags = selectedTags
            )
        )
        hasPendingChanges = true
    }


    fun addTag() {
        val analytics = AnalyticsTracker.getInstance(application)
        analytics.track(SplitEvent.TagAdded)
        // Creates a new stored tag and puts it first in both lists.
        var tag = database.createTag(null)
        val selectedTags = currentState.availableTags.toMutableList()
        // The state's own selectedTags list is added to directly and then passed on as it is.
        currentState.selectedTags.add(index = 0, element = tag)
        selectedTags.add(index = 0, element = tag)
        // The tags action shows only when more than 7 tags are available, and is INVISIBLE
        // otherwise.
        updateState(
            currentState.copy(
                availableTags = selectedTags,
                selectedTags = currentState.selectedTags,
                tagsActionIcon = R.drawable.ic_accept,
                tagsActionVisibility = if (selectedTags.size > 7) View.VISIBLE else View.INVISIBLE
            )
        )
    }


    /**
     * Deletes the tag from the database by name and removes it from both lists; hasPendingChanges
     * makes the next save rewrite the tag string.
     */
    fun removeTag(tag: Tag) {
        hasPendingChanges = true
        database.deleteTag(tag.tag)
        // Matched by tag string, so another instance with the same name is removed as well.
        var latesttag = currentState.selectedTags.find { it.tag == tag.tag }
        if (latesttag != null)
            currentState.selectedTags.remove(latesttag)
        val selectedTags = currentState.availableTags.toMutableList()
        selectedTags.remove(tag)
        updateState(
            currentState.copy(
                availableTags = selectedTags,
                selectedTags = currentState.selectedTags,
                tagsActionIcon = R.drawable.ic_accept,
                tagsActionVisibility = if (selectedTags.size > 7) View.VISIBLE else View.INVISIBLE
            )
        )
        val recurringIntent = Intent("ReloadData")
    }


    /**
     * Draws a picture of the visit count at this merchant and sends it with share text.
     */
    fun shareVisitImage() {
        // The place name wins over pos; one of them must be set.
        val name = if (currentState.txn!!.placeName != null) {
            currentState.txn!!.placeName
        } else
            currentState.txn!!.pos

        val visits = visitCount

        val maxVisits = 5
        val averageVisits = 10

        // Up to 5 visits gets the top-five text, with 1 reading "1st visit"; 6 to 10 gets the
        // average text; above 10 the many text. So 7 visits gives the average message and, below,
        // the heart.
        val shareText = if (visits <= maxVisits) {
            if (visits == 1)
                application.resources.getString(
                    UtilityR.string.top_five_visits_message,
                    "1st visit",
                    name!!.uppercase(Locale.getDefault())
                )
            else
                application.resources.getString(
                    UtilityR.string.top_five_visits_message,
                    "$visits visits",
                    name!!.uppercase(Locale.getDefault())
                )
        } else if (visits <= averageVisits) {
            application.resources.getString(
                UtilityR.string.average_visits_message,
                visits,
                name!!.uppercase(Locale.getDefault())
            )
        } else {
            application.resources.getString(
                UtilityR.string.many_visits_message,
                visits,
                name!!.uppercase(Locale.getDefault())
            )
        }

        val dialogTitle = application.getString(R.string.checking_title)
        val tweetText = shareText

        // Inflated without a parent, only to be drawn into a bitmap.
        val layout =
            LayoutInflater.from(application).inflate(ResourceR.layout.nth_visit_share_image_layout, null, false)

        // A missing view fails with the resource name of its id.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(id))

        val visitCountText = layout.findViewById<TextView>(ResourceR.id.NVSILVisitCount)
            ?: throw missingView(ResourceR.id.NVSILVisitCount)
        val crown = layout.findViewById<ImageView>(ResourceR.id.NVSILVisitCrown)
            ?: throw missingView(ResourceR.id.NVSILVisitCrown)
        // Looked up only to check that the view exists.
        layout.findViewById<TextView>(ResourceR.id.NVSILVisitDate)
            ?: throw missingView(ResourceR.id.NVSILVisitDate)
        val placeText = layout.findViewById<TextView>(ResourceR.id.NVSILVisitPlace)
            ?: throw missingView(ResourceR.id.NVSILVisitPlace)
        val visitsText = layout.findViewById<TextView>(ResourceR.id.NVSILVisits)
            ?: throw missingView(ResourceR.id.NVSILVisits)
        // The layout's root has to be a FrameLayout.
        val rootLayout = layout as FrameLayout

        visitsText.text = application.resources.getQuantityString(
            ResourceR.plurals.visits,
            visits, visits
        )

        // Icons follow the same bands: 1 medal, 2 to 5 (and 0) star, 6 to 10 heart, above 10
        // crown.
        if (visits == 1) {
            crown.setImageResource(ResourceR.drawable.medal)
        } else if (visits <= maxVisits) {
            crown.setImageResource(ResourceR.drawable.star)
        } else if (visits <= averageVisits) {
            crown.setImageResource(ResourceR.drawable.heart)
        } else {
            crown.setImageResource(ResourceR.drawable.crown)
        }
        visitCountText.text = visits.toString() + ""
        placeText.text = "at " + name!!.uppercase(Locale.getDefault())

        // Create a bitmap and share
        val bitmap: Bitmap = WalnutResourceFactory.loadBitmapFromView(application, rootLayout)
        val visitShareCallback = ShareVisitCallback(this)
        // The same text fills all three share text slots.
        sendEffect(PFMTransactionDetailsEvent.ShareVisitImage(
            dialogTitle,
            bitmap,
            tweetText,
            tweetText,
            tweetText,
            visitShareCallback))
    }


    /**
     * Checks that the transaction's photo exists and lies inside the app's external files dir,
     * copying it in when needed, and decides whether the photo or a hidden-photo notice shows.
     */
    fun updateTxnPhoto() {
        val cachedPhotoPath = currentState.txn!!.txnPhoto
        if (cachedPhotoPath != null && File(cachedPhotoPath).exists()) {
            val externalDir = application.getExternalFilesDir(null)
            // A photo outside that dir is copied in; on success the new path goes on the txn and
            // hasPendingChanges is set, so the move is saved.
            if (cachedPhotoPath.startsWith(
                    externalDir!!.absolutePath,
                    false
                ).not()
            ) {
                val photoPath = TextUtils2.copyImageFromUri(
                    logTag,
                    application,
                    Uri.fromFile(File(cachedPhotoPath))
                )
                // When the copy fails, a server copy with backup enabled shows the hidden notice
                // and keeps the path; otherwise the path is dropped.
                if (!TextUtils2.isNotEmpty(photoPath)) {
                    if (currentState.txn!!.txnPhotoServerPath != null) {
                        if (prefs.getBoolean("Pref-Backup-Restore", true)) {
                            updateState(
                                currentState.copy(
                                    photoAvailable = false,
                                    photoHiddenVisibility = View.VISIBLE
                                )
                            )
                            return
                        }
                    }
                    currentState.txn!!.txnPhoto = null
                    updateState(
                        currentState.copy(
                            photoAvailable = false,
                            photoHiddenVisibility = View.GONE
                        )
                    )
                    hasPendingChanges = true
                    return
                }
                updateState(
                    currentState.copy(
                        txn = currentState.txn!!.apply {
                            txnPhoto = photoPath
                        },
                        photoAvailable = true
                    )
                )
                hasPendingChanges = true
            }
            // Reached when the photo is already inside the dir or was copied in.
            updateState(
                currentState.copy(
                    photoAvailable = true,
                    photoHiddenVisibility = View.GONE
                )
            )
        } else {
            // Missing file: with a server path and backup on, the hidden notice shows; otherwise
            // the path is cleared and marked for saving.
            if (currentState.txn!!.txnPhotoServerPath != null) {
                if (prefs.getBoolean("Pref-Backup-Restore", true)) {
                    updateState(
                        currentState.copy(
                            photoAvailable = false,
                            photoHiddenVisibility = View.VISIBLE
                        )
                    )
                    return
                }
            }
            currentState.txn!!.txnPhoto = null
            updateState(
                currentState.copy(
                    photoAvailable = false,
                    photoHiddenVisibility = View.GONE
                )
            )
            hasPendingChanges = true
        }
    }

    /** Stops listening for the update broadcasts registered when the view model was made. */
    override fun onCleared() {
        super.onCleared()
        analytics.unregisterReceiver(uiEventHandler)
    }


    /**
     * Applies a credit edit of name, amount and date, writing it at once; oldAmount is the amount
     * as typed.
     */
    fun updatePlaceAndAmount(pos: String, oldAmount: Double, date: Calendar, rate: Double) {
        var oldAmount = oldAmount
        val txn: Transaction? = currentState().txn
        if (txn != null) {
            // The old name is kept as alternate: pos when the place name differs from it, else the
            // place name.
            if (txn.placeName != txn.pos) {
                txn.placeAlternateName = txn.pos
            } else {
                txn.placeAlternateName = txn.placeName
            }
            txn.placeName = pos

            val decimalFormat = DecimalFormat("0.00")
            var newCurrencyAmount = ""
            // The typed amount counts as foreign when the txn is foreign or a rate other than 1.0
            // is given: it becomes currencyAmount and the stored amount is converted, so 10.0 at
            // 83.5 stores 835.0 and shows the symbol with "10.00".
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
            // hasPendingChanges is set and the row written before the state update, so the screen never
            // shows values that were not persisted.
            hasPendingChanges = true
            database.updateTransaction(txn)

            setState(
                currentState().copy(
                    feedbackIcon = R.drawable.ic_accept,
                    txnCategory = AppUtils.toCamelCase(pos) ?: "",
                    txnAmount = TextUtils2.trimDecimalPoint(
                        NumberFormatUtils.getAmountFormat(application).format(txn.amount)
                    ),
                    txnDate = AppUtils.CalendarHelper.getTxnFormattedDate(calendar),
                    txnCurrencyName = newCurrencyAmount
                )
            )
        }
    }



    /**
     * Debit version of updatePlaceAndAmount; the caller passes isAmountChanged as
     * updateConversionRate.
     */
    fun updatePlaceAndAmountWithRate(
        updateConversionRate: Boolean,
        pos: String,
        oldAmount: Double,
        date: Calendar,
        rate: Double
    ) {
        var oldAmount = oldAmount
        val txn = currentState().txn
        if (txn != null) {

            // The alternate name is the previous place name, or pos when there was none.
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
            // A refund-linked debit (refundLinkedBy other than 0, 5 or 6) shows its amount after
            // refund.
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

            // Adds a conversion rate row for the currency symbol and logs ConversionRateUpdated,
            // only when the amount changed.
            if (updateConversionRate) {
                AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvent.ConversionRateUpdated)
                val apiPfmMConversionRate = ApiPfmMConversionRate()
                apiPfmMConversionRate.rate = rate
                apiPfmMConversionRate.currency = txn.currencySymbol
                database.insertConversionRate(apiPfmMConversionRate)

            }
            hasPendingChanges = true
            database.updateTransaction(txn)

            setState(
                currentState().copy(
                    feedbackIcon = R.drawable.ic_accept,
                    txnCategory = formatPlaceName(txn) ?: "",
                    txnAmount = newAmountString,
                    txnDate = AppUtils.CalendarHelper.getTxnFormattedDate(calendar),
                    txnCurrencyName = newCurrencyAmount
                )
            )
        }
    }


    /**
     * Re-derives the refund rows after a link or unlink without a full reload.
     */
    fun refreshRefundSummary() {
        val txn = currentState().txn!!
        if (txn.isCredit) {
            var linkedDebitTxn: Transaction? = null
            // A credit shows only its first refund link.
            if (currentState().txn!!.refundLinkedTxnDetails != null
                && currentState().txn!!.refundLinkedTxnDetails.size > 0
            ) {
                linkedDebitTxn = database.getTransactionByUUID(
                    (currentState().txn!!.refundLinkedTxnDetails[0] as Transaction.RefundTxnDetail).txnUUID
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
                // The title prefix follows the credit's category: reward, reimbursement, else
                // refund.
                if (currentState().txn!!.txnCategories == "walnut_rewards") {
                    title = "Reward for " + AppUtils.toCamelCase(txn1.placeNameOrPos)
                } else if (currentState().txn!!.txnCategories == "walnut_reimbursement") {
                    title =
                        "Reimbursement for " + AppUtils.toCamelCase(txn1.placeNameOrPos)
                } else {
                    title = "Refund for " + AppUtils.toCamelCase(txn1.placeNameOrPos)
                }
            }

            // The report-missing-passbook row shows for refund, reimbursement and rewards credits
            // that have no linked debit.
            val addRefundDetailsVisible = if (
                linkedDebitTxn == null &&
                ((currentState().txn!!.txnCategories == "walnut_refund") ||
                        (currentState().txn!!.txnCategories == "walnut_rewards") ||
                        (currentState().txn!!.txnCategories == "walnut_reimbursement"))
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

            val actions = buildActions(this@PFMTransactionDetailsVM, txn, addRefundDetailsVisible)

            setState(
                currentState().copy(
                    feedbackIcon = R.drawable.ic_accept,
                    refundTxnVisibility = if (linkedDebitTxn != null) View.VISIBLE else View.GONE,
                    linkedTxnTitle = title ?: "",
                    totalRefundText = amountString,
                    reportMissingPassbookVisibility = addRefundDetailsVisible,
                    possibleActions = actions
                )
            )

            val intent = Intent("ReloadData")
            // A credit's refund change is marked pending; the debit path does not set the flag.
            hasPendingChanges = true
        } else {
            // Debit: amount after refund when refund-linked, else the full amount.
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
                    val count = txn.refundLinkedTxnDetails.size
                    rateText =
                        application.resources.getQuantityString(
                            R.plurals.refund_linked_transaction,
                            count,
                            count
                        )
                    // An amount of 1000 with 700 left after refund gives texts for 1000 and a
                    // refunded 300, with the linked count in plural form.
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
                    feedbackIcon = R.drawable.ic_accept,
                    txnAmount = amountString,
                    refundTxnsTextVisibility = refundExpenseVisible,
                    refundTxnRefList = rateText,
                    refundTxnDetailsText = expenseText
                )
            )

            val intent = Intent("ReloadData")
        }
    }


    /**
     * Counts past visits at this merchant for the badge and the share picture.
     */
    fun countSimilarExpenses(txn: Transaction) {
        val repository = TransactionRepository2.getInstance(application)

        // Up to 1024 expense-type transactions, matched by place name when set, otherwise by pos.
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


        // visitCount is reset only when something was found; an empty result keeps the previous
        // count.
        if (allTxns.size >= 1) {
            visitCount = 0
            firstTxnDate = allTxns.get(0).txnDate.time
            for (aTxn in allTxns) {
                // Duplicates and non-positive amounts are skipped.
                if (!aTxn.isDuplicate && aTxn.amount > 0.0) {
                    if (firstTxnDate == 0L) {
                        firstTxnDate = aTxn.txnDate.time
                    }
                    // A visit counts for merchant-card types that are expenses in expense accounts
                    // and have a pos, a merchant flag, type 7 or 14, or a place name other than
                    // this pos; type 18 also needs a merchant flag or such a place name.
                    if (Transaction.isMerchantCardType(aTxn.txnType)
                        && aTxn.isAnExpense && aTxn.isExpenseAccount
                        && (aTxn.hasPos() || aTxn.isMerchantTxn || aTxn.isPosMerchantTxn
                                || aTxn.txnType == 7 || aTxn.txnType == 14
                                || (!aTxn.hasPos()
                                && !TextUtils.isEmpty(aTxn.placeName)
                                && !aTxn.placeName.equals(txn.pos, true)))
                        && (aTxn.txnType != 18
                                || aTxn.isPosMerchantTxn || aTxn.isMerchantTxn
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


    /**
     * Opens the account's transaction list for its current bill cycle when it is type 3, else for
     * the current month.
     */
    fun showAccountBillCycle(account: Account?) {
        if (account != null) {
            val accountFullName = account.displayFullName
            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            if (account.type == 3) {
                val accName = account.name + "-" + account.pan
                // The bill-cycle day lives in preferences under the name and PAN joined by "-",
                // with 1 as default.
                val billCycleDay = prefs.pfmRead(accName, 1)
                account.billCycleDay = billCycleDay
                // Before the cycle day the window runs from that day last month to the day before
                // it this month; from it on, from that day this month to the day before it next
                // month. With day 15, 10 March gives 15 Feb to 14 Mar and 20 March gives 15 Mar to
                // 14 Apr.
                if (cal1.get(Calendar.DATE) < account.billCycleDay) {
                    cal1.set(Calendar.DATE, account.billCycleDay)
                    cal1.add(Calendar.DATE, -1)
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
                // Filter text such as "15 Feb - 14 Mar", with month names in English.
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

                // The window's start is passed with -1 as end, and the list returns as 4448.
                sendEffect(
                    PFMTransactionDetailsEvent.StartActivityEffect(
                        TxnListActivity.launchIntent(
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
                // Other account types list from the start of the current month.
                AppUtils.CalendarHelper.setStartOfMonth(cal2)
                val billCycleFilter =
                    cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)

                sendEffect(
                    PFMTransactionDetailsEvent.StartActivityEffect(
                        TxnListActivity.launchIntent(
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

    /**
     * Both names need text and are compared trimmed and case-insensitively.
     */
    fun isPlaceNameSameAsAlternate(): Boolean {
        return TextUtils2.hasText(currentState.txn!!.placeName) &&
            TextUtils2.hasText(currentState.txn!!.placeAlternateName) &&
            (currentState.txn!!.placeName.trim().equals(currentState.txn!!.placeAlternateName.trim(), ignoreCase = true))
    }


    /**
     * Compared case-insensitively but not trimmed, unlike isPlaceNameSameAsAlternate.
     */
    fun isPosSameAsPlaceName(): Boolean {
        return TextUtils2.hasText(currentState.txn!!.pos) &&
            TextUtils2.hasText(currentState.txn!!.placeName) &&
            currentState.txn!!.pos.equals(currentState.txn!!.placeName, ignoreCase = true)
    }


    /**
     * Credits show the amount; debits show the amount after refund unless refundLinkedBy is 0, 5
     * or 6.
     */
    fun formatAmount(txn: Transaction): String {
        var amount: Double

        if (txn.isCredit) {
            amount = txn.amount
        } else {
            amount =
                if (txn.refundLinkedBy == 0
                    || txn.refundLinkedBy == 5
                    || txn.refundLinkedBy == 6
                ) {
                    txn.amount
                } else {
                    txn.amountAfterRefund
                }
        }

        val nf = NumberFormatUtils.getCurrencyFormat(application)

        return TextUtils2.cleanAmount(nf.format(amount))
    }


    /**
     * Prepares the camera intent with an output file shared through the FileProvider; without a
     * file the camera still starts, with no EXTRA_OUTPUT.
     */
    fun launchCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val mPhotoFilePair = TextUtils2.photoFileFor(application, logTag, null)
        mPhotoFile = if (mPhotoFilePair != null) mPhotoFilePair.second else null
        // photoFile is what the 4508 result falls back on.
        photoFile = mPhotoFile
        if (mPhotoFile != null) {
            val photoUri = FileProvider.getUriForFile(application, application.packageName + ".fileprovider", mPhotoFile!!)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }
        val events: PFMTransactionDetailsEvent

        var hasCameraIntent = false
        val cameraIntentList = application.packageManager
            .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
        // With no camera app a toast shows instead.
        if (cameraIntentList.size > 0) {
            hasCameraIntent = true
        }
        if (hasCameraIntent) {
            var permissionGranted = false
            if (ContextCompat.checkSelfPermission(application, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) {
                permissionGranted = true
            }
            // Without the permission the view asks for it, then the callback starts the camera.
            if (!permissionGranted) {
                events = PFMTransactionDetailsEvent.RequestCameraPermission {
                    sendEffect(PFMTransactionDetailsEvent.StartActivityEffect(cameraIntent, 4508))
                }
            } else {
                events = PFMTransactionDetailsEvent.StartActivityEffect(cameraIntent, 4508)
            }
        } else {
            events = PFMTransactionDetailsEvent.ShowToast("No Activity found")
        }
        sendEffect(events)
    }



    fun launchGallery() {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "image/*"

        val galleryIntentList = application.packageManager
            .queryIntentActivities(galleryIntent, PackageManager.MATCH_DEFAULT_ONLY)
        val events = if (galleryIntentList.size > 0) {
                PFMTransactionDetailsEvent.StartActivityEffect(galleryIntent, 4508)
            } else {
                PFMTransactionDetailsEvent.ShowToast("No Activity found")
            }
        sendEffect(events)
    }


    /**
     * Applies a credit category from the chooser to the state; the transaction itself takes it on
     * save.
     */
    fun applyCreditCategory(categoryInfo: CreditCategoryInfo) {
        val state = currentState
        // The report row shows for refund, reimbursement or rewards categories while no debit is
        // linked.
        val skipRemove = if (linkedDebitTxn == null &&
            (categoryInfo.category == "walnut_refund" ||
                categoryInfo.category == "walnut_reimbursement" ||
                categoryInfo.category == "walnut_rewards")) View.VISIBLE else View.GONE

        val actions = buildActions(this, state.txn, skipRemove)

        updateState(currentState.copy(
            creditCategory = categoryInfo,
            categoryBanner = CreditCategoryInfo.getCategoryBanner(categoryInfo),
            isAnIncome = categoryInfo.isIncome,
            reportMissingPassbookVisibility = skipRemove,
            possibleActions = actions
        ))

        if (currentState.txn != null) {
            // Only a real change from the stored category sets pending.
            if (categoryInfo.category != currentState.txn!!.txnCategories) {
                updateState(currentState.copy(
                    feedbackIcon = R.drawable.ic_accept
                ))
                hasPendingChanges = true
            }

            // A credit without a pos gets the category name as pos now, and the title is refreshed
            // from it.
            if (!currentState.txn!!.hasPos()) {
                currentState.txn!!.pos = categoryInfo.categoryName
                val placeState = currentState
                val place = formatPlaceName(currentState.txn!!)
                updateState(placeState.copy(
                    txnCategory = place ?: ""
                ))
            }
        }

    }


    /**
     * After a credit category edit: when it is the one shown, the display falls back to the
     * default credit category; then replaceCreditCategory runs with that default and the edited
     * info goes to preferences.
     */
    fun saveCreditCategory(categoryInfo: CreditCategoryInfo) {
        if (categoryInfo.category == currentState.creditCategory?.category) {
            val creditInfo = CreditCategoryRepository.getCategoryInfo(application, "walnut_credit")
            updateState(currentState.copy(
                creditCategory = creditInfo,
                categoryBanner = CreditCategoryInfo.getCategoryBanner(creditInfo)
            ))
        }

        database.replaceCreditCategory(categoryInfo.category, "walnut_credit")
        CreditCategoryRepository.updateCreditCategoryToPref(application, categoryInfo)

        hasPendingChanges = true
    }


    /**
     * Debit counterpart of applyCreditCategory, with no income or pos handling.
     */
    fun applyDebitCategory(categoryInfo: DebitCategoryInfo) {
        updateState(currentState.copy(
            categoryBanner = DebitCategoryInfo.getCategoryBanner(categoryInfo),
            debitCategory = categoryInfo
        ))

        if (currentState.txn != null) {
            if (categoryInfo.category != currentState.txn!!.txnCategories) {
                updateState(currentState.copy(
                    feedbackIcon = R.drawable.ic_accept
                ))
                hasPendingChanges = true
            }
        }

    }


    /**
     * Removes a debit category: the transaction shows "other" if it used it, the category leaves
     * the map and preferences, and replaceDebitCategory runs with "other".
     */
    fun removeDebitCategory(categoryInfo: DebitCategoryInfo) {
        if (categoryInfo.category == currentState.debitCategory?.category) {
            currentState.txn!!.txnCategories = "other"
            val debitInfo: DebitCategoryInfo = DebitCategoryRepository.getCategoryInfo(application, currentState.txn!!.txnCategories)
            updateState(currentState.copy(
                categoryBanner = DebitCategoryInfo.getCategoryBanner(debitInfo),
                debitCategory = debitInfo
            ))
        }
        // Things to remove the category and change it to other
        val categoryMap = DebitCategoryRepository.getInstance().getCategoryMap(application)

        categoryMap.remove(categoryInfo.category)
        DebitCategoryRepository.getInstance().saveCategoryMap(application, categoryMap)
        AnalyticsTracker.getInstance(application).track(
            AnalyticsEvent.CategoryRemoved(true)
        )

        database.replaceDebitCategory(categoryInfo.category, "other")
        DebitCategoryRepository.removeCategory(application, categoryInfo.category)

        hasPendingChanges = true
    }


    /**
     * Starts a merchant search for the transaction's pos, holding the shared MerchantSearch lock.
     */
    fun fetchTransactionInfo(txn: Transaction, forceRefresh: Boolean) {
        synchronized(MerchantSearch.lock) {
            // Needs a pos, a pos that is not only digits when forcing, and no earlier search from
            // this view model: pos "123456" with forceRefresh true is skipped, pos "CAFE" is
            // searched.
            if (txn.hasPos() &&
                (!TextUtils.isDigitsOnly(txn.pos) || !forceRefresh) &&
                canFetchMerchantInfo
            ) {
                val key = application.getString(R.string.key_google_places)
                updateState(currentState.copy(
                    progressVisibility = View.VISIBLE
                ))
                val mMerchantSearch = MerchantSearch(txn, merchantSearchListener)
                mMerchantSearch.apiKey = key
                mMerchantSearch.forceRefresh = forceRefresh
                mMerchantSearch.execute(application)
                // Cleared after starting, so later calls only hide the progress bar.
                canFetchMerchantInfo = false
            } else {
                updateState(currentState.copy(
                    progressVisibility = View.GONE
                ))
            }
        }
    }


    /**
     * Fetches the server copy of the photo into a local file; PhotoUploadCallback receives the
     * outcome.
     */
    fun uploadPhoto() {
        if (!photoUploadStarted) {
            photoUploadStarted = true
            updateState(currentState.copy(
                photoProgressVisibility = View.VISIBLE
            ))

            val serverPath = currentState.txn!!.txnPhotoServerPath
            val uuid = currentState.txn!!.uuid
            // photoFileFor has to return a file here.
            val photoFilePair = TextUtils2.photoFileFor(application, logTag, currentState.txn!!.txnPhotoServerPath)
            val photoFile = photoFilePair!!.second
            val callback = PhotoUploadCallback(this)
            ImageApi.downloadImageAsync(serverPath, uuid, photoFile.path, callback)
        }
    }


    /**
     * Reads the transaction by UUID and builds the whole screen state; a missing one closes the
     * screen.
     */
    fun loadTransaction(txnNumber: String?, launchedFrom: String?) {
        val t = database.getTransaction(txnNumber)
        if (t != null) {
            // State gets the txn first because buildActions defaults and updateTxnPhoto read it
            // from state.
            setState(
                currentState().copy(
                    txn = t,
                    isCredit = t.isCredit,
                )
            )

            // The view gets the row id and SMS body as soon as the txn is found.
            sendEvent(PFMTransactionDetailsEvent.TxnLoaded(t._id.toInt(), t.body))

            if (!t.isCredit) {
                // The visit count is needed before the badge is chosen below.
                countSimilarExpenses(t)
            }

            // Snapshots that saveTransactionDetails compares against.
            txnOriginalCategory = t.txnCategories ?: ""
            originalPlaceName = t.placeName
            originalPos = t.pos

            val txnCategoryName: CharSequence = formatPlaceName(t) ?: ""
            val txnTime = AppUtils.CalendarHelper.getFormattedDate(
                Calendar.getInstance().also { it.time = t.txnDate })
            val txnAmount = formatAmount(t)
            var currencyAmount: String? = null
            if (t.isForeignCurrencyTxn && TextUtils2.isNotEmpty(t.currencySymbol)) {
                val decimalFormat: NumberFormat = DecimalFormat("0.00")
                currencyAmount = t.currencySymbol + " " + decimalFormat.format(t.currencyAmount)
            }

            // The first category of a credit decides its category info
            val creditCategoryInfo: CreditCategoryInfo? =
                if (t.isCredit && TextUtils2.isNotEmpty(t.txnCategories)) {
                    // Categories "a,b" give "a".
                    val keyCat = Regex(",").split(t.txnCategories)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    CreditCategoryRepository.getCategoryInfo(application, keyCat)
                } else null
            val newCreditCategoryInfo: CreditCategoryInfo? =
                if (t.isCredit) CreditCategoryInfo.newInstanceNewCategory(application) else null

            var showAtmView = false
            var categoryDetails: DebitCategoryInfo? = null
            if (!t.isCredit) {
                // For these debit types the last category that is not the online one decides the
                // banner; an uncategorised one, outside type 7, starts the merchant search unless
                // opened from a new reminder.
                if (t.txnType == 1 || t.txnType == 2 || t.txnType == 7 || t.txnType == 4 || t.txnType == 5
                    || t.txnType == 9 || t.txnType == 6 || t.txnType == 10 || t.txnType == 13
                    || t.txnType == 14 || t.txnType == 16 || t.txnType == 18
                ) {
                    val categories = t.txnCategories
                    if (categories != null && categories.isNotEmpty()) {
                        for (cat in Regex(",").split(categories).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                            if (application.getString(R.string.cat_online) != cat) {
                                categoryDetails = DebitCategoryRepository.getCategoryInfo(application, cat)
                                if (cat == application.getString(R.string.cat_uncategorised) && t.txnType != 7) {
                                    if (launchedFrom == "NewReminder") initialized = true
                                    else fetchTransactionInfo(t, initialized)
                                }
                            }
                        }
                    }
                } else if (t.txnType == 3 || t.txnType == 15) {
                    // Types 3 and 15 use the ATM banner.
                    showAtmView = true
                }
            }

            val newDebitCategoryInfo: DebitCategoryInfo? =
                if (!t.isCredit) DebitCategoryInfo.newInstanceNewCategory(application) else null

            var categoryBadgeVisibility: Int
            var reminderInfoIconResId: Int
            var reminderInfoText: String
            if (!t.isCredit) {
                // The badge needs a pos or merchant and a positive amount.
                categoryBadgeVisibility =
                    if ((!t.hasPos() && !t.isMerchantTxn) || !(t.amount > 0.0)) View.GONE else View.VISIBLE
                // No badge when the transaction's account is of type 7
                if (categoryBadgeVisibility == View.VISIBLE && t.txnType == 7) {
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
                    val count = visitCount
                    // Count 1 gives medal, up to 5 star, above 10 crown, 6 to 10 heart; 8 visits
                    // gives heart with the count text for 8.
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
            // Display name "abc" with PAN "1234" gives "ABC 1234"; a PAN of "unknown" or
            // "messages" is left off.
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

            // Non-expense accounts show the notice.
            val (expenseMessageText, expenseVisibility) = if (!t.isExpenseAccount) {
                Pair(application.getString(R.string.account_not_expense_msg), View.VISIBLE)
            } else Pair("", View.GONE)

            var incomeText = application.getString(R.string.income)
            var expenseText = application.getString(R.string.expense)

            var incomeIgnoreText: String? = null
            var expenseIgnoreText: String? = null
            // Duplicates show the duplicate title and no sub text.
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
            // Only a non-duplicate looks for its duplicate: first one pointing at it, then credits
            // search for a match; debits of types 14 and 7 skip that search.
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
                // Credits only; a debit keeps whatever linkedDebitTxn held.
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
                    NumberFormatUtils.getNumberFormat(application).format(refundDebitTxn.amount)
                )
                Calendar.getInstance().time = refundDebitTxn.txnDate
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
            // Refund-linked debits show the refunded amount.
            if (!t.isCredit && t.refundLinkedBy != 0 && t.refundLinkedBy != 5 && t.refundLinkedBy != 6) {
                refundTxnDetailsText = application.getString(
                    R.string.refund_amount,
                    TextUtils2.formatAmountText(NumberFormatUtils.getNumberFormat(application).format(t.amount)),
                    TextUtils2.formatAmountText(
                        NumberFormatUtils.getNumberFormat(application).format(
                            t.amount - t.amountAfterRefund
                        )
                    )
                )
                val detailsCount = t.refundLinkedTxnDetails.size
                refundTxnRefList = application.resources.getQuantityString(
                    R.plurals.refund_linked_transaction,
                    detailsCount,
                    detailsCount,
                    NumberFormatUtils.getNumberFormat(application).format(
                        t.amount - t.amountAfterRefund
                    )
                )
                refundTxnsTextVisibility = View.VISIBLE
            }

            // Statements are looked up for the transaction itself, else for its parent transaction
            if (t.uuid != null) {
                // Credits look for a statement and separately a bill statement, debits only a bill
                // statement; each falls back to the parent transaction.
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
                // The PAN shows only when non-empty and not "Unknown".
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
                val currentUuid = recursionAccountUuid
                // Kept after the first load.
                if (currentUuid == null || currentUuid.isEmpty()) {
                    recursionAccountUuid = t.recursionAccountUUID
                }
                val recursionAccount = database.getAccountByUUID(recursionAccountUuid, false)
                account = recursionAccount
                if (recursionAccount != null) {
                    clusterCycle = recursionAccount.clusterCycle
                    // Flag 2 shows the recurring hint, flag 1 asks the question, and a cycle with
                    // no type shows nothing.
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

            // Credits use a plain lookup, debits the linked lookup with true.
            linkedTxn = if (t.linkedTxnUUID != null) {
                if (t.isCredit) database.getTransaction(t.linkedTxnUUID)
                else database.txnHelper.getLinkedTransaction(t.linkedTxnUUID, true)
            } else null

            var linkedTxnCategory = ""
            var linkedTxnAccount: Account? = null
            if (!t.isCredit) {
                // The linked account label is built the same way as shortName.
                linkedTxn?.let { linked ->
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

            val linkedTxn = linkedTxn
            val linkTxnVisibility = if (linkedTxn != null) View.VISIBLE else View.GONE
            var linkTxnText = ""
            var linkedCreditTxnAmount = ""
            if (linkedTxn != null) {
                linkTxnText =
                    if (t.isCredit) application.getString(R.string.linked_debit_transaction) else application.getString(
                        R.string.linked_credit_transaction
                    )
                linkedCreditTxnAmount = TextUtils2.formatAmountText(
                    NumberFormatUtils.getNumberFormat(application).format(linkedTxn.amount)
                )
            }

            // Split view: a split txn whose group is found; otherwise !isNotAnExpense || type 7,
            // which both other branches come to.
            val isSplitView: Boolean
            val split: Group?
            if (!t.isCredit) {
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
            val txnTagsList = mutableListOf<Tag>()
            // Keeps tags already selected in state and adds stored tags named in txnTags that are
            // not yet selected, compared case-insensitively; unknown names are dropped.
            txnTagsList.addAll(currentState().selectedTags)
            if (txnTags != null) {
                for (tStr in Regex(",").split(txnTags).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    val tag = tags.firstOrNull { it.tag == tStr }
                    if (tag != null) {
                        if (tag.tag == application.getString(R.string.tag_online)) {
                            onlineSpend = true
                        }
                        val tagFound = currentState().selectedTags.any { it.tag.equals(tag.tag, true) }
                        if (!tagFound) txnTagsList.add(tag)
                    }
                }
            }

            // Collects the SMS chain of the transaction, newest first
            val message = StringBuilder()
            // Skipped for debit types 7 and 14.
            if (t.isCredit || (t.txnType != 7 && t.txnType != 14)) {
                var originalSms: ShortSms? = database.getSmsById(t.smsId)
                // Follows smsPreviousUUID until no SMS is found; empty bodies are skipped, and
                // entries read "[number] body" separated by a blank line.
                while (originalSms != null) {
                    if (TextUtils2.isNotEmpty(originalSms.body)) {
                        if (message.isNotEmpty()) message.append("\n\n")
                        message.append("[").append(originalSms.number).append("] ")
                            .append(originalSms.body)
                    }
                    originalSms = database.getSmsByUUID(originalSms.smsPreviousUUID)
                }
            }

            // Same rule as in applyCreditCategory.
            val showReportMissingPassbook = if (linkedDebitTxn == null
                && (t.txnCategories == "walnut_refund" || t.txnCategories == "walnut_reimbursement"
                        || t.txnCategories == "walnut_rewards")
            ) View.VISIBLE else View.GONE

            val possibleActions =
                buildActions(this, t, showReportMissingPassbook)

            AppLogger.debug(logTag, "txnPhotoServerPath: " + t.txnPhotoServerPath)

            // ATM banner first, then the credit category banner (default credit category when
            // none), else the debit category's or the uncategorised one.
            val txnCategoryImage = if (showAtmView) {
                R.drawable.banner_atm
            } else if (t.isCredit) {
                CreditCategoryInfo.getCategoryBanner(
                    creditCategoryInfo ?: CreditCategoryRepository.getCategoryInfo(application, "walnut_credit")
                )
            } else {
                categoryDetails?.let { DebitCategoryInfo.getCategoryBanner(it) } ?: R.drawable.banner_uncategorised
            }

            val currentBillStatement = billStatement
            val billVisibility = if (currentBillStatement != null) View.VISIBLE else View.GONE
            val billInfoText = if (currentBillStatement != null) {
                "Money received from " + billStatement?.accountDisplayName
            } else ""

            val hasParticulars = message.isNotEmpty()

            // One state update carries every derived field.
            setState(
                currentState().copy(
                    loadState = LoadState.Loaded,
                    txn = t,
                    isCredit = t.isCredit,
                    txnCategory = txnCategoryName,
                    txnDate = txnTime,
                    txnAmount = txnAmount,
                    txnCurrencyName = currencyAmount,
                    creditCategory = creditCategoryInfo,
                    newCreditCategoryInfo = newCreditCategoryInfo,
                    categoryBanner = txnCategoryImage,
                    debitCategory = categoryDetails,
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
                    linkedTxnVisibility = linkTxnVisibility,
                    linkedTxnTitle = linkTxnText,
                    linkedTxnAmount = linkedCreditTxnAmount,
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
                    notes = t.txnNote,
                    isSplitView = isSplitView,
                    split = split,
                    availableTags = tags,
                    selectedTags = txnTagsList,
                    originalParticularsVisibility = if (hasParticulars) View.VISIBLE else View.GONE,
                    originalParticulars = if (hasParticulars) message.toString() else null,
                )
            )

            // Runs after the state holds the txn.
            updateTxnPhoto()

        } else {
            // Not found: toast and finish, and the state is marked loaded with a null txn.
            sendEvent(PFMTransactionDetailsEvent.ShowToast("Transaction not found"))
            sendEvent(PFMTransactionDetailsEvent.Finish(null))
            setState(
                currentState().copy(
                    loadState = LoadState.Loaded,
                    txn = null,
                )
            )
        }
    }

    /** The place name the editor starts with. */
    fun getTxnSourceText(txn: Transaction): CharSequence? = formatPlaceName(txn)

    /** The picked or taken photo copied into the app's files; null when it can't be read. */
    fun resolveImageFilePath(uri: Uri): String? = TextUtils2.copyImageFromUri(logTag, application, uri)

    /** Keeps the photo at path as the transaction's; saving waits while photoSaveState is 0. */
    fun saveTransactionPhoto(path: String) {
        val txn = currentState.txn ?: return
        // Set to 0 while writing; saveTransactionDetails refuses to finish while it is 0.
        updateState(currentState.copy(photoSaveState = 0))
        txn.txnPhoto = path
        // A new local photo drops the server path.
        txn.txnPhotoServerPath = null
        database.updateTransaction(txn)
        AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvent.PhotoAdded)
        hasPendingChanges = true
        updateState(
            currentState.copy(
                photoAvailable = true,
                photoLayoutVisibility = View.VISIBLE,
                photoProgressVisibility = View.GONE,
                photoHiddenVisibility = View.GONE,
                photoSaveState = 1
            )
        )
    }

    /** The similar debits take the new category and place name too; the screen then closes. */
    fun updateSimilarDebitTransactions(
        transactions: List<Transaction>, categoryChanged: Boolean, category: String?, placeNameChanged: Boolean,
        txn: Transaction
    ) {
        // Category copied only when changed and non-null, place name when changed; each row is
        // written.
        for (similar in transactions) {
            if (categoryChanged && category != null) {
                similar.txnCategories = category
            }
            if (placeNameChanged) {
                similar.placeName = txn.placeName
            }
            database.updateTransaction(similar)
        }
        // Closes with ReloadData.
        sendEffect(PFMTransactionDetailsEvent.Finish(Intent("ReloadData")))
    }

    /** The similar credits picked take this one's category and names too; the screen then closes. */
    fun updateCategoryOfTransactions(
        catChanged: Boolean, posNameChanged: Boolean, walnutDb: WalnutDatabase, transactions: List<Transaction>
    ) {
        val txn = currentState.txn ?: return
        for (similar in transactions) {
            // Copies the category and sets the income flag from that category's isIncome.
            if (catChanged) {
                similar.txnCategories = txn.txnCategories
                if (CreditCategoryRepository.getCategoryInfo(application, txn.txnCategories).isIncome) {
                    similar.setIsAnIncome()
                } else {
                    similar.setIsNotAnIncome()
                }
            }
            if (posNameChanged) {
                similar.placeName = txn.placeName
            }
            walnutDb.updateTransaction(similar)
        }
        // Closes with ReloadData.
        sendEffect(PFMTransactionDetailsEvent.Finish(Intent("ReloadData")))
    }

    /** This transaction is saved already; the others stay as they are. */
    fun onSimilarTransactionsSkipped() {
        // The save already wrote this transaction, so the screen closes with ReloadData.
        sendEffect(PFMTransactionDetailsEvent.Finish(Intent("ReloadData")))
    }

    companion object {

        /**
         * Title text from the place name, else pos. Credits stay plain; debits of types 1, 2, 18
         * and 16 that have a pos are underlined; a debit needs one of the two names.
         */
        @JvmStatic
        fun formatPlaceName(transaction: Transaction): CharSequence {
            val tnxPlace = transaction.placeName ?: transaction.pos

            if (transaction.isCredit()) {
                return AppUtils.formatName(tnxPlace) ?: ""
            }

            val fmtName: String
            if (transaction.txnType == 1 ||
                transaction.txnType == 2 ||
                transaction.txnType == 18 ||
                transaction.txnType == 16
            ) {
                if (transaction.hasPos()) {
                    fmtName = AppUtils.formatName(tnxPlace!!) ?: ""
                    val str = SpannableString(fmtName)
                    try {
                        // The underline spans tnxPlace.length characters; if that runs past the
                        // formatted text, setSpan throws and it retries one shorter.
                        str.setSpan(UnderlineSpan(), 0, tnxPlace.length, 0)
                    } catch (e: IndexOutOfBoundsException) {
                        str.setSpan(UnderlineSpan(), 0, tnxPlace.length - 1, 0)
                    }
                    return str
                }
            }
            return AppUtils.formatName(tnxPlace!!) ?: ""
        }

        /**
         * Builds a local merchant entry from the transaction's own names and adds it to the list;
         * returns whether one was added.
         */
        @JvmStatic
        fun addLocalMerchant(vm: PFMTransactionDetailsVM, merchants: ArrayList<LocalMerchant>): Boolean {
            val currentTxn = vm.viewState.txn!!
            var hasLocalMerchant = false
            val customEntry = WalnutMMerchant()
            // Name choice: with a place name and a pos different from it, the pos; else with place
            // and alternate names that differ, the alternate; else when pos equals place and an
            // alternate differs, the alternate. Place "Cafe" with pos "CAF123" gives "CAF123".
            if (TextUtils2.isNotEmpty(currentTxn.placeName) && !vm.isPosSameAsPlaceName()) {
                customEntry.name = currentTxn.pos!!.uppercase(Locale.getDefault())
            } else if (TextUtils2.isNotEmpty(currentTxn.placeName)
                && TextUtils2.isNotEmpty(currentTxn.placeAlternateName)
                && !vm.isPlaceNameSameAsAlternate()
            ) {
                customEntry.name = currentTxn.placeAlternateName!!.uppercase(Locale.getDefault())
            } else if (vm.isPosSameAsPlaceName() && !vm.isPlaceNameSameAsAlternate()
                && (TextUtils2.isNotEmpty(currentTxn.placeAlternateName))
            ) {
                customEntry.name = currentTxn.placeAlternateName!!.uppercase(Locale.getDefault())
            }

            AppLogger.log(vm.logTag, " alt : " + currentTxn.placeAlternateName + " place : " + currentTxn.placeName + " pos : " + currentTxn.pos + " name : " + customEntry.name)
            // Without a name nothing is added and false is returned.
            if (TextUtils2.isNotEmpty(customEntry.name)) {
                customEntry.online = vm.hasPendingChanges
                customEntry.posname = currentTxn.pos
                customEntry.source = "walnutdb"
                customEntry.setIsUpiTxn(currentTxn.txnType == 18)
                customEntry.categories = ArrayList()
                val customMerchant = LocalMerchant(customEntry)
                customMerchant.setDistance(0.0F)
                customMerchant.transaction = currentTxn

                // Inserted after the first search result, or alone into an empty list.
                if (merchants.size > 0) {
                    merchants.add(1, customMerchant)
                } else {
                    merchants.add(customMerchant)
                }
                hasLocalMerchant = true
            }
            return hasLocalMerchant
        }

        /**
         * Gives Java callers the view state.
         */
        @JvmStatic
        fun viewStateOf(vm: PFMTransactionDetailsVM): PFMTransactionDetailsState {
            return vm.viewState
        }


        /**
         * For account types 11 and 12, reduces the first unpaid statement of type 5 or 6 due on or
         * before the transaction by its amount, writing only the amount column: 5000 minus 1200
         * gives 3800.
         */
        fun applyTxnToStatement(txn: Transaction, pfmTxnDetailsVM: PFMTransactionDetailsVM) {
            pfmTxnDetailsVM.database.getAccountById(txn.accountId, true)?.also {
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
                    if (listStmts.isNotEmpty()) {
                        // First in the order getStatements returns.
                        for (stmt in listStmts) {
                            if ((stmt as Statement).dueDate.time <= txnCreatedTime) {
                                latestStmt = stmt
                                break
                            }
                        }
                    }
                    latestStmt?.also {
                        if (!it.isPaid) {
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

        /**
         * Lists the actions offered for the txn, with defaults from the current state; Delete
         * comes last, even with no txn.
         */
        fun buildActions(
            pfmTxnDetailsVM: PFMTransactionDetailsVM,
            txn: Transaction? = pfmTxnDetailsVM.currentState().txn,
            linkCount: Int = pfmTxnDetailsVM.currentState().linkCount,
            phone: String? = pfmTxnDetailsVM.currentState().phone
        ): ArrayList<TransactionAction> {
            val txnActions = ArrayList<TransactionAction>()
            if (txn != null) {
                if (txn.isCredit) {
                    // Credits offer LinkSpend when linkCount is 0.
                    if (linkCount == 0) {
                        txnActions.add(TransactionAction.LinkSpend)
                    }
                    // The duplicate check reads the state's txn, not the txn argument.
                    if (pfmTxnDetailsVM.currentState().txn?.isDuplicate == false
                            && pfmTxnDetailsVM.currentState().txn?.hasDuplicateTxn() == false) {
                        txnActions.add(TransactionAction.LinkDuplicate)
                    }
                } else {
                    // Debits always offer LinkRefund.
                    txnActions.add(TransactionAction.LinkRefund)
                    if (pfmTxnDetailsVM.currentState().txn?.isDuplicate == false
                            && pfmTxnDetailsVM.currentState().txn?.hasDuplicateTxn() == false) {
                        txnActions.add(TransactionAction.LinkDuplicate)
                    }
                    if (!txn.hasPos()) {
                        // ATM marking for debits without a pos and not type 7: bit 0x200000 set
                        // gives UnMark for any type, else Mark unless the type is 3 or 15; type 3
                        // without the bit gets neither.
                        if (txn.txnType != 7 && (txn.txnType != 3 && txn.txnType != 15 || (txn.flags and 0x200000) != 0)) {
                            if ((txn.flags and 0x200000) != 0) {
                                txnActions.add(TransactionAction.UnMarkAsAtmWithdrawal)
                            } else {
                                txnActions.add(TransactionAction.MarkAsAtmWithdrawal)
                            }
                        }
                    }
                    // Call is offered when a phone number is present.
                    if (TextUtils2.isNotEmpty(phone)) {
                        txnActions.add(TransactionAction.Call)
                    }
                }
            }
            txnActions.add(TransactionAction.Delete)
            return txnActions
        }
    }


}
