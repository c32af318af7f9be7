/*
 * Declares the split editor's state, events and effects. SplitType's key gives each type a fixed
 * string apart from its enum name. Member events name a member by number rather than by row
 * position. TxnSplitScreen sends these events to TxnSplitEditActVM and draws TxnSplitEditState.
 */
package com.evdevio.walnut.app.groups.txnsplit

import android.content.Intent
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evdevio.walnut.app.components.Group

/** How an amount is split: equally among the ticked members, by typed amounts, or by shares. */
enum class SplitType(val key: String) {
    EQUALLY("equally"),
    BY_AMOUNT("by_amount"),
    BY_SHARE("by_share")
}

/**
 * The split editor: the split type, the place and amount being split (the amount is editable by
 * its owner), an input error, the summary and remainder texts, and one row per group member.
 */
data class TxnSplitEditState(
    val splitType: SplitType,
    val placeName: String,
    val amount: Double,
    val isOwner: Boolean,
    val errorText: String?,
    val summaryText: String,
    val remainingText: String,
    val members: SnapshotStateList<SplitMemberRow>
)

/** A member's row: the typed amount, ticked or not, shares, and the computed share. */
data class SplitMemberRow(
    val member: Group.GroupMember,
    var amountText: String,
    var selected: Boolean,
    var shares: Int,
    var amount: Double,
    var amountDisplay: String
)

/**
 * Events that concern a member carry member.number as the key, so rows are matched by number, not
 * by position.
 */
sealed class TxnSplitEditEvent {
    class SplitTypeChanged(val splitType: SplitType) : TxnSplitEditEvent()
    /**
     * text is the raw typed string, already passed by TxnSplitScreen's accepts check.
     */
    class AmountTextChanged(val memberNumber: String, val text: String) : TxnSplitEditEvent()
    class ShareCountChanged(val memberNumber: String, val count: Int) : TxnSplitEditEvent()
    class SplitSelectionChanged(val memberNumber: String, val selected: Boolean) : TxnSplitEditEvent()
    object DoneClicked : TxnSplitEditEvent()
    /**
     * The total as typed, sent only from the amount field, which is enabled for the owner alone.
     */
    class AmountChanged(val amount: String) : TxnSplitEditEvent()
}

sealed class TxnSplitEditEffect {
    object Cancel : TxnSplitEditEffect()
    class Done(val intent: Intent?) : TxnSplitEditEffect()
    class Launch(val intent: Intent) : TxnSplitEditEffect()
    /**
     * title is null when only a message is given.
     */
    class ShowError(val message: String, val title: String? = null) : TxnSplitEditEffect()
    object ShowToast : TxnSplitEditEffect()
}
