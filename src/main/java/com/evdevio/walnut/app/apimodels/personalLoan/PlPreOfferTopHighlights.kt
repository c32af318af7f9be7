package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Either theme's icon URL may be null. Only iconTitle and order are non-null.
 */
data class PlPreOfferTopHighlights(
    @b_2("icon_title")
    val iconTitle: String,

    @b_2("icon_url_dark")
    val iconUrlDark: String?,

    @b_2("icon_url_light")
    val iconUrlLight: String?,

    @b_2("order")
    val order: String
)
