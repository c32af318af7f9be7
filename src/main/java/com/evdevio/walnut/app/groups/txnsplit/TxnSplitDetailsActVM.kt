/*
 * Shows how one shared expense was divided. On construction it reads the group, transaction and
 * split records named by the saved-state keys, works out the payer, whether the user may edit, and
 * the place, amount and date, then fills the state with two lists: splits for group members and
 * splits for numbers outside the group. handleViewEvent turns screen events into effects that
 * close the screen, open the edit or transaction screens, or ask to confirm a delete. A successful
 * edit or delete finishes the screen with an intent that says what changed.
 */
package com.evdevio.walnut.app.groups.txnsplit

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.text.TextUtils
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.ShowTxnActivity
import com.evdevio.walnut.app.components.ContactInfo
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.SplitTransaction
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.repository.CurrentUserProvider
import com.evdevio.walnut.app.repository.GroupRepository
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.analytics.EventsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.evdevio.walnut.app.utility.AppLogger
import java.util.Calendar
import java.util.Date

class TxnSplitDetailsActVM(
    private val app: Application, savedState: SavedStateHandle,
    private val eventsManager: EventsManager,
    dBHelper: WalnutDatabase,
    private val groupNewRepo: GroupRepository
) : BaseViewModel<TxnSplitDetailsState, TxnSplitDetailsEffect, TxnSplitDetailsEvent>(app) {

    private val logTag = "TxnSplitDetailsActVM"
    private val amountFormat = NumberFormatUtils.getCurrencyFormat(getApplication())
    /**
     * Filled only from splitTxn during init, so it stays empty when the screen is opened on a
     * plain transaction id; an empty list makes init list every member with a zero amount.
     */
    private var splits: ArrayList<WalnutMSplit> = ArrayList()

    /**
     * Holds -1 when the key is missing; init treats any value of 0 or below as absent.
     */
    private var groupId: Long = savedState.get<Long>("GroupID") ?: -1L
    private var txnId: Long = savedState.get<Long>("TxnId") ?: -1L
    private val addedByNumber = savedState.get<String>("AddedByNumber")
    private val splitTxnUuid = savedState.get<String>("SplitTxnUUID")
    private var group: Group?=null
    private var txn: Transaction?=null
    private var splitTxn: SplitTransaction?=null

    /**
     * Keyed by member phone number, so each split's mobileNumber can be matched to a group member.
     */
    private val memsMap: HashMap<String, Group.GroupMember> = HashMap()

    /**
     * Set only when the edit screen returns RESULT_OK; Close reads it to decide whether to send a
     * reload intent.
     */
    private var dataEdited: Boolean = false


    init {
        // Sets a complete default state first, because the later updates are built with
        // currentState().copy.
        setState(TxnSplitDetailsState(
            canEdit = true,
            placeName = "",
            txtId = null,
            dateTxt = "",
            payerName = "",
            amountTxt = "0",
            memberSplits = SnapshotStateList(),
            nonMemberSplits = SnapshotStateList()
        ))
        // Without a positive group id, Finish is requested but init keeps running: group stays
        // null and memsMap stays empty, so every split ends up in the non-member list.
        if (groupId > 0) {
            group = dBHelper.getGroup(groupId)
            memsMap.clear()
            group?.members?.forEach {
                memsMap[it.number] = it
            }
        } else
            sendEffect(TxnSplitDetailsEffect.Finish(null))

        // A positive transaction id takes priority over the split uuid; a split record that is
        // missing or has null splits also requests Finish.
        if (txnId > 0) {
            txn = dBHelper.getTransaction(txnId)
        } else if (!splitTxnUuid.isNullOrEmpty()){
            splitTxn = dBHelper.getSplitTransaction(splitTxnUuid)
            if (splitTxn == null || splitTxn!!.splits == null) {
                sendEffect(TxnSplitDetailsEffect.Finish(null))
            }
        } else
            sendEffect(TxnSplitDetailsEffect.Finish(null))
        val context = app
        var payerName = context.getString(R.string.you)
        // This local shadows the txnId field. It holds the id of the transaction linked to the
        // split, for the view-transaction action, while this.txnId further down is the field.
        var txnId: Long?=null
        var editable = true

        // When addedByNumber is given with a group, that member is the payer and the split-based
        // block below is skipped, so editable stays true and the linked transaction id stays null.
        if (!addedByNumber.isNullOrEmpty() && group != null) {
            val member = group!!.getMemberBy(addedByNumber)
            val contactInfo =
                ContactInfo.getInstance(context, member.number, member.name)
            payerName = contactInfo.displayName ?: contactInfo.phoneNo
        } else {
            if (splitTxn != null) {
                // The payer stays "you" unless the split's owner number differs from the user's
                // own number.
                if(!TextUtils.equals(CurrentUserProvider.getSelfNumber(context),
                        splitTxn!!.owner?.number)) {
                    val contactInfo = ContactInfo.getInstance(context,
                            splitTxn!!.owner?.number, splitTxn!!.owner?.name)
                    payerName = contactInfo.displayName ?: contactInfo.phoneNo
                }
                // When the user is not the owner, editing is allowed only if the user added the
                // split. For example, owner A with addedBy self gives true, and addedBy null gives
                // false. An owner who is the user keeps editable true.
                if (!TextUtils.equals(CurrentUserProvider.getSelfNumber(context),
                        splitTxn!!.owner?.number)) {
                    editable = !(splitTxn!!.addedBy == null ||
                        !TextUtils.equals(CurrentUserProvider.getSelfNumber(context), splitTxn!!.addedBy?.number))
                }

                // The linked transaction is found by the split's txnUUID; its _id is what lets
                // ViewTransaction open it.
                if (TextUtils2.hasText(splitTxn!!.txnUUID)) {
                    val shortSms = dBHelper.getTransactionByUuid(splitTxn!!.txnUUID)
                    if (shortSms != null)
                        txnId = shortSms._id
                }
            }
        }


        val calendar: Calendar = Calendar.getInstance()
        var placeName = ""
        var amountStr = amountFormat.format(0.0)
        if (this.txnId>0 && txn!=null) {
            // Uses pos as the display name when placeName is null.
            placeName = if(txn!!.placeName != null) txn!!.placeName else txn!!.pos
            amountStr = amountFormat.format(txn!!.amount)
            calendar.time = txn!!.txnDate
        } else if (splitTxn!=null) {
            placeName = if(splitTxn!!.placeName != null) splitTxn!!.placeName else splitTxn!!.pos
            // txn is replaced with the transaction the split points to by uuid.
            txn = dBHelper.getTransactionByUuid(splitTxn!!.txnUUID)
            amountStr = amountFormat.format(splitTxn!!.amount)
            // updatedOnDate holds seconds; fall back to the transaction date when unset
            val date: Date = if(splitTxn!!.updatedOnDate.time > 0) {
                // The seconds are turned into milliseconds for Date; for example, 5 becomes 5000.
                Date(splitTxn!!.updatedOnDate.time * 1000L)
            } else
                splitTxn!!.txnDate
            calendar.time = date

            // Copies the split list into this view model's own ArrayList, sized to match.
            splits = ArrayList(splitTxn!!.splits?.size ?: 0)
            splitTxn!!.splits?.let { splits.addAll(it) }
        }

        // If neither branch ran, the calendar still holds the current time, so today's date is
        // shown.
        val dateTxt = AppUtils.CalendarHelper.getTxnFormattedDate(calendar)

        // txtId here gets the linked transaction id from the split path, not the txnId field.
        setState(currentState().copy(
            canEdit = editable,
            dateTxt = dateTxt,
            placeName = placeName,
            amountTxt = TextUtils2.formatAmountText(amountStr),
            txtId = txnId,
            payerName = payerName
        ))

        val memSplits = SnapshotStateList<MemberSplitItem>()
        val nonMemSplits = SnapshotStateList<NonMemberSplitItem>()
        // Each split is matched by mobileNumber against memsMap. A hit adds a member row and a
        // miss adds a non-member row, so repeated numbers give repeated rows.
        if (TextUtils2.hasItems(splits)) {
            splits.forEach {
                val memItem = memsMap[it.mobileNumber]
                if (memItem!=null) {
                    val memberSplitItem = MemberSplitItem(memItem).apply {
                        amount = TextUtils2.formatAmountText(amountFormat.format(it.amount.toDouble()))
                    }
                    memSplits.add(memberSplitItem)
                } else {
                    val nonMemItem = NonMemberSplitItem(it.mobileNumber).apply {
                        amount = TextUtils2.formatAmountText(amountFormat.format(it.amount.toDouble()))
                    }
                    nonMemSplits.add(nonMemItem)
                }
            }
        } else {
            // no splits recorded: list every group member with a zero amount
            memsMap.forEach {
                val amt = TextUtils2.formatAmountText(amountFormat.format(0.0))
                val item = MemberSplitItem(it.value).apply { amount = amt }
                memSplits.add(item)
            }
        }

        // Both lists are swapped in as new SnapshotStateList instances, not changed in place.
        setState(currentState().copy(
            memberSplits = memSplits,
            nonMemberSplits = nonMemSplits
        ))

    }


    /**
     * Each event type is handled on its own; ActivityResult receives the results of the activities
     * that this method starts through effects.
     */
    fun handleViewEvent(viewEvent: TxnSplitDetailsEvent) {
        val context = getApplication<Application>()
        when (viewEvent) {
            is TxnSplitDetailsEvent.Close -> {
                var intent: Intent? = null
                // A reload intent is attached only after a successful edit on a screen opened for
                // a split; otherwise the screen finishes with null.
                if (dataEdited) {
                    splitTxn?.let { splitTxn ->
                        intent = Intent("ReloadData")
                        intent!!.putExtra("SplitTxnUUID", splitTxn.uuid)
                        intent!!.putExtra("SplitTxnStatus", false)
                        intent!!.putExtra("SplitTxnEdited", true)
                    }
                }
                sendEffect(TxnSplitDetailsEffect.Finish(intent))
            }
            is TxnSplitDetailsEvent.EditClicked -> {
                eventsManager.logEvent(AnalyticsEvent.SplitEditClicked)
                val reqCode = TxnSplitEditActivity.NO_REQUEST
                val intent = Intent(context, TxnSplitEditActivity::class.java).apply {
                    putExtra("GroupID", groupId)
                    putExtra("TxnId", txnId)
                    putExtra("SplitTxnUUID", splitTxnUuid)
                    putExtra("AddedByNumber", addedByNumber)
                }
                // Request code 4466 must match the branch in ActivityResult that handles the edit
                // result.
                sendEffect(TxnSplitDetailsEffect.StartActivityForResult(intent, 4466))
            }
            is TxnSplitDetailsEvent.ActivityResult -> {
                when (viewEvent.requestCode) {
                    4466 -> {
                        // On RESULT_OK the screen finishes right away with the same reload intent
                        // Close would build; other result codes are ignored.
                        if (viewEvent.resultCode == Activity.RESULT_OK) {
                            dataEdited = true
                            var intent: Intent? = null
                            splitTxn?.let { splitTxn ->
                                intent = Intent("ReloadData")
                                intent!!.putExtra("SplitTxnUUID", splitTxn.uuid)
                                intent!!.putExtra("SplitTxnStatus", false)
                                intent!!.putExtra("SplitTxnEdited", true)
                            }
                            sendEffect(TxnSplitDetailsEffect.Finish(intent))
                        }
                    }
                    else -> {
                        // Any other code, including 1111 from the transaction view, is only
                        // logged.
                        val msg = context.getString(R.string.unknown_activity_request_code, viewEvent.requestCode)
                        AppLogger.log(logTag, msg)
                    }
                }
            }
            is TxnSplitDetailsEvent.ViewTransaction -> {
                // Does nothing when init found no linked transaction, for example when the screen
                // was opened by addedByNumber.
                if(currentState().txtId != null) {
                    val txtId = currentState().txtId!!.toLong()
                    val intent = Intent(context, ShowTxnActivity::class.java).apply {
                        putExtra("StaTxnId", txtId)
                    }
                    sendEffect(TxnSplitDetailsEffect.StartActivityForResult(intent, 1111))
                }
            }
            is TxnSplitDetailsEvent.DeleteClicked -> {
                val msg = context.getString(R.string.delete_split_expense_message)
                val pos = context.getString(R.string.delete)
                val neg = context.getString(R.string.cancel)
                // The delete runs only if the user confirms, in viewModelScope, so it is cancelled
                // when the view model is cleared.
                sendEffect(TxnSplitDetailsEffect.ShowConfirmation(msg, null, pos, neg) {
                    viewModelScope.launch(Dispatchers.IO) { deleteSplitTxn() }
                })
            }
        }
    }

    /**
     * Deletes the split and finishes the screen in every case, with a broadcast intent or null.
     * Group splits are removed through their staging record, and other splits are deleted
     * directly.
     */
    private suspend fun deleteSplitTxn() {
        val intent = withContext(Dispatchers.IO) {
            if (splitTxn != null) {
                if (splitTxn!!.isGroupSplit) {
                    val smsId = splitTxn!!.stagingSplitGroupTxnId
                    // A staging id of 0 or below deletes nothing and finishes with a null intent.
                    if(smsId > 0) {
                        val stagingSplitGroupTxn = groupNewRepo.getStagingSplitGroupTxn(smsId)!!
                        // The group is read again through the repository using the staging
                        // record's grpId, not the groupId field.
                        val group = groupNewRepo.getGroup(stagingSplitGroupTxn.grpId)!!
                        groupNewRepo.deleteStagingSplitGroupTxn(group, stagingSplitGroupTxn, app)
                        val intent = Intent(AppUtils.BROADCAST_GROUP_DELETED)
                        intent.putExtra(AppUtils.GROUP_ID, group.grpId)
                        intent
                    } else {
                        null
                    }
                } else {
                    groupNewRepo.deleteSplitTransaction(splitTxn!!)
                    val intent = Intent(AppUtils.BROADCAST_SPLIT_DELETED)
                    // The broadcast carries the groupId field from saved state and the split's
                    // grpTxnId, so listeners can find the removed entry.
                    intent.putExtra(AppUtils.GROUP_ID, groupId)
                    intent.putExtra(AppUtils.GROUP_TXN_ID, splitTxn!!.grpTxnId)
                    intent
                }
            } else {
                null
            }
        }
        sendEffect(TxnSplitDetailsEffect.Finish(intent))
    }

}
