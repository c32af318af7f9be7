package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * List fields default to null, not empty, so callers must null-check them. Both infographic URLs
 * and headerTitle are non-null, while footerHighlight, headerLabel and tncConsentText may be null.
 */
data class PlPreOfferGenerationConfig(
    @b_2("axio_highlights")
    val preOfferWhyAxioHighlights: ArrayList<PlPreOfferWhyAxioHighlights>? = null,

    @b_2("footer")
    val footer: String,

    @b_2("footer_highlight")
    val footerHighlight: String?,

    @b_2("header_label")
    val headerLabel: String?,

    @b_2("header_title")
    val headerTitle: String,

    @b_2("partner_icons")
    val partnerIcons: ArrayList<String>? = null,

    @b_2("pl_highlights")
    val preOfferTopHighlights: ArrayList<PlPreOfferTopHighlights>? = null,

    @b_2("required_docs")
    val preOfferRequiredDocs: ArrayList<PlPreOfferRequiredDocs>? = null,

    @b_2("tab_infographic_url_dark")
    val tabInfographicUrlDark: String,

    @b_2("tab_infographic_url_light")
    val tabInfographicUrlLight: String,

    @b_2("tnc_consent_text")
    val tncConsentText: String?
)
