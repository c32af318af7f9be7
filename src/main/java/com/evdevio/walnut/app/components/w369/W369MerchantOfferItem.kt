/*
 * Holds one merchant offer's tag, title, terms, coupon, coupon message and share text as a
 * Parcelable record, so it can travel in a Bundle or Intent. Gson fills each field from the JSON
 * key named in its annotation.
 */
package com.evdevio.walnut.app.components.w369

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import com.google.gson.annotations.SerializedName

@Parcelize
data class W369MerchantOfferItem(
    @SerializedName("offerTagTitle") var offerTagTitle: String,
    @SerializedName("offerTitle") var offerTitle: String,
    @SerializedName("offerTerms") var offerTerms: String?,
    @SerializedName("offerCoupon") var offerCoupon: String?,
    @SerializedName("offerCouponMessage") var offerCouponMessage: String?,
    @SerializedName("shareableMessage") val shareMessage: String?
) : Parcelable
