/*
 * Backs a screen that divides one transaction's amount among a group's members (equally, by shares
 * or by typed amounts) and saves the result as a split transaction. Construction reads ids from
 * the saved state, loads the group, transaction and split transaction from WalnutDatabase, builds
 * one row per member with loadMembers, then fills amounts with recalculate. Row edits and valid
 * total changes coming through handleEvent end in recalculate, which rewrites row amounts, the
 * summary texts and the remainingAmount and selectedCount fields. handleDoneClicked validates
 * those fields, stores the splits and finishes with a Done effect carrying a reload intent.
 */
package com.evdevio.walnut.app.groups.txnsplit

import android.app.Application
import android.content.Intent
import android.text.TextUtils
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.SavedStateHandle
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.SplitTransaction
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.repository.CurrentUserProvider
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.utility.TextUtils2
import java.text.NumberFormat
import java.util.UUID
import kotlin.math.abs

/**
 * Holds the group, the source transaction and any existing split transaction as mutable fields set
 * once in init; handleDoneClicked may later replace splitTransaction and splits.
 */
class TxnSplitEditActVM(
    private val application: Application,
    savedState: SavedStateHandle,
    val dbHelper: WalnutDatabase
) : BaseViewModel<TxnSplitEditState, TxnSplitEditEffect, TxnSplitEditEvent>(application) {

    /**
     * Formats every amount shown in rows and summaries.
     */
    val numberFormat: NumberFormat = NumberFormatUtils.getNumberFormat(application)
    /**
     * When non-empty, a newly created split transaction is owned by the group member with this
     * number instead of its default owner, and gets type 12.
     */
    val addedByNumber: String? = savedState.get("AddedByNumber")

    /**
     * Written only by recalculate, rounded to cents; handleDoneClicked accepts a BY_AMOUNT split
     * only when this is exactly 0.0.
     */
    var remainingAmount = 0.0
    /**
     * In EQUALLY mode the number of selected rows, in BY_SHARE mode the total of all shares;
     * BY_AMOUNT leaves it unchanged.
     */
    var selectedCount = 0

    /**
     * Seeded from the existing split transaction and read by loadMembers to prefill typed amounts;
     * rebuilt from the rows on Done.
     */
    var splits = ArrayList<WalnutMSplit>()

    var group: Group? = null
    var transaction: Transaction? = null
    var splitTransaction: SplitTransaction? = null

    init {
        val groupId = savedState.get<Long>("GroupID") ?: -1L
        val txnId = savedState.get<Long>("TxnId") ?: -1L
        val splitTxnUuid: String? = savedState.get("SplitTxnUUID")

        // Sets an initial state so the later state.copy calls have a base; the real values come in
        // the second setState.
        setState(
            TxnSplitEditState(
                splitType = SplitType.EQUALLY,
                placeName = "",
                amount = 0.0,
                isOwner = false,
                errorText = null,
                summaryText = "",
                remainingText = "",
                members = SnapshotStateList()
            )
        )

        // A missing or non-positive group id requests Done(null), but construction still continues
        // with a null group, which yields an empty member list.
        if (groupId > 0) {
            group = dbHelper.getGroupById(groupId)
        } else {
            sendEffect(TxnSplitEditEffect.Done(null))
        }

        // TxnId takes priority; SplitTxnUUID is used only when no positive transaction id was
        // passed, and having neither also requests Done(null).
        if (txnId > 0) {
            transaction = dbHelper.getTransactionById(txnId)
        } else if (!TextUtils.isEmpty(splitTxnUuid)) {
            splitTransaction = dbHelper.getSplitTransactionByUuid(splitTxnUuid)
            if (splitTransaction == null || splitTransaction?.splits == null) {
                sendEffect(TxnSplitEditEffect.Done(null))
            }
        } else {
            sendEffect(TxnSplitEditEffect.Done(null))
        }

        var placeName = ""
        var amount = 0.0
        var isOwner = false

        // Fills header values from the plain transaction if one was loaded, otherwise from the
        // split transaction; in the latter case the linked transaction is looked up by its UUID so
        // Done can update it.
        transaction?.let { txn ->
            placeName = txn.placeName ?: txn.pos
            amount = txn.amount
            isOwner = txn.txnType == 7
        } ?: splitTransaction?.let { sTxn ->
            placeName = sTxn.placeName ?: sTxn.pos
            amount = sTxn.amount
            transaction = dbHelper.getTransactionByUuid(sTxn.txnUUID)
            // The split is treated as owned when its linked transaction cannot be found or that
            // transaction's txnType is 7.
            isOwner = transaction == null || transaction?.txnType == 7
            sTxn.splits?.let { splits = ArrayList(it) }
        }

        // Editing an existing split opens in BY_AMOUNT mode, so its stored per-member amounts show
        // as typed values; a new split starts EQUALLY.
        setState(
            state.copy(
                splitType = if (splitTransaction != null) SplitType.BY_AMOUNT else SplitType.EQUALLY,
                placeName = placeName,
                amount = amount,
                isOwner = isOwner
            )
        )

        // loadMembers must run first because recalculate iterates state.members.
        loadMembers()
        recalculate()
    }

    fun handleEvent(viewEvent: TxnSplitEditEvent) {
        when (viewEvent) {
            is TxnSplitEditEvent.SplitTypeChanged -> {
                setState(state.copy(splitType = viewEvent.splitType))
                // Rebuilding the rows discards selections, shares and typed amounts entered in the
                // previous mode and restores them from splits.
                loadMembers()
                recalculate()
            }
            is TxnSplitEditEvent.AmountTextChanged -> {
                // Every row whose member number matches is updated, so duplicate numbers all
                // receive the text.
                state.members.forEach {
                    if (it.member.number == viewEvent.memberNumber) it.amountText = viewEvent.text
                }
                recalculate()
            }
            is TxnSplitEditEvent.ShareCountChanged -> {
                // Rows are replaced with copies through the iterator instead of being mutated, so
                // the SnapshotStateList itself records the change.
                val iterator = state.members.listIterator()
                while (iterator.hasNext()) {
                    val m = iterator.next()
                    if (m.member.number == viewEvent.memberNumber) {
                        iterator.set(m.copy(shares = viewEvent.count))
                    }
                }
                recalculate()
            }
            is TxnSplitEditEvent.SplitSelectionChanged -> {
                state.members.forEach {
                    if (it.member.number == viewEvent.memberNumber) it.selected = viewEvent.selected
                }
                recalculate()
            }
            TxnSplitEditEvent.DoneClicked -> handleDoneClicked()
            is TxnSplitEditEvent.AmountChanged -> handleAmountChanged(viewEvent.amount)
        }
    }

    private fun handleAmountChanged(text: String) {
        // Unparsable text becomes null and is reported as empty.
        val amount = runCatching { text.toDouble() }.getOrNull()

        if (amount == null) {
            setState(state.copy(errorText = context.getString(R.string.amount_cant_empty)))
        } else if (amount < 0) {
            setState(state.copy(errorText = context.getString(R.string.should_be_greater_0)))
        } else if (amount > 9.99999999E06) {
            setState(state.copy(errorText = context.getString(R.string.should_be_less_than, 10_000_000)))
        } else {
            setState(state.copy(amount = amount, errorText = null))
            recalculate()
        }
    }

    private fun handleDoneClicked() {
        // Checks run in order: non-zero total, then the mode-specific rule; the first failure
        // shows an error and nothing is saved.
        if (state.amount == 0.0) {
            sendEffect(TxnSplitEditEffect.ShowError(application.getString(R.string.amount_cant_empty)))
            return
        }

        if (state.splitType === SplitType.EQUALLY) {
            // In EQUALLY mode selectedCount counts selected rows; in BY_SHARE it is the share
            // total, so zero means no shares were entered.
            if (selectedCount == 0) {
                sendEffect(TxnSplitEditEffect.ShowError(application.getString(R.string.no_person_selected)))
                return
            }
        } else if (state.splitType === SplitType.BY_SHARE) {
            if (selectedCount == 0) {
                sendEffect(TxnSplitEditEffect.ShowError(application.getString(R.string.no_share_added)))
                return
            }
        } else {
            // For BY_AMOUNT a positive remainder means the typed amounts fall short of the total,
            // a negative one means they exceed it.
            val currentRemaining = remainingAmount
            if (currentRemaining > 0) {
                sendEffect(
                    TxnSplitEditEffect.ShowError(
                        application.getString(
                            R.string.positive_remaining_amount,
                            state.amount.toString(),
                            abs(remainingAmount).toString()
                        )
                    )
                )
                return
            } else if (currentRemaining < 0) {
                sendEffect(
                    TxnSplitEditEffect.ShowError(
                        application.getString(
                            R.string.negative_remaining_amount,
                            state.amount.toString(),
                            abs(remainingAmount).toString()
                        )
                    )
                )
                return
            }
        }

        var intent: Intent? = null
        var isEdited = true

        // Every row becomes a split, including those whose amount is zero.
        if (splitTransaction != null) {
            val updatedSplitTransaction = splitTransaction!!
            splits = ArrayList()
            state.members.forEach { m ->
                val split = WalnutMSplit()
                split.amount = m.amount
                split.mobileNumber = m.member.number
                splits.add(split)
            }
            updatedSplitTransaction.splits = splits

            // The type is 12 when the split's owner differs from the current user, otherwise 7.
            if (updatedSplitTransaction.owner != CurrentUserProvider.getSelfMember(application)) {
                updatedSplitTransaction.type = 12
            } else {
                updatedSplitTransaction.type = 7
            }
        } else {
            splits = ArrayList()
            state.members.forEach { m ->
                val split = WalnutMSplit()
                split.amount = m.amount
                split.mobileNumber = m.member.number
                splits.add(split)
            }

            val txnUUID = UUID.randomUUID().toString()
            // Reads the UUID column of the source transaction's row; billTxnUuid stays null when
            // no row is found.
            val cursor = dbHelper.transactionTable.database.query(
                "walnutTransactions", arrayOf("UUID"), "_id = " + transaction!!._id,
                null, null, null, null
            )
            val billTxnUuid: String?
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                billTxnUuid = cursor.getString(cursor.getColumnIndexOrThrow("UUID"))
                cursor.close()
            } else {
                cursor?.close()
                billTxnUuid = null
            }

            splitTransaction = SplitTransaction.newInstanceFromTransaction(
                transaction, txnUUID, billTxnUuid, group, splits
            )

            // The new record gets a negative id derived from its hash, and its previous owner is
            // kept as addedBy before any owner change.
            splitTransaction?.let { created ->
                created._id = -created.hashCode().toLong()
                if (!TextUtils.isEmpty(addedByNumber)) {
                    created.addedBy = created.owner
                    created.owner = group?.getMemberBy(addedByNumber!!)
                    created.type = 12
                } else {
                    created.addedBy = created.owner
                    created.type = 7
                }
            }
            // Marks the Done intent as a new split rather than an edit.
            isEdited = false
        }

        // Only a source transaction with txnType 7 takes the edited total and is written back.
        if (transaction != null && transaction?.txnType == 7) {
            transaction?.amount = state.amount
            dbHelper.updateTransaction(transaction)
        }

        // The intent is built only when a split transaction exists, so Done may carry null.
        splitTransaction?.let { updatedSplitTransaction ->
            updatedSplitTransaction.amount = state.amount
            dbHelper.saveSplitTransaction(updatedSplitTransaction)

            intent = Intent("ReloadData").apply {
                putExtra("SplitTxnUUID", updatedSplitTransaction.uuid)
                putExtra("SplitTxnStatus", false)
                putExtra("SplitTxnEdited", isEdited)
                putExtra("SplitType", state.splitType.key)
            }
        }

        sendEffect(TxnSplitEditEffect.Done(intent))
    }

    fun recalculate() {
        // BY_AMOUNT parses each row's text, rounds it to cents and treats unparsable text as 0;
        // e.g. a total of 50 with "20.456" and "abc" gives 20.46 and 0, so remainingAmount is
        // 29.54.
        if (state.splitType === SplitType.BY_AMOUNT) {
            var tempRemainingAmount = 0.0

            state.members.forEach { m ->
                m.amount = runCatching { (Math.round(m.amountText.toDouble() * 100.0) / 100.0) }.getOrDefault(0.0)
                m.amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(m.amount))
                // The sum of the rounded row amounts feeds both the summary text and the
                // remainder.
                tempRemainingAmount += m.amount
            }

            val calculatedRemaining = state.amount - tempRemainingAmount
            remainingAmount = Math.round(calculatedRemaining * 100.0) / 100.0

            setState(
                state.copy(
                    summaryText = TextUtils2.toDisplayAmount(numberFormat.format(tempRemainingAmount)) + " of " +
                        TextUtils2.toDisplayAmount(numberFormat.format(state.amount)),
                    remainingText = TextUtils2.toDisplayAmount(numberFormat.format(remainingAmount)) + " left"
                )
            )
        } else if (state.splitType === SplitType.EQUALLY) {
            // Despite its name, this holds the first selected row, which later absorbs the
            // rounding difference.
            var lastSelectedRecord: SplitMemberRow? = null
            selectedCount = 0

            for (m in state.members) {
                if (m.selected) {
                    if (lastSelectedRecord == null) lastSelectedRecord = m
                    selectedCount++
                }
            }

            // The per-person amount is floored to cents; e.g. 100 across 3 selected rows gives
            // 33.33 each.
            val spiltAmount = if (selectedCount > 0) Math.floor((state.amount / selectedCount) * 100.0) / 100.0 else 0.0
            var tempRemainingAmount = 0.0

            val iterator = state.members.listIterator()
            while (iterator.hasNext()) {
                val m = iterator.next()
                val record = lastSelectedRecord
                if (record != null) {
                    // The remainder row is skipped here and keeps its old amount until the second
                    // pass; unselected rows get 0.
                    if (record.member.number != m.member.number) {
                        if (m.selected) {
                            iterator.set(m.copy(amount = spiltAmount, amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(spiltAmount))))
                            tempRemainingAmount += spiltAmount
                        } else {
                            iterator.set(m.copy(amount = 0.0, amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(0.0))))
                        }
                    }
                } else {
                    // With nothing selected every row is zeroed and remainingAmount ends equal to
                    // the total.
                    iterator.set(m.copy(amount = 0.0, amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(0.0))))
                }
            }

            // The first selected member takes the rounding remainder
            val lastSplitAmount = state.amount - tempRemainingAmount
            // Continuing the example: two rows at 33.33 make 66.66, so the first selected row gets
            // 33.34 and the remainder is 0.
            val last = Math.round(lastSplitAmount * 100.0) / 100.0
            val lastIterator = state.members.listIterator()
            while (lastIterator.hasNext()) {
                val m = lastIterator.next()
                val record = lastSelectedRecord
                if (record != null && m.member.number == record.member.number) {
                    lastIterator.set(m.copy(amount = last, amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(last))))
                    tempRemainingAmount += last
                }
            }

            remainingAmount = Math.round((state.amount - tempRemainingAmount) * 100.0) / 100.0

            setState(
                state.copy(
                    summaryText = TextUtils2.toDisplayAmount(numberFormat.format(spiltAmount)) + "/person",
                    remainingText = "($selectedCount people)"
                )
            )
        } else if (state.splitType === SplitType.BY_SHARE) {
            // Picks the first row with the smallest positive share count; rows tied on that count
            // keep the earliest one because the comparison is strict.
            var lastSelectedRecord: SplitMemberRow? = null
            selectedCount = 0

            for (m in state.members) {
                if (lastSelectedRecord == null && m.shares > 0) lastSelectedRecord = m
                else if (lastSelectedRecord != null && lastSelectedRecord.shares > m.shares && m.shares > 0) lastSelectedRecord = m
                selectedCount += m.shares
            }

            // The per-share price is floored to cents; e.g. 100 with shares 1 and 2 gives 33.33
            // per share.
            val spiltAmount = if (selectedCount > 0) Math.floor((state.amount / selectedCount) * 100.0) / 100.0 else 0.0
            var tempRemainingAmount = 0.0

            val iterator = state.members.listIterator()
            while (iterator.hasNext()) {
                val m = iterator.next()
                val record = lastSelectedRecord
                if (record != null) {
                    if (record.member.number != m.member.number) {
                        // Each other row gets price times shares floored to cents, so rows with 0
                        // shares get 0; in the example the 2-share row gets 66.66.
                        val a = spiltAmount * m.shares
                        val aFinal = Math.floor(a * 100.0) / 100.0
                        iterator.set(m.copy(amount = aFinal, amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(aFinal))))
                        tempRemainingAmount += aFinal
                    }
                } else {
                    iterator.set(m.copy(amount = 0.0, amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(0.0))))
                }
            }

            // The member with the fewest shares takes the rounding remainder
            val lastSplitAmount = state.amount * 100 - tempRemainingAmount * 100
            // The difference is formed in cents before rounding; in the example 10000 − 6666
            // rounds to 3334, so the 1-share row gets 33.34.
            val last = Math.round(lastSplitAmount) / 100.0

            val lastIterator = state.members.listIterator()
            while (lastIterator.hasNext()) {
                val m = lastIterator.next()
                val record = lastSelectedRecord
                if (record != null && m.member.number == record.member.number) {
                    lastIterator.set(m.copy(amount = last, amountDisplay = TextUtils2.toDisplayAmount(numberFormat.format(last))))
                    tempRemainingAmount += last
                }
            }

            // With no shares entered every row is 0 and the remainder equals the total.
            remainingAmount = Math.round((state.amount - tempRemainingAmount) * 100.0) / 100.0

            setState(
                state.copy(
                    summaryText = "$selectedCount shares",
                    remainingText = "(" + TextUtils2.toDisplayAmount(numberFormat.format(spiltAmount)) + "/share)"
                )
            )
        }
    }

    /**
     * Builds a fresh row per group member, all selected with 0 shares, and replaces the whole list
     * in state.
     */
    fun loadMembers() {
        val recordList = SnapshotStateList<SplitMemberRow>()
        var tempRemainingAmount = 0.0

        group?.members?.forEach { m ->
            val record = SplitMemberRow(
                member = m,
                amountText = "",
                selected = true,
                shares = 0,
                amount = 0.0,
                amountDisplay = ""
            )

            // A row takes the text of the last split whose mobile number matches its member, while
            // every matching split adds to the running sum.
            if (TextUtils2.hasItems(splits)) {
                splits.forEach { spl ->
                    if (spl.mobileNumber == m.number) {
                        record.amountText = spl.amount.toString()
                        tempRemainingAmount += spl.amount.toDouble()
                    }
                }
            } else {
                record.amountText = ""
                record.selected = true
                record.shares = 0
            }

            recordList.add(record)
        }

        // The summary shows prior split amounts against the total; recalculate overwrites both
        // texts for the current mode right after.
        setState(
            state.copy(
                summaryText = TextUtils2.toDisplayAmount(numberFormat.format(tempRemainingAmount)) + " of " +
                    TextUtils2.toDisplayAmount(numberFormat.format(state.amount)),
                remainingText = TextUtils2.toDisplayAmount(numberFormat.format(state.amount - tempRemainingAmount)) + " left",
                members = recordList
            )
        )
    }
}
