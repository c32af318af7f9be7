package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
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
import androidx.core.graphics.drawable.DrawableCompat
import bottomsheets.ConfirmationBSD
import com.evdevio.walnut.app.components.LocalMerchant
import com.evdevio.walnut.app.components.RequestPermissionResultListener
import com.evdevio.walnut.app.permissions.CameraPermissionHelper
import com.evdevio.walnut.app.permissions.ContactsPermissionHelper
import com.evdevio.walnut.app.pfm.CheckinHelper
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.databinding.ListCheckinSearchFooterBinding
import com.evdevio.walnut.app.repository.UserRepository
import com.evdevio.walnut.app.upswingfdui.UpswingFdNavigator
import com.evdevio.walnut.app.utility.CurrencyUtils
import com.evdevio.walnut.app.utility.ImageViewer
import com.evdevio.walnut.app.utility.ThemeUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evdevio.walnut.app.utility.AppUtils
import common.ScreenState
import com.evdevio.walnut.app.utility.Keyboard
import com.evdevio.walnut.app.utility.keyboardAsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.utility.AppLogger as Logger
import txncomponents.LinkedTxnsSection
import txncomponents.TxnAccountSection
import txncomponents.TxnAmountSection
import txncomponents.TxnDetailsSection
import txncomponents.TxnMerchantHeader
import txncomponents.TxnSplitSection
import txncomponents.hasSplits
import txndetails.DeleteDebitTxnConfirmationBSD
import txndetails.EditTransactionBSD
import com.evdevio.walnut.app.base.ModernBaseActivity
import txndetails.PFMTransactionDetailsViewState

class PFMTransactionDetailsActivity : ModernBaseActivity<PFMTransactionDetailsViewState, PFMTransactionDetailsViewEffect, PFMTransactionDetailsViewEvent, PFMTransactionDetailsVM>() {
    private var txnUuid : String? = null
    /**
     * Holds only the most recent permission helper; each new request replaces it, so a result
     * arriving later is forwarded only to the latest one.
     */
    private var permissionListener : RequestPermissionResultListener? = null
    override val viewModel: PFMTransactionDetailsVM by viewModels()

    companion object {

        @Composable
        fun renderMainContent(
            activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsViewState,
            isLandScapeOrientation: Boolean
        ) {
            // Callers pass whether the display name is non-blank here: true draws the merchant
            // header, false the account section.
            if(isLandScapeOrientation)
                TxnMerchantHeader(
                    viewState = viewState,
                    onEvent = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.MerchantHeaderClicked(viewState)) },
                    onImageClick = { activity.requestContactsPermission(false) },
                    onFetchImage = { activity.requestContactsPermission(true) }
                )
            else
                TxnAccountSection(
                    account = viewState.account!!,
                    isDebit = viewState.isDebit,
                    accountDigits = viewState.accountDigits,
                    onAccountClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.AccountClicked(viewState)) },
                    onAccountDigitsClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.AccountDigitsClicked) },
                    isIncludedInAccountsTotal = viewState.isIncludedInAccountsTotal,
                    categoryMoreCount = viewState.categoryMoreCount,
                    transactionNote = viewState.hasTransactionNote,
                    paymentModeName = viewState.paymentModeName
                )
        }

        @Composable
        fun renderBottomSheet(activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsViewState,) {
            // Kept only in this composition, not in the view state, so it starts again at false
            // whenever this LazyColumn item is composed anew, for example after scrolling back
            // into view.
            var splitEditMode by remember { mutableStateOf(false) }
            // The split section is drawn only when there are splits or a linked group or split;
            // otherwise this item is empty.
            if(hasSplits(viewState.splits) || viewState.linkedGroup != null || viewState.linkedSplit != null) {
                val isSplit = splitEditMode
                TxnSplitSection(
                    viewState = viewState,
                    splitEditMode = isSplit,
                    onEditSplitsClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.EditSplitsClicked) },
                    onHideSplitsClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.HideSplitsClicked) },
                    onSplitEditModeToggle = { splitEditMode = it },
                    onSaveSplitsClick = { checkedCategoryId ->
                        activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.SaveSplitsClicked(viewState, checkedCategoryId))
                    }
                )
            }
        }

        @Composable
        fun renderDetailsSection(
            activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsViewState,
            snackbarHostState: SnackbarHostState, coroutineScope: CoroutineScope
        ) {
            TxnDetailsSection(
                viewState = viewState,
                activity = activity,
                onSelectedCategoryClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.SelectedCategoryClicked(viewState)) },
                onSuggestedCategoryClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.SuggestedCategoryClicked(viewState)) },
                onHideMoreCategoriesClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.HideMoreCategoriesClicked) },
                onMoreCategoriesClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.MoreCategoriesClicked(viewState)) },
                onCategoryMoreEditClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.CategoryMoreEditClicked(viewState)) },
                onRefundCatClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.RefundCategoryClicked(viewState)) },
                onSplitEditClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.SplitEditClicked) },
            )
        }

        @Composable
        fun renderLinkedTxns(activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsViewState) {
            LinkedTxnsSection(
                linkedTransactions = ArrayList(viewState.linkedTransactions),
                onTxnClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.LinkedTxnClicked(it)) }
            )
        }

        @Composable
        fun renderAmountSection(
            activity: PFMTransactionDetailsActivity, viewState: PFMTransactionDetailsViewState,
            isLandScapeOrientation: Boolean
        ) {
            TxnAmountSection(
                viewState = viewState,
                isLandscapeConfig = isLandScapeOrientation,
                onRemoveExpenseClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.RemoveExpenseClicked) },
                onMerchantNameClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.MerchantNameClicked(viewState)) },
                onRelatedTxnsCardClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.RelatedTxnsCardClicked) },
                onRefundItemsClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.RefundItemsClicked) },
                onUnlinkRefundItemsClick = { activity.viewModel.handleEvent(PFMTransactionDetailsViewEvent.UnlinkRefundItemsClicked) }
            )
        }

        // @JvmStatic lets Java callers use this as a static method on the activity class.
        @JvmStatic
        fun createIntent(context: Context, uuid: String): Intent {
            return Intent(context, PFMTransactionDetailsActivity::class.java).apply {
                putExtra("TxnUUID", uuid)
            }
        }
    }

    @Composable
    override fun ComposeViewState(viewState: PFMTransactionDetailsViewState) {
        super.ComposeViewState(viewState)
        val snackbarHostState = remember { SnackbarHostState() }
        val coroutineScope = rememberCoroutineScope()

        CollectViewEffects { viewEffect ->
            handleViewEffect(viewEffect, snackbarHostState, coroutineScope)
        }

        // Forward the launching intent's action once, then clear it so it is not handled again
        LaunchedEffect(true) {
            val action = intent.action
            if (action != null) {
                viewModel.handleEvent(PFMTransactionDetailsViewEvent.IntentAction(action))
            }
            intent.action = null
        }

        // A blank name, empty or only whitespace, counts as having no display name.
        val hasDisplayName = !viewState.displayName.isBlank()
        // The accent colour wins; otherwise the debit or credit category colour is used, and that
        // category must be non-null or this throws.
        val txnStatusBarColor = if(viewState.useAccentColor) colorResource(R.color.a_indigo) else if(viewState.isDebit)
            Color(viewState.debitCategory!!.color) else Color(viewState.creditCategory!!.color)
        // A 16% tint of the status colour over the overlay colour: each channel is 0.16 × colour +
        // 0.84 × overlay, so pure red over opaque white gives about (255, 214, 214).
        val topBgColor = txnStatusBarColor.copy(alpha = 0.16f).compositeOver(
            colorResource(R.color.category_color_overlay)
        )
        // A lighter tint for the page background, 5% in dark mode and 8% in light, so the colour
        // stays faint on either theme.
        val contentBgColor = txnStatusBarColor
            .copy(alpha = (if (ThemeUtils.isDarkMode(LocalContext.current)) 0.05f else 0.08f))
            .compositeOver(colorResource(R.color.txn_details_background_end_color))

        val view = LocalView.current
        // Converted to an ARGB int so the effect below reruns only when the resulting colour
        // actually changes.
        val statusBarColor = topBgColor.toArgb()
        LaunchedEffect(statusBarColor) {
            // Relies on the view's context being this activity itself; a wrapped context would
            // fail the cast.
            val activity = view.context as Activity
            activity.window.statusBarColor = statusBarColor
        }

        // Remembered from the first view state only; later changes to viewState.txnUuid do not
        // update it, so the screen keeps the uuid it opened with.
        val expandGroupTxnUUID = remember { mutableStateOf(viewState.txnUuid) }
        // Written during composition so onBackPressed can send it; until the first composition it
        // stays null.
        txnUuid = expandGroupTxnUUID.value

        val keyboardState by keyboardAsState()
        val focusManager = LocalFocusManager.current
        // This check runs on every recomposition while the keyboard is closed, so KeyboardClosed
        // can reach the view model many times and must be harmless when repeated.
        if (keyboardState == Keyboard.Closed) {
            viewModel.handleEvent(PFMTransactionDetailsViewEvent.KeyboardClosed(expandGroupTxnUUID.value))
            focusManager.clearFocus()
        }

        Scaffold(
            modifier = w2.j_2.g(w2.j_2.e(Modifier)),
            topBar = {
                TopAppBar(
                    modifier = w2.j_2.g(Modifier),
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
                if (viewState.screenState == ScreenState.Content) {
                    // Modifier order matters: the outer 16dp bottom padding is added to the
                    // Scaffold's padding, so a Scaffold bottom inset of 0dp still leaves 16dp.
                    LazyColumn(
                        modifier = Modifier
                            .padding(bottom = 16.dp)
                            .padding(paddingValues)
                    ) {
                        // Items render in a fixed order: amount, details, splits, then linked
                        // transactions.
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

    private fun handleViewEffect(
        viewEffect: PFMTransactionDetailsViewEffect,
        snackbarHostState: SnackbarHostState,
        coroutineScope: CoroutineScope
    ) {
        when (viewEffect) {
            is PFMTransactionDetailsViewEffect.CancelNotification -> {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Both tag and id must match the ones the notification was posted with, or nothing
                // is cancelled.
                manager.cancel(viewEffect.notificationTag, viewEffect.notificationId)
            }

            is PFMTransactionDetailsViewEffect.RequestCameraPermission -> {
                val permissionHelper = CameraPermissionHelper()
                // On denial the screen stays open instead of finishing.
                permissionHelper.finishOnDeny = false
                permissionHelper.requestPermission(this, getString(R.string.camera_perm_msg)) {
                    viewEffect.onPermissionGranted()
                }
                // Stored after the request starts so the grant result forwarded in
                // onRequestPermissionsResult reaches this helper.
                permissionListener = permissionHelper
            }

            is PFMTransactionDetailsViewEffect.StartActivityForResult -> {
                // A launch failure, such as no activity able to handle the intent, is logged
                // rather than allowed to crash the screen.
                runCatching {
                    startActivityForResult(viewEffect.intent, viewEffect.requestCode)
                }.exceptionOrNull()?.let { e ->
                    Logger.e("Launch Activity Failed", e.message)
                }
            }

            is PFMTransactionDetailsViewEffect.ShowImageViewer -> {
                ImageViewer(this, viewEffect.imageUri, viewEffect.title, viewEffect.txnUuid, viewEffect.isEditable).show()
            }

            is PFMTransactionDetailsViewEffect.OpenTransaction -> {
                AppUtils.openTransaction(this, viewEffect.txnUuid)
            }

            is PFMTransactionDetailsViewEffect.Finish -> {
                // The result is set before finish(): RESULT_OK with the intent when one is given,
                // RESULT_CANCELED otherwise.
                val resultIntent = viewEffect.resultIntent
                if (resultIntent != null) {
                    setResult(Activity.RESULT_OK, resultIntent)
                } else {
                    setResult(Activity.RESULT_CANCELED)
                }
                finish()
            }

            is PFMTransactionDetailsViewEffect.ShowDeleteConfirmation -> {
                DeleteConfirmationBSD
                    .newInstance(
                        getString(R.string.delete_transaction_confirmation),
                        getString(R.string.delete_confirm_msg),
                        null
                    ).apply {
                        // The empty listener means cancel only dismisses the sheet.
                        setCancelButtonClickListener {}
                        setDeleteButtonClickListener(viewEffect.onDelete)
                    }
                    .show(supportFragmentManager, "DeleteConfirmationBSD")
            }

            is PFMTransactionDetailsViewEffect.ShowDeleteTransaction -> {
                val txn = viewEffect.transaction
                if (txn != null) {
                    Logger.i(
                        "PFMTransactionDetailsActivity",
                        "Deleting TXN" + txn._id
                    )
                    val onDelete = viewEffect.onDelete
                    val group = viewEffect.group
                    // A split transaction that belongs to a group gets the sheet that can also
                    // delete the group entry; anything else gets the plain delete confirmation.
                    if (txn.isTxnSplit && group != null) {
                        val groupName: String =
                            group.getDisplayGroupName(this, UserRepository.getUserUuid(this))
                        val message = if (txn.isTxnSplit)
                            getString(R.string.delete_confirm_split_txn_msg, groupName, groupName)
                        else
                            getString(R.string.delete_confirm_msg)
                        DeleteDebitTxnConfirmationBSD()
                            .apply {
                                arguments = Bundle().apply {
                                        putString("group_name", groupName)
                                }
                                isCancelable = true
                                setCancelButtonClickListener {}
                                setDeleteBothButtonClickListener(viewEffect.onDeleteBoth)
                                setDeleteButtonClickListener(onDelete)
                            }
                            .show(supportFragmentManager, "DeleteDebitTxnConfirmationBSD")
                    } else {
                        DeleteConfirmationBSD
                            .newInstance(
                                getString(R.string.delete_transaction_confirmation),
                                getString(R.string.delete_confirm_msg),
                                null
                            ).apply {
                                setCancelButtonClickListener {}
                                setDeleteButtonClickListener(onDelete)
                            }
                            .show(supportFragmentManager, "DeleteConfirmationBSD")
                    }
                }
            }

            is PFMTransactionDetailsViewEffect.ShowUnlinkConfirmation -> {
                ConfirmationBSD
                    .newInstance(viewEffect.title, null)
                    .apply {
                        setNegativeButton(getString(R.string.cancel)) {}
                        setPositiveButton(getString(R.string.unlink), viewEffect.onUnlink)
                    }
                    .show(supportFragmentManager, "ConfirmationBSD")
            }

            is PFMTransactionDetailsViewEffect.ShowLinkedRefundTxns -> {
                Bundle()
                    .apply {
                        putString("message", "Linked Refund Transactions")
                        putParcelableArrayList("transaction_list", viewEffect.txnList)
                        putString(
                            "negative_button_text",
                            getString(R.string.link_another)
                        )
                        putString("positive_button_text", getString(R.string.done))
                    }
                    .let { DebitRefundTxnsBSD().apply { arguments = it } }
                    .apply { isCancelable = true }
                    .show(supportFragmentManager, "DebitRefundTxnsBSD")
            }

            is PFMTransactionDetailsViewEffect.ShowEditTransaction -> {
                EditTransactionBSD(
                    viewEffect.isDebit,
                    viewEffect.formattedDate,
                    viewEffect.txnCal,
                    viewEffect.placeName,
                    viewEffect.amountS,
                    viewEffect.amountHint,
                    viewEffect.amountConversionRate,
                    viewEffect.totalAmount
                ) { editedTxn ->
                    viewModel.handleEvent(PFMTransactionDetailsViewEvent.TransactionEdited(viewEffect, editedTxn))
                }
                    .apply {
                        isCancelable = true
                    }.show(supportFragmentManager, "EditTransactionBSD")
            }

            is PFMTransactionDetailsViewEffect.ShowSnackbar -> {
                // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                // coroutine instead of blocking effect handling.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(viewEffect.message)
                }
            }

            is PFMTransactionDetailsViewEffect.ShowCheckins -> {
                val checkinHelper = CheckinHelper(this, viewEffect.transaction, viewEffect.place, viewEffect.onMerchantSelected)
                checkinHelper.setShouldCheckInListener(viewEffect.shouldCheckInListener)
                val merchants = viewEffect.merchants
                val txn = checkinHelper.transaction
                // A result is applied without asking only outside search mode, with exactly one
                // merchant, and when all results were not requested.
                if (!checkinHelper.isSearchMode && merchants != null && merchants.size == 1 && !viewEffect.showAllResults) {
                    Logger.i("u4", "Found unique, applying result")
                    val pair: LocalMerchant = merchants[0]
                    checkinHelper.setSelectedMerchant(txn, pair)
                    // Merchants from the app's own source are saved straight away; others are
                    // first marked confident and confirmed.
                    if (pair.isSourceIsWalnut) {
                        checkinHelper.saveMerchant(txn, pair)
                        checkinHelper.finish()
                    } else {
                        pair.confidenceFlag = true
                        checkinHelper.merchantConfirmed = true
                        // When the first category equals the "other" category string, nothing is
                        // saved so the user can pick a category.
                        if ((pair.categories[0] as String?) == checkinHelper.context.getString(R.string.cat_other)) {
                            Logger.i(
                                "u4",
                                "Found place on Google Places but not valid category : Ask user to categorize"
                            )
                            checkinHelper.finish()
                        } else {
                            checkinHelper.saveMerchant(txn, pair)
                            checkinHelper.finish()
                        }
                    }
                } else if (merchants != null && merchants.size >= 1 || txn.location != null) {
                    Logger.i("u4", "------- onCreateDialog------- ")
                    val context = checkinHelper.context
                    val dialog = BottomSheetDialog(context, R.style.BottomSheetDialogStyle)
                    checkinHelper.inputMethodManager =
                        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    val binding = checkinHelper.binding
                    DrawableCompat.setTintList(
                        binding.progressBar.indeterminateDrawable,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
                    )
                    binding.merchantText.text = txn.pos
                    binding.amountText.text = CurrencyUtils.getCurrencyFormat(context).format(txn.amount)
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.statusText.text = context.getString(R.string.done_fetching_checkins)
                    val adapter = checkinHelper.adapter
                    val listView = binding.checkinList
                    listView.adapter = adapter
                    listView.onItemClickListener = checkinHelper.itemClickListener
                    checkinHelper.footerBinding =
                        ListCheckinSearchFooterBinding.inflate(LayoutInflater.from(context), null, false)
                    checkinHelper.footerBinding?.root?.setOnClickListener { checkinHelper.onSearchFooterClick() }
                    // The search footer is added only when the transaction has a location.
                    if (txn.location != null) {
                        listView.addFooterView(checkinHelper.footerBinding?.root)
                    }
                    dialog.setContentView(binding.root)
                    val onCancelListener = viewEffect.onCancelListener
                    if (onCancelListener != null) {
                        // The cancel listener is optional; without one, cancelling just closes the
                        // dialog.
                        dialog.setOnCancelListener(onCancelListener)
                    }
                    checkinHelper.dialog = dialog
                    dialog.show()
                    // With an empty query the sheet does a nearby search and this return leaves
                    // handleViewEffect, so the merchant list below is only filled when a query is
                    // set.
                    if (AppUtils.isEmpty(viewEffect.searchQuery)) {
                        checkinHelper.searchNearby()
                        return
                    }
                    val helperMerchants = checkinHelper.merchants
                    helperMerchants.clear()
                    // With a non-empty query this line expects merchants to be non-null; reaching
                    // it through the location-only condition with null merchants throws.
                    helperMerchants.addAll(merchants!!)
                    adapter.notifyDataSetChanged()
                }
            }

            is PFMTransactionDetailsViewEffect.ShowDeletePhotoConfirmation -> {
                DeleteConfirmationBSD
                    .newInstance(getString(R.string.pref_photo_delete), null, null)
                    .apply {
                        setCancelButtonClickListener {}
                        setDeleteButtonClickListener(viewEffect.onDelete)
                    }
                    .show(supportFragmentManager, "DeleteConfirmationBSD")
            }

            is PFMTransactionDetailsViewEffect.ShowPhotoBackupDisabled -> {
                ConfirmationBSD.newInstance(
                    getString(R.string.please_note),
                    getString(R.string.photo_backup_turned_off)
                ).apply {
                    setNegativeButton(getString(R.string.cancel)) {}
                    setPositiveButton(getString(R.string.turn_on)) {
                        viewModel.handleEvent(PFMTransactionDetailsViewEvent.TurnOnPhotoBackup)
                    }
                    show(supportFragmentManager, "ConfirmationBSD")
                }
            }

            is PFMTransactionDetailsViewEffect.ShowSimilarDebitTxns -> {
                val txnListString = viewEffect.message.toString()
                SimilarTxnsBSD
                    .newInstance(viewEffect.txnList, txnListString)
                    .apply {
                        setOnTxnsSelectedCallback(viewEffect.onTxnsSelected)
                        setOnDismissCallback(viewEffect.onDismiss)
                    }
                    .show(supportFragmentManager, "SimilarTxnsBSD")
            }

            is PFMTransactionDetailsViewEffect.ShowSimilarCreditTxns -> {
                val txnListString = viewEffect.message.toString()
                SimilarTxnsBSD
                    .newInstance(viewEffect.txnList, txnListString)
                    .apply {
                        setOnTxnsSelectedCallback(viewEffect.onTxnsSelected)
                        setOnDismissCallback(viewEffect.onDismiss)
                    }
                    .show(supportFragmentManager, "SimilarTxnsBSD")
            }

            is PFMTransactionDetailsViewEffect.RequestContactsPermission -> {
                requestContactsPermission(viewEffect.clickedOnText)
            }

            else -> {}
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // super runs first, then the view model hears of the result, then the stored helper gets
        // the grant callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.handleEvent(
            PFMTransactionDetailsViewEvent.PermissionsResult(
                UpswingFdNavigator.Params(this, supportFragmentManager, 8, requestCode = requestCode)
            )
        )
        permissionListener?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * super is not called, so back never closes the screen by itself; closing is left to the view
     * model, for example through the Finish effect.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // txnUuid can still be null here if back is pressed before the first composition.
        viewModel.handleEvent(PFMTransactionDetailsViewEvent.BackPressed(txnUuid))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.handleEvent(PFMTransactionDetailsViewEvent.ActivityResult(requestCode, resultCode, data))
    }

    fun requestContactsPermission(clickedOnText: Boolean) {
        // When the permission is already held the event is sent at once and no helper is stored.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            viewModel.handleEvent(PFMTransactionDetailsViewEvent.ContactsPermissionGranted(clickedOnText))
        } else {
            permissionListener = ContactsPermissionHelper().apply {
                requestPermission(
                    this@PFMTransactionDetailsActivity,
                    getString(R.string.axio_needs_access_contacts)
                ) {
                    // On grant this re-enters the same method, which now passes the permission
                    // check and sends ContactsPermissionGranted with the same flag.
                    requestContactsPermission(clickedOnText)
                }
            }
        }
    }

}
