/*
 * Lists the details of a passbook entry as title and value rows, which the caller supplies through
 * items. Each bind sets both texts and replaces the row's click listener. Copyable entries copy
 * their value through TextUtils2; every other entry gets a null listener.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassbookAdditionalInfo
import com.evdevio.walnut.app.utility.TextUtils2

/** The details of a passbook entry: title and value; a copyable value is copied on a tap. */
class TrancheAdapter : RecyclerView.Adapter<EmiAdapter.LineHolder>() {

    val items = mutableListOf<PlPassbookAdditionalInfo>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmiAdapter.LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: EmiAdapter.LineHolder, position: Int) {
        val info = items[position]
        holder.title.text = info.title
        holder.value.text = info.value
        // Passing null, rather than skipping the call, clears a copy action that a recycled row
        // may still carry from an earlier copyable entry.
        holder.itemView.setOnClickListener(
            if (info.isCopyable) { view -> TextUtils2.copyToClipboard(view.context, info.value) } else null
        )
    }

    override fun getItemCount() = items.size
}
