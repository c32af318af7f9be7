/*
 * Orders merchants by ascending numeric rank, either as one flat list or inside each category of a
 * list. Both functions build new lists and new CategoryAndMerchants objects, so the caller's lists
 * keep their original order.
 */
@file:JvmName("CategoryAndMerchantsKt")

package com.evdevio.walnut.app.components.w369

fun List<W369MerchantItem>.getMerchantsSortedByRank(): List<W369MerchantItem> {
    // Copying first means the sort never touches the receiver list.
    val rankedList = ArrayList<W369MerchantItem>(this)
    if (rankedList.size > 1) {
        // sortBy is stable, so merchants with equal rank keep their input order.
        rankedList.sortBy { it.merchantRank.toInt() }
    }
    return rankedList
}

fun List<CategoryAndMerchants>.getCategoryMerchantsSortedByRank(): List<CategoryAndMerchants> {
    val categoryMerchantsRankedList = ArrayList<CategoryAndMerchants>()
    forEach {
        val merchants = it.merchants.getMerchantsSortedByRank()
        categoryMerchantsRankedList.add(CategoryAndMerchants(it.categoryItem, merchants))
    }
    return categoryMerchantsRankedList
}
