/*
 * One top highlight of the pre-offer screen: a required title, optional dark- and light-theme icon
 * URLs, and a text order key.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlPreOfferTopHighlights(
    @SerializedName("icon_title")
    val iconTitle: String,

    @SerializedName("icon_url_dark")
    val iconUrlDark: String?,

    @SerializedName("icon_url_light")
    val iconUrlLight: String?,

    @SerializedName("order")
    val order: String
)
