/*
 * Pairs one W369 category item with the merchants grouped under it.
 */
package com.evdevio.walnut.app.components.w369

data class CategoryAndMerchants (
    val categoryItem : W369CategoryItem,
    val merchants : List<W369MerchantItem>
)
