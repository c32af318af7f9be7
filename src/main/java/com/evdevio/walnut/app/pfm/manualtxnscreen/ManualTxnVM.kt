package com.evdevio.walnut.app.pfm.manualtxnscreen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import androidx.lifecycle.SavedStateHandle
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.components.Util
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * The manual transaction screen's view model: a spend (or income) typed in by hand, saved to the
 * default (cash) account or the one it was opened for ("AtmAccountId"), or a manual transaction
 * opened for editing by its "TransactionId".
 */
class ManualTxnVM(
    @get:JvmName("getApp") val application: Application,
    private val savedState: SavedStateHandle
) : BaseViewModel<ManualTxnViewState, ManualTxnAction, ManualTxnEvent>(application) {

    val logTag = "ManualTxnVM"
    private val database: WalnutDatabase = WalnutDatabase.getInstance(application)
    private val txnCalendar: Calendar = Calendar.getInstance()
    /** The file a photo being taken is written to, until the camera returns. */
    private var pendingPhotoPath: String? = null

    init {
        setState(
            ManualTxnViewState(
                amountLabel = application.getString(R.string.manual_txn_amount_pfm_details),
                descriptionLabel = application.getString(R.string.manual_txn_spent_at_pfm_details),
                dateText = Util.DateTimeUtil.getFullDisplayDate(txnCalendar.timeInMillis, Calendar.SHORT, false),
                timeText = timeText(),
                photoStatusMsg = application.getString(R.string.add_txn_photo_msg)
            )
        )
    }

    fun emit(action: ManualTxnAction) = sendEffect(action)

    /** Every event the screen sends comes here. */
    fun post(event: ManualTxnEvent) {
        when (event) {
            is ManualTxnEvent.ScreenOpenedEvent -> onScreenOpened(event.action)
            is ManualTxnEvent.InputsChangedEvent -> keepInputs(event.amount, event.description, event.notes)
            is ManualTxnEvent.TxnTypeClickedEvent -> {
                keepInputs(event.amount, event.description, event.notes)
                val isDebit = !getState().isDebit
                setState(getState().copy(isDebit = isDebit, descriptionLabel = application.getString(
                    if (isDebit) R.string.manual_txn_spent_at_pfm_details else R.string.manual_txn_received_from_pfm_details)))
            }
            is ManualTxnEvent.SaveClickedEvent -> {
                keepInputs(event.amount, event.description, event.notes)
                save()
            }
            ManualTxnEvent.DateClickedEvent -> emit(ManualTxnAction.ShowDatePickerAction(
                txnCalendar.get(Calendar.YEAR), txnCalendar.get(Calendar.MONTH), txnCalendar.get(Calendar.DAY_OF_MONTH),
                0L, System.currentTimeMillis()) { year, month, day ->
                txnCalendar.set(year, month, day)
                setState(getState().copy(dateText = Util.DateTimeUtil.getFullDisplayDate(txnCalendar.timeInMillis, Calendar.SHORT, false)))
            })
            ManualTxnEvent.TimeClickedEvent -> emit(ManualTxnAction.ShowTimePickerAction(
                txnCalendar.get(Calendar.HOUR_OF_DAY), txnCalendar.get(Calendar.MINUTE)) { hourOfDay, minute ->
                txnCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                txnCalendar.set(Calendar.MINUTE, minute)
                setState(getState().copy(timeText = timeText()))
            })
            // The spend goes to the default (cash) account: there is nothing else to pick here.
            ManualTxnEvent.PaymentSourceClickedEvent, ManualTxnEvent.AccountClickedEvent -> Unit
            ManualTxnEvent.AccountInfoClickedEvent -> emit(ManualTxnAction.ShowCountAsSpendsInfoAction)
            ManualTxnEvent.CategoryClickedEvent -> emit(ManualTxnAction.ShowCategoryPickerAction(!getState().isDebit))
            is ManualTxnEvent.CategorySelectedEvent -> setState(getState().copy(
                category = event.categoryInfoBase.category, categoryName = event.categoryInfoBase.categoryName))
            is ManualTxnEvent.CategoryEditedEvent -> setState(getState().copy(
                category = event.categoryInfoBase.category, categoryName = event.categoryInfoBase.categoryName))
            ManualTxnEvent.CategoryClearedEvent -> setState(getState().copy(category = null, categoryName = null))
            is ManualTxnEvent.TagClickedEvent -> toggleTag(event.tag)
            ManualTxnEvent.AddPhotoClickedEvent -> cameraIntent()?.let { emit(ManualTxnAction.RequestCameraPermissionAction(it)) }
            is ManualTxnEvent.CameraPermissionGrantedEvent ->
                emit(ManualTxnAction.StartActivityForResultAction(event.intent, PHOTO_REQUEST))
            ManualTxnEvent.PhotoClickedEvent -> emit(ManualTxnAction.ShowDeleteConfirmationAction {
                if (getState().photoPath != getState().transaction?.txnPhoto) TextUtils2.deleteFile(getState().photoPath)
                setState(getState().copy(photoPath = null, photoLayoutVisibility = 0))
            })
            ManualTxnEvent.TurnOnPhotoBackupEvent -> TextUtils2.putPref(TextUtils2.getPrefs(application), "Pref-Photo-Backup", true)
            ManualTxnEvent.DeleteClickedEvent -> emit(ManualTxnAction.ShowDeleteConfirmationAction { delete() })
            is ManualTxnEvent.ActivityResultEvent -> {
                if (event.requestCode == PHOTO_REQUEST && event.resultCode == Activity.RESULT_OK) {
                    val path = Ref.ObjectRef<String?>()
                    path.element = pendingPhotoPath
                    updatePhotoText(path)
                }
            }
            ManualTxnEvent.BackPressedEvent -> {
                if (getState().amount.isNotEmpty() && getState().transaction == null) {
                    emit(ManualTxnAction.ShowConfirmationSheetAction(
                        onYes = { emit(ManualTxnAction.FinishWithResultAction(Activity.RESULT_CANCELED)) },
                        onNo = {}))
                } else {
                    emit(ManualTxnAction.FinishWithResultAction(Activity.RESULT_CANCELED))
                }
            }
            is ManualTxnEvent.ShowAppInfo -> openAppSettings(event)
        }
    }

    /** The photo now in the state is the one shown; nothing more to read. */
    fun loadPhoto() {
        AppLogger.debug(logTag, "photo " + getState().photoPath)
    }

    private fun onScreenOpened(action: String?) {
        AppLogger.debug(logTag, "opened for $action")
        val account = database.getDefaultAccount()
        val tags = ArrayList<Tag>(database.allTags)
        val txnId = savedState.get<Long>("TransactionId") ?: -1L
        val txn = if (txnId != -1L) database.getTransaction(txnId) else null
        if (txn != null) {
            txnCalendar.time = txn.txnDate
            setState(getState().copy(
                transaction = txn, transactionId = txnId, isDebit = txn.txnType != 17,
                amount = TextUtils2.trimDecimalPoint(txn.amount.toString()), description = txn.placeName, notes = txn.txnNote,
                category = txn.txnCategories, photoPath = txn.txnPhoto,
                dateText = Util.DateTimeUtil.getFullDisplayDate(txnCalendar.timeInMillis, Calendar.SHORT, false), timeText = timeText(),
                accountId = txn.accountId.toString(), account = database.getAccount(txn.accountId), tags = tags,
                selectedTags = txn.txnTags?.split(",") ?: emptyList()))
        } else {
            // An entry opened for a missing transaction brings its amount, its account and, with
            // "AddAnIncome", that it is money in.
            val entryAccount = savedState.get<Long>("AtmAccountId")?.let { database.getAccount(it.toInt()) } ?: account
            val isDebit = action != "AddAnIncome"
            setState(getState().copy(accountId = entryAccount.get_id().toString(), account = entryAccount, tags = tags,
                isDebit = isDebit, amount = savedState.get<Double>("Amount")?.let { TextUtils2.trimDecimalPoint(it.toString()) } ?: "",
                descriptionLabel = application.getString(
                    if (isDebit) R.string.manual_txn_spent_at_pfm_details else R.string.manual_txn_received_from_pfm_details)))
        }
    }

    private fun keepInputs(amount: String, description: String, notes: String) {
        setState(getState().copy(amount = amount, description = description, notes = notes))
    }

    private fun toggleTag(tag: Tag) {
        val selected = ArrayList(getState().selectedTags)
        if (!selected.remove(tag.tag)) {
            selected.add(tag.tag)
        }
        setState(getState().copy(selectedTags = selected))
    }

    /**
     * Saves the typed spend or income. The amount must be above 0 and below 1,00,00,000; a blank
     * description becomes "Cash spend" (or "Cash income").
     */
    private fun save() {
        val state = getState()
        val amount = state.amount.replace(",", "").toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            emit(ManualTxnAction.ShowToastAction(application.getString(R.string.manual_txn_enter_amount_pfm_details)))
            return
        }
        if (amount >= 10000000) {
            emit(ManualTxnAction.ShowToastAction(application.getString(R.string.manual_txn_amount_too_big_pfm_details)))
            return
        }
        val name = if (state.description.isNullOrBlank()) application.getString(
            if (state.isDebit) R.string.manual_txn_cash_spend_pfm_details else R.string.manual_txn_cash_income_pfm_details)
        else state.description.trim()
        val txn = state.transaction ?: Transaction(null, null, null)
        txn.setTransaction(if (state.isDebit) "Spends" else "Income", amount, Date(txnCalendar.timeInMillis), name,
            if (state.isDebit) 7 else 17)
        txn.placeName = name
        if (state.category != null) {
            txn.txnCategories = state.category
        }
        txn.accountId = state.account?.get_id() ?: database.getDefaultAccount().get_id()
        txn.txnNote = if (state.notes.isNullOrBlank()) null else state.notes.trim()
        txn.txnTags = if (state.selectedTags.isEmpty()) null else state.selectedTags.joinToString(",")
        if (txn.txnPhoto != state.photoPath) TextUtils2.deleteFile(txn.txnPhoto)
        txn.txnPhoto = state.photoPath
        setState(state.copy(isSaving = true))
        if (state.transaction != null) {
            database.updateTransaction(txn)
        } else {
            txn._id = database.transactionTable.insert(txn)
        }
        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(application))
        emit(ManualTxnAction.FinishWithResultAction(Activity.RESULT_OK, Intent().putExtra("TransactionId", txn._id)))
    }

    private fun delete() {
        val txn = getState().transaction ?: return
        database.deleteTransaction(txn.txnPhoto, txn._id)
        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(application))
        emit(ManualTxnAction.FinishWithResultAction(Activity.RESULT_OK))
    }

    private fun cameraIntent(): Intent? {
        val photo = TextUtils2.photoFileFor(application, logTag, null) ?: return null
        pendingPhotoPath = photo.first
        val uri: Uri = FileProvider.getUriForFile(application, application.packageName + ".fileprovider", photo.second)
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    private fun timeText(): String =
        android.text.format.DateFormat.getTimeFormat(application).format(txnCalendar.time)

    companion object {
        const val PHOTO_REQUEST = 4453
    }
}
