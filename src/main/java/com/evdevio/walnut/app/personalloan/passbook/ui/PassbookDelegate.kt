package com.evdevio.walnut.app.personalloan.passbook.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.adapters.EmiAdapter
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.utility.formatDateMillis

/** The passbook's entries, page by page: kind and date, amount; a tap hands the entry to onClick. */
class PassbookDelegate(context: Context, private val onClick: (PlPassBookDetails) -> Unit) :
    PagingDataAdapter<PlPassBookDetails, EmiAdapter.LineHolder>(SameEntry) {

    private val currencyFormat = NumberFormatUtils.currencyFormat(context)

    private object SameEntry : DiffUtil.ItemCallback<PlPassBookDetails>() {
        override fun areItemsTheSame(oldItem: PlPassBookDetails, newItem: PlPassBookDetails) =
            oldItem.txnDate == newItem.txnDate && oldItem.paymentType == newItem.paymentType

        override fun areContentsTheSame(oldItem: PlPassBookDetails, newItem: PlPassBookDetails) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmiAdapter.LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: EmiAdapter.LineHolder, position: Int) {
        val entry = getItem(position) ?: return
        holder.title.text = "${entry.paymentType} · ${formatDateMillis(entry.txnDate)}"
        holder.value.text = entry.txnAmount?.let { currencyFormat.format(it) } ?: ""
        holder.itemView.setOnClickListener { onClick(entry) }
    }
}
