package com.evdevio.walnut.app.groups.groupsettlement

import android.content.Intent
import android.graphics.drawable.Drawable
import com.evdevio.walnut.app.components.Contact

/**
 * The settlement screen: the group's totals, what self is owed (rowsToReceive, selectable for a
 * reminder) and owes (rowsToSettle), every other member's balance (rowsOthersOwe), and the settle
 * sheet of one contact (showSettleFor) with its texts.
 */
data class SettlementViewState(
    val totalSpending: String = "",
    val youPaid: String = "",
    val youReceived: String = "",
    val youSettled: String = "",
    val youReceivedView: String = "",
    val youSettledView: String = "",
    val rowsToSettle: List<SettleRow> = emptyList(),
    val rowsToReceive: List<SettleRow> = emptyList(),
    val rowsOthersOwe: List<GroupRow> = emptyList(),
    val contactTitle: String = "",
    val showSettleFor: Contact? = null,
    val settleForAmount: String = "",
    val settleSpawnAmount: Double = 0.0,
    val settleSpawnText: String = "",
    val settleSpawnRemainingText: String = "",
    val settleForResultText: String = "",
    val paisaConversion: Boolean = false,
    val sendingReminder: Boolean = false
)

/** One counterpart in a member's balance list; amountValue is signed. */
data class ContactRow(
    val thumbnail: Drawable?,
    val name: String,
    val mobile: String?,
    val amount: String,
    val isPositive: Boolean,
    val isContact: Boolean,
    val amountValue: Double,
    val initial: String = name.take(1).uppercase()
)

/** One member with the total of their balances, and the counterparts shown when expanded. */
data class GroupRow(
    val thumbnail: Drawable?,
    val initial: String,
    val name: String,
    val mobile: String?,
    val amount: String,
    val isPositive: Boolean,
    val expenseUserItem: List<ContactRow>,
    val wantToShow: Boolean = false
)

/** One person self settles with or receives from; selected rows get a reminder. */
data class SettleRow(
    val mobile: String?,
    val thumbnail: Drawable?,
    val initial: String,
    val name: String,
    val amount: String,
    val showTick: Boolean = false,
    val showHand: Boolean = false,
    val isSelected: Boolean = false
)

sealed class SettlementEffect {
    class Navigate(val intent: Intent) : SettlementEffect()
    class ShowError(val message: String) : SettlementEffect()
}

sealed class SettlementViewEvent {
    class ToggleSettleRow(val row: SettleRow) : SettlementViewEvent()
    class ToggleGroupRow(val position: Int) : SettlementViewEvent()
    class OpenSettle(val mobile: String?) : SettlementViewEvent()
    object RemindSelected : SettlementViewEvent()
    class SettleAmountChanged(val amount: String) : SettlementViewEvent()
    object DismissSettle : SettlementViewEvent()
    class SendReminder(val message: String) : SettlementViewEvent()
}
