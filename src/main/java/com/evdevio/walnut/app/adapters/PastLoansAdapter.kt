/*
 * Shows closed loan tranches as one-line rows. The caller fills items and notifies the adapter.
 * Each bind formats the tranche amount with the device's currency format and shows how the tranche
 * closed, and a tap passes that same tranche back through onClick. Rows reuse EmiAdapter's
 * LineHolder and the shared item_credit_line layout.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheSummaryItem
import com.evdevio.walnut.app.utility.NumberFormatUtils

/** A personal loan's closed tranches: amount and how it closed; a tap hands the tranche to onClick. */
class PastLoansAdapter(private val onClick: (PlTrancheSummaryItem) -> Unit) :
    RecyclerView.Adapter<EmiAdapter.LineHolder>() {

    val items = mutableListOf<PlTrancheSummaryItem?>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmiAdapter.LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: EmiAdapter.LineHolder, position: Int) {
        // A null entry returns early, so a recycled row keeps the text and click listener it
        // showed for an earlier tranche.
        val tranche = items[position] ?: return
        holder.title.text = NumberFormatUtils.currencyFormat(holder.itemView.context).format(tranche.loanAmount)
        // The closure type is shown when present; if it is null, the tranche status is shown
        // instead.
        holder.value.text = tranche.closureType ?: tranche.trancheStatus
        holder.itemView.setOnClickListener { onClick(tranche) }
    }

    override fun getItemCount() = items.size
}
