/*
 * Carries disbursement display settings parsed by Gson, mapping each snake_case JSON key to a
 * property through @SerializedName.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * Only the two footer texts are nullable.
 */
data class PlDisbursedConfig(
    @SerializedName("animation_gif_url_dark")
    val animationGIFDarkUrl: String,

    @SerializedName("animation_gif_url_light")
    val animationGIFLightUrl: String,

    @SerializedName("footer_subtitle")
    val footerSubtitle: String?,

    @SerializedName("footer_title")
    val footerTitle: String?,

    @SerializedName("config_for_emi_status")
    val configEmiState: List<PlConfigEmiStatus>,
)
