/*
 * Builds the settlement screen state for one group from its stored record: formatted totals,
 * pairwise member balances, the user's own rows to settle or receive, and rows for what other
 * members owe. A phone-keyed map of counterparty balances is filled by buildState and later read
 * by the event handler to open the settle dialog and to send reminders. Each view event replaces
 * state with a modified copy through setState, and reminders are sent in coroutines on the view
 * model scope. A local broadcast receiver is registered when the view model is created and
 * unregistered in onCleared.
 */
package com.evdevio.walnut.app.groups.groupsettlement

import android.app.Application
import android.content.IntentFilter

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import android.support.v4.content.LocalBroadcastManager

import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.base.BaseViewModel

import com.evdevio.walnut.app.components.Contact
import com.evdevio.walnut.app.components.ContactInfo
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.repository.GroupRepository
import com.evdevio.walnut.app.repository.CurrentUserProvider
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.utility.TextUtils2

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GroupSettlementVM(
    private val app: Application,
    savedStateHandle: SavedStateHandle,
    private val eventsManager: EventsManager,
    private val dbHelper: WalnutDatabase,
    private val groupNewRepo: GroupRepository
) : BaseViewModel<SettlementViewState, SettlementEffect, SettlementViewEvent>(app) {

    /**
     * Falls back to -1 when the saved state has no "GroupId" entry; getGroup below is still called
     * with that value.
     */
    val groupId = savedStateHandle.get<Long>("GroupId") ?: -1L
    private val tag: String = "GroupSettlementVM"
    private val amountFormat = NumberFormatUtils.getCurrencyFormat(app)
    /**
     * Maps each phone number to the counterpart entries of every balance that involves it; the map
     * keeps insertion order, so group rows follow the order in which numbers first appear in
     * memberBalances.
     */
    private val balancesByPhone = linkedMapOf<String, MutableList<Contact>>()
    /**
     * Read during construction, before init runs, so buildState works from this snapshot unless
     * something reassigns it.
     */
    var group = dbHelper.getGroup(groupId)

    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(app)
    /**
     * Registered in init for the group-update action; onCleared unregisters it so the broadcast
     * manager stops holding it.
     */
    private val updateReceiver = GroupUpdateReceiver(this, dbHelper)

    init {
        val fromNotification = savedStateHandle.get<Boolean>("FromNotificationClick") ?: false
        // Sets a default state first, so buildState's currentState().copy calls have a state to
        // copy.
        setState(SettlementViewState())
        broadcastManager.registerReceiver(
            updateReceiver,
            IntentFilter().apply {
                addAction("walnut.app.WALNUT_UPDATE_GROUP")
            }
        )
        if (fromNotification) {
            eventsManager.sendEvent(AnalyticsEvent.GroupSettlementNotificationClicked)
        }
        buildState()
    }

    override fun onCleared() {
        super.onCleared()
        broadcastManager.unregisterReceiver(updateReceiver)
    }

    /**
     * Derives the display state in stages: the four formatted totals, a member lookup by number,
     * the pairwise balance map, one GroupRow per member number with its ContactRow children, and
     * finally the user's own row split into rows to receive and rows to settle.
     */
    fun buildState() {
        var amount: String
        // Member number to ContactInfo; supplies fallback display names and decides isContact,
        // meaning the counterparty is a group member.
        val hashMap = linkedMapOf<String, ContactInfo>()
        setState(currentState().let {
            amount = amountFormat.format(group.yourShare.toDouble()).toDisplayAmount()
            val totalSpends =
                amountFormat.format(group.totalSpends.toDouble()).toDisplayAmount()
            val youReceived =
                amountFormat.format(group.youReceived.toDouble())
                    .toDisplayAmount()
            val youSettled =
                amountFormat.format(group.youSettled.toDouble())
                    .toDisplayAmount()
            it.copy(
                totalSpending = totalSpends, youPaid = amount,
                youReceived = youReceived, youSettled = youSettled
            )
        })

        for (groupMember in group.members) {
            hashMap[groupMember.number] = ContactInfo.getInstance(app,
                groupMember.number,
                groupMember.name)
        }

        group.memberBalances?.let {
            // Each balance is stored on both sides with opposite signs: a balance of 100 from A to
            // B adds B at -100 to A's list and A at +100 to B's list.
            for (sgMBalance in it) {
                val fromBalance = Contact.newInstance(app, sgMBalance.mFrom, sgMBalance.amount.toDouble())
                val toBalance = Contact.newInstance(app, sgMBalance.mTo, -sgMBalance.amount.toDouble())
                // The existing list is changed in place; the assignment inside apply stores that
                // same list again.
                if (balancesByPhone.containsKey(fromBalance.phoneNo)) {
                    balancesByPhone[fromBalance.phoneNo]?.apply {
                        add(toBalance)
                        balancesByPhone[fromBalance.phoneNo] = this
                    }
                } else {
                    balancesByPhone[fromBalance.phoneNo] =
                        arrayOf(toBalance).toMutableList()
                }
                if (balancesByPhone.containsKey(toBalance.phoneNo)) {
                    balancesByPhone[toBalance.phoneNo]?.apply {
                        add(fromBalance)
                        balancesByPhone[toBalance.phoneNo] = this
                    }
                } else {
                    balancesByPhone[toBalance.phoneNo] =
                        arrayOf(fromBalance).toMutableList()
                }
            }
        }
        val youOwedRows = arrayListOf<GroupRow>()
        val othersOweRows = arrayListOf<GroupRow>()
        // The signed amounts of a number's counterparties add up to its row total; for example,
        // entries of +100 and -40 give 60, which is shown as positive.
        balancesByPhone.forEach { (key, value) ->
            val contactRows = arrayListOf<ContactRow>()
            var groupRowAmount = 0.0
            value.forEach {
                val groupRowDrawable = it.thumbnail
                val groupRowPhoneNo = it.phoneNo
                val groupRowName: String =
                    if (CurrentUserProvider.getSelfNumber(app) == it.phoneNo) {
                        app.getString(R.string.you)
                    } else {
                        // The name falls back from the contact's own name to the member's
                        // ContactInfo name, then to the raw number, then to an empty string.
                        it.displayName ?: hashMap[it.phoneNo]?.displayName
                        ?: it.phoneNo ?: ""
                    }
                val groupRowAmountStr =
                    amountFormat.format(abs(it.amount)).toDisplayAmount()
                val groupRowPositive = it.amount > 0

                contactRows.add(
                    ContactRow(
                        thumbnail = groupRowDrawable, name = groupRowName, mobile = groupRowPhoneNo,
                        amount = groupRowAmountStr,
                        isPositive = groupRowPositive,
                        isContact = hashMap[it.phoneNo] != null, amountValue = it.amount
                    )
                )
                groupRowAmount += it.amount
            }
            (hashMap[key])?.let {
                val groupRowDrawable = it.thumbnail
                val groupRowPhoneNo = it.phoneNo
                val groupRowName: String =
                    if (CurrentUserProvider.getSelfNumber(app) == it.phoneNo) {
                        app.getString(R.string.you)
                    } else {
                        it.displayName ?: hashMap[it.phoneNo]?.displayName
                        ?: it.phoneNo ?: ""
                    }
                val groupRowAmountStr =
                    amountFormat.format(abs(groupRowAmount)).toDisplayAmount()
                val groupRowNameFirst =
                    it.displayName[0].toString().uppercase(Locale.ROOT)
                val groupRowPositive = groupRowAmount > 0

                val rowBuilt = GroupRow(
                    thumbnail = groupRowDrawable, initial = groupRowNameFirst, name = groupRowName,
                    mobile = groupRowPhoneNo, amount = groupRowAmountStr, isPositive = groupRowPositive,
                    expenseUserItem = contactRows
                )
                // Map keys are unique, so the user's own row is added at most once and youOwedRows
                // holds zero or one entry.
                if (CurrentUserProvider.getSelfNumber(app) == it.phoneNo
                ) youOwedRows.add(rowBuilt) else othersOweRows.add(rowBuilt)
            }
        }
        val settleRows = arrayListOf<SettleRow>()
        val receiveRows = arrayListOf<SettleRow>()
        var youReceived = 0.0
        var youSettled = 0.0
        // Only the user's own row is split. Counterparties with an amount above zero become rows
        // to receive; zero and negative amounts become rows to settle.
        if (youOwedRows.isNotEmpty()) {
            for (settleRow in youOwedRows[0].expenseUserItem) {
                if (settleRow.isPositive) {
                    receiveRows.add(
                        SettleRow(
                            settleRow.mobile, settleRow.thumbnail, settleRow.initial,
                            settleRow.name, settleRow.amount,
                            showTick = settleRow.isContact && group?.isPrivateGroup == false,
                            showHand = (settleRow.amountValue == 0.0)
                        )
                    )
                    youSettled += settleRow.amountValue
                } else {
                    settleRows.add(
                        SettleRow(
                            settleRow.mobile, settleRow.thumbnail, settleRow.initial,
                            settleRow.name,
                            amountFormat.format(abs(settleRow.amountValue)).toDisplayAmount()
                        )
                    )
                    // Adds up only amounts of zero or less, so the total is never positive; abs is
                    // applied when it is formatted below.
                    youReceived += settleRow.amountValue
                }
            }
        }
        // For example, settle rows of -30 and -20 make youReceived -50, which is displayed as 50.
        setState(currentState().copy(
            youReceivedView = amountFormat.format(abs(youReceived)).toDisplayAmount(),
            rowsToSettle = settleRows,

            youSettledView = amountFormat.format(youSettled).toDisplayAmount(),
            rowsToReceive = receiveRows))
        setState(currentState().copy(rowsOthersOwe = othersOweRows))
    }

    /**
     * Chooses the dialog text from the sign of the remaining amount (owed minus entered). With 100
     * owed, entering 60 leaves 40 (partial), entering 120 leaves -20 (extra money), and entering
     * exactly 100 gives zero (marked as settled).
     */
    private fun getSettleText(amount: Double): String {
        return when {
            amount > 0.0 -> {
                app.getString(R.string.settle_partially)
            }
            amount < 0.0 -> {
                app.getString(R.string.settle_with_extra_money)
            }
            else -> {
                app.getString(R.string.marked_as_settled)
            }
        }
    }

    fun handleViewEvent(viewEvent: SettlementViewEvent) {
        when (viewEvent) {
            is SettlementViewEvent.ToggleSettleRow -> {
                // Finds the row by equality in rowsToReceive and replaces it with a copy whose
                // selection is flipped; the event's row must equal a current element, because
                // indexOf returns -1 when it does not.
                val ecNew = currentState()
                val ecTemp = viewEvent
                val ind = ecNew.rowsToReceive.indexOf(ecTemp.row)
                val row = ecTemp.row.copy(isSelected = !ecTemp.row.isSelected)
                val list = currentState().rowsToReceive.toMutableList()
                list[ind] = row
                setState(currentState().copy(rowsToReceive = list))
            }
            is SettlementViewEvent.ToggleGroupRow -> {
                // Flips wantToShow on the row at the event's position, which must be a valid index
                // into rowsOthersOwe.
                val ind = viewEvent.position
                val gNew = currentState()
                val gTemp = viewEvent
                val row = gNew.rowsOthersOwe[gTemp.position].copy(
                    wantToShow = !gNew.rowsOthersOwe[gTemp.position]
                        .wantToShow
                )
                val list = currentState().rowsOthersOwe.toMutableList()
                list[ind] = row
                setState(currentState().copy(rowsOthersOwe = list))
            }
            is SettlementViewEvent.OpenSettle -> {
                // Looks the tapped number up in the user's own balance list. If it is not found,
                // the dialog gets a null contact, an empty title and zero amounts. The text starts
                // as "marked as settled" because 0.0 is passed.
                val contact =
                    balancesByPhone[CurrentUserProvider.getSelfNumber(app)]?.let {
                        it.find { contact -> contact.phoneNo == viewEvent.mobile }
                    }
                setState(currentState().copy(contactTitle = contact?.displayName ?: "",
                    showSettleFor = contact,
                    settleForAmount = amountFormat.format(contact?.amount ?: 0.0).toDisplayAmount(),
                    settleSpawnAmount = contact?.amount ?: 0.0,
                    settleSpawnText = getSettleText(0.0)))
            }
            is SettlementViewEvent.RemindSelected -> {
                setState(
                    currentState().copy(
                        sendingReminder = true
                    )
                )
                // Runs on the IO dispatcher and reads the selection from the state at that moment.
                // Each selected counterparty in the user's balance list is reminded with an empty
                // message. An exception stops the loop and is logged, and sendingReminder is
                // cleared in both cases.
                viewModelScope.launch(Dispatchers.IO) {
                    // Reminds every selected member who owes the user
                    val selected = currentState().rowsToReceive.filter { it.isSelected }.map { it.mobile }
                    runCatching {
                        balancesByPhone[CurrentUserProvider.getSelfNumber(app)]
                            ?.filter { it.phoneNo in selected }
                            ?.forEach { contact ->
                                groupNewRepo.sendReminder(listOf(group.uuid), contact, "")
                            }
                    }.onFailure { exception ->
                        AppLogger.error(tag, exception.message, exception)
                    }
                    setState(currentState().copy(sendingReminder = false))
                }
            }
            is SettlementViewEvent.SettleAmountChanged -> {
                // Input that does not parse becomes 0.0 with the paisaConversion flag set; valid
                // input clears the flag. For example, "abc" gives (0.0, true) and "25.5" gives
                // (25.5, false).
                val result = runCatching {
                    viewEvent.amount.toDouble() to false
                }.getOrElse {
                    0.0 to true
                }
                // Remaining is the owed amount minus the entered amount, so 100 owed with 60
                // entered gives 40. It is 0 when no dialog contact is open.
                val remainingAmount = currentState().showSettleFor?.let { it.amount - result.first } ?: 0.0
                setState(currentState().copy(settleSpawnAmount = result.first,
                    settleSpawnText = getSettleText(remainingAmount),
                    settleSpawnRemainingText =
                    amountFormat.format(remainingAmount).toDisplayAmount(),
                    settleForAmount =
                    amountFormat.format(currentState().showSettleFor?.amount ?: 0.0)
                        .toDisplayAmount(),
                    settleForResultText = amountFormat.format(result.first).toDisplayAmount(),
                    paisaConversion = result.second))
            }
            is SettlementViewEvent.DismissSettle -> {
                // Clears every field used by the settle dialog, including the reminder-in-progress
                // flag, so the next OpenSettle starts from empty values.
                setState(
                    currentState().copy(
                        showSettleFor = null,
                        settleSpawnRemainingText = "",
                        settleForAmount = "",
                        settleSpawnAmount = 0.0,
                        settleSpawnText = "",
                        settleForResultText = "",
                        sendingReminder = false,
                        paisaConversion = false,
                        contactTitle = ""
                    )
                )
            }
            is SettlementViewEvent.SendReminder -> {
                // Does nothing when no settle dialog is open. The analytics event records only
                // whether the message has text. Success and failure both show their message
                // through the ShowError effect, each with a different string.
                currentState().showSettleFor?.let { contact ->
                    viewModelScope.launch {
                        eventsManager.sendEvent(AnalyticsEvent.SettleReminderSent(viewEvent.message.hasText()))
                        setState(currentState().copy(
                            sendingReminder = true
                        ))
                        // Send Reminder
                        runCatching {
                            groupNewRepo.sendReminder(listOf(group.uuid), contact, viewEvent.message)
                        }.onSuccess {
                            val text = app.getString(R.string.reminder_sent)
                            sendEffect(SettlementEffect.ShowError(text))
                        }.onFailure { exception ->
                            AppLogger.error(tag, exception.message, exception)
                            val text = app.getString(R.string.sending_reminder_failed)
                            sendEffect(SettlementEffect.ShowError(text))
                        }
                    }
                }
            }
            else -> {}
        }
    }
}

/**
 * Passes the formatted amount string through TextUtils2 to produce the text shown on screen.
 */
private fun String.toDisplayAmount() = TextUtils2.toDisplayAmount(this)

private fun String.hasText() = TextUtils2.hasText(this)
