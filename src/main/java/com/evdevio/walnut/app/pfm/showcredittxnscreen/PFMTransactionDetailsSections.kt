/*
 * These Compose sections each read one PFMTransactionDetailsState and turn taps either into the
 * caller's callbacks or into ActionSource values passed to activity.viewModel.process.
 * Show-or-hide choices test the Android View visibility ints, and only View.VISIBLE draws a part;
 * GONE and INVISIBLE both leave it out with no space kept. Nothing changes the state here: a new
 * state from the view model recomposes the sections. The only local state is the notes text and
 * the scroll positions of the chip rows.
 */
package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.Image
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.utility.clickableWithoutRipple

// The transaction details screen's parts, each drawing what the view model put in the state.

/** The place the money went to (or came from), and when. */
@Composable
fun TxnMerchantHeader(viewState: PFMTransactionDetailsState, onEvent: () -> Unit) {
    // The whole column, category line and date together, is one tap target for onEvent.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).clickableWithoutRipple { onEvent() }) {
        // txnCategory is drawn through toString, so the header shows whatever text that type
        // gives.
        AppText(viewState.txnCategory.toString(), 18, 1, colorResource(R.color.primary_text), bold = true)
        AppText(viewState.txnDate, 12, 1, colorResource(R.color.secondary_text))
    }
}

/** The account the transaction is on, when it has no place to name. */
@Composable
fun TxnAccountSection(
    account: Account,
    isDebit: Boolean,
    accountDigits: String,
    onAccountClick: () -> Unit,
    onAccountDigitsClick: () -> Unit,
    isIncludedInAccountsTotal: Boolean,
    transactionNote: Boolean,
    paymentModeName: String?
) {
    // weight(1f) gives the name column all the width the digits text does not need, keeping the
    // digits at the right end.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).clickableWithoutRipple { onAccountClick() }) {
            // The name falls back from displayName to name to an empty string, so an account with
            // neither still draws a blank line.
            AppText(account.displayName ?: account.name ?: "", 16, 1, colorResource(R.color.primary_text), bold = true)
            // The subtitle joins up to four parts with a middle dot: spend or income text by
            // isDebit, the payment mode when non-empty, the not-in-total text when
            // isIncludedInAccountsTotal is false, and the notes text when transactionNote is true.
            // A debit paid by UPI, left out of the total and with a note reads spend · UPI ·
            // not-in-total · notes, each part being its resolved string.
            AppText(stringResource(if (isDebit) R.string.spend else R.string.income) +
                (if (paymentModeName.isNullOrEmpty()) "" else " · $paymentModeName") +
                (if (isIncludedInAccountsTotal) "" else " · " + stringResource(R.string.not_in_total_pfm_details)) +
                (if (transactionNote) " · " + stringResource(R.string.manual_txn_notes_pfm_details) else ""),
                12, 1, colorResource(R.color.secondary_text))
        }
        // The digits have their own tap target, apart from the name column's onAccountClick.
        AppText(accountDigits, 12, 1, colorResource(R.color.secondary_text), Modifier.clickableWithoutRipple { onAccountDigitsClick() })
    }
}

/** The amount, its place and date, and whether it counts as a spend (or income). */
@Composable
fun TxnAmountSection(
    viewState: PFMTransactionDetailsState,
    isLandscapeConfig: Boolean,
    onRemoveExpenseClick: () -> Unit,
    onMerchantNameClick: () -> Unit,
    onRelatedTxnsCardClick: () -> Unit,
    onRefundItemsClick: () -> Unit,
    onUnlinkRefundItemsClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // The amount is shown as the state's text; no formatting happens here.
        AppText(viewState.txnAmount, 32, 1, colorResource(R.color.primary_text), bold = true)
        // The currency line appears only when txnCurrencyName is non-null.
        viewState.txnCurrencyName?.let { AppText(it, 14, 1, colorResource(R.color.secondary_text)) }
        // Tapping the category text here calls onMerchantNameClick, not a category picker.
        AppText(viewState.txnCategory.toString(), 16, 2, colorResource(R.color.primary_text),
            Modifier.padding(top = 4.dp).clickableWithoutRipple { onMerchantNameClick() })
        AppText(viewState.txnDate, 12, 1, colorResource(R.color.secondary_text))
        if (isLandscapeConfig) {
            // shortName appears only when the caller passes isLandscapeConfig true.
            AppText(viewState.shortName, 12, 1, colorResource(R.color.secondary_text))
        }
        // Whether it counts: a tap turns it around.
        val counted = if (viewState.isCredit) viewState.isAnIncome else viewState.isAnExpense
        // All three come from the income fields for a credit and the expense fields for a debit. A
        // credit with isAnIncome false shows incomeText with the switch off.
        val label = if (viewState.isCredit) viewState.incomeText else viewState.expenseText
        val subText = if (viewState.isCredit) viewState.incomeIgnoreText else viewState.expenseIgnoreText
        // The row takes the tap and passes it to onRemoveExpenseClick. The switch moves only when
        // a new state flips isAnIncome or isAnExpense.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clickableWithoutRipple { onRemoveExpenseClick() },
            verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                AppText(label, 14, 1, colorResource(R.color.primary_text))
                subText?.let { AppText(it, 12, 2, colorResource(R.color.secondary_text)) }
            }
            // A null onCheckedChange makes the Compose Switch display-only, so it cannot toggle on
            // its own and drift from the state.
            Switch(checked = counted, onCheckedChange = null)
        }
        if (viewState.expenseVisibility == View.VISIBLE) {
            // expenseMessageText shows under the switch only while expenseVisibility is VISIBLE.
            AppText(viewState.expenseMessageText, 12, 2, colorResource(R.color.secondary_text))
        }
        if (viewState.categoryBadgeVisibility == View.VISIBLE) {
            Row(modifier = Modifier.padding(top = 8.dp).clickableWithoutRipple { onRelatedTxnsCardClick() },
                verticalAlignment = Alignment.CenterVertically) {
                // A reminderInfoImage of 0 means no icon: 0 is never a valid resource id, and
                // painterResource would throw on it.
                if (viewState.reminderInfoImage != 0) {
                    Image(painterResource(viewState.reminderInfoImage), null, Modifier.size(16.dp))
                }
                AppText(viewState.reminderInfoText, 12, 1, colorResource(R.color.primary_text), Modifier.padding(start = 4.dp))
            }
        }
        // The refund list and the original-expense row have separate flags, so either, both or
        // neither may show.
        if (viewState.refundTxnsTextVisibility == View.VISIBLE) {
            Column(modifier = Modifier.padding(top = 8.dp).clickableWithoutRipple { onRefundItemsClick() }) {
                // The reference list and its details form one tap target for onRefundItemsClick.
                AppText(viewState.refundTxnRefList, 12, 1, colorResource(R.color.primary_text))
                AppText(viewState.refundTxnDetailsText, 12, 1, colorResource(R.color.secondary_text))
            }
        }
        if (viewState.refundTxnVisibility == View.VISIBLE) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // The original expense and the refund total sit in a weighted column, leaving
                    // the unlink text at the right end.
                    AppText(viewState.originalExpenseTxnText, 12, 1, colorResource(R.color.primary_text))
                    AppText(viewState.totalRefundText, 12, 1, colorResource(R.color.secondary_text))
                }
                // Only the unlink text is tappable in this row.
                AppText(stringResource(R.string.unlink), 12, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { onUnlinkRefundItemsClick() })
            }
        }
    }
}

/**
 * The category, the notes and tags, the photo, the message it came from and what else is known of
 * it (its bill, a recurring spend, a duplicate), and the actions on it.
 */
@Composable
fun TxnDetailsSection(
    viewState: PFMTransactionDetailsState,
    activity: PFMTransactionDetailsActivity,
    onSelectedCategoryClick: () -> Unit,
    onRefundCatClick: () -> Unit,
    onSplitEditClick: () -> Unit
) {
    // Every tap below that is not a caller callback becomes an ActionSource passed through
    // activity.viewModel.process.
    val process: (ActionSource) -> Unit = { activity.viewModel.process(it) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The category is chosen by kind: creditCategory for a credit, debitCategory otherwise.
        // When it is null, the dot falls back to a_indigo and the label to the generic category
        // text.
        val category = if (viewState.isCredit) viewState.creditCategory else viewState.debitCategory
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickableWithoutRipple { onSelectedCategoryClick() },
            verticalAlignment = Alignment.CenterVertically) {
            // Color(Int) reads category.color as packed ARGB, so the stored value must carry its
            // alpha byte; a value with alpha 0 draws an invisible dot.
            Spacer(Modifier.size(12.dp).background(if (category != null) Color(category.color) else colorResource(R.color.a_indigo),
                RoundedCornerShape(6.dp)))
            AppText(category?.categoryName ?: stringResource(R.string.manual_txn_category_pfm_details), 14, 1,
                colorResource(R.color.primary_text), Modifier.padding(start = 8.dp))
        }
        // The add-refund-details link goes to the caller's onRefundCatClick, not to process.
        if (viewState.reportMissingPassbookVisibility == View.VISIBLE) {
            AppText(stringResource(R.string.add_refund_details_pfm_details), 14, 1, colorResource(R.color.appprimary),
                Modifier.padding(vertical = 4.dp).clickableWithoutRipple { onRefundCatClick() })
        }
        // The statement text opens the bill and the unlink text unlinks it. A null
        // statementInfoText still draws the row, with an empty line.
        if (viewState.statementVisibility == View.VISIBLE) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                AppText(viewState.statementInfoText ?: "", 12, 2, colorResource(R.color.primary_text),
                    Modifier.weight(1f).clickableWithoutRipple { process(ActionSource.OpenBill) })
                AppText(stringResource(R.string.unlink), 12, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { process(ActionSource.UnlinkBill) })
            }
        }
        if (viewState.billVisibility == View.VISIBLE) {
            // The bill text is shown only, with no tap.
            AppText(viewState.billInfoText, 12, 2, colorResource(R.color.primary_text), Modifier.padding(vertical = 4.dp))
        }
        if (viewState.reminderVisibility == View.VISIBLE) {
            // The reminder text opens the reminder's bill through OpenReminderBill.
            AppText(viewState.reminderText, 12, 2, colorResource(R.color.primary_text),
                Modifier.padding(vertical = 4.dp).clickableWithoutRipple { process(ActionSource.OpenReminderBill) })
        }
        // Yes and no answer whether the spend recurs: yes sends SetReminder and no sends
        // IgnoreRecurring.
        if (viewState.recurringVisibility == View.VISIBLE) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                AppText(viewState.recurringText, 12, 2, colorResource(R.color.primary_text), Modifier.weight(1f))
                AppText(stringResource(R.string.yes), 12, 1, colorResource(R.color.appprimary),
                    Modifier.padding(horizontal = 8.dp).clickableWithoutRipple { process(ActionSource.SetReminder) })
                AppText(stringResource(R.string.no), 12, 1, colorResource(R.color.secondary_text),
                    Modifier.clickableWithoutRipple { process(ActionSource.IgnoreRecurring) })
            }
        }
        if (viewState.recurringHintVisibility == View.VISIBLE) {
            // The cycle hint has its own flag, so it can show without the yes/no row.
            AppText(viewState.recCycleHint, 12, 1, colorResource(R.color.secondary_text), Modifier.padding(vertical = 4.dp))
        }
        // The duplicate label opens the matching transaction, and the not-duplicate text sends
        // NotDuplicate.
        if (viewState.duplicateVisibility == View.VISIBLE) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                AppText(stringResource(R.string.duplicate), 12, 1, colorResource(R.color.primary_text),
                    Modifier.weight(1f).clickableWithoutRipple { process(ActionSource.OpenDuplicateTxn) })
                AppText(stringResource(R.string.not_duplicate_pfm_details), 12, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { process(ActionSource.NotDuplicate) })
            }
        }
        // Keyed on viewState.notes, the local text resets whenever the state's notes change and
        // otherwise keeps what was typed. With notes a, typing b shows ab at once; if the view
        // model then stores ab, the key changes and the text is rebuilt as ab, with no jump.
        val notes = remember(viewState.notes) { mutableStateOf(viewState.notes ?: "") }
        // The local value is set first so each key shows at once. Every keystroke, not just the
        // final text, then goes to process as NotesChanged.
        TextField(
            value = notes.value,
            onValueChange = {
                notes.value = it
                process(ActionSource.NotesChanged(it))
            },
            label = { Text(stringResource(R.string.manual_txn_notes_pfm_details)) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        )
        // Chips of the chosen tags; a tap on a chip, marked with ×, sends TagRemoved for it.
        // Nothing draws when none are chosen.
        if (viewState.selectedTags.isNotEmpty()) {
            // rememberScrollState keeps each chip row's scroll position across recompositions.
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (tag in viewState.selectedTags) {
                    AppText("#" + tag.tag + " ×", 12, 1, colorResource(R.color.primary_text),
                        Modifier.background(colorResource(R.color.progress_background), RoundedCornerShape(12.dp))
                            .padding(8.dp).clickableWithoutRipple { process(ActionSource.TagRemoved(tag)) })
                }
            }
        }
        // Suggestions and the add-tag link are exclusive: while tagSuggestionsVisibility is
        // VISIBLE the suggestions replace the link. Otherwise ShowTagSuggestions is sent from the
        // link.
        if (viewState.tagSuggestionsVisibility == View.VISIBLE) {
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // availableTags minus selectedTags drops every tag equal to a chosen one, so
                // nothing chosen is offered again. With a, b and c available and b chosen, the row
                // shows a and c. Tapping a sends TagsFiltered with b then a, the whole new
                // selection rather than the single tag.
                for (tag in viewState.availableTags - viewState.selectedTags) {
                    AppText("#" + tag.tag, 12, 1, colorResource(R.color.appprimary),
                        Modifier.background(colorResource(R.color.progress_background), RoundedCornerShape(12.dp))
                            .padding(8.dp).clickableWithoutRipple { process(ActionSource.TagsFiltered(viewState.selectedTags + tag)) })
                }
            }
        } else {
            // The add-tag link is drawn only while the suggestions are hidden.
            AppText(stringResource(R.string.add_tag), 14, 1, colorResource(R.color.appprimary),
                Modifier.padding(vertical = 4.dp).clickableWithoutRipple { process(ActionSource.ShowTagSuggestions) })
        }
        TxnPhotoRow(viewState, process)
        if (viewState.originalParticularsVisibility == View.VISIBLE) {
            // A tap on the message text sends CopyToClipboard. A null originalParticulars draws an
            // empty line.
            AppText(viewState.originalParticulars ?: "", 12, 6, colorResource(R.color.secondary_text),
                Modifier.padding(vertical = 8.dp).clickableWithoutRipple { process(ActionSource.CopyToClipboard) })
        }
        TxnActionsRow(viewState, process, onSplitEditClick)
    }
}

/**
 * Shows one photo state, checked in order. Saving in progress wins over all. Next, a photo on hand
 * offers view and delete. Then a hidden photo offers a download retry. Otherwise the row offers to
 * take or pick one. PhotoUploadCallback moves between the middle two: success sets photoAvailable
 * with progress GONE, and failure sets progress GONE and photoHiddenVisibility VISIBLE.
 */
@Composable
private fun TxnPhotoRow(viewState: PFMTransactionDetailsState, process: (ActionSource) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        when {
            viewState.photoProgressVisibility == View.VISIBLE ->
                AppText(stringResource(R.string.please_wait_saving_photo), 14, 1, colorResource(R.color.secondary_text))
            // photoAvailable is tested before photoHiddenVisibility, so a stale hidden flag never
            // hides a photo that is on hand.
            viewState.photoAvailable -> {
                AppText(stringResource(R.string.view_photo_pfm_details), 14, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { process(ActionSource.ViewPhoto) })
                AppText(stringResource(R.string.manual_txn_delete_pfm_details), 14, 1, colorResource(R.color.secondary_text),
                    Modifier.clickableWithoutRipple { process(ActionSource.DeletePhoto) })
            }
            viewState.photoHiddenVisibility == View.VISIBLE ->
                AppText(stringResource(R.string.download_photo_pfm_details), 14, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { process(ActionSource.RetryPhotoUpload) })
            else -> {
                // The take-photo text sends PhotoSourceSelected(1) and the pick-photo text sends
                // PhotoSourceSelected(2); the view model tells the two sources apart by these
                // numbers.
                AppText(stringResource(R.string.take_photo_pfm_details), 14, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { process(ActionSource.PhotoSourceSelected(1)) })
                AppText(stringResource(R.string.pick_photo_pfm_details), 14, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { process(ActionSource.PhotoSourceSelected(2)) })
            }
        }
    }
}

/** The actions the view model offers on the transaction (possibleActions), one tap each. */
@Composable
private fun TxnActionsRow(viewState: PFMTransactionDetailsState, process: (ActionSource) -> Unit, onSplitEditClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per possibleActions entry, in list order; an empty list leaves only the
        // optional split chip.
        for (action in viewState.possibleActions) {
            // The when has no else branch, so it must cover every TransactionAction. A new case
            // stops this from compiling until it is given a label and an event here.
            val (label, event) = when (action) {
                TransactionAction.LinkSpend -> R.string.link_spend_pfm_details to ActionSource.SelectDebitForRefund
                TransactionAction.LinkDuplicate -> R.string.mark_duplicate_pfm_details to ActionSource.MarkAsDuplicate
                TransactionAction.LinkRefund -> R.string.link_refund_pfm_details to ActionSource.SelectCreditForRefund
                TransactionAction.MarkAsAtmWithdrawal -> R.string.mark_atm_pfm_details to null
                TransactionAction.UnMarkAsAtmWithdrawal -> R.string.unmark_atm_pfm_details to null
                // Call carries the state's phone. With phone null the event is null, so the chip
                // is grey and does nothing, like the ATM marks.
                TransactionAction.Call -> R.string.call_pfm_details to viewState.phone?.let { ActionSource.CallNumber(it) }
                TransactionAction.Delete -> R.string.manual_txn_delete_pfm_details to ActionSource.DeleteTxn
            }
            // The ATM marks have no handler in the view model: they are shown, not offered.
            AppText(stringResource(label), 12, 1,
                colorResource(if (event != null) R.color.appprimary else R.color.secondary_text),
                Modifier.background(colorResource(R.color.progress_background), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .clickableWithoutRipple { event?.let(process) })
        }
        // The split chip shows only on a split view with no group yet. Once split is set,
        // TxnSplitSection shows the group instead.
        if (viewState.isSplitView && viewState.split == null) {
            AppText(stringResource(R.string.split_txn_pfm_details), 12, 1, colorResource(R.color.appprimary),
                Modifier.background(colorResource(R.color.progress_background), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp).clickableWithoutRipple { onSplitEditClick() })
        }
    }
}

/** The group the spend is split with, or the offer to split it. */
@Composable
fun TxnSplitSection(
    viewState: PFMTransactionDetailsState,
    splitEditMode: Boolean,
    onEditSplitsClick: () -> Unit,
    onHideSplitsClick: () -> Unit,
    onSplitEditModeToggle: (Boolean) -> Unit,
    onOpenGroupClick: (Long) -> Unit
) {
    // The group is read once into a local val, so the null check below smart-casts it for the
    // whole branch.
    val group = viewState.split
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        if (group != null) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null group name becomes an empty string inside the split_with text; a tap
                // opens the group by its _id.
                AppText(stringResource(R.string.split_with_pfm_details, group.name ?: ""), 14, 1,
                    colorResource(R.color.primary_text), Modifier.weight(1f).clickableWithoutRipple { onOpenGroupClick(group._id) })
                // Edit only asks the caller to flip splitEditMode, which the caller owns and
                // passes back in.
                AppText(stringResource(R.string.edit_pfm_details), 12, 1, colorResource(R.color.appprimary),
                    Modifier.clickableWithoutRipple { onSplitEditModeToggle(!splitEditMode) })
            }
            // The remove link, drawn in walnut_red, appears only while splitEditMode is true.
            if (splitEditMode) {
                AppText(stringResource(R.string.remove_split_pfm_details), 12, 1, colorResource(R.color.walnut_red),
                    Modifier.padding(top = 8.dp).clickableWithoutRipple { onHideSplitsClick() })
            }
        } else {
            // With no group, the section is just the split offer, which goes to onEditSplitsClick.
            AppText(stringResource(R.string.split_txn_pfm_details), 14, 1, colorResource(R.color.appprimary),
                Modifier.clickableWithoutRipple { onEditSplitsClick() })
        }
    }
}

/** The transaction this one is linked to (a credit and the debit it settles). */
@Composable
fun LinkedTxnsSection(viewState: PFMTransactionDetailsState, onTxnClick: () -> Unit, onUnlinkClick: () -> Unit) {
    // The early return draws nothing, not even an empty row, unless linkedTxnVisibility is exactly
    // View.VISIBLE.
    if (viewState.linkedTxnVisibility != View.VISIBLE) return
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The title and category column opens the linked transaction. The amount has no tap, and
        // unlink has its own.
        Column(modifier = Modifier.weight(1f).clickableWithoutRipple { onTxnClick() }) {
            AppText(viewState.linkedTxnTitle, 14, 1, colorResource(R.color.primary_text))
            AppText(viewState.linkedTxnCategory, 12, 1, colorResource(R.color.secondary_text))
        }
        AppText(viewState.linkedTxnAmount, 14, 1, colorResource(R.color.primary_text))
        Spacer(Modifier.width(8.dp))
        AppText(stringResource(R.string.unlink), 12, 1, colorResource(R.color.appprimary),
            Modifier.clickableWithoutRipple { onUnlinkClick() })
    }
}
