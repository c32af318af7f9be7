/*
 * Models a shop category with light and dark icons and card colours, and converts the API category
 * model into it.
 */
package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369Category
import com.google.gson.annotations.SerializedName

/**
 * The properties categoryName and rankOrder are serialized under the keys name and order, so JSON
 * keeps the API's field names while Kotlin code uses the longer names.
 */
data class W369CategoryItem(
    @SerializedName("name") val categoryName: String,
    @SerializedName("title") val title: String,
    @SerializedName("subtitle") val subtitle: String,
    @SerializedName("actualCategory") val actualCategory: Boolean,
    @SerializedName("iconLight") val iconLight: String,
    @SerializedName("iconDark") val iconDark: String,
    @SerializedName("offset") val offset: Long,
    @SerializedName("order") val rankOrder: Int,
    @SerializedName("size") val size: Long,
    @SerializedName("cardColorLight") val cardColorLight: String,
    @SerializedName("cardColorDark") val cardColorDark: String
) {

}

/**
 * Only order is converted, with toInt, to fill rankOrder; every other field is copied as is.
 */
fun ApiW369MWalnut369Category.toCategoryItem() =
    W369CategoryItem(
        categoryName = name,
        title = title,
        subtitle = subtitle,
        actualCategory = actualCategory,
        iconLight = iconLight,
        iconDark = iconDark,
        offset = offset,
        rankOrder = order.toInt(),
        size = size,
        cardColorLight = cardColorLight,
        cardColorDark = cardColorDark
    )
