package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369Category
import ym.b_2

/**
 * categoryName and rankOrder are tagged "name" and "order", the same names as the source fields
 * they are copied from.
 */
data class W369CategoryItem(
    @b_2("name") val categoryName: String,
    @b_2("title") val title: String,
    @b_2("subtitle") val subtitle: String,
    @b_2("actualCategory") val actualCategory: Boolean,
    @b_2("iconLight") val iconLight: String,
    @b_2("iconDark") val iconDark: String,
    @b_2("offset") val offset: Long,
    @b_2("order") val rankOrder: Int,
    @b_2("size") val size: Long,
    @b_2("cardColorLight") val cardColorLight: String,
    @b_2("cardColorDark") val cardColorDark: String
) {

}

/**
 * Field-for-field copy; only order is converted, via toInt(), to become rankOrder.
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
