/*
 * Declares the data that passes between the transaction details screen and its view model.
 * PFMTransactionDetailsState is the snapshot the screen renders, and each change is a copy() with
 * new values. Because copy() is shallow, selectedTags stays the same MutableList object in every
 * copy made from one state. PFMTransactionDetailsEvent carries one-shot requests from the view
 * model, many of them holding callbacks to run later. ActionSource carries each user action or
 * activity result back the other way, and EditTransactionBSD builds PlaceAndAmountEdited directly.
 */
package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.View
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.LocalMerchant
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.pfm.ShareVisitCallback
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.utility.LoadState
import java.util.Calendar

/**
 * What the transaction details screen shows: the transaction ([txn]) and the texts, visibilities
 * (View.VISIBLE / View.GONE) and icons its view model works out from it. [feedbackIcon] turns to
 * the accept icon once something was changed; [photoSaveState] is 0 while a photo is being saved.
 */
data class PFMTransactionDetailsState(
    val loadState: LoadState = LoadState.Loading,
    val txn: Transaction? = null,
    val isCredit: Boolean = false,
    val txnCategory: CharSequence = "",
    val txnDate: String = "",
    val txnAmount: String = "",
    val txnCurrencyName: String? = null,
    val notes: String? = null,
    val isAnExpense: Boolean = false,
    val isExpenseChecked: Boolean = false,
    val isAnIncome: Boolean = false,
    val debitCategory: DebitCategoryInfo? = null,
    val creditCategory: CreditCategoryInfo? = null,
    val newDebitCategoryInfo: DebitCategoryInfo? = null,
    val newCreditCategoryInfo: CreditCategoryInfo? = null,
    val categoryBanner: Int = 0,
    val categoryLoading: Boolean = false,
    val showAtmView: Boolean = false,
    val feedbackIcon: Int = 0,
    val possibleActions: List<TransactionAction> = emptyList(),
    val linkCount: Int = 0,
    val phone: String? = null,
    val categoryBadgeVisibility: Int = View.GONE,
    val reminderInfoImage: Int = 0,
    val reminderInfoText: String = "",
    val account: Account? = null,
    val shortName: String = "",
    val expenseVisibility: Int = View.GONE,
    val expenseMessageText: String = "",
    val incomeText: String = "",
    val incomeIgnoreText: String? = null,
    val expenseText: String = "",
    val expenseIgnoreText: String? = null,
    val duplicateVisibility: Int = View.GONE,
    val linkedTxnVisibility: Int = View.GONE,
    val linkedTxnTitle: String = "",
    val linkedTxnCategory: String = "",
    val linkedTxnAmount: String = "",
    val linkedTxnDate: String = "",
    val linkedTxnAccount: Account? = null,
    val statementVisibility: Int = View.GONE,
    val statementInfoText: String? = null,
    val billVisibility: Int = View.GONE,
    val billInfoText: String = "",
    val refundTxnVisibility: Int = View.GONE,
    val originalExpenseTxnText: String = "",
    val totalRefundText: String = "",
    val reportMissingPassbookVisibility: Int = View.GONE,
    val refundTxnsTextVisibility: Int = View.GONE,
    val refundTxnRefList: String = "",
    val refundTxnDetailsText: String = "",
    val recurringVisibility: Int = View.GONE,
    val recurringText: String = "",
    val recurringHintVisibility: Int = View.GONE,
    val recCycleHint: String = "",
    val reminderVisibility: Int = View.GONE,
    val reminderText: String = "",
    val isSplitView: Boolean = false,
    val split: Group? = null,
    val availableTags: List<Tag> = emptyList(),
    val selectedTags: MutableList<Tag> = ArrayList(),
    val tagsVisibility: Int = View.VISIBLE,
    val tagSuggestionsVisibility: Int = View.GONE,
    val tagsActionIcon: Int = 0,
    val tagsActionVisibility: Int = View.INVISIBLE,
    val formattedNetworkReferenceId: String? = null,
    val originalParticularsVisibility: Int = View.GONE,
    val originalParticulars: String? = null,
    val photoAvailable: Boolean = false,
    val photoLayoutVisibility: Int = View.GONE,
    val photoProgressVisibility: Int = View.GONE,
    val photoHiddenVisibility: Int = View.GONE,
    val photoSaveState: Int = 1,
    val progressVisibility: Int = View.GONE,
    val txnLocation: Location? = null,
    val txnAddress: String? = null
)

/** The actions offered on a transaction, in the order the view model lists them. */
enum class TransactionAction {
    // ordinal and values() follow this declaration order, so reordering the entries changes the
    // order of any list built by iterating values().
    LinkSpend, LinkDuplicate, LinkRefund, MarkAsAtmWithdrawal, UnMarkAsAtmWithdrawal, Call, Delete
}

/** What the view model asks the screen to do once. */
sealed class PFMTransactionDetailsEvent {
    /** Starts the intent; a requestCode of -1 expects no result. */
    data class StartActivityEffect(val intent: Intent, val requestCode: Int = -1) : PFMTransactionDetailsEvent()
    /** Closes the screen: RESULT_OK with the intent when one is given, RESULT_CANCELED otherwise. */
    data class Finish(val resultIntent: Intent?) : PFMTransactionDetailsEvent()
    data class ShowToast(val message: String) : PFMTransactionDetailsEvent()
    data class ShowSnackbar(val message: String) : PFMTransactionDetailsEvent()
    /**
     * onAction is a lambda, and lambdas compare by reference. Two such events are therefore equal
     * only when they share the same lambda instance, and the same holds for every event below that
     * carries a callback.
     */
    data class ShowPermissionSnackbar(val message: String, val action: String, val onAction: () -> Unit) :
        PFMTransactionDetailsEvent()
    /**
     * This is a plain class, neither a data class nor an object: it carries nothing, and each
     * instance equals only itself.
     */
    class ShowSplitOptions : PFMTransactionDetailsEvent()
    data class TxnLoaded(val txnId: Int, val body: String?) : PFMTransactionDetailsEvent()
    /** The place, amount, date and conversion rate editor; focusConversionRate opens it at the rate. */
    data class ShowEditTransaction(
        val isCredit: Boolean, val focusConversionRate: Boolean, val formattedDate: String, val txnCal: Calendar,
        val placeName: String, val amountS: String, val amountHint: String, val amountConversionRate: String,
        val totalAmount: String, val isAmountEditable: Boolean
    ) : PFMTransactionDetailsEvent() {
        /**
         * Declared in the body, so it is left out of equals, hashCode, toString and copy, and is
         * recomputed from isCredit on each read. The other fields match EditTransactionBSD's
         * constructor, except focusConversionRate and isAmountEditable, for which that sheet has
         * no parameter.
         */
        val isDebit get() = !isCredit
    }
    data class ShowUnlinkConfirmation(val title: String, val onUnlink: () -> Unit) : PFMTransactionDetailsEvent()
    data class ShowDeletePhotoConfirmation(val onDelete: () -> Unit) : PFMTransactionDetailsEvent()
    /**
     * This event and ShowDeletePhotoConfirmation carry only a callback; no text travels with them.
     */
    data class ShowDeleteConfirmation(val onDelete: () -> Unit) : PFMTransactionDetailsEvent()
    /** Deleting a debit: a split one in a group may also be deleted from the group (onDeleteBoth). */
    data class ShowDeleteTransaction(
        val group: Group?, val transaction: Transaction?, val onDelete: () -> Unit, val onDeleteBoth: () -> Unit
    ) : PFMTransactionDetailsEvent()
    /**
     * The list is typed as ArrayList, which DebitRefundTxnsBSD.newInstance accepts for its List
     * parameter.
     */
    data class ShowLinkedRefundTxns(val txnList: ArrayList<Transaction>) : PFMTransactionDetailsEvent()
    /**
     * As an object it is a single shared instance with no data, so every emission is the same
     * value.
     */
    object ShowPhotoBackupDisabled : PFMTransactionDetailsEvent()
    /**
     * onTxnsSelected takes no list, matching SimilarTxnsBSD's no-argument overload, so the view
     * model's callback never learns which debits were ticked. The credit variant below passes the
     * list.
     */
    data class ShowSimilarDebitTxns(
        val message: CharSequence, val txnList: ArrayList<Transaction>, val onTxnsSelected: () -> Unit,
        val onDismiss: () -> Unit
    ) : PFMTransactionDetailsEvent()
    data class ShowSimilarCreditTxns(
        val message: CharSequence, val txnList: ArrayList<Transaction>,
        val onTxnsSelected: (List<Transaction>) -> Unit, val onDismiss: () -> Unit
    ) : PFMTransactionDetailsEvent()
    data class RequestCameraPermission(val onPermissionGranted: () -> Unit) : PFMTransactionDetailsEvent()
    data class RequestContactsPermission(val clickedOnText: Boolean) : PFMTransactionDetailsEvent()
    /**
     * The tag may be null. Tag and id together are what NotificationManager.cancel uses to pick
     * the notification.
     */
    data class CancelNotification(val notificationTag: String?, val notificationId: Int) : PFMTransactionDetailsEvent()
    data class ShowImageViewer(val imageUri: android.net.Uri, val title: String?, val txnUuid: String?, val isEditable: Boolean) :
        PFMTransactionDetailsEvent()
    data class OpenTransaction(val txnUuid: String?) : PFMTransactionDetailsEvent()
    /** The merchants found for the transaction, to pick the place it was spent at. */
    data class ShowCheckins(
        val transaction: Transaction, val searchQuery: String?, val merchants: ArrayList<LocalMerchant>?,
        val errorMsg: String, val showAllResults: Boolean, val onMerchantSelected: () -> Unit,
        val shouldCheckInListener: (Boolean) -> Unit
    ) : PFMTransactionDetailsEvent()
    /** The category chooser; onCategoryChosen gets the category picked. */
    data class CreditCategorySelected(val color: Int, val onCategoryChosen: (CategoryInfoBase) -> Unit) :
        PFMTransactionDetailsEvent()
    /**
     * This event has the same shape as CreditCategorySelected above. Its color and callback types
     * line up with CategoryChooserBSD's color argument and its onCategoryChosen field.
     */
    data class DebitCategorySelected(val color: Int, val onCategoryChosen: (CategoryInfoBase) -> Unit) :
        PFMTransactionDetailsEvent()
    data class CreditCategoryUpdated(val info: CreditCategoryInfo) : PFMTransactionDetailsEvent()
    data class DebitCategoryUpdated(val info: DebitCategoryInfo) : PFMTransactionDetailsEvent()
    /** Shares the picture of the visit count (the three texts go to the apps that take each). */
    data class ShareVisitImage(
        val title: String, val bitmap: android.graphics.Bitmap, val text: String, val subject: String,
        val tweet: String, val callback: ShareVisitCallback
    ) : PFMTransactionDetailsEvent()
}

/** What the screen tells its view model. */
sealed class ActionSource {
    /** An action that carries the screen, to open settings from it. */
    interface WithContext {
        /**
         * Only the two permission-denied actions below implement this. They take context as a
         * constructor property, so it also counts in their equals and toString.
         */
        val context: Context
    }

    /** An item of the transaction's menu, or the action the screen was opened with. */
    data class MenuItemClicked(val itemKey: String) : ActionSource()
    /**
     * Actions with no payload are objects, so every reference to one is the same instance, and a
     * when branch can match it by value.
     */
    object OpenMonthlyMerchantTxns : ActionSource()
    object ShareTxn : ActionSource()
    /** 1: camera, 2: gallery. */
    data class PhotoSourceSelected(val source: Int) : ActionSource()
    object OpenTxnSms : ActionSource()
    object OpenAccount : ActionSource()
    object OpenLinkedTxnAccount : ActionSource()
    data class NotesChanged(val notes: String) : ActionSource()
    object OpenLinkedTxn : ActionSource()
    object UnlinkTxn : ActionSource()
    object ChooseCategory : ActionSource()
    object DeletePhoto : ActionSource()
    object ViewPhoto : ActionSource()
    data class IncomeToggled(val isChecked: Boolean) : ActionSource()
    data class ExpenseToggled(val isChecked: Boolean) : ActionSource()
    data class OpenGroup(val groupId: Long) : ActionSource()
    data class SplitTxn(val fromMenu: Boolean) : ActionSource()
    object DeleteSplit : ActionSource()
    object LoadDetails : ActionSource()
    object ReloadDetails : ActionSource()
    /**
     * Carries the three onActivityResult values unchanged. data is null when the started activity
     * returned no intent.
     */
    data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : ActionSource()
    object DeleteTxn : ActionSource()
    object ShowConversionRate : ActionSource()
    object RemoveCategory : ActionSource()
    data class CallNumber(val phoneNumber: String) : ActionSource()
    data class NavigateToPlace(val location: Location) : ActionSource()
    object SwitchTxnType : ActionSource()
    /**
     * EditTransactionBSD's save button builds this. amount is already parsed with commas removed
     * and conversionRate is always above zero. date is that sheet's edited copy of the transaction
     * calendar, a mutable Calendar passed by reference.
     */
    data class PlaceAndAmountEdited(
        val isAmountChanged: Boolean, val placeName: String, val amount: Double, val date: Calendar,
        val conversionRate: Double
    ) : ActionSource()
    /**
     * This and the next class carry the same type; only the class tells a saved credit category
     * apart from a selected one.
     */
    data class CreditCategorySaved(val info: CreditCategoryInfo) : ActionSource()
    data class CreditCategorySelected(val info: CreditCategoryInfo) : ActionSource()
    data class DebitCategorySelected(val info: DebitCategoryInfo) : ActionSource()
    data class DebitCategoryRemoved(val info: DebitCategoryInfo) : ActionSource()
    object ShowTagSuggestions : ActionSource()
    data class TagsFiltered(val tags: List<Tag>) : ActionSource()
    data class TagRemoved(val tag: Tag) : ActionSource()
    object AddTag : ActionSource()
    object UploadPhoto : ActionSource()
    object PhotoUploadStarted : ActionSource()
    object PhotoUploadFinished : ActionSource()
    object RetryPhotoUpload : ActionSource()
    object EnablePhotoBackup : ActionSource()
    /** Back, with the notes typed and not yet sent. */
    data class BackPressed(val notes: String?) : ActionSource()
    /**
     * Carries its own requestCode, unlike StartActivityEffect, whose default of -1 means no result
     * is expected.
     */
    data class StartForResult(val intent: Intent, val requestCode: Int) : ActionSource()
    object PhotoCancelled : ActionSource()
    object OpenReminderBill : ActionSource()
    object NotReminderPayment : ActionSource()
    object OpenRefundTxn : ActionSource()
    object SelectDebitForRefund : ActionSource()
    object UnlinkRefund : ActionSource()
    object ShowRefundTxns : ActionSource()
    data class LinkRefund(val txn: Transaction) : ActionSource()
    data class UnlinkRefundTxn(val txn: Transaction) : ActionSource()
    data class OpenCreditTxn(val creditTxn: Transaction) : ActionSource()
    object SelectCreditForRefund : ActionSource()
    object SetReminder : ActionSource()
    object IgnoreRecurring : ActionSource()
    object OpenDailyMerchantTxns : ActionSource()
    object OpenDuplicateTxn : ActionSource()
    object NotDuplicate : ActionSource()
    object CopyToClipboard : ActionSource()
    object UnlinkBill : ActionSource()
    object OpenBill : ActionSource()
    data class ContactsPermissionDenied(override val context: Context) : ActionSource(), WithContext
    data class CameraPermissionDenied(override val context: Context) : ActionSource(), WithContext
    object OpenPlaceTxns : ActionSource()
    object MarkAsDuplicate : ActionSource()
    data class UpswingAction(val event: UpswingFdDelegateEvent) : ActionSource()
}
