/*
 * Draws the group settlement screen in Compose and turns its taps into view events.
 * SettlementHeader, SettlementList and SettlementFooter all read one SettlementViewState, so
 * ticks, expanded members and the sending flag are redrawn from whatever the view model last put
 * there. Four callback classes hold the activity and forward to its view model. Their function
 * types match the callback parameters of SettlementList and SettlementFooter. Each one only sends
 * a SettlementViewEvent, except SettlementAction, which also creates, stores and shows a
 * SettlementSheet. Card and Line give every block the same rounded background and label-and-value
 * layout.
 */
package com.evdevio.walnut.app.groups.groupsettlement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.customviews.ContactAvatar
import com.evdevio.walnut.app.utility.appClickable

/** Ticks a row of people who owe self: the row is toggled for a reminder. */
class PfmEffect(private val activity: GroupSettlementActivity) : (SettleRow) -> Unit {
    /**
     * Passes the SettleRow itself rather than an index, the same row object the checkbox in
     * SettlementList was drawn from.
     */
    override fun invoke(row: SettleRow) = activity.viewModel.handleViewEvent(SettlementViewEvent.ToggleSettleRow(row))
}

/** Opens or closes the balances of one member of the group. */
class PfmEvent(private val activity: GroupSettlementActivity) : (Int) -> Unit {
    /**
     * The position is the index that forEachIndexed gives in viewState.rowsOthersOwe, so it refers
     * to that list in the order it was drawn.
     */
    override fun invoke(position: Int) = activity.viewModel.handleViewEvent(SettlementViewEvent.ToggleGroupRow(position))
}

/** Opens the settle sheet of one person self settles with. */
class SettlementAction(private val activity: GroupSettlementActivity) : (String?) -> Unit {
    override fun invoke(mobile: String?) {
        // The event is sent before the sheet is created and shown; a null mobile is passed on as
        // it is.
        activity.viewModel.handleViewEvent(SettlementViewEvent.OpenSettle(mobile))
        val sheet = SettlementSheet()
        // The sheet is kept on the activity so it can be reached later; each tap replaces the
        // reference with a new sheet.
        activity.sheet = sheet
        sheet.show(activity.supportFragmentManager, "SettlementSheet")
    }
}

/** Reminds every ticked person who owes self. */
class HistoryAction(private val activity: GroupSettlementActivity) : () -> Unit {
    override fun invoke() = activity.viewModel.handleViewEvent(SettlementViewEvent.RemindSelected)
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    // The first padding sits outside the background and gives the 16dp gap between cards; the
    // second keeps content 16dp inside the 24dp rounded shape. Swapping their order would move the
    // background edge.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.group_background_level1), RoundedCornerShape(24.dp))
            .padding(16.dp)
    ) { content() }
}

@Composable
private fun Line(label: String, value: String, bold: Boolean = false) {
    // The label takes all spare width through weight(1f), which pushes the value against the right
    // edge.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        AppText(label, 14, 1, colorResource(R.color.secondary_text_color), Modifier.weight(1f))
        AppText(value, 14, 1, colorResource(R.color.primary_text_color), bold = bold)
    }
}

/** The group's totals: spent in all, self's share, received and settled. */
@Composable
fun SettlementHeader(viewState: SettlementViewState) {
    Card {
        // Only the total is bold; the other three lines keep Line's default of false.
        Line(stringResource(R.string.settle_total_spending), viewState.totalSpending, true)
        Line(stringResource(R.string.settle_your_share), viewState.youPaid)
        Line(stringResource(R.string.settle_you_received), viewState.youReceived)
        Line(stringResource(R.string.settle_you_settled), viewState.youSettled)
    }
}

@Composable
private fun PersonRow(thumbnailRow: SettleRow, onClick: (() -> Unit)?, trailing: @Composable () -> Unit = {}) {
    // The click modifier is added only when onClick is non-null, so rows passed null are not
    // tappable. It comes before the padding, so the whole padded row is the touch area.
    Row(
        modifier = Modifier.fillMaxWidth().let { if (onClick != null) it.appClickable { onClick() } else it }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ContactAvatar(thumbnailRow.thumbnail, thumbnailRow.initial)
        AppText(thumbnailRow.name, 14, 2, colorResource(R.color.primary_text_color),
            Modifier.weight(1f).padding(horizontal = 12.dp))
        AppText(thumbnailRow.amount, 14, 1, colorResource(R.color.primary_text_color), bold = true)
        // Drawn after the amount; for rows to receive this is the checkbox.
        trailing()
    }
}

/**
 * Who owes self (tick to remind, tap to open the settle sheet), whom self owes, and every other
 * member's balance (tap to show the people behind it).
 */
@Composable
fun SettlementList(
    viewState: SettlementViewState,
    onToggleRow: (SettleRow) -> Unit,
    onToggleGroup: (Int) -> Unit,
    onOpenSettle: (String?) -> Unit
) {
    // Each of the three cards is drawn only when its list has rows, so an empty list leaves no
    // empty card behind.
    if (viewState.rowsToReceive.isNotEmpty()) {
        Card {
            AppText(stringResource(R.string.settle_you_will_receive) + " " + viewState.youSettledView, 17, 2,
                colorResource(R.color.primary_text_color), bold = true)
            for (row in viewState.rowsToReceive) {
                // A tap on the row opens the settle sheet for row.mobile, while the checkbox has
                // its own handler that only toggles the tick.
                PersonRow(row, { onOpenSettle(row.mobile) }) {
                    Checkbox(checked = row.isSelected, onCheckedChange = { onToggleRow(row) })
                }
            }
        }
    }
    if (viewState.rowsToSettle.isNotEmpty()) {
        Card {
            AppText(stringResource(R.string.settle_you_owe) + " " + viewState.youReceivedView, 17, 2,
                colorResource(R.color.primary_text_color), bold = true)
            // Passing null makes these rows neither open the sheet nor carry a tick.
            for (row in viewState.rowsToSettle) PersonRow(row, null)
        }
    }
    if (viewState.rowsOthersOwe.isNotEmpty()) {
        Card {
            AppText(stringResource(R.string.settle_others), 17, 2, colorResource(R.color.primary_text_color), bold = true)
            // Each group is copied into a SettleRow so PersonRow can draw it, and a tap sends its
            // index to onToggleGroup.
            viewState.rowsOthersOwe.forEachIndexed { index, group ->
                PersonRow(SettleRow(group.mobile, group.thumbnail, group.initial, group.name, group.amount),
                    { onToggleGroup(index) })
                // The people behind the balance are listed only while group.wantToShow is true.
                if (group.wantToShow) {
                    for (contact in group.expenseUserItem) {
                        Line(contact.name, contact.amount)
                    }
                }
            }
        }
    }
}

/** The reminder button for the ticked people; it waits while reminders go out. */
@Composable
fun SettlementFooter(viewState: SettlementViewState, onRemind: () -> Unit) {
    // With no one owing self there is nothing to remind, so the whole footer is left out.
    if (viewState.rowsToReceive.isEmpty()) return
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Button(
            onClick = onRemind,
            enabled = !viewState.sendingReminder && viewState.rowsToReceive.any { it.isSelected },
            modifier = Modifier.weight(1f).padding(start = 8.dp)
        ) { Text(stringResource(R.string.settle_remind_selected)) }
    }
}
