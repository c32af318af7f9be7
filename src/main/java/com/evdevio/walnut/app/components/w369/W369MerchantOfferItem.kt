package com.evdevio.walnut.app.components.w369

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import ym.b_2

/**
 * Parcelable so an offer can travel in an Intent or Bundle; tag title and title are never null.
 */
@Parcelize
data class W369MerchantOfferItem(
    @b_2("offerTagTitle") var offerTagTitle: String,
    @b_2("offerTitle") var offerTitle: String,
    @b_2("offerTerms") var offerTerms: String?,
    @b_2("offerCoupon") var offerCoupon: String?,
    @b_2("offerCouponMessage") var offerCouponMessage: String?,
    @b_2("shareableMessage") val shareMessage: String?
) : Parcelable
