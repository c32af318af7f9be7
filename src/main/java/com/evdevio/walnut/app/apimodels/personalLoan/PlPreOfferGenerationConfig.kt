/*
 * Holds the personal loan pre-offer screen configuration as Gson reads it from JSON, each field
 * bound to its SerializedName key, with nested lists of top highlights, axio_highlights entries,
 * required documents and partner icon URLs.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * Footer, header title and both infographic URLs are non-null types with no default, while the
 * lists and remaining texts may come back null when their keys are absent.
 */
data class PlPreOfferGenerationConfig(
    @SerializedName("axio_highlights")
    val preOfferWhyAxioHighlights: ArrayList<PlPreOfferWhyAxioHighlights>? = null,

    @SerializedName("footer")
    val footer: String,

    @SerializedName("footer_highlight")
    val footerHighlight: String?,

    @SerializedName("header_label")
    val headerLabel: String?,

    @SerializedName("header_title")
    val headerTitle: String,

    @SerializedName("partner_icons")
    val partnerIcons: ArrayList<String>? = null,

    @SerializedName("pl_highlights")
    val preOfferTopHighlights: ArrayList<PlPreOfferTopHighlights>? = null,

    @SerializedName("required_docs")
    val preOfferRequiredDocs: ArrayList<PlPreOfferRequiredDocs>? = null,

    @SerializedName("tab_infographic_url_dark")
    val tabInfographicUrlDark: String,

    @SerializedName("tab_infographic_url_light")
    val tabInfographicUrlLight: String,

    @SerializedName("tnc_consent_text")
    val tncConsentText: String?
)
