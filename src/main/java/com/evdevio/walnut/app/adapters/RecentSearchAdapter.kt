/*
 * Lists merchant names as tappable rows. The caller fills items and notifies the adapter, and a
 * tap hands only the merchant's name string to onSearchTermClicked, not the merchant item. Only
 * the title view of the shared LineHolder is set; the value view is never written here.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.w369.W369MerchantItem

/** The shop's merchants offered as searches before the user types: a tap searches the merchant's name. */
class RecentSearchAdapter(private val onSearchTermClicked: (String) -> Unit) : RecyclerView.Adapter<EmiAdapter.LineHolder>() {

    val items = mutableListOf<W369MerchantItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmiAdapter.LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: EmiAdapter.LineHolder, position: Int) {
        val name = items[position].name
        holder.title.text = name
        holder.itemView.setOnClickListener { onSearchTermClicked(name) }
    }

    override fun getItemCount() = items.size
}
