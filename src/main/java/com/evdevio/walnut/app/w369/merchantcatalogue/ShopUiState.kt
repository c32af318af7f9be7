/*
 * Holds the shop tab's types: one state snapshot, the actions asked of the tab, and the effects it
 * reports. copy() of the state shares its promotions list, which is mutable, so a change to that
 * list shows in every copy.
 */
package com.evdevio.walnut.app.w369.merchantcatalogue

import android.content.Intent
import com.evdevio.walnut.app.components.w369.MerchantInfo
import com.evdevio.walnut.app.components.w369.ShopPromotionItem
import com.evdevio.walnut.app.components.w369.W369CategoryItem
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.components.w369.W369TopMerchantIcons

/**
 * The shop tab: merchants by category (in rank order), promotions, the top merchants' icons, and
 * which of loading, content and error shows.
 */
data class ShopUiState(
    val categories: Map<String, CategoryMerchantsEntry>,
    val promotions: MutableList<ShopPromotionItem>,
    val loadingVisibility: Int,
    val contentVisibility: Int,
    val errorVisibility: Int,
    val errorCode: Int,
    val showError: Boolean,
    val showPromotions: Boolean,
    val topMerchants: List<W369TopMerchantIcons>
)

/** A category of the shop and its merchants. */
data class CategoryMerchantsEntry(val categoryItem: W369CategoryItem?, val merchants: List<W369MerchantItem>)

/** What the shop tab's view model asks the tab to do. */
sealed class ShopFragAction {
    /**
     * Carries a ready Intent, so the tab only has to start it.
     */
    data class NavigateToActivity(val intent: Intent) : ShopFragAction()
}

/** What the shop tab tells its view model. */
sealed class ShopFragEffect {
    /**
     * Effects without a payload are objects; the others carry the tapped item itself.
     */
    data class MerchantClicked(val item: W369MerchantItem) : ShopFragEffect()
    object SearchClicked : ShopFragEffect()
    data class PromotionClicked(val promotion: ShopPromotionItem) : ShopFragEffect()
    /**
     * Takes a MerchantInfo, unlike CategoryItemClicked, which takes a W369CategoryItem.
     */
    data class CategoryListClicked(val category: MerchantInfo) : ShopFragEffect()
    object RefreshClicked : ShopFragEffect()
    data class CategoryItemClicked(val categoryItem: W369CategoryItem) : ShopFragEffect()
}
