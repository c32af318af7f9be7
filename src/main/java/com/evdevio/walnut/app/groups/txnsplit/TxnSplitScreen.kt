/*
 * Draws the split editor from TxnSplitEditState and sends every change to the view model as a
 * TxnSplitEditEvent. Apart from the total's text, which it remembers itself, it keeps no state.
 * Ticks, typed amounts and share counts are read from state.members, so they change only when the
 * view model supplies new rows. Typed text is checked by the local accepts before any event is
 * sent, so rejected keystrokes never reach the view model. The split type decides which control
 * each member row shows.
 */
package com.evdevio.walnut.app.groups.txnsplit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.utility.AppText

/**
 * The split editor's body: the amount (editable by its owner), the split type, the summary, one
 * row per member (a tick, a typed amount or a share count, by type) and Done. Typed amounts must
 * match [percentagePattern] and stay within [focusPinLimit] characters.
 */
@Composable
fun TxnSplitScreen(
    state: TxnSplitEditState,
    viewModel: TxnSplitEditActVM,
    percentagePattern: Regex,
    focusPinLimit: Int
) {
    // Both the length cap and the pattern must pass. For example, with focusPinLimit 8 a ninth
    // character is refused even if the pattern matches. Refused text leaves the field as it was.
    fun accepts(text: String) = text.length <= focusPinLimit && percentagePattern.matches(text)
    val primary = colorResource(R.color.primary_text_color)
    val secondary = colorResource(R.color.secondary_text_color)

    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        AppText(state.placeName, 17, 2, primary, bold = true)
        // Seeded once from state.amount, with 0.0 shown as empty and 250.0 as "250.0". remember
        // has no key, so a later state.amount does not replace what has been typed.
        var amountText by remember { mutableStateOf(if (state.amount == 0.0) "" else state.amount.toString()) }
        OutlinedTextField(
            value = amountText,
            onValueChange = {
                if (accepts(it)) {
                    // The local text is set first, so the field shows the keystroke whatever the
                    // view model then does with it.
                    amountText = it
                    viewModel.handleEvent(TxnSplitEditEvent.AmountChanged(it))
                }
            },
            enabled = state.isOwner,
            label = { Text(stringResource(R.string.split_amount)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        // Drawn only while errorText is non-null.
        state.errorText?.let { AppText(it, 12, 2, colorResource(R.color.group_red_color)) }

        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            // Each type is paired with its label resource; the current type is drawn bold in the
            // primary colour.
            for ((type, label) in listOf(SplitType.EQUALLY to R.string.split_equally,
                    SplitType.BY_AMOUNT to R.string.split_by_amount, SplitType.BY_SHARE to R.string.split_by_share)) {
                // Tapping the current type sends the event again, because the screen does not
                // filter it.
                TextButton(onClick = { viewModel.handleEvent(TxnSplitEditEvent.SplitTypeChanged(type)) }) {
                    AppText(stringResource(label), 14, 1, if (state.splitType == type) primary else secondary,
                        bold = state.splitType == type)
                }
            }
        }
        // The summary and remainder are joined with a space; both texts come from the view model.
        AppText(state.summaryText + " " + state.remainingText, 14, 2, secondary)

        for (row in state.members) {
            val number = row.member.number
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // A member with a null name shows its number instead.
                AppText(row.member.name ?: number, 14, 2, primary, Modifier.weight(1f))
                when (state.splitType) {
                    // In this mode the tick decides whether the member is included, and
                    // amountDisplay shows the share the view model computed.
                    SplitType.EQUALLY -> {
                        AppText(row.amountDisplay, 14, 1, primary)
                        Checkbox(checked = row.selected, onCheckedChange = {
                            viewModel.handleEvent(TxnSplitEditEvent.SplitSelectionChanged(number, it))
                        })
                    }
                    // value is the row's amountText, so the field changes only after the view
                    // model updates the row.
                    SplitType.BY_AMOUNT -> OutlinedTextField(
                        value = row.amountText,
                        onValueChange = {
                            if (accepts(it)) viewModel.handleEvent(TxnSplitEditEvent.AmountTextChanged(number, it))
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.width(120.dp)
                    )
                    SplitType.BY_SHARE -> {
                        AppText(row.amountDisplay, 14, 1, primary)
                        // Counts stop at 0, so minus does nothing at zero and no negative count is
                        // sent; plus has no upper limit here.
                        TextButton(onClick = {
                            if (row.shares > 0) viewModel.handleEvent(TxnSplitEditEvent.ShareCountChanged(number, row.shares - 1))
                        }) { Text("-") }
                        AppText(row.shares.toString(), 14, 1, primary)
                        TextButton(onClick = {
                            viewModel.handleEvent(TxnSplitEditEvent.ShareCountChanged(number, row.shares + 1))
                        }) { Text("+") }
                    }
                }
            }
        }
        // Done only sends the event, and any check or result comes from the view model.
        Button(
            onClick = { viewModel.handleEvent(TxnSplitEditEvent.DoneClicked) },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
        ) { Text(stringResource(R.string.split_done)) }
    }
}
