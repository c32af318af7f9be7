/*
 * Shows one transaction's details on a Compose screen and turns what the user does into calls to a
 * view model. The activity builds PFMTransactionDetailsVM through its own factory and draws the
 * state it publishes: a tinted top bar and, once the transaction has loaded, a list of amount,
 * details, split and linked-transaction sections. Most taps become an ActionSource passed to
 * viewModel.process, and the view model answers with PFMTransactionDetailsEvent effects that
 * handleViewEffect turns into sheets, snackbars, activity launches, permission requests or
 * finishing. Activity results, permission results and back presses go back into the view model the
 * same way, so control cycles from action to effect to platform callback and back to an action.
 */
package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.createSavedStateHandle
import androidx.preference.PreferenceManager
import com.evdevio.walnut.app.WalnutCheckin
import com.evdevio.walnut.app.base.ModernBaseActivity
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.customviews.ConfirmationBottomSheet
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.permissions.PermissionRequester
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.repository.UpswingRepository
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.Keyboard
import com.evdevio.walnut.app.utility.LoadState
import com.evdevio.walnut.app.utility.keyboardAsState
import com.evdevio.walnut.app.views.ShareHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.utility.AppLogger as Logger

/**
 * Hosts the transaction screen and does no business logic of its own: state comes from viewModel,
 * and each callback either forwards an ActionSource or carries out a PFMTransactionDetailsEvent.
 */
class PFMTransactionDetailsActivity : ModernBaseActivity<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource, PFMTransactionDetailsVM>() {
    /**
     * Holds the most recent PermissionRequester so onRequestPermissionsResult can hand it the
     * platform result; each new camera or contacts request replaces the previous one.
     */
    private var permissionListener : PermissionRequester? = null
    // Hilt does not run here: the view model gets what it would have injected from this factory.
    override val viewModel: PFMTransactionDetailsVM by viewModels {
        // viewModels caches the view model across configuration changes, so this initializer, and
        // the database and Upswing client it creates, run only when no view model exists yet for
        // this activity.
        viewModelFactory {
            initializer {
                // createSavedStateHandle fills the handle from the activity intent's extras, which
                // is how the "TxnUUID" extra set in createIntent reaches the view model.
                PFMTransactionDetailsVM(
                    application, createSavedStateHandle(), PreferenceManager.getDefaultSharedPreferences(application),
                    WalnutDatabase.getInstance(application),
                    UpswingClient(application, UpswingRepository.getInstance(application))
                )
            }
        }
    }

    companion object {

        /**
         * Draws the top bar content: TxnMerchantHeader when the flag is true, and
         * TxnAccountSection otherwise.
         */
        @Composable
        fun renderMainContent(
            activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsState,
            isLandScapeOrientation: Boolean
        ) {
            // In the else branch viewState.account is asserted non-null with !!, so that branch
            // throws if it is drawn before an account is present in the state.
            if(isLandScapeOrientation)
                TxnMerchantHeader(
                    viewState = viewState,
                    onEvent = { activity.viewModel.process(ActionSource.OpenPlaceTxns) }
                )
            else
                TxnAccountSection(
                    account = viewState.account!!,
                    isDebit = !viewState.isCredit,
                    accountDigits = viewState.shortName,
                    onAccountClick = { activity.viewModel.process(ActionSource.OpenAccount) },
                    onAccountDigitsClick = { activity.viewModel.process(ActionSource.OpenTxnSms) },
                    isIncludedInAccountsTotal = viewState.expenseVisibility == View.GONE,
                    transactionNote = !viewState.notes.isNullOrEmpty(),
                    paymentModeName = viewState.txn?.let { Transaction.getTransactionType(it.txnType) }
                )
        }

        @Composable
        fun renderBottomSheet(activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsState,) {
            // This edit-mode flag lives only in composition and never reaches the view model; it
            // starts false and is kept only while this item stays composed.
            var splitEditMode by remember { mutableStateOf(false) }
            // The split section is drawn only when the spend can be split or is split with a group;
            // otherwise this item is empty.
            if(viewState.isSplitView || viewState.split != null) {
                val isSplit = splitEditMode
                TxnSplitSection(
                    viewState = viewState,
                    splitEditMode = isSplit,
                    onEditSplitsClick = { activity.viewModel.process(ActionSource.SplitTxn(false)) },
                    onHideSplitsClick = { activity.viewModel.process(ActionSource.DeleteSplit) },
                    onSplitEditModeToggle = { splitEditMode = it },
                    onOpenGroupClick = { groupId -> activity.viewModel.process(ActionSource.OpenGroup(groupId)) }
                )
            }
        }

        /**
         * Only viewState, activity and the two category taps are passed on to TxnDetailsSection;
         * the snackbar host and coroutine scope parameters are not used here.
         */
        @Composable
        fun renderDetailsSection(
            activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsState,
            snackbarHostState: SnackbarHostState, coroutineScope: CoroutineScope
        ) {
            // The refund tap chooses the opposite direction: a credit opens debit selection
            // (SelectDebitForRefund), and a debit opens credit selection (SelectCreditForRefund).
            TxnDetailsSection(
                viewState = viewState,
                activity = activity,
                onSelectedCategoryClick = { activity.viewModel.process(ActionSource.ChooseCategory) },
                onRefundCatClick = {
                    activity.viewModel.process(
                        if (viewState.isCredit) ActionSource.SelectDebitForRefund else ActionSource.SelectCreditForRefund
                    )
                },
                onSplitEditClick = { activity.viewModel.process(ActionSource.SplitTxn(false)) },
            )
        }

        @Composable
        fun renderLinkedTxns(activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsState) {
            LinkedTxnsSection(
                viewState = viewState,
                onTxnClick = { activity.viewModel.process(ActionSource.OpenLinkedTxn) },
                onUnlinkClick = { activity.viewModel.process(ActionSource.UnlinkTxn) }
            )
        }

        /**
         * The expense button toggles whichever flag fits the direction: a credit sends
         * IncomeToggled with the negation of isAnIncome, and a debit sends ExpenseToggled with the
         * negation of isAnExpense. For example, a debit with isAnExpense true sends
         * ExpenseToggled(false).
         */
        @Composable
        fun renderAmountSection(
            activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsState,
            isLandScapeOrientation: Boolean
        ) {
            TxnAmountSection(
                viewState = viewState,
                isLandscapeConfig = isLandScapeOrientation,
                onRemoveExpenseClick = {
                    activity.viewModel.process(
                        if (viewState.isCredit) ActionSource.IncomeToggled(!viewState.isAnIncome)
                        else ActionSource.ExpenseToggled(!viewState.isAnExpense)
                    )
                },
                onMerchantNameClick = { activity.viewModel.process(ActionSource.ShowConversionRate) },
                onRelatedTxnsCardClick = { activity.viewModel.process(ActionSource.OpenMonthlyMerchantTxns) },
                onRefundItemsClick = { activity.viewModel.process(ActionSource.ShowRefundTxns) },
                onUnlinkRefundItemsClick = { activity.viewModel.process(ActionSource.UnlinkRefund) }
            )
        }

        @JvmStatic
        fun createIntent(context: Context, uuid: String): Intent {
            return Intent(context, PFMTransactionDetailsActivity::class.java).apply {
                // The key "TxnUUID" has to match the key the view model reads from its
                // SavedStateHandle, or the screen cannot find its transaction.
                putExtra("TxnUUID", uuid)
            }
        }
    }

    @Composable
    override fun ComposeViewState(viewState: PFMTransactionDetailsState) {
        // The base class draws its own view state first, then this screen adds its content.
        super.ComposeViewState(viewState)
        val snackbarHostState = remember { SnackbarHostState() }
        val coroutineScope = rememberCoroutineScope()

        // Every effect the view model emits is handled in handleViewEffect using the snackbar host
        // and scope remembered just above, so snackbars appear in this Scaffold.
        CollectViewEffects { viewEffect ->
            handleViewEffect(viewEffect, snackbarHostState, coroutineScope)
        }

        // Forward the launching intent's action once (the menu item it names), then clear it so it
        // is not handled again
        LaunchedEffect(true) {
            val action = intent.action
            if (action != null) {
                viewModel.process(ActionSource.MenuItemClicked(action))
            }
            intent.action = null
        }

        // The value is true when txnCategory holds at least one non-blank character; it is then
        // passed down as the flag that renderMainContent and TxnAmountSection receive.
        val hasDisplayName = !viewState.txnCategory.isBlank()
        // The accent colour stands in for a transaction without a category (an ATM withdrawal);
        // otherwise the debit or credit category colour is used.
        val useAccentColor = (if (viewState.isCredit) viewState.creditCategory else viewState.debitCategory) == null
        // The !! on the category colour holds because useAccentColor is false only when the
        // category for that direction is non-null.
        val txnStatusBarColor = if(useAccentColor) colorResource(R.color.a_indigo) else if(!viewState.isCredit)
            Color(viewState.debitCategory!!.color) else Color(viewState.creditCategory!!.color)
        // compositeOver blends 16% of the category colour over the overlay colour, channel by
        // channel, as c*0.16 + base*0.84. A pure red (255,0,0) over white (255,255,255) gives
        // about (255,214,214).
        val topBgColor = txnStatusBarColor.copy(alpha = 0.16f).compositeOver(
            colorResource(R.color.category_color_overlay)
        )
        // The list background uses the same blend, but weaker: 5% of the category colour in the
        // dark theme and 8% otherwise, laid over the details background colour.
        val contentBgColor = txnStatusBarColor
            .copy(alpha = (if (AppUtils.isDarkTheme(LocalContext.current)) 0.05f else 0.08f))
            .compositeOver(colorResource(R.color.txn_details_background_end_color))

        val view = LocalView.current
        val statusBarColor = topBgColor.toArgb()
        // Keyed on the ARGB int, so the window's status bar is repainted only when the computed
        // colour changes, not on every recomposition.
        LaunchedEffect(statusBarColor) {
            // The cast requires the view's context to be the Activity itself; a wrapped context
            // would throw ClassCastException here.
            val activity = view.context as Activity
            activity.window.statusBarColor = statusBarColor
        }

        val keyboardState by keyboardAsState()
        val focusManager = LocalFocusManager.current
        // This check runs on every recomposition while the keyboard is closed; the notes typed
        // reach the view model as they change.
        if (keyboardState == Keyboard.Closed) {
            // Clearing focus takes the cursor out of any text field, so a field is not left
            // focused after the keyboard has been hidden.
            focusManager.clearFocus()
        }

        Scaffold(
            modifier = Modifier.navigationBarsPadding().statusBarsPadding(),
            topBar = {
                TopAppBar(
                    modifier = Modifier.statusBarsPadding(),
                    backgroundColor = topBgColor,
                    elevation = 0.dp
                ) {
                    renderMainContent(this@PFMTransactionDetailsActivity, viewState, hasDisplayName)
                }
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState) { Snackbar(snackbarData = it) }
            },
            backgroundColor = contentBgColor,
            content = { paddingValues ->
                if (viewState.loadState == LoadState.Loaded && viewState.txn != null) {
                    // The four items always come in this order: amount, details, split, linked
                    // transactions. Items whose composable draws nothing still take a slot.
                    LazyColumn(
                        modifier = Modifier
                            .padding(bottom = 16.dp)
                            .padding(paddingValues)
                    ) {
                        item { renderAmountSection(this@PFMTransactionDetailsActivity, viewState, hasDisplayName) }
                        item {
                            renderDetailsSection(
                                this@PFMTransactionDetailsActivity, viewState, snackbarHostState, coroutineScope
                            )
                        }
                        item { renderBottomSheet(this@PFMTransactionDetailsActivity, viewState) }
                        item { renderLinkedTxns(this@PFMTransactionDetailsActivity, viewState) }
                    }
                }
            }
        )
    }

    /**
     * Runs one effect from the view model on the activity. Effects that need a user answer hand it
     * back either through a callback carried in the effect or through a new ActionSource. Subtypes
     * not listed fall through to the empty else branch and are ignored.
     */
    private fun handleViewEffect(
        viewEffect: PFMTransactionDetailsEvent,
        snackbarHostState: SnackbarHostState,
        coroutineScope: CoroutineScope
    ) {
        when (viewEffect) {
            is PFMTransactionDetailsEvent.CancelNotification -> {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // NotificationManager.cancel removes only the notification whose tag and id both
                // match those in the effect.
                manager.cancel(viewEffect.notificationTag, viewEffect.notificationId)
            }

            is PFMTransactionDetailsEvent.RequestCameraPermission -> {
                // Camera access is requested as not mandatory. If it is granted, the effect's own
                // callback continues the action; if it is refused, the view model is told through
                // CameraPermissionDenied.
                val permissionHelper = PermissionRequester(Manifest.permission.CAMERA)
                permissionHelper.isMandatory = false
                permissionHelper.requestPermission(this, getString(R.string.camera_perm_msg)) { granted ->
                    if (granted) viewEffect.onPermissionGranted()
                    else viewModel.process(ActionSource.CameraPermissionDenied(this))
                }
                // The requester is stored after the request starts; that still works because the
                // platform delivers the answer later, through onRequestPermissionsResult.
                permissionListener = permissionHelper
            }

            is PFMTransactionDetailsEvent.StartActivityEffect -> {
                // The result of the launched screen comes back through onActivityResult with this
                // request code. A launch failure, such as no matching activity, is logged and
                // nothing else happens.
                runCatching {
                    startActivityForResult(viewEffect.intent, viewEffect.requestCode)
                }.exceptionOrNull()?.let { e ->
                    Logger.e("Launch Activity Failed", e.message)
                }
            }

            is PFMTransactionDetailsEvent.ShowImageViewer -> {
                // The photo opens in the device's image viewer.
                runCatching {
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read a content URI it
                    // would otherwise be refused. If no app can open the image, runCatching drops
                    // the error without any message.
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(viewEffect.imageUri, "image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }

            is PFMTransactionDetailsEvent.OpenTransaction -> {
                AppUtils.openTransaction(this, viewEffect.txnUuid)
            }

            is PFMTransactionDetailsEvent.Finish -> {
                // The caller receives RESULT_OK with the intent when the effect carries one, and
                // RESULT_CANCELED otherwise; the result is set before finish so the caller sees
                // it.
                val resultIntent = viewEffect.resultIntent
                if (resultIntent != null) {
                    setResult(Activity.RESULT_OK, resultIntent)
                } else {
                    setResult(Activity.RESULT_CANCELED)
                }
                finish()
            }

            is PFMTransactionDetailsEvent.ShowToast -> {
                Toast.makeText(this, viewEffect.message, Toast.LENGTH_SHORT).show()
            }

            is PFMTransactionDetailsEvent.ShowDeleteConfirmation -> {
                DeleteConfirmationSheet
                    .newInstance(
                        getString(R.string.delete_transaction_confirmation),
                        getString(R.string.delete_confirm_msg),
                        null
                    ).apply {
                        // The empty cancel listener only dismisses the sheet; deleting happens
                        // only through the effect's onDelete.
                        cancelButtonClickListener = {}
                        deleteButtonClickListener = viewEffect.onDelete
                    }
                    .show(supportFragmentManager, "DeleteConfirmationBSD")
            }

            is PFMTransactionDetailsEvent.ShowDeleteTransaction -> {
                val txn = viewEffect.transaction
                // When the effect carries no transaction, no sheet is shown and nothing is
                // deleted.
                if (txn != null) {
                    Logger.i(
                        "PFMTransactionDetailsActivity",
                        "Deleting TXN" + txn._id
                    )
                    val onDelete = viewEffect.onDelete
                    val group = viewEffect.group
                    // A split transaction that has a group gets a sheet with two delete choices,
                    // onDeleteBoth and onDelete, and the group name in its arguments. Every other
                    // case gets the plain one-button confirmation.
                    if (txn.isTxnSplit && group != null) {
                        val groupName: String = group.getGroupName(this)
                        val message = if (txn.isTxnSplit)
                            getString(R.string.delete_confirm_split_txn_msg, groupName, groupName)
                        else
                            getString(R.string.delete_confirm_msg)
                        DeleteDebitTxnConfirmationBSD()
                            .apply {
                                arguments = Bundle().apply {
                                        putString("group_name", groupName)
                                        putString("message", message)
                                }
                                isCancelable = true
                                setCancelButtonClickListener {}
                                setDeleteBothButtonClickListener(viewEffect.onDeleteBoth)
                                setDeleteButtonClickListener(onDelete)
                            }
                            .show(supportFragmentManager, "DeleteDebitTxnConfirmationBSD")
                    } else {
                        DeleteConfirmationSheet
                            .newInstance(
                                getString(R.string.delete_transaction_confirmation),
                                getString(R.string.delete_confirm_msg),
                                null
                            ).apply {
                                cancelButtonClickListener = {}
                                deleteButtonClickListener = onDelete
                            }
                            .show(supportFragmentManager, "DeleteConfirmationBSD")
                    }
                }
            }

            is PFMTransactionDetailsEvent.ShowUnlinkConfirmation -> {
                ConfirmationBottomSheet
                    .newInstance(viewEffect.title, null)
                    .apply {
                        setNegativeButton(getString(R.string.cancel)) {}
                        setPositiveButton(getString(R.string.unlink), viewEffect.onUnlink)
                    }
                    .show(supportFragmentManager, "ConfirmationBSD")
            }

            is PFMTransactionDetailsEvent.ShowLinkedRefundTxns -> {
                // Tapping a listed refund opens that credit transaction. "Link another" sends
                // SelectCreditForRefund, the same action the refund tap on a debit sends.
                DebitRefundTxnsBSD
                    .newInstance(
                        "Linked Refund Transactions", viewEffect.txnList, getString(R.string.link_another),
                        getString(R.string.done)
                    )
                    .apply {
                        isCancelable = true
                        onTxnClick = { viewModel.process(ActionSource.OpenCreditTxn(it)) }
                        onLinkAnotherClick = { viewModel.process(ActionSource.SelectCreditForRefund) }
                    }
                    .show(supportFragmentManager, "DebitRefundTxnsBSD")
            }

            is PFMTransactionDetailsEvent.ShowEditTransaction -> {
                // The edit sheet receives only display values from the effect; this branch sets no
                // listeners on it.
                EditTransactionBSD.newInstance(
                    viewEffect.isDebit,
                    viewEffect.formattedDate,
                    viewEffect.txnCal,
                    viewEffect.placeName,
                    viewEffect.amountS,
                    viewEffect.amountHint,
                    viewEffect.amountConversionRate,
                    viewEffect.totalAmount
                )
                    .apply {
                        isCancelable = true
                    }.show(supportFragmentManager, "EditTransactionBSD")
            }

            is PFMTransactionDetailsEvent.ShowSnackbar -> {
                // showSnackbar suspends until the snackbar is dismissed, and SnackbarHostState
                // shows one at a time, so snackbars that arrive together are queued. Launching in
                // the composition's scope means a pending snackbar is cancelled when the screen
                // leaves composition.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(viewEffect.message)
                }
            }

            is PFMTransactionDetailsEvent.ShowPermissionSnackbar -> {
                coroutineScope.launch {
                    // onAction runs only when the user taps the snackbar's action; a timeout or
                    // swipe-away does nothing.
                    if (snackbarHostState.showSnackbar(viewEffect.message, viewEffect.action) == SnackbarResult.ActionPerformed) {
                        viewEffect.onAction()
                    }
                }
            }

            is PFMTransactionDetailsEvent.ShowCheckins -> {
                // The program's check-in picks the place: one sure match is applied at once,
                // otherwise the merchants found are listed to pick from; what is picked is saved to
                // the transaction, which the screen then reads again.
                WalnutCheckin(this, viewEffect.transaction, true) { viewEffect.onMerchantSelected() }
                    .handle(viewEffect.merchants, viewEffect.errorMsg, viewEffect.showAllResults, null)
            }

            is PFMTransactionDetailsEvent.CreditCategorySelected -> {
                // The first argument selects the credit list. A picked category is cast to
                // CreditCategoryInfo and sent back as CreditCategorySelected, the same action that
                // the CreditCategoryUpdated effect below produces.
                CategoryChooserBSD.newInstance(true, viewEffect.color).apply {
                    onCategoryPicked = { viewModel.process(ActionSource.CreditCategorySelected(it as CreditCategoryInfo)) }
                    onCategoryChosen = viewEffect.onCategoryChosen
                }.show(supportFragmentManager, "CategoryChooserBSD")
            }

            is PFMTransactionDetailsEvent.DebitCategorySelected -> {
                // Same as the credit chooser, but with false for the debit list, and the pick is
                // cast to DebitCategoryInfo.
                CategoryChooserBSD.newInstance(false, viewEffect.color).apply {
                    onCategoryPicked = { viewModel.process(ActionSource.DebitCategorySelected(it as DebitCategoryInfo)) }
                    onCategoryChosen = viewEffect.onCategoryChosen
                }.show(supportFragmentManager, "CategoryChooserBSD")
            }

            is PFMTransactionDetailsEvent.CreditCategoryUpdated -> viewModel.process(ActionSource.CreditCategorySelected(viewEffect.info))

            is PFMTransactionDetailsEvent.DebitCategoryUpdated -> viewModel.process(ActionSource.DebitCategorySelected(viewEffect.info))

            is PFMTransactionDetailsEvent.ShowSplitOptions -> viewModel.process(ActionSource.SplitTxn(true))

            is PFMTransactionDetailsEvent.ShareVisitImage -> {
                // ShareHelper receives every share field from the effect plus its callback;
                // share() starts the sharing.
                ShareHelper(this, viewEffect.title, viewEffect.bitmap, viewEffect.text, viewEffect.subject,
                    viewEffect.tweet, viewEffect.callback).share()
            }

            is PFMTransactionDetailsEvent.ShowDeletePhotoConfirmation -> {
                // Photo deletion uses a title only, with no message, and the effect's onDelete
                // runs only when the user confirms.
                DeleteConfirmationSheet
                    .newInstance(getString(R.string.pref_photo_delete), null, null)
                    .apply {
                        cancelButtonClickListener = {}
                        deleteButtonClickListener = viewEffect.onDelete
                    }
                    .show(supportFragmentManager, "DeleteConfirmationBSD")
            }

            is PFMTransactionDetailsEvent.ShowPhotoBackupDisabled -> {
                ConfirmationBottomSheet.newInstance(
                    getString(R.string.please_note),
                    getString(R.string.photo_backup_turned_off)
                ).apply {
                    setNegativeButton(getString(R.string.cancel)) {}
                    // Turning backup on is sent to the view model as EnablePhotoBackup; cancel
                    // only closes the sheet.
                    setPositiveButton(getString(R.string.turn_on)) {
                        viewModel.process(ActionSource.EnablePhotoBackup)
                    }
                    // The sheet is shown from inside apply, so show is called on the sheet itself
                    // rather than on the result of apply.
                    show(supportFragmentManager, "ConfirmationBSD")
                }
            }

            is PFMTransactionDetailsEvent.ShowSimilarDebitTxns -> {
                // The message is turned into a String for the sheet. Both the debit and credit
                // effects build the same SimilarTxnsBSD, with the selection and dismiss callbacks
                // from the effect.
                val txnListString = viewEffect.message.toString()
                SimilarTxnsBSD
                    .newInstance(viewEffect.txnList, txnListString)
                    .apply {
                        setOnTxnsSelectedCallback(viewEffect.onTxnsSelected)
                        setOnDismissCallback(viewEffect.onDismiss)
                    }
                    .show(supportFragmentManager, "SimilarTxnsBSD")
            }

            is PFMTransactionDetailsEvent.ShowSimilarCreditTxns -> {
                val txnListString = viewEffect.message.toString()
                SimilarTxnsBSD
                    .newInstance(viewEffect.txnList, txnListString)
                    .apply {
                        setOnTxnsSelectedCallback(viewEffect.onTxnsSelected)
                        setOnDismissCallback(viewEffect.onDismiss)
                    }
                    .show(supportFragmentManager, "SimilarTxnsBSD")
            }

            is PFMTransactionDetailsEvent.RequestContactsPermission -> {
                requestContactsPermission(viewEffect.clickedOnText)
            }

            else -> {}
        }
    }

    /**
     * Every permission result goes to the view model first, wrapped as an Upswing entry event with
     * this activity, its fragment manager, the constant 8 and the request code. After that it goes
     * to whichever PermissionRequester was stored last, if there is one.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.process(
            ActionSource.UpswingAction(
                UpswingFdDelegateEvent.HandleUpswingFdEntryEvent(this, supportFragmentManager, 8, requestCode = requestCode)
            )
        )
        permissionListener?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Back does not call super, so the activity does not close by itself; closing is left to the
     * view model, which can emit Finish.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // The notes reach the view model as they are typed, so none are carried with back.
        viewModel.process(ActionSource.BackPressed(null))
    }

    /**
     * Results from screens launched by StartActivityEffect reach the view model unchanged, as an
     * ActivityResult action holding the request code, result code and data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.process(ActionSource.ActivityResult(requestCode, resultCode, data))
    }

    /**
     * Requests contacts access only when it is not granted yet. A refusal is reported through
     * ContactsPermissionDenied, while a grant sends nothing from here. The new requester replaces
     * any stored one, so a camera request still pending no longer gets its result forwarded.
     */
    fun requestContactsPermission(clickedOnText: Boolean) {
        // When the permission is already held nothing more is asked; the header shows what it has.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionListener = PermissionRequester(Manifest.permission.READ_CONTACTS).apply {
                requestPermission(
                    this@PFMTransactionDetailsActivity,
                    getString(R.string.axio_needs_access_contacts)
                ) { granted ->
                    if (!granted) viewModel.process(ActionSource.ContactsPermissionDenied(this@PFMTransactionDetailsActivity))
                }
            }
        }
    }

}
