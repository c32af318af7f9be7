package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Both GIF URLs are required, one per theme, while either footer line may be null.
 */
data class PlDisbursedConfig(
    @b_2("animation_gif_url_dark")
    val animationGIFDarkUrl: String,

    @b_2("animation_gif_url_light")
    val animationGIFLightUrl: String,

    @b_2("footer_subtitle")
    val footerSubtitle: String?,

    @b_2("footer_title")
    val footerTitle: String?,

    @b_2("config_for_emi_status")
    val configEmiState: List<PlConfigEmiStatus>,
)
