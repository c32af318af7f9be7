/*
 * Shows each disbursed-amount line as a title and an amount, bound straight from the public items
 * list. Callers fill items themselves and must notify the adapter after changing it.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.personalloan.loandetailscreen.DisbursedAmountBreakupItem

/** The lines of a personal loan's disbursed amount: title and amount. */
class EmiAdapter : RecyclerView.Adapter<EmiAdapter.LineHolder>() {

    val items = mutableListOf<DisbursedAmountBreakupItem>()

    /**
     * DocumentAdapter reuses this holder with the same item_credit_line layout, so both ids must
     * stay in that layout.
     */
    class LineHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvLineTitle)
        val value: TextView = view.findViewById(R.id.tvLineValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: LineHolder, position: Int) {
        holder.title.text = items[position].title
        holder.value.text = items[position].amount
    }

    override fun getItemCount() = items.size
}
