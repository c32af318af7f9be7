/*
 * Compose pieces for a group's transaction list: a rounded card with the total, and one row per
 * transaction. Each row has a fixed-width date column, a flexible middle column for the title and
 * payer, and the amount at the right edge. All text goes through AppText, with colours from
 * resources.
 */
package com.evdevio.walnut.app.groups.alltransactions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.utility.AppText

/** The card at the top of the list: [title] and the [amount] of all the rows shown. */
@Composable
fun TotalSpendsHeader(modifier: Modifier, title: String, amount: String) {
    // The rounded background is drawn before the padding is applied, so the 16dp inset falls
    // inside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.group_background_level1), RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        AppText(title, 14, 2, colorResource(R.color.secondary_text_color))
        AppText(amount, 22, 1, colorResource(R.color.primary_text_color), bold = true)
    }
}

/** One transaction: the date on the left, what and who paid in the middle, the amount on the right. */
@Composable
fun GroupTransactionRow(transaction: GroupTransactionItem) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 40dp width keeps the middle column starting at the same x in every row,
        // whatever the day or month text is.
        Column(modifier = Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AppText(transaction.day, 17, 1, colorResource(R.color.primary_text_color), bold = true)
            AppText(transaction.month, 12, 1, colorResource(R.color.secondary_text_color))
        }
        // weight(1f) gives this column all the width left after the date and the amount, so a long
        // title is kept here instead of pushing the amount off the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            AppText(transaction.title, 14, 2, colorResource(R.color.primary_text_color))
            AppText(transaction.paidBy, 12, 1, colorResource(R.color.secondary_text_color))
        }
        AppText(transaction.amount, 14, 1, colorResource(R.color.primary_text_color), bold = true)
    }
}
