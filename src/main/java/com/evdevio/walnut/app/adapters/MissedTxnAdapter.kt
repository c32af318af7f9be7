/*
 * Binds each MissedTxnData field to its own view, inflating rows with the constructor context. A
 * tap hands the row's data to onTxnClick.
 */
package com.evdevio.walnut.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.MissedTxnData

/**
 * The transactions around a missed one: date and time, merchant, the amount as a debit or a
 * credit, and the balance after it (marked when the app calculated it rather than the bank
 * reported it). The list is the caller's and is changed in place.
 */
class MissedTxnAdapter(
    private val context: Context,
    private val txns: List<MissedTxnData>,
    private val onTxnClick: (MissedTxnData) -> Unit
) : RecyclerView.Adapter<MissedTxnAdapter.TxnHolder>() {

    class TxnHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.tvMissedTxnDate)
        val merchant: TextView = view.findViewById(R.id.tvMissedTxnMerchant)
        val icon: ImageView = view.findViewById(R.id.ivMissedTxnCategory)
        val amount: TextView = view.findViewById(R.id.tvMissedTxnAmount)
        val balance: TextView = view.findViewById(R.id.tvMissedTxnBalance)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TxnHolder =
        TxnHolder(LayoutInflater.from(context).inflate(R.layout.item_missed_txn, parent, false))

    override fun onBindViewHolder(holder: TxnHolder, position: Int) {
        val txn = txns[position]
        // With showDate, null parts are dropped and the rest joined by a space: date D and time T
        // give "D T", and a null date gives only T.
        holder.date.text = if (txn.showDate) listOfNotNull(txn.date, txn.time).joinToString(" ") else txn.time
        holder.merchant.text = txn.merchant
        holder.icon.setImageResource(txn.categoryIcon)
        // Debits take precedence: a non-null debit shows as "- amount" and credits are ignored. A
        // credit shows as "+ amount" only when debits is null, and with both null the text is
        // empty.
        holder.amount.text = txn.debits?.let { "- $it" } ?: txn.credits?.let { "+ $it" }
        // A calculated balance is inserted into the calculated_balance_pfm_home string, and a
        // reported balance shows as is.
        holder.balance.text = if (txn.isBalanceCalculated) context.getString(R.string.calculated_balance_pfm_home, txn.balance) else txn.balance
        // The lambda captures the item bound now, so the tap reports this row's data.
        holder.itemView.setOnClickListener { onTxnClick(txn) }
    }

    override fun getItemCount(): Int = txns.size
}
