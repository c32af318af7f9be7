package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369Promotion
import ym.b_2

/**
 * promotionCode, promotionToastMessage, merchantID and homeScreenImageUrl may be null; every other
 * field is non-null and must be supplied.
 */
data class ShopPromotionItem(
    @b_2("promotionUUID") val promotionUUID: String,
    @b_2("imageLight") val imageLight: String,
    @b_2("imageDark") val imageDark: String,
    @b_2("isActive") val isActive: Boolean,
    @b_2("orderId") val orderId: Long,
    @b_2("tag") val tag: String,
    @b_2("validFrom") val validFrom: Long,
    @b_2("validUpto") val validUpto: Long,
    @b_2("isListType") val isListType: Boolean,
    @b_2("promotionCode") val promotionCode: String?,
    @b_2("promotionToastMessage") val promotionToastMessage: String?,
    @b_2("merchantID") val merchantID: String?,
    @b_2("homeScreenImageUrl") val homeScreenImageUrl: String?,
) {}

/**
 * Maps one item per promotion in the same order, so an empty list gives an empty list. Note the
 * casing change: source merchantId fills merchantID.
 */
fun List<ApiW369MWalnut369Promotion>.toPromotionItemList() =
    map {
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
