/*
 * Compose building blocks of the manual transaction form, each drawing one part from
 * ManualTxnViewState or from plain values and reporting taps through lambdas. None keeps state of
 * its own: the text fields show the caller's value and hand every change back, so the caller must
 * store the new value and recompose, or typing shows nothing. Taps on text go through
 * clickableWithoutRipple; only the added-photo row uses clickable and its ripple.
 */
package com.evdevio.walnut.app.pfm.manualtxnscreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.utility.clickableWithoutRipple

/**
 * True for any non-empty string, even one of only spaces; null and "" give false.
 */
fun isNotNullOrEmpty(text: String?): Boolean = !text.isNullOrEmpty()

/** Picks a category for the transaction being entered. */
interface CategoryPickerListener {
    fun onCategorySelected(categoryInfoBase: CategoryInfoBase)
    fun onCategoryCleared()
    fun onCategoryEdited(categoryInfoBase: CategoryInfoBase)
}

/** The amount and what it was spent on (or received from), and the date it happened. */
@Composable
fun AmountEntrySection(
    viewState: ManualTxnViewState,
    onDateClick: () -> Unit,
    onAmountChange: (TextFieldValue) -> Unit,
    amount: TextFieldValue,
    amountLabel: String,
    descriptionLabel: String,
    onDescriptionChange: (TextFieldValue) -> Unit,
    description: TextFieldValue
) {
    // Amount, then description, then date, stacked full width inside 16dp of padding.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // The decimal keyboard only shapes the keys offered; the value is not filtered here, so
        // the caller must check the amount.
        TextField(
            value = amount, onValueChange = onAmountChange, label = { Text(amountLabel) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth()
        )
        // Uses the default keyboard and sits 8dp below the amount.
        TextField(
            value = description, onValueChange = onDescriptionChange, label = { Text(descriptionLabel) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        // The date is read from viewState, and a tap only calls onDateClick; a new date shows only
        // once a later state carries it.
        AppText(viewState.dateText, 14, 1, colorResource(R.color.primary_text),
            Modifier.padding(top = 12.dp).clickableWithoutRipple { onDateClick() })
    }
}

/** Where the money came from, when it came by a payment rather than an account. */
@Composable
fun PaymentSourceSection(viewState: ManualTxnViewState, onClick: () -> Unit) {
    // A null source shows empty text that still takes taps, as the row keeps its full width and
    // padding.
    AppText(viewState.paymentSource ?: "", 14, 1, colorResource(R.color.primary_text),
        Modifier.fillMaxWidth().padding(16.dp).clickableWithoutRipple { onClick() })
}

/** The account the transaction is in, with an info button saying whether it counts as a spend. */
@Composable
fun AccountSection(
    account: Account,
    isCredit: Boolean,
    displayName: String?,
    onAccountClick: () -> Unit,
    onInfoClick: () -> Unit,
    showInfo: Boolean,
    isAccountEditable: Boolean,
    isAccountSelectable: Boolean = false
) {
    // The whole row is the tap target, but the tap is dropped unless the account is editable or
    // selectable; with both false the row does nothing.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp)
            .clickableWithoutRipple { if (isAccountEditable || isAccountSelectable) onAccountClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label reads as the account money goes to for a credit and as the account it comes
        // from otherwise.
        AppText(stringResource(if (isCredit) R.string.manual_txn_to_account_pfm_details else R.string.manual_txn_from_account_pfm_details),
            12, 1, colorResource(R.color.secondary_text))
        // displayName wins over account.name; with both null the text is empty.
        AppText(displayName ?: account.name ?: "", 14, 1, colorResource(R.color.primary_text), Modifier.padding(start = 8.dp), true)
        // Pushes the info button to the row's end.
        Spacer(Modifier.weight(1f))
        // The info button's own clickable takes its tap, so the row's onAccountClick does not fire
        // for it.
        if (showInfo) {
            AppText("i", 14, 1, colorResource(R.color.secondary_text), Modifier.clickableWithoutRipple { onInfoClick() })
        }
    }
}

/** The category and the time of the transaction. */
@Composable
fun TxnDetailsSection(viewState: ManualTxnViewState, onCategoryClick: () -> Unit, onTimeClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // A null categoryName shows the category label string as a prompt.
        AppText(viewState.categoryName ?: stringResource(R.string.manual_txn_category_pfm_details), 14, 1,
            colorResource(R.color.primary_text), Modifier.padding(vertical = 8.dp).clickableWithoutRipple { onCategoryClick() })
        // Time is tapped apart from the date; timeText comes ready-formatted from the state.
        AppText(viewState.timeText, 14, 1, colorResource(R.color.primary_text),
            Modifier.padding(vertical = 8.dp).clickableWithoutRipple { onTimeClick() })
    }
}

/**
 * Notes use the String form of TextField; a null value shows as empty, and each edit sends the new
 * String to onNotesChange.
 */
@Composable
fun NotesField(notes: String?, background: Color, onNotesChange: (String) -> Unit) {
    // background comes after padding, so the colour fills only the field and not its 16dp margin.
    TextField(
        value = notes ?: "", onValueChange = onNotesChange,
        label = { Text(stringResource(R.string.manual_txn_notes_pfm_details)) },
        modifier = Modifier.fillMaxWidth().padding(16.dp).background(background)
    )
}

/** The tags; a tap picks or drops one. */
@Composable
fun TagsRow(tags: ArrayList<Tag>, background: Color, onTagClick: (Tag) -> Unit) {
    // Scrolls sideways, so any number of tags stays on one row; the scroll position is remembered
    // across recompositions.
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Draws the tags in list order; an empty list leaves an empty row.
        for (tag in tags) {
            // Each tag shows with a "#" prefix; background before padding here fills the 8dp
            // inside the rounded chip.
            AppText("#" + tag.tag, 12, 1, colorResource(R.color.primary_text),
                Modifier.background(background, RoundedCornerShape(12.dp)).padding(8.dp).clickableWithoutRipple { onTagClick(tag) })
        }
    }
}

/** Adds a photo of the bill, or shows the one added (a tap offers to delete it). */
@Composable
fun TxnPhotoSection(viewState: ManualTxnViewState, onAddPhotoClick: () -> Unit, onPhotoClick: () -> Unit) {
    // photoPath decides the branch: null shows the add prompt, anything else the added-photo row.
    if (viewState.photoPath == null) {
        // The prompt comes from photoStatusMsg; null shows empty text that still takes taps.
        AppText(viewState.photoStatusMsg ?: "", 14, 2, colorResource(R.color.secondary_text),
            Modifier.fillMaxWidth().padding(16.dp).clickableWithoutRipple { onAddPhotoClick() })
    } else {
        // Uses clickable, so this row ripples; the border comes after padding and is drawn inside
        // the 16dp margin.
        AppText(stringResource(R.string.manual_txn_photo_added_pfm_details), 14, 1, colorResource(R.color.primary_text),
            Modifier.fillMaxWidth().padding(16.dp).border(1.dp, colorResource(R.color.secondary_text)).clickable { onPhotoClick() })
    }
}

/** Save, and delete when an existing transaction is open. */
@Composable
fun SaveButtonBar(modifier: Modifier, viewState: ManualTxnViewState, onDeleteClick: () -> Unit, onSaveClick: () -> Unit) {
    // The caller's modifier comes first, so what it sets applies before this row's width and
    // padding.
    Row(modifier = modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
        // Delete shows only when viewState.transaction is set, with 8dp of space before Save.
        if (viewState.transaction != null) {
            Button(onClick = onDeleteClick) { Text(stringResource(R.string.manual_txn_delete_pfm_details)) }
            Spacer(Modifier.width(8.dp))
        }
        // Save is disabled while isSaving, so a second tap cannot start another save; delete stays
        // enabled.
        Button(onClick = onSaveClick, enabled = !viewState.isSaving) { Text(stringResource(R.string.manual_txn_save_pfm_details)) }
    }
}
