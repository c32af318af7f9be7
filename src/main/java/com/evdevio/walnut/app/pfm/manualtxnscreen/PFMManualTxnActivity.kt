/*
 * Hosts the screen for adding or editing a manual transaction as a Compose UI driven by
 * ManualTxnVM. Taps and edits become ManualTxnEvent posts to the view model, and the view model
 * answers with ManualTxnAction values, which the onAction handler turns into toasts, sheets,
 * pickers, permission requests, activity launches or finishing. Amount, description and notes live
 * in local Compose state and reach the view model only at three moments: when the keyboard closes,
 * when the spend/income type is toggled, or on save. Platform callbacks such as creation, back
 * presses, activity results and permission results are forwarded as events too, so the view model
 * decides what each one means.
 */
package com.evdevio.walnut.app.pfm.manualtxnscreen

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.customviews.ConfirmationBottomSheet
import com.evdevio.walnut.app.customviews.InformationBottomSheet
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.permissions.PermissionRequester
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.showcredittxnscreen.CategoryChooserBSD
import com.evdevio.walnut.app.pfm.showcredittxnscreen.DeleteConfirmationSheet
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.clickableWithoutRipple
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.utility.Keyboard
import com.evdevio.walnut.app.utility.keyboardAsState
import java.util.Timer
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.base.BaseMviActivity

/**
 * The activity is typed by its view state, the actions it carries out, the events it sends and the
 * view model that links them.
 */
class PFMManualTxnActivity :
        BaseMviActivity<ManualTxnViewState, ManualTxnAction, ManualTxnEvent, ManualTxnVM>() {

    /**
     * viewModels() creates the view model lazily on first use and keeps the same instance across
     * configuration changes, so events posted from onCreate and from composition reach one shared
     * state holder.
     */
    override val viewModelInstance: ManualTxnVM by viewModels()

    @Composable
    override fun RenderContent(viewState: ManualTxnViewState) {
        super.RenderContent(viewState)

        val scaffoldState = rememberScaffoldState()
        val snackbarHostState = remember { SnackbarHostState() }
        val coroutineScope = rememberCoroutineScope()

        // Each branch performs one side effect the view model cannot perform itself because it
        // needs the activity, its fragment manager or a coroutine scope.
        val onAction: (ManualTxnAction) -> Unit = { action ->
            when (action) {
                is ManualTxnAction.ShowToastAction -> {
                    Toast.makeText(this@PFMManualTxnActivity, action.message, Toast.LENGTH_SHORT).show()
                }
                is ManualTxnAction.CancelNotificationAction -> {
                    // Removes the notification whose id the view model supplies.
                    val notificationManager = getSystemService(
                            NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(action.id)
                }
                is ManualTxnAction.StartActivityForResultAction -> {
                    // The request code is action.id, and the result returns through
                    // onActivityResult, which posts it back as an ActivityResultEvent.
                    startActivityForResult(action.intent, action.id)
                }
                is ManualTxnAction.FinishWithResultAction -> {
                    // The result code is always set, and the data intent is attached only when the
                    // view model supplies one; the activity finishes right after either way.
                    if (action.intent != null) {
                        setResult(action.result, action.intent)
                    } else {
                        setResult(action.result)
                    }
                    finish()
                }
                is ManualTxnAction.RequestCameraPermissionAction -> {
                    // The requester is kept in a field so that onRequestPermissionsResult can hand
                    // the system's answer back to it. A denial posts nothing, and a grant posts
                    // CameraPermissionGrantedEvent carrying the intent from this action.
                    permissionRequester = PermissionRequester().apply {
                        isMandatory = false
                        requestPermission(this@PFMManualTxnActivity,
                                getString(R.string.camera_perm_msg)) { granted ->
                            if (granted) viewModelInstance.post(ManualTxnEvent.CameraPermissionGrantedEvent(action.intent))
                        }
                    }
                }
                is ManualTxnAction.ShowInfoSheetAction -> {
                    // Shows the view model's image and text with a single okay button.
                    InformationBottomSheet.newInstance(action.img, action.infoText, getString(R.string.okay))
                        .show(
                                supportFragmentManager,
                                "InformationBSD"
                        )
                }
                is ManualTxnAction.ShowConfirmationSheetAction -> {
                    // The sheet asks the transaction question, and each button simply runs the
                    // matching callback carried in the action.
                    ConfirmationBottomSheet.newInstance(getString(R.string.transaction_question))
                        .apply {
                            setNegativeButton(this@PFMManualTxnActivity.getString(R.string.no)) {
                                action.onNo()
                            }
                            setPositiveButton(this@PFMManualTxnActivity.getString(R.string.yes)) {
                                action.onYes()
                            }
                        }.show(supportFragmentManager, "ConfirmationBSD")
                }
                is ManualTxnAction.ShowDeleteConfirmationAction -> {
                    // Cancel does nothing beyond closing, and only the delete button runs the
                    // action's onDelete.
                    DeleteConfirmationSheet.newInstance(getString(R.string.pref_photo_delete), null, null).apply {
                        cancelButtonClickListener = { }
                        deleteButtonClickListener = action.onDelete
                    }.show(supportFragmentManager, "DeleteConfirmationBSD")
                }
                is ManualTxnAction.ShowTimePickerAction -> {
                    // The last argument false selects the 12-hour clock view, and the chosen hour
                    // (0 to 23) and minute go straight to the action's callback.
                    TimePickerDialog(
                            this@PFMManualTxnActivity,
                            com.evdevio.walnut.app.utility.R.style.AppCompatTimePickerDialogStyle,
                            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                                action.callback.invoke(hourOfDay, minute)
                            }, action.hourOfDay, action.minute, false
                    ).show()
                }
                is ManualTxnAction.ShowDatePickerAction -> {
                    // DatePickerDialog uses zero-based months both for the initial month and in
                    // the callback, so March arrives as month 2.
                    val datePickerDialog = DatePickerDialog(this@PFMManualTxnActivity,
                            AppUtils.getDatePickerTheme(),
                            DatePickerDialog.OnDateSetListener { view, year, month, day ->
                                action.callback.invoke(year, month, day)
                            }, action.year, action.month, action.day)

                    // minDate and maxDate are epoch milliseconds, and they limit which days the
                    // user can pick.
                    datePickerDialog.datePicker.minDate = action.minDate
                    datePickerDialog.datePicker.maxDate = action.maxDate

                    datePickerDialog.show()
                }
                is ManualTxnAction.ShowPhotoBackupPromptAction -> {
                    // Cancel only closes the sheet, while Turn on asks the view model to enable
                    // photo backup.
                    ConfirmationBottomSheet.newInstance(getString(R.string.please_note),
                            getString(R.string.photo_backup_turned_off))
                        .apply {
                            setNegativeButton(this@PFMManualTxnActivity.getString(R.string.cancel)) { }
                            setPositiveButton(this@PFMManualTxnActivity.getString(R.string.turn_on)) {
                                viewModelInstance.post(ManualTxnEvent.TurnOnPhotoBackupEvent)
                            }
                        }.show(supportFragmentManager, "ConfirmationBSD")
                }
                // This action is matched by equality rather than by type, because it carries no
                // data.
                ManualTxnAction.ShowCountAsSpendsInfoAction -> {
                    // An information sheet with no image, showing the count-as-spends message and
                    // a got-it button.
                    InformationBottomSheet.newInstance(
                            null,
                            getString(com.evdevio.walnut.app.pfm.R.string.count_as_spends_message),
                            getString(com.evdevio.walnut.app.pfm.R.string.got_it)
                    ).show(supportFragmentManager, "InformationBSD")
                }
                is ManualTxnAction.ShowCategoryPickerAction -> {
                    // A category named anew comes back as an edited one; its colour is not kept here.
                    CategoryChooserBSD.newInstance(action.isCredit, 0).apply {
                        // Both callbacks are routed through categoryPickerListener so that each
                        // choice reaches the view model as an event.
                        onCategoryPicked = categoryPickerListener::onCategorySelected
                        onCategoryChosen = categoryPickerListener::onCategoryEdited
                    }.show(supportFragmentManager, "CategoryChooserBSD")
                }
                is ManualTxnAction.LaunchCoroutineAction -> {
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in a
                    // coroutine tied to this composition rather than blocking the handler.
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar(action.message)
                    }
                }
            }
        }

        // The handler built above takes effect only through this call, because nothing in the
        // composable tree invokes onAction directly.
        ObserveActions(onAction)

        // The notes, tags and photo sections start hidden. This flag is only ever set to true, so
        // once they are revealed they stay open for as long as the state is remembered.
        val showMoreOptions = remember { mutableStateOf(false) }
        // These remember blocks have no keys, so they read viewState only on the first
        // composition. Later changes to notes, amount or description in the view state do not
        // overwrite what the user has typed.
        val notesState = remember { mutableStateOf(viewState.notes) }
        val amountState = remember { mutableStateOf(TextFieldValue(viewState.amount)) }
        // A null description becomes an empty field value, so the text sent later is an empty
        // string rather than null.
        val descriptionState = remember {
            val description = viewState.description
            mutableStateOf(if (description != null) TextFieldValue(description) else TextFieldValue())
        }

        val keyboardState = keyboardAsState()
        val focusManager = LocalFocusManager.current
        // Once the keyboard is dismissed, hand the typed values to the view model and drop focus
        if (keyboardState.value == Keyboard.Closed) {
            // This check runs in composition, so it runs again on every recomposition while the
            // keyboard reports closed, and it posts the current values each time. Null notes are
            // sent as an empty string.
            viewModelInstance.post(ManualTxnEvent.InputsChangedEvent(
                    amountState.value.text, descriptionState.value.text, notesState.value ?: ""))
            focusManager.clearFocus(false)
        }

        Scaffold(
                modifier = Modifier.navigationBarsPadding().statusBarsPadding(),
                scaffoldState = scaffoldState,
                topBar = {
                    Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                                painter = painterResource(R.drawable.ic_arrow_back_white),
                                contentDescription = "",
                                modifier = Modifier
                                        .clip(CircleShape)
                                        .background(colorResource(R.color.pfm_category_background_color))
                                        .size(32.dp)
                                        .clickableWithoutRipple { onBackPressed() }
                                        .padding(4.dp),
                                colorFilter = ColorFilter.tint(colorResource(R.color.primary_text))
                        )
                        // Only a brand-new entry lets the user switch between spend and income
                        if (viewState.transaction == null && viewState.transactionId == -1L) {
                            // Tapping the type selector also sends the current typed values, so
                            // the view model has them when it switches between spend and income.
                            Row(
                                    modifier = Modifier
                                            .padding(start = 8.dp)
                                            .clickableWithoutRipple {
                                                viewModelInstance.post(ManualTxnEvent.TxnTypeClickedEvent(
                                                        amountState.value.text,
                                                        descriptionState.value.text,
                                                        notesState.value ?: ""))
                                            },
                                    verticalAlignment = Alignment.CenterVertically
                            ) {
                                AppText(stringResource(R.string.add), 12, 2,
                                        colorResource(R.color.secondary_text),
                                        Modifier.padding(start = 8.dp))
                                // A debit shows the debit icon and the spend label; anything else
                                // shows the credit icon and the income label.
                                val isDebit = viewState.isDebit
                                Image(
                                        painter = painterResource(if (isDebit) R.drawable.ic_debit_txn
                                        else R.drawable.ic_credit_txn),
                                        contentDescription = "Transaction identifier",
                                        modifier = Modifier.padding(start = 4.dp).size(24.dp).padding(8.dp),
                                        colorFilter = ColorFilter.tint(colorResource(R.color.primary_text))
                                )
                                AppText(stringResource(if (isDebit) R.string.spend else R.string.income), 12, 2,
                                        colorResource(R.color.primary_text),
                                        Modifier.padding(start = 4.dp), true)
                                Image(
                                        painter = painterResource(R.drawable.ic_drop_down_filled),
                                        contentDescription = "Transaction identifier",
                                        modifier = Modifier.padding(start = 4.dp),
                                        colorFilter = ColorFilter.tint(colorResource(R.color.secondary_text))
                                )
                            }
                        } else {
                            // An existing transaction, or one known by id, shows this fixed title
                            // instead of the type selector.
                            AppText(stringResource(R.string.add_a_missing_spend), 14, 2,
                                    colorResource(R.color.secondary_text),
                                    Modifier.padding(start = 8.dp), textAlign = TextAlign.Center)
                        }
                        // The weighted spacer takes the leftover width, which pushes the close
                        // button to the far end of the bar.
                        Spacer(Modifier.weight(1f))
                        // Close behaves exactly like the back arrow; both go through onBackPressed
                        // to the view model.
                        Image(
                                painter = painterResource(R.drawable.ic_close),
                                contentDescription = "",
                                modifier = Modifier
                                        .clip(CircleShape)
                                        .background(colorResource(R.color.pfm_category_background_color))
                                        .size(32.dp)
                                        .clickableWithoutRipple { onBackPressed() }
                                        .padding(6.dp),
                                colorFilter = ColorFilter.tint(colorResource(R.color.secondary_text))
                        )
                    }
                },
                snackbarHost = {
                    SnackbarHost(hostState = snackbarHostState, snackbar = { Snackbar(it) })
                },
                backgroundColor = Color.Transparent
        ) { paddingValues ->
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Amount and description edits only update local state here. The date tap is
                    // the one input in this section that goes straight to the view model.
                    AmountEntrySection(
                            viewState,
                            { viewModelInstance.post(ManualTxnEvent.DateClickedEvent) },
                            { amountState.value = it },
                            amountState.value,
                            viewState.amountLabel,
                            viewState.descriptionLabel,
                            { descriptionState.value = it },
                            descriptionState.value
                    )
                    // A payment source takes precedence over an account. The account section
                    // appears only when isNotNullOrEmpty fails for paymentSource and holds for
                    // accountId, and neither section is shown when it fails for both.
                    if (isNotNullOrEmpty(viewState.paymentSource)) {
                        PaymentSourceSection(viewState) {
                            viewModelInstance.post(ManualTxnEvent.PaymentSourceClickedEvent)
                        }
                    } else if (isNotNullOrEmpty(viewState.accountId)) {
                        // The code requires the view state to hold an account whenever accountId
                        // passes the check above; a null account here throws a
                        // NullPointerException.
                        val account = viewState.account!!
                        // The second argument is the inverse of isDebit, so it is true for an
                        // income entry and false for a spend.
                        AccountSection(
                                account,
                                !viewState.isDebit,
                                account.displayName,
                                { viewModelInstance.post(ManualTxnEvent.AccountClickedEvent) },
                                { viewModelInstance.post(ManualTxnEvent.AccountInfoClickedEvent) },
                                true,
                                viewState.isAccountEditable,
                                isAccountSelectable = viewState.isAccountSelectable
                        )
                    }
                    // Category and time taps are sent as events, and the view model answers with
                    // the picker actions handled above.
                    TxnDetailsSection(
                            viewState = viewState,
                            onCategoryClick = { viewModelInstance.post(ManualTxnEvent.CategoryClickedEvent) },
                            onTimeClick = { viewModelInstance.post(ManualTxnEvent.TimeClickedEvent) }
                    )
                    // While collapsed, only the three-dots button is shown, turned 90 degrees to
                    // stand vertical. Tapping it expands the extra fields in place.
                    if (!showMoreOptions.value) {
                        Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center
                        ) {
                            Image(
                                    painter = painterResource(R.drawable.ic_three_dots),
                                    contentDescription = "More option",
                                    modifier = Modifier
                                            .rotate(90f)
                                            .clip(RoundedCornerShape(8))
                                            .clickableWithoutRipple { showMoreOptions.value = true }
                                            .background(colorResource(R.color.pfm_category_background_color))
                                            .padding(horizontal = 10.dp, vertical = 10.dp)
                                            .height(24.dp),
                                    colorFilter = ColorFilter.tint(colorResource(R.color.secondary_text))
                            )
                        }
                    } else {
                        // Notes are edited in local state only, like amount and description.
                        NotesField(notesState.value, colorResource(R.color.progress_background)) {
                            notesState.value = it
                        }
                        // The tags are copied into a new ArrayList before being passed on, and a
                        // tapped tag is sent to the view model as an event.
                        TagsRow(ArrayList(viewState.tags), colorResource(R.color.progress_background)) {
                            viewModelInstance.post(ManualTxnEvent.TagClickedEvent(it))
                        }
                        TxnPhotoSection(
                                viewState = viewState,
                                onAddPhotoClick = { viewModelInstance.post(ManualTxnEvent.AddPhotoClickedEvent) },
                                onPhotoClick = { viewModelInstance.post(ManualTxnEvent.PhotoClickedEvent) }
                        )
                    }
                    // Keeps the last fields clear of the bottom bar
                    Spacer(Modifier.height(90.dp))
                }
                // The save bar is aligned to the bottom of the Box and drawn over the scrolling
                // column rather than laid out after it. Save sends the current amount, description
                // and notes, with null notes sent as an empty string.
                SaveButtonBar(
                        Modifier
                                .align(Alignment.BottomEnd)
                                .background(colorResource(R.color.background_level_2)),
                        viewState,
                        { viewModelInstance.post(ManualTxnEvent.DeleteClickedEvent) },
                        {
                            viewModelInstance.post(ManualTxnEvent.SaveClickedEvent(
                                    amountState.value.text,
                                    descriptionState.value.text,
                                    notesState.value ?: ""))
                        }
                )
            }
        }
    }

    var timer: Timer? = null
    var permissionRequester: PermissionRequester? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded without filtering, so the view model must match the
        // request code against the ids it used in StartActivityForResultAction.
        viewModelInstance.post(ManualTxnEvent.ActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent's action, which may be null, tells the view model how the screen was opened.
        viewModelInstance.post(ManualTxnEvent.ScreenOpenedEvent(intent.action))
    }

    /**
     * super is not called, so back does not close the screen by itself. The screen closes only
     * when the view model replies with FinishWithResultAction.
     */
    override fun onBackPressed() {
        viewModelInstance.post(ManualTxnEvent.BackPressedEvent)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Results are passed on only to the most recently created requester; if no camera
        // permission request has been made, the field is null and nothing is forwarded.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequester?.onRequestPermissionsResult(this, requestCode, permissions,
                grantResults)
    }

    /**
     * Translates each picker callback into a view-model event, keeping the sheet unaware of the
     * view model.
     */
    private val categoryPickerListener =
            object : CategoryPickerListener {
                override fun onCategorySelected(categoryInfoBase: CategoryInfoBase) {
                    viewModelInstance.post(ManualTxnEvent.CategorySelectedEvent(categoryInfoBase))
                }

                override fun onCategoryCleared() {
                    viewModelInstance.post(ManualTxnEvent.CategoryClearedEvent)
                }

                // An edited category is sent as its own event, separate from a plain selection.
                override fun onCategoryEdited(categoryInfoBase: CategoryInfoBase) {
                    viewModelInstance.post(ManualTxnEvent.CategoryEditedEvent(categoryInfoBase))
                }
            }
}
