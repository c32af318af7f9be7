/*
 * Maps a nullable API offer onto the parcelable offer item field by field, returning null when the
 * receiver itself is null.
 */
@file:JvmName("W369MerchantOfferItemKt")

package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369Offers

fun ApiW369MWalnut369Offers?.toMerchantOffer() : W369MerchantOfferItem? {
    return this?.let {
        W369MerchantOfferItem(it.offerTagTitle, it.offerTitle, it.offerTerms, it.offerCoupon, it.offerCouponMessage, it.shareableMessage)
    }
}
