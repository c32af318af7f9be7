package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Light and dark variants for one payment type: both icon URLs are required, but each highlight
 * colour may be null.
 */
data class PlPassbookPaymentTypeConfig(
    @b_2("payment_type")
    val paymentType: String,

    @b_2("icon_url_dark")
    val urlDark: String,

    @b_2("icon_url_light")
    val urlLight: String,

    @b_2("highlight_text_colour_light")
    val highlightTextColorLight: String?,

    @b_2("highlight_text_colour_dark")
    val highlightTextColorDark: String?,

    @b_2("highlight_background_colour_light")
    val highlightBackgroundColorLight: String?,

    @b_2("highlight_background_colour_dark")
    val highlightBackgroundColorDark: String?,
)
