package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Same fields as PlPreOfferTopHighlights. Here too order is text, so "10" sorts before "2".
 */
data class PlPreOfferWhyAxioHighlights(
    @b_2("icon_title")
    val iconTitle: String,

    @b_2("icon_url_dark")
    val iconUrlDark: String?,

    @b_2("icon_url_light")
    val iconUrlLight: String?,

    @b_2("order")
    val order: String
)
