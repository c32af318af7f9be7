/*
 * Pairs a category name with a merchant id, both mutable.
 */
package com.evdevio.walnut.app.components.w369

data class W369CategoryAndMerchantRelation(
    var categoryName: String,
    var merchantId: String,
)
