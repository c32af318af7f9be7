/*
 * Same fields and JSON keys as the top highlight, used for entries of the axio_highlights list in
 * the pre-offer configuration.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlPreOfferWhyAxioHighlights(
    @SerializedName("icon_title")
    val iconTitle: String,

    @SerializedName("icon_url_dark")
    val iconUrlDark: String?,

    @SerializedName("icon_url_light")
    val iconUrlLight: String?,

    @SerializedName("order")
    val order: String
)
