/*
 * Holds a shop promotion as a Gson-serializable data class and builds it from API promotion
 * models. The list extension copies each API element field by field into one item, so the output
 * keeps the input's size and order.
 */
package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369Promotion
import com.google.gson.annotations.SerializedName

/**
 * Only the promotion code, toast message, merchant id and home screen image URL are declared
 * nullable; the other fields are non-null.
 */
data class ShopPromotionItem(
    @SerializedName("promotionUUID") val promotionUUID: String,
    @SerializedName("imageLight") val imageLight: String,
    @SerializedName("imageDark") val imageDark: String,
    @SerializedName("isActive") val isActive: Boolean,
    @SerializedName("orderId") val orderId: Long,
    @SerializedName("tag") val tag: String,
    @SerializedName("validFrom") val validFrom: Long,
    @SerializedName("validUpto") val validUpto: Long,
    @SerializedName("isListType") val isListType: Boolean,
    @SerializedName("promotionCode") val promotionCode: String?,
    @SerializedName("promotionToastMessage") val promotionToastMessage: String?,
    @SerializedName("merchantID") val merchantID: String?,
    @SerializedName("homeScreenImageUrl") val homeScreenImageUrl: String?,
) {}

/**
 * An empty input list yields an empty list.
 */
fun List<ApiW369MWalnut369Promotion>.toPromotionItemList() =
    map {
        // The API's merchantId fills merchantID; every other field keeps the same name on both
        // sides.
        ShopPromotionItem(
            promotionUUID = it.promotionUUID,
            imageLight = it.imageLight,
            imageDark = it.imageDark,
            isActive = it.isActive,
            orderId = it.orderId,
            tag = it.tag,
            validFrom = it.validFrom,
            validUpto = it.validUpto,
            isListType = it.isListType,
            promotionCode = it.promotionCode,
            promotionToastMessage = it.promotionToastMessage,
            merchantID = it.merchantId,
            homeScreenImageUrl = it.homeScreenImageUrl
        )
    }
