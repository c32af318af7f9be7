/*
 * Gson model describing how one payment type is styled, with separate dark and light values for
 * its icon URL and highlight colours.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * Icon URLs are required; the four highlight colours may each be null.
 */
data class PlPassbookPaymentTypeConfig(
    @SerializedName("payment_type")
    val paymentType: String,

    @SerializedName("icon_url_dark")
    val urlDark: String,

    @SerializedName("icon_url_light")
    val urlLight: String,

    @SerializedName("highlight_text_colour_light")
    val highlightTextColorLight: String?,

    @SerializedName("highlight_text_colour_dark")
    val highlightTextColorDark: String?,

    @SerializedName("highlight_background_colour_light")
    val highlightBackgroundColorLight: String?,

    @SerializedName("highlight_background_colour_dark")
    val highlightBackgroundColorDark: String?,
)
