package com.evdevio.walnut.app.pfm.showcredittxnscreen

import analytics.AnalyticsConstants
import analytics.AnalyticsTracker
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.api.ApiClient
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.MerchantTxnListActivity
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.reminder.BillReviewActivity
import com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen.AddNewReminderActivity
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import com.evdevio.walnut.app.repository.RefundRepository
import com.evdevio.walnut.app.repository.TxnSmsRepository
import com.evdevio.walnut.app.resources.ResourceUtils
import com.evdevio.walnut.app.standalone.SelectTxnActivity
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.utility.DateTimeUtils
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.google.android.gms.internal.measurement.d9_2
import common.Status
import common.TextUtils2
import dagger.hilt.android.lifecycle.HiltViewModel
import events.AnalyticsEvents
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import viewmodel.BaseViewModel
import viewstate.PFMTransactionDetailsState

/**
 * Screen state and actions for one transaction's details. Most edits only change in-memory state
 * and set hasPendingChanges; they reach the database when saveTransactionDetails runs on back
 * press or before a split. Menu flag toggles, category removal, duplicate, bill and refund changes
 * write straight to the database.
 */
@HiltViewModel
class PFMTransactionDetailsVM @Inject constructor(
    private val application: Application,
    private val savedState: SavedStateHandle,
    private val prefs: SharedPreferences,
    private val database: WalnutDatabase,
    private val upswingManager: UpswingClient,
) : BaseViewModel<PFMTransactionDetailsState, ActionEffect, ActionSource>(application) {

    /**
     * Fields below are plain ViewModel properties, not state, so the view never sees them
     * directly; linkedTxn, refundTxn, duplicateTxn, statement and reminderStatement stay null
     * until details are fetched and act as guards for the matching open or unlink actions.
     */
    var isCategoryChosen = false
    var statement: Statement? = null
    var isStatementLinked = false
    var recurringKey: String? = null
    var recurringAccount: Account? = null
    var dayCycle = 0
    var categoryColor = 0
    var txnId = 0L
    /**
     * Guards LoadDetails so the first fetch runs once per ViewModel; ReloadDetails bypasses it.
     */
    var detailsFetched = false
    var photoFile: File? = null
    var lastPhotoPath: String? = null
    /**
     * Set by every edit that must be saved before leaving; cleared only after a successful save in
     * SplitTxn.
     */
    var hasPendingChanges = false
    var linkedTxn: Transaction? = null
    var refundTxn: Transaction? = null
    var duplicateTxn: Transaction? = null
    var reminderStatement: Statement? = null

    val logTag = "PFM Txn Details"
    val analytics = AnalyticsTracker.getInstance(application)
    val random = Random()
    var photoRequestCode = 0
    var initialized = false

    val uiEventHandler = WalnutUpdateReceiver(this)
    val screenTag: String = AnalyticsConstants.E_4_1
    val eventFlow = FlagSetter()

    /**
     * Handles every view event on the caller's thread; branches that call state.txn!! throw if no
     * transaction is loaded yet.
     */
    override fun process(viewEvent: ActionSource) {
        when (viewEvent) {
            is ActionSource.MenuItemClicked -> {
                // Menu actions are ignored until loading has finished and a transaction is
                // present, so the !! on state.txn inside them cannot fail on entry.
                if (state.status == Status.Finished && state.txn != null) {
                    when (viewEvent.itemKey) {
                        "StaTxnAsAnExpense" -> {
                            val transaction = state.txn!!
                            transaction.setIsExpense()
                            database.updateTxnFlags(state.txn)
                            sendState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnExpenseTxn = state.txn!!.isAnExpense()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "NewReminder" -> viewModelScope.launch {
                            // The launch plus delay moves this work until after the current menu
                            // click has been handled, at least 10 ms later.
                            delay(10L)
                            val account = recurringAccount
                            // A recursion flag of 2 makes this item do nothing; any other value,
                            // including none from a null account, is decided by the account check.
                            if (account != null && account.getRecursionFlag() != 2) {
                                savedState.get<Double>("clusterAmount")?.toDouble()
                                val savedDayCycle = savedState.get<Int>("dayCycle")
                                // A missing saved dayCycle falls back to 0, which is then passed
                                // on as the extra.
                                dayCycle = savedDayCycle ?: 0
                                val intent = AddNewReminderActivity.newIntent(
                                    application, recurringAccount, state.txn!!, logTag
                                )
                                // CLEAR_TOP with SINGLE_TOP reuses an existing reminder screen on
                                // the back stack instead of stacking a second one.
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                intent.putExtra("dayCycle", dayCycle)
                                intent.action = "recurringTxn"
                                sendEffect(ActionEffect.StartActivity(intent, 4446))
                            }
                        }
                        "StaTxnShare" -> viewModelScope.launch {
                            delay(10L)
                            shareVisitImage()
                        }
                        "StaTxnSplit" -> viewModelScope.launch {
                            delay(10L)
                            sendEffect(ActionEffect.ShowSplitOptions())
                        }
                        "StaTxnAsNotAnExpense" -> {
                            val transaction = state.txn!!
                            transaction.setIsNotAnExpense()
                            database.updateTxnFlags(state.txn)
                            sendState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnExpenseTxn = state.txn!!.isAnExpense()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "TxnAsAnIncome" -> {
                            val transaction = state.txn!!
                            transaction.setIsAnIncome()
                            database.updateIncomeFlags(state.txn!!)
                            sendState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnIncomeTxn = state.txn!!.isAnIncome()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "TxnNotDuplicate" -> {
                            val transaction = state.txn!!
                            // The original is looked up from this duplicate's back-reference, so
                            // its hasDuplicateTxn flag is cleared before the link on this txn is
                            // dropped.
                            val originalTxn = database.getTxnByUUID(transaction.getDuplicateOfTxnUUID())
                            if (originalTxn != null) {
                                originalTxn.setHasDuplicateTxn(false)
                                database.updateTxnFlags(originalTxn)
                            }
                            val txn = state.txn
                            if (txn != null) {
                                txn.setDuplicate(false)
                                txn.setDuplicateOfTxnUUID(null)
                                // Once no longer a duplicate, a credit counts as income and a
                                // debit as an expense again.
                                if (txn.isCredit()) {
                                    txn.setIsAnIncome()
                                    database.updateTransaction(txn)
                                    // The derived balance is adjusted only when there is no
                                    // reported balance or it reads 0.0. For a credit, derived
                                    // 1000.0 and amount 250.0 give 1250.0.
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
                                        // For a debit the amount is taken off instead: derived
                                        // 1000.0 and amount 250.0 give 750.0.
                                        txn.setDerivedBalance(txn.getDerivedBalance() - txn.getAmount())
                                        database.updateDerivedBalance(txn)
                                    }
                                }
                            }
                            sendState(state.copy(feedbackIcon = R.drawable.ic_accept))
                        }
                        "TxnNotAReminderPayment" -> {
                            // -1 marks no statement id in saved state; nothing changes then.
                            val stmtId = savedState.get<Long>("StaStmtId") ?: -1L
                            if (stmtId != -1L) {
                                val stmt = database.getStatementById(stmtId)
                                if (stmt != null) {
                                    stmt.setPaid(false)
                                    stmt.setTxnUUID(null)
                                    // For statement type 17, an account without a PAN also gets
                                    // the statement amount reset to 0.0.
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
                                    // 8 is View.GONE's value, so the reminder row is hidden.
                                    sendState(state.copy(reminderVisibility = 8, reminderText = ""))
                                }
                            }
                        }
                        "TxnAsNotAnIncome" -> {
                            val transaction = state.txn!!
                            transaction.setIsNotAnIncome()
                            database.updateIncomeFlags(state.txn!!)
                            sendState(
                                state.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    isAnIncomeTxn = state.txn!!.isAnIncome()
                                )
                            )
                            Intent("ReloadData")
                        }
                        "StaTxnNotBill" -> {
                            val transaction = state.txn!!
                            // A credit is unlinked through the statement's credit UUID; a debit
                            // goes through the txn UUID below.
                            if (transaction.isCredit()) {
                                val stmtId = savedState.get<Long>("StaStmtId") ?: -1L
                                if (stmtId != -1L) {
                                    val stmt = database.getStatementById(stmtId)
                                    if (stmt != null) {
                                        // The statement stays paid while its other link, the debit
                                        // txn UUID, is still set; only a statement with no link
                                        // left becomes unpaid.
                                        if (stmt.isPaid()) {
                                            val txnUUID = stmt.getTxnUUID()
                                            if (txnUUID.isNullOrEmpty()) {
                                                stmt.setPaid(false)
                                            }
                                        }
                                        stmt.setCreditTxnUUID(null)
                                        database.updateStatement(stmt)
                                        sendState(state.copy(billVisibility = 8))
                                    }
                                }
                            } else {
                                // The debit falls back to the uncategorised category; txn types 5,
                                // 4 and 18 then count as not an expense, all others as an expense.
                                transaction.setTxnCategories(application.getString(R.string.cat_uncategorised))
                                if (transaction.getTxnType() != 5 && transaction.getTxnType() != 4 &&
                                    transaction.getTxnType() != 18
                                ) {
                                    transaction.setIsExpense()
                                } else {
                                    transaction.setIsNotAnExpense()
                                }
                                sendState(
                                    state.copy(
                                        feedbackIcon = R.drawable.ic_accept,
                                        isAnExpenseTxn = state.txn!!.isAnExpense()
                                    )
                                )
                                Intent("ReloadData")
                                database.updateIncomeFlags(transaction)
                                val stmtId = savedState.get<Long>("StaStmtId") ?: -1L
                                if (stmtId != -1L) {
                                    val stmt = database.getStatementById(stmtId)
                                    if (stmt != null) {
                                        // Mirror of the credit branch: paid is cleared only when
                                        // no credit txn UUID still backs it.
                                        if (stmt.isPaid()) {
                                            val creditTxnUUID = stmt.getCreditTxnUUID()
                                            if (creditTxnUUID.isNullOrEmpty()) {
                                                stmt.setPaid(false)
                                            }
                                        }
                                        stmt.setTxnUUID(null)
                                        // Same PAN rule as the reminder case, but for statement
                                        // type 7.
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
                                        sendState(state.copy(billVisibility = 8))
                                    }
                                }
                            }
                        }
                        "StaAddConversionRate" -> viewModelScope.launch {
                            delay(10L)
                            val txn = state.txn
                            if (txn != null) {
                                // A currency amount of exactly 0.0 means none is stored, so the
                                // amount is shown without a currency suffix.
                                val noCurrencyAmount = txn.getCurrencyAmount() == 0.0
                                var currencySuffix = ""
                                val amountText: String
                                if (!noCurrencyAmount) {
                                    // The suffix is added only for foreign-currency txns with a
                                    // non-empty symbol, e.g. 12.5 with "$" shows "12.50" and "
                                    // ($)".
                                    if (txn.isForeignCurrencyTxn() && TextUtils2.isNotEmpty(txn.getCurrencySymbol())) {
                                        currencySuffix = " (" + txn.getCurrencySymbol() + ")"
                                    }
                                    // Formatting uses the default locale, so the decimal separator
                                    // may not be a dot.
                                    amountText = String.format("%.2f", txn.getCurrencyAmount())
                                } else {
                                    amountText = String.format("%.2f", txn.getAmount())
                                }
                                val instance = Calendar.getInstance()
                                instance.time = txn.getTxnDate()
                                val isCredit = state.isCreditTxn
                                val dateText = DateTimeUtils.getTxnFormattedDate(instance)
                                // Throws if no source text can be built for the txn.
                                val sourceText = getTxnSourceText(txn)!!.toString()
                                // The rate keeps four decimals, e.g. 83.12345 shows as "83.1235".
                                val rateText = String.format("%.4f", txn.getConversionRate())
                                val formattedAmount = TextUtils2.formatAmount(
                                    NumberFormatUtils.getAmountFormat(application).format(txn.getAmount())
                                )
                                // Differs from ShowConversionRate only in the two true flags
                                // passed here.
                                sendEffect(
                                    ActionEffect.ShowConversionRateDialog(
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
            ActionSource.OpenMonthlyMerchantTxns -> {
                val transaction = state.txn!!
                // The month name is always the current month in English short form, e.g. "Jan",
                // not the txn date's month.
                val displayName = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                // Without a place name the trimmed POS is used; if both are null the !! throws.
                val placeName = if (transaction.getPlaceName() != null) {
                    transaction.getPlaceName()
                } else {
                    val pos = transaction.getPos()!!
                    pos.trim()
                }
                val intent = MerchantTxnListActivity.getMonthlyTxnsIntent(application, -1, 0L, -1L, displayName, placeName)
                sendEffect(ActionEffect.StartActivity(intent, 4529))
            }
            ActionSource.ShareTxn -> shareVisitImage()
            is ActionSource.PhotoSourceSelected -> {
                val source = viewEvent.source
                // Source 1 opens the camera and 2 the gallery; any other value is ignored.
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
                showAccountBillCycle(database.readAccount(sms.getAccountId()))
            }
            ActionSource.OpenLinkedTxnAccount -> {
                linkedTxn?.let {
                    showAccountBillCycle(database.readAccount(it.getAccountId()))
                }
            }
            is ActionSource.NotesChanged -> {
                sendState(state.copy(notes = viewEvent.notes))
                hasPendingChanges = true
            }
            ActionSource.OpenLinkedTxn -> {
                val transaction = state.txn!!
                // For a credit, the linked debit is the one loaded into linkedTxn; for a debit, it
                // opens by the UUID stored on the txn itself.
                if (transaction.isCredit()) {
                    linkedTxn?.let {
                        val intent = PFMTransactionDetailsActivity.newIntent(application, it.getUUID())
                        sendEffect(ActionEffect.StartActivity(intent))
                    }
                } else {
                    val linkedTxnUUID = state.txn!!.getLinkedTxnUUID()
                    val intent = PFMTransactionDetailsActivity.newIntent(application, linkedTxnUUID)
                    sendEffect(ActionEffect.StartActivity(intent))
                }
            }
            ActionSource.UnlinkTxn -> {
                val transaction = state.txn!!
                // Unlinking a credit requires a loaded linked debit; without one no dialog is
                // shown.
                if (transaction.isCredit()) {
                    if (linkedTxn != null) {
                        val message = application.getString(R.string.unlink_debit_txn)
                        sendEffect(ActionEffect.ShowUnlinkConfirmation(message) {
                            // Both sides of the link are cleared and written before the credit's
                            // category changes.
                            linkedTxn?.setLinkedTxnUUID(null)
                            database.updateLinkedTxn(linkedTxn)
                            val txn = state.txn
                            if (txn != null) {
                                txn.setLinkedTxnUUID(null)
                                // The credit is reset to the "walnut_credit" category, and its
                                // income flag follows that category's isIncome.
                                txn.setTxnCategories("walnut_credit")
                                if (CreditCategoryRepository.getCategoryInfo(application, txn.getTxnCategories()).isIncome) {
                                    txn.setIsAnIncome()
                                } else {
                                    txn.setIsNotAnIncome()
                                }
                                // A credit with no POS gets "Credit" so it still has a display
                                // name after the link is gone.
                                if (!txn.hasPos()) {
                                    txn.setPos("Credit")
                                    database.updateTxnPos(txn)
                                }
                                database.updateLinkedTxn(txn)
                            }
                            val info = CreditCategoryRepository.getCategoryInfo(application, state.txn!!.getTxnCategories())
                            val currentState = state
                            val anIncome = state.txn!!.isAnIncome()
                            val categoryBanner = CreditCategoryInfo.getCategoryBanner(info)
                            sendState(
                                currentState.copy(
                                    feedbackIcon = R.drawable.ic_accept,
                                    creditCategoryInfo = info,
                                    categoryBanner = categoryBanner,
                                    isAnIncomeTxn = anIncome,
                                    linkedTxnVisibility = 8,
                                    linkedTxnTitle = "",
                                    linkedTxnSubTitle = ""
                                )
                            )
                            Intent("ReloadData")
                            hasPendingChanges = true
                        })
                    }
                } else {
                    // The credit side is read from the database here; if it is missing no
                    // confirmation is shown.
                    val creditTxn = database.getTxnByUUID(state.txn!!.getLinkedTxnUUID())
                    if (creditTxn != null) {
                        val message = application.getString(R.string.unlink_credit_txn)
                        sendEffect(ActionEffect.ShowUnlinkConfirmation(message, UpdateCreditTxn(creditTxn, this)))
                    }
                }
            }
            ActionSource.ChooseCategory -> chooseCategory()
            ActionSource.DeletePhoto -> {
                sendEffect(ActionEffect.ShowDeletePhotoConfirmation {
                    // The file is deleted when the user confirms; the txn fields only become
                    // durable through the pending-changes save.
                    TextUtils2.deleteFile(state.txn?.getTxnPhoto())
                    state.txn!!.setTxnPhoto(null)
                    state.txn!!.setTxnPhotoServerPath(null)
                    sendState(
                        state.copy(
                            feedbackIcon = R.drawable.ic_accept,
                            hasTxnPhoto = false,
                            photoVisibility = 8
                        )
                    )
                    hasPendingChanges = true
                })
            }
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
                        // The file is wrapped in a content URI for the app's own FileProvider
                        // authority, whose read access is granted by the flag set above.
                        intent.setDataAndType(FileProvider.b(application, File(txnPhoto), authority), "image/*")
                    } else {
                        val txnPhoto = state.txn!!.getTxnPhoto()
                        intent.setDataAndType(ResourceUtils.getFileUri(application, File(txnPhoto)), "image/*")
                    }
                    // The intent is started only when some app can open it, so a device without an
                    // image viewer gets no crash and no feedback.
                    if (application.packageManager.resolveActivity(intent, 0) != null) {
                        sendEffect(ActionEffect.StartActivity(intent))
                    }
                }
            }
            is ActionSource.IncomeToggled -> {
                val transaction = state.txn!!
                // Turning income on or off for a duplicate first drops its duplicate link, as in
                // TxnNotDuplicate.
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
                            // Here the amount is always added back, e.g. derived 500.0 and amount
                            // 120.0 give 620.0, whether the txn is a credit or a debit.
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
                    // Only view state changes here; the income flag itself is saved later with the
                    // pending changes.
                    sendState(
                        currentState.copy(
                            feedbackIcon = R.drawable.ic_accept,
                            incomeTitle = title,
                            incomeSubText = subText,
                            isAnIncomeTxn = viewEvent.isChecked
                        )
                    )
                    val message = if (viewEvent.isChecked) {
                        // Checking income on an account of type other than 7 that is not an
                        // expense account shows the account-level notice instead.
                        if (sms.getAccountType() != 7 && !sms.isExpenseAccount()) {
                            application.getString(R.string.account_not_an_income_sub_text)
                        } else {
                            application.getString(R.string.income_sub_text)
                        }
                    } else {
                        application.getString(R.string.not_an_income_sub_text)
                    }
                    sendEffect(ActionEffect.ShowSnackbar(message))
                }
                hasPendingChanges = true
            }
            is ActionSource.ExpenseToggled -> {
                val transaction = state.txn!!
                // Txn type 7 always counts as expense checked, whatever the toggle says.
                val expenseChecked = viewEvent.isChecked || transaction.getTxnType() == 7
                val currentState = state
                val title = application.getString(R.string.expense)
                val subText = if (viewEvent.isChecked) {
                    application.getString(R.string.expense_sub_text)
                } else {
                    application.getString(R.string.not_expense_sub_text)
                }
                sendState(
                    currentState.copy(
                        feedbackIcon = R.drawable.ic_accept,
                        expenseTitle = title,
                        expenseSubText = subText,
                        isAnExpenseTxn = viewEvent.isChecked,
                        isExpenseChecked = expenseChecked
                    )
                )
                val message = if (viewEvent.isChecked) {
                    // Checking expense on a non-expense account shows the account-level notice
                    // instead of the normal text.
                    if (!transaction.isExpenseAccount()) {
                        application.getString(R.string.account_not_an_expense_sub_text)
                    } else {
                        application.getString(R.string.expense_sub_text)
                    }
                } else {
                    application.getString(R.string.not_expense_sub_text)
                }
                sendEffect(ActionEffect.ShowSnackbar(message))
                hasPendingChanges = true
            }
            is ActionSource.OpenGroup -> {
                try {
                    AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvents.GroupOpened)
                    val intent = Intent(getApplication<Application>(), Class.forName(d9_2.A))
                    intent.putExtra("GroupID", viewEvent.groupId)
                    sendEffect(ActionEffect.StartActivity(intent, 4452))
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                }
            }
            is ActionSource.SplitTxn -> {
                if (hasPendingChanges) {
                    // Pending edits are saved first; if the save fails, the split is not started
                    // and the changes stay pending.
                    if (!saveTransactionDetails()) {
                        return
                    }
                    hasPendingChanges = false
                }
                val transaction = state.txn!!
                // Only amounts above 0.0 can be split; zero and negative amounts show a toast.
                if (transaction.getAmount() > 0.0) {
                    if (viewEvent.fromMenu) {
                        AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvents.SplitTxnFromMenu)
                    } else {
                        AnalyticsTracker.getInstance(application).logEvent(AnalyticsEvents.SplitTxn)
                    }
                    val intent = Intent(application, Class.forName(d9_2.B))
                    intent.action = "SplitTxnIntoGroup"
                    val sms = state.txn!!
                    intent.putExtra("TransactionId", sms.get_id())
                    sendEffect(ActionEffect.StartActivity(intent, 4450))
                } else {
                    val message = application.getString(R.string.negative_txn_msg)
                    sendEffect(ActionEffect.ShowToast(message))
                }
            }
            ActionSource.DeleteSplit -> {
                val transaction = state.txn!!
                val onDeleted = DeleteSplitTransactionAction(transaction, this)
                // The delete request is sent only for a txn that is actually split; the result
                // comes back through the action object.
                if (transaction.isTxnSplit()) {
                    ApiClient.TxnSplitDeleteTask(application, transaction, onDeleted)
                        .executeOnExecutor(ApiClient.getExecutor())
                }
                val message = application.getString(R.string.deleting_split)
                sendEffect(ActionEffect.ShowToast(message))
            }
            ActionSource.LoadDetails -> {
                if (!detailsFetched) {
                    detailsFetched = true
                    initialized = true
                    // initialized is set together with detailsFetched, so it stays true after the
                    // first load.
                    fetchTransactionInfo(state.txn!!, false)
                }
            }
            ActionSource.ReloadDetails -> fetchTransactionInfo(state.txn!!, true)
            is ActionSource.ActivityResult -> onActivityResult(viewEvent.requestCode, viewEvent.resultCode, viewEvent.data)
            ActionSource.DeleteTxn -> {
                val transaction = state.txn!!
                // A credit is deleted directly after confirmation, including its photo; a debit
                // goes through the group dialog, which can also delete the split.
                if (transaction.isCredit()) {
                    sendEffect(ActionEffect.ShowDeleteTxnConfirmation {
                        val sms = state.txn!!
                        val id = sms.get_id()
                        database.deleteTransaction(state.txn?.getTxnPhoto(), id)
                        val intent = Intent("ReloadData")
                        sendEffect(ActionEffect.Finish(intent))
                    })
                } else {
                    val txn = state.txn
                    val group = state.group
                    val onDelete = DeleteTxnAction(transaction, this)
                    val onDeleteWithSplit = DeleteTxnAndSplitAction(transaction, this)
                    sendEffect(ActionEffect.ShowDeleteGroupTxnConfirmation(group, txn, onDelete, onDeleteWithSplit))
                }
            }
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
                    val isCredit = state.isCreditTxn
                    val dateText = DateTimeUtils.getTxnFormattedDate(instance)
                    val sourceText = getTxnSourceText(transaction)!!.toString()
                    val rateText = String.format("%.4f", transaction.getConversionRate())
                    val formattedAmount = TextUtils2.formatAmount(
                        NumberFormatUtils.getAmountFormat(application).format(transaction.getAmount())
                    )
                    sendEffect(
                        ActionEffect.ShowConversionRateDialog(
                            isCredit, false, dateText, instance, sourceText, amountText,
                            currencySuffix, rateText, formattedAmount, false
                        )
                    )
                }
            }
            ActionSource.RemoveCategory -> {
                val transaction = state.txn!!
                // The "other" category is written to the database at once, not deferred.
                transaction.setTxnCategories("other")
                database.updateTxnCategories(transaction)
                val info = DebitCategoryRepository.getCategoryInfo(application, state.txn!!.getTxnCategories())
                sendState(
                    state.copy(
                        categoryBanner = DebitCategoryInfo.getCategoryBanner(info),
                        categoryInfo = info
                    )
                )
                hasPendingChanges = true
            }
            is ActionSource.CallNumber -> {
                // Spaces are stripped before dialing, e.g. "98 765 43210" becomes
                // "tel:9876543210".
                val uri = Uri.parse("tel:" + viewEvent.phoneNumber.replace(" ", ""))
                val intent = Intent("android.intent.action.DIAL", uri)
                sendEffect(ActionEffect.StartActivity(intent))
            }
            is ActionSource.NavigateToPlace -> {
                // daddr asks the maps URL for directions to the given coordinates, e.g.
                // "daddr=12.9,77.6".
                val query = "daddr=" + viewEvent.location.latitude + "," + viewEvent.location.longitude
                val uri = Uri.parse("http://maps.google.com/maps?" + query)
                val intent = Intent("android.intent.action.VIEW", uri)
                sendEffect(ActionEffect.StartActivity(intent))
            }
            ActionSource.SwitchTxnType -> {
                val transaction = state.txn!!
                viewModelScope.launch(bs.s0_2.a(), block = ToggleTxnTypeCoroutine(transaction, this))
            }
            is ActionSource.PlaceAndAmountEdited -> {
                val transaction = state.txn!!
                // Credits and debits go through different update paths; only the debit path
                // receives isAmountChanged.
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
                // 8 hides the tag list and 0, View.VISIBLE's value, shows the suggestions in its
                // place.
                sendState(state.copy(tagsVisibility = 8, tagSuggestionsVisibility = 0))
            }
            is ActionSource.TagsFiltered -> filterTags(viewEvent.tags)
            is ActionSource.TagRemoved -> removeTag(viewEvent.tag)
            is ActionSource.AddTag -> addTag()
            ActionSource.UploadPhoto -> uploadPhoto()
            // Upload progress events need no handling here.
            ActionSource.PhotoUploadStarted, ActionSource.PhotoUploadFinished -> {}
            ActionSource.RetryPhotoUpload -> uploadPhoto()
            ActionSource.EnablePhotoBackup -> {
                val intent = Intent(application, Class.forName(d9_2.z)).setAction("EnablePhotoBackup")
                sendEffect(ActionEffect.StartActivity(intent))
            }
            is ActionSource.BackPressed -> {
                // Notes the view passes back on exit count as an edit even if NotesChanged never
                // fired.
                if (TextUtils2.isNotEmpty(viewEvent.notes)) {
                    sendState(state.copy(notes = viewEvent.notes))
                    hasPendingChanges = true
                }
                if (hasPendingChanges) {
                    // The screen closes only after a successful save, with a ReloadData result; a
                    // failed save keeps it open.
                    if (saveTransactionDetails()) {
                        val intent = Intent("ReloadData")
                        sendEffect(ActionEffect.Finish(intent))
                    }
                } else {
                    val transaction = state.txn
                    val uuid = transaction?.getUUID()
                    // A txn without a UUID was never saved, so its photo is discarded
                    if (uuid.isNullOrEmpty()) {
                        TextUtils2.deleteFile(state.txn?.getTxnPhoto())
                    }
                    // Leaving without changes returns no result intent.
                    sendEffect(ActionEffect.Finish(null))
                }
            }
            is ActionSource.StartForResult -> {
                val intent = viewEvent.intent
                val requestCode = viewEvent.requestCode
                sendEffect(ActionEffect.StartActivity(intent, requestCode))
            }
            ActionSource.PhotoCancelled -> {
                // A pending capture is dropped; hasTxnPhoto is cleared only when the txn had no
                // photo before.
                photoFile = null
                val transaction = state.txn!!
                if (transaction.getTxnPhoto() == null) {
                    sendState(state.copy(hasTxnPhoto = false))
                }
            }
            ActionSource.OpenReminderBill -> {
                if (reminderStatement != null) {
                    val intent = Intent(application, BillReviewActivity::class.java)
                    intent.putExtra("StartPoint", reminderStatement!!.getDueDate().time)
                    intent.putExtra("AccountID", reminderStatement!!.getAccountId())
                    sendEffect(ActionEffect.StartActivity(intent, 4455))
                }
            }
            ActionSource.NotReminderPayment -> {
                val stmt = reminderStatement
                if (stmt != null) {
                    // The manual-paid flag is cleared with the paid flag, and reminderStatement is
                    // reset so later OpenReminderBill clicks do nothing.
                    stmt.setTxnUUID(null)
                    reminderStatement!!.setPaid(false)
                    reminderStatement!!.setMarkedAsPaidManually(false)
                    database.updateStatement(reminderStatement)
                    reminderStatement = null
                    sendState(state.copy(reminderVisibility = 8))
                }
            }
            ActionSource.OpenRefundTxn -> {
                val refund = refundTxn
                if (refund != null) {
                    val intent = PFMTransactionDetailsActivity.newIntent(application, refund.getUUID())
                    sendEffect(ActionEffect.StartActivity(intent, 4449))
                }
            }
            ActionSource.SelectDebitForRefund -> {
                val intent = Intent(application, SelectTxnActivity::class.java)
                intent.action = "SelectTxnForRefund"
                intent.putExtra("AccountName", state.txn!!.getAccountName())
                intent.putExtra("ShowOnlyDebits", true)
                intent.putExtra("AccountID", state.txn!!.getAccountId())
                // A debit refunded by this credit is picked from debits up to this txn's date, via
                // EndPoint.
                intent.putExtra("EndPoint", state.txn!!.getTxnDate().time)
                sendEffect(ActionEffect.StartActivity(intent, 4451))
            }
            ActionSource.UnlinkRefund -> {
                val transaction = state.txn
                if (transaction != null) {
                    val refund = refundTxn
                    if (refund != null) {
                        RefundRepository.unlinkRefund(application, refund, transaction)
                        reloadRefundDetails()
                    }
                }
            }
            ActionSource.ShowRefundTxns -> {
                val transaction = state.txn!!
                // Null and empty refund lists both show nothing.
                if (transaction.getRefundLinkedTxnDetails() != null &&
                    transaction.getRefundLinkedTxnDetails().size > 0
                ) {
                    val list = ArrayList<Transaction>()
                    for (detail in transaction.getRefundLinkedTxnDetails()) {
                        val txnUUID = detail.txnUUID
                        // Linked refunds no longer found in the database are left out of the
                        // dialog.
                        val refund = database.txnDao.getTxnByUUID(txnUUID, true)
                        if (refund != null) {
                            refund.customData = true
                            list.add(refund)
                        }
                    }
                    sendEffect(ActionEffect.ShowRefundTxns(list))
                }
            }
            is ActionSource.LinkRefund -> {
                RefundRepository.linkRefund(application, state.txn!!, viewEvent.txn)
                reloadRefundDetails()
            }
            is ActionSource.UnlinkRefundTxn -> {
                RefundRepository.unlinkRefund(application, state.txn!!, viewEvent.txn)
                reloadRefundDetails()
            }
            is ActionSource.OpenCreditTxn -> {
                val uuid = viewEvent.creditTxn.getUUID()
                val intent = PFMTransactionDetailsActivity.newIntent(application, uuid)
                sendEffect(ActionEffect.StartActivity(intent, 4601))
            }
            ActionSource.SelectCreditForRefund -> {
                val intent = Intent(application, SelectTxnActivity::class.java)
                intent.action = "SelectTxnForRefund"
                intent.putExtra("AccountName", state.txn!!.getAccountName())
                intent.putExtra("ShowOnlyCredits", true)
                intent.putExtra("AccountID", state.txn!!.getAccountId())
                // Credits for a refund are picked from this txn's date onward, via StartPoint;
                // both pickers share request code 4451.
                intent.putExtra("StartPoint", state.txn!!.getTxnDate().time)
                sendEffect(ActionEffect.StartActivity(intent, 4451))
            }
            ActionSource.SetReminder -> {
                // Throws if no recurring account was loaded.
                val account = recurringAccount!!
                dayCycle = account.getClusterCycle()
                val intent = AddNewReminderActivity.newIntent(application, recurringAccount, state.txn!!, logTag)
                intent.action = "recurringTxn"
                sendEffect(ActionEffect.StartActivity(intent, 4446))
            }
            ActionSource.IgnoreRecurring -> {
                // Recurring state 0 is written for this key, and the account is saved with it.
                database.updateRecurringState(0, recurringKey)
                database.updateAccount(recurringAccount)
                hasPendingChanges = true
                sendState(state.copy(recurringVisibility = 8))
            }
            ActionSource.OpenDailyMerchantTxns -> {
                val instance = Calendar.getInstance()
                instance.timeInMillis = state.txn!!.getTxnDate().time
                // The txn date is passed after resetTime, so the list is keyed by the day rather
                // than the exact time.
                DateTimeUtils.resetTime(instance)
                val timeInMillis = instance.timeInMillis
                val intent = MerchantTxnListActivity.getDailyTxnsIntent(
                    application, timeInMillis, state.txn!!.getPlaceNameOrPos()
                )
                sendEffect(ActionEffect.StartActivity(intent, 4448))
            }
            ActionSource.OpenDuplicateTxn -> {
                val duplicate = duplicateTxn
                if (duplicate != null) {
                    val intent = PFMTransactionDetailsActivity.newIntent(application, duplicate.getUUID())
                    sendEffect(ActionEffect.StartActivity(intent, 4449))
                }
            }
            ActionSource.NotDuplicate -> {
                hasPendingChanges = true
                val transaction = state.txn!!
                // Here this txn is the original and duplicateTxn the copy; the copy's derived
                // balance gains its amount for a credit and loses it for a debit.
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
                        sendState(state.copy(feedbackIcon = R.drawable.ic_accept, duplicateVisibility = 8))
                        Intent("ReloadData")
                    }
                    // duplicateTxn is cleared even when no copy was loaded, so a repeat click
                    // changes nothing more.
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
                        sendState(state.copy(feedbackIcon = R.drawable.ic_accept, duplicateVisibility = 8))
                        Intent("ReloadData")
                    }
                    duplicateTxn = null
                }
            }
            ActionSource.CopyToClipboard -> {
                TxnSmsRepository.copyToClipboard(application, state.copyText)
                val message = application.getString(R.string.copied_to_clipboard)
                sendEffect(ActionEffect.ShowSnackbar(message))
            }
            ActionSource.UnlinkBill -> {
                val transaction = state.txn!!
                // A credit unlinks the bill's credit UUID and a debit its txn UUID; paid is reset
                // only when the other link is empty too.
                if (transaction.isCredit()) {
                    if (statement != null) {
                        sendState(state.copy(feedbackIcon = R.drawable.ic_accept))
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
                        // Clearing statement makes later OpenBill and UnlinkBill clicks do
                        // nothing.
                        statement = null
                        sendState(state.copy(billVisibility = 8))
                    }
                } else if (statement != null) {
                    sendState(state.copy(feedbackIcon = R.drawable.ic_accept))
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
                    sendState(state.copy(billVisibility = 8))
                    Intent("ReloadData")
                }
            }
            ActionSource.OpenBill -> {
                if (statement != null) {
                    val intent = Intent(application, BillReviewActivity::class.java)
                    intent.putExtra("StartPoint", statement!!.getDueDate().time)
                    intent.putExtra("AccountID", statement!!.getAccountId())
                    sendEffect(ActionEffect.StartActivity(intent, 4455))
                }
            }
            is ActionSource.ContactsPermissionDenied -> {
                val message = getApplication<Application>().getString(R.string.contacts_permission_needed)
                val action = getApplication<Application>().getString(R.string.settings)
                val onAction = OpenAppSettingsAction(viewEvent, this)
                sendEffect(ActionEffect.ShowPermissionSnackbar(message, action, onAction))
            }
            is ActionSource.CameraPermissionDenied -> {
                val message = application.getString(R.string.camera_permission_needed)
                val action = getApplication<Application>().getString(R.string.settings)
                val onAction = OpenAppSettings(viewEvent, this)
                sendEffect(ActionEffect.ShowPermissionSnackbar(message, action, onAction))
            }
            ActionSource.OpenPlaceTxns -> {
                val instance = Calendar.getInstance()
                val transaction = state.txn
                if (transaction != null) {
                    instance.timeInMillis = transaction.getTxnDate().time
                    DateTimeUtils.resetTime(instance)
                    val intent = MerchantTxnListActivity.getDailyTxnsIntent(
                        application, instance.timeInMillis, transaction.getPlaceNameOrPos()
                    )
                    sendEffect(ActionEffect.StartActivity(intent))
                }
            }
            ActionSource.MarkAsDuplicate -> {
                val intent = Intent(application, SelectTxnActivity::class.java)
                intent.action = "SelectTxnForDuplicate"
                intent.putExtra("AccountName", state.txn!!.getAccountName())
                // The duplicate picker is limited to credits only when this txn is a credit; for a
                // debit the extra is false.
                intent.putExtra("ShowOnlyCredits", state.isCreditTxn)
                intent.putExtra("AccountID", state.txn!!.getAccountId())
                // This txn's UUID goes along so the picker receives the txn being marked.
                intent.putExtra("TxnUUID", state.txn!!.getUUID())
                sendEffect(ActionEffect.StartActivity(intent, 4814))
            }
            is ActionSource.UpswingAction -> {
                val upswingEvent = viewEvent.event
                upswingManager.handleEvent(upswingEvent)
            }
            else -> {}
        }
    }
}
