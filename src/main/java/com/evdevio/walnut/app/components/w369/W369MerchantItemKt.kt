/*
 * Turns API merchant details into W369MerchantItem rows and builds a header row from MerchantInfo.
 * Image URLs are picked by type from each merchant's image list, and the dark variants fall back
 * to the light ones. The list conversion drops merchants whose redirect URL or rank fails hasText.
 */
package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369MerchantDetails
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369MerchantImages
import com.evdevio.walnut.app.utility.hasText

/**
 * Keeps source order and adds only merchants whose redirectUrl and merchantRank both pass hasText.
 * The same categoryName is given to every item kept.
 */
fun List<ApiW369MWalnut369MerchantDetails>.filterMerchantsWithoutRankAndRedirectUrlAndMapToMerchantItem(
    categoryName: String? = null
): List<W369MerchantItem> {
    val merchantItems = arrayListOf<W369MerchantItem>()
    this.forEach { md ->
        if (md.redirectUrl.hasText() && md.merchantRank.hasText()) {
            merchantItems.add(md.toMerchantItem(categoryName))
        }
    }
    return merchantItems
}

/**
 * Builds a header row that fills the fields MerchantInfo lacks with empty strings and turns null
 * logos into empty strings. Its viewType of 0 sets it apart from merchant rows, which keep 1.
 */
fun MerchantInfo.getDummyHeaderItem(): W369MerchantItem {
    return W369MerchantItem(
        merchantId = "", name = this.merchantName, categoryName = "",
        isNoCost = false, logoDark = this.merchantLogoDark ?: "", logoLight = this.merchantLogoLight
            ?: "", artworkLight = "", artworkDark = "",
        paymentGateway = "", redirectUrl = "", tagline = this.merchantDesc, merchantRank = "",
        offer = null
    ).apply {
        viewType = 0
    }
}

/**
 * Returns the URL of the first image whose imageType equals type. A null list or no match gives an
 * empty string.
 */
fun List<ApiW369MWalnut369MerchantImages>?.getImage(type: String): String {
    this?.forEach {
        if (it.imageType == type) {
            return it.imageUrl
        }
    }
    return ""
}

fun ApiW369MWalnut369MerchantDetails.toMerchantItem(categoryName: String? = null): W369MerchantItem {
    val logoLight = this.images.getImage("logo_light")
    // With no logo_dark image the light URL is used, so a merchant with only logo_light gets that
    // URL for both logos. The artwork fields follow the same rule.
    val logoDark = this.images.getImage("logo_dark").ifEmpty { logoLight }
    val artworkLight = this.images.getImage("artwork_light")
    val artworkDark = this.images.getImage("artwork_dark").ifEmpty { artworkLight }

    return W369MerchantItem(
        merchantId = this.merchantId,
        name = this.name,
        categoryName = categoryName,
        isNoCost = this.isNoCost,
        logoDark = logoDark,
        logoLight = logoLight,
        artworkLight = artworkLight,
        artworkDark = artworkDark,
        paymentGateway = this.paymentGateway,
        redirectUrl = this.redirectUrl,
        tagline = this.tagline,
        merchantRank = this.merchantRank,
        offer = this.offer.toMerchantOffer()
    )
}
