/*
 * Declares the storage contract for the shop catalogue: categories, merchants linked to
 * categories, promotions, checkout flows and top merchant icons. W369DaoImpl implements it with
 * observable Flow reads and replacing writes.
 */
package com.evdevio.walnut.app.room.dao

import com.evdevio.walnut.app.components.w369.CategoryAndMerchants
import com.evdevio.walnut.app.components.w369.ShopPromotionItem
import com.evdevio.walnut.app.components.w369.W369CategoryItem
import com.evdevio.walnut.app.components.w369.W369CheckoutFlowItem
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.components.w369.W369TopMerchantIcons
import kotlinx.coroutines.flow.Flow

/** The shop's catalogue (w369_* tables of WalnutRoomDatabase, its getFlowDao). */
interface W369Dao {
    /** The categories in rank order. */
    fun getCategories(): Flow<List<W369CategoryItem>>

    /**
     * One-shot lookup by name; null when no category has that name.
     */
    fun getCategory(categoryName: String): W369CategoryItem?

    /** Replaces the stored categories with these. */
    fun saveCategories(categories: List<W369CategoryItem>)

    /** Each category with its merchants. */
    fun getCategoriesAndMerchants(): Flow<List<CategoryAndMerchants>>

    /** Replaces the category's merchants with these. */
    fun saveCategoryMerchants(categoryName: String, merchants: List<W369MerchantItem>)

    /**
     * Observes every stored merchant, including ones no longer linked to any category.
     */
    fun getAllMerchants(): Flow<List<W369MerchantItem>>

    /** The active promotions valid at [now] (the unit the server gives validity in), in order. */
    fun getPromotions(now: Long): Flow<List<ShopPromotionItem>>

    /** Replaces the stored promotions with these. */
    fun savePromotions(promotions: List<ShopPromotionItem>)

    /**
     * Null when no flow is stored for that gateway.
     */
    fun getCheckoutFlow(paymentGateway: String): W369CheckoutFlowItem?

    fun getAllCheckoutFlows(): List<W369CheckoutFlowItem>

    /** Replaces the stored checkout flows with these. */
    fun saveCheckoutFlows(checkoutFlows: List<W369CheckoutFlowItem>)

    /**
     * One-shot read of the stored top merchant icons.
     */
    fun getTopMerchants(): List<W369TopMerchantIcons>
}
