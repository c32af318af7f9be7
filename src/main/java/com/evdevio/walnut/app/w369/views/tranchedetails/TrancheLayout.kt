/*
 * Draws the tranche screen as one scrolling column of label/value rows built from
 * TrancheDetailsState, with LoadingView as a separate spinner. Taps leave through the lambdas:
 * back, the help action, and document taps with id, name and URL. Heading and Line are the two
 * private building blocks every section uses.
 */
package com.evdevio.walnut.app.w369.views.tranchedetails

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevio.walnut.app.R

/** The spinner shown while the purchase loads. */
@Composable
fun LoadingView() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** A pay-later purchase: merchant, summary, EMI schedule, what was paid, documents; back and help actions. */
@Composable
fun TrancheLayoutBox(
    viewState: TrancheDetailsState,
    onDocumentClick: (String, String, String?) -> Unit,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    // Order matters: verticalScroll before padding puts the padding inside the scrolling content,
    // so the padding scrolls with the rows.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.w369_back)) }
        // A missing purchase shows only the back button and a message; return@Column leaves the
        // column lambda, so nothing below is drawn.
        if (viewState.pageNotFound) {
            Text(stringResource(R.string.w369_purchase_not_found))
            return@Column
        }
        val details = viewState.details
        // A null merchant shows an empty name rather than failing.
        Text(viewState.merchantInfo?.merchantName.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // TrancheDetailsMapper sets this only for a cancelled purchase.
        details.cancelledMessage?.let { Text(it) }
        Line(stringResource(R.string.w369_emi), details.emiAmount)
        Line(stringResource(R.string.w369_emis_paid), details.emiProgress)
        Line(stringResource(R.string.w369_paid_amount), details.paidAmount)
        Line(stringResource(R.string.w369_outstanding_amount), details.outstandingAmount)
        Line(stringResource(R.string.w369_order_amount), details.totalOrderAmount)
        if (details.isOverdue) Text(stringResource(R.string.w369_overdue))
        Heading(stringResource(R.string.pl_repayment_schedule))
        viewState.repaymentSchedule.forEach {
            // Example: amount "₹2,000" and status "Paid" give "₹2,000 · Paid", drawn bold when the
            // row is highlighted.
            Line(it.date, "${it.amount} · ${it.status}", bold = it.isHighlighted)
        }
        viewState.purchaseDetails?.let { purchase ->
            Heading(stringResource(R.string.w369_purchase_details))
            Line(stringResource(R.string.w369_purchase_amount), purchase.purchaseAmount)
            purchase.loanSummary.forEach { Line(it.first, it.second) }
            purchase.paidDuringPurchase.forEach { Line(it.first, it.second) }
            // The heading appears only when there is at least one document to list.
            if (purchase.generatedDocuments.isNotEmpty()) Heading(stringResource(R.string.pl_documents))
            // Destructures each Triple in (id, name, url) order. The whole row is tappable,
            // padding included, because clickable comes before padding.
            purchase.generatedDocuments.forEach { (id, name, url) ->
                Text(name, modifier = Modifier.fillMaxWidth().clickable { onDocumentClick(id, name, url) }.padding(vertical = 8.dp))
            }
        }
        TextButton(onClick = onAction) { Text(stringResource(R.string.help_and_faq)) }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

@Composable
private fun Line(title: String, value: String, bold: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // weight(1f) gives the title all the width the value leaves, pushing the value to the
        // right edge.
        Text(title, modifier = Modifier.weight(1f))
        Text(value, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}
