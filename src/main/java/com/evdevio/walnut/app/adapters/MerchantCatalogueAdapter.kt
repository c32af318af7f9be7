/*
 * Paging supplies merchant items, and headers and merchants alike go through the
 * item_w369_merchant layout; onBindViewHolder tells them apart by viewType. SameMerchant lets
 * DiffUtil match rows across page updates, so unchanged merchants are not rebound.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.utility.GlideHelper

/**
 * Merchants of the shop, page by page: a header row (viewType 0: the category's title and
 * description) and merchant rows (logo, name, tagline, offer tag). A tap on a merchant hands its
 * position, the merchant and its logo view to onMerchantClicked.
 */
class MerchantCatalogueAdapter(
    private val onMerchantClicked: (Int, W369MerchantItem, ImageView) -> Unit
) : PagingDataAdapter<W369MerchantItem, MerchantCatalogueAdapter.MerchantHolder>(SameMerchant) {

    class MerchantHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.ivMerchantLogo)
        val name: TextView = view.findViewById(R.id.tvMerchantName)
        val tagline: TextView = view.findViewById(R.id.tvMerchantTagline)
        val offer: TextView = view.findViewById(R.id.tvMerchantOffer)
    }

    private object SameMerchant : DiffUtil.ItemCallback<W369MerchantItem>() {
        /**
         * Identity needs both merchantId and viewType, so a header and a merchant that share an id
         * are never matched as the same row.
         */
        override fun areItemsTheSame(oldItem: W369MerchantItem, newItem: W369MerchantItem) =
            oldItem.merchantId == newItem.merchantId && oldItem.viewType == newItem.viewType

        /**
         * Relies on W369MerchantItem's equals to detect a changed row.
         */
        override fun areContentsTheSame(oldItem: W369MerchantItem, newItem: W369MerchantItem) = oldItem == newItem
    }

    /**
     * peek reads without triggering a page load, unlike getItem. A placeholder that has not loaded
     * yet is null and counts as a merchant row (1).
     */
    override fun getItemViewType(position: Int) = peek(position)?.viewType ?: 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MerchantHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_w369_merchant, parent, false))

    override fun onBindViewHolder(holder: MerchantHolder, position: Int) {
        // A placeholder that has not loaded yet is null, and its holder is left unbound.
        val merchant = getItem(position) ?: return
        holder.name.text = merchant.name
        holder.tagline.text = merchant.tagline
        holder.offer.text = merchant.offer?.offerTagTitle
        // Hiding the tag when there is no offer keeps a recycled row from showing a previous
        // merchant's tag.
        holder.offer.isVisible = merchant.offer != null
        if (merchant.viewType == 0) {
            holder.logo.isVisible = false
            holder.itemView.setOnClickListener(null)
        } else {
            holder.logo.isVisible = true
            GlideHelper.with(holder.itemView.context).load(merchant.logoLight).placeholder(R.drawable.ic_empty).into(holder.logo)
            // The position is read at tap time, so it follows the row if the list shifted after
            // binding.
            holder.itemView.setOnClickListener { onMerchantClicked(holder.bindingAdapterPosition, merchant, holder.logo) }
        }
    }
}
