/*
 * Shows a tranche's EMI schedule, one row per EMI. The caller fills items and notifies the
 * adapter. Each bind puts the due date, formatted from milliseconds by formatDateMillis, in the
 * title. The value holds the currency-formatted amount together with the status. Rows are display
 * only and get no click listener.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheEmiItem
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.utility.formatDateMillis

/** A tranche's EMIs: due date and amount, with the EMI's status. */
class RepaymentScheduleAdapter : RecyclerView.Adapter<EmiAdapter.LineHolder>() {

    val items = mutableListOf<PlTrancheEmiItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmiAdapter.LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: EmiAdapter.LineHolder, position: Int) {
        val emi = items[position]
        holder.title.text = formatDateMillis(emi.emiDate)
        // pl_emi_amount_status takes two format arguments: the formatted amount first, then the
        // raw status string.
        holder.value.text = holder.itemView.context.getString(
            R.string.pl_emi_amount_status,
            NumberFormatUtils.currencyFormat(holder.itemView.context).format(emi.emiAmount),
            emi.emiStatus
        )
    }

    override fun getItemCount() = items.size
}
