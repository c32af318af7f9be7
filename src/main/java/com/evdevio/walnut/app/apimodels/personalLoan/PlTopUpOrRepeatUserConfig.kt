/*
 * Carries the display config for top-up or repeat loan users. It holds nested configs for when a
 * top-up is or is not available, dark and light infographic URLs for the home card and the tab,
 * and the action text for a closed tranche. It also holds one TopUpStatusConfig for each top-up
 * stage, from offer generated through customer and DLA acceptance to disbursed, plus a default
 * CTA.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * The four stage entries and defaultCta all share the TopUpStatusConfig type, and every field is
 * declared non-null.
 */
data class PlTopUpOrRepeatUserConfig(
    @field:SerializedName("topup_available") val topUpAvailable: TopUpAvailableConfig,
    @field:SerializedName("topup_not_available") val topUpNotAvailable: TopUpNotAvailableConfig,

    @field:SerializedName("homecard_infographic_url_dark") val homeCardInfographicUrlDark: String,
    @field:SerializedName("homecard_infographic_url_light") val homeCardInfographicUrlLight: String,

    @field:SerializedName("tranche_closed_action_text") val trancheClosedActionText: String,

    @field:SerializedName("tab_infographic_url_dark") val tabInfographicUrlDark: String,
    @field:SerializedName("tab_infographic_url_light") val tabInfographicUrlLight: String,

    @field:SerializedName("topup_offer_generated") val offerGenerated: TopUpStatusConfig,
    @field:SerializedName("topup_customer_acceptance_completed") val customerAcceptanceCompleted: TopUpStatusConfig,
    @field:SerializedName("topup_dla_acceptance_completed") val dlaAcceptanceCompleted: TopUpStatusConfig,
    @field:SerializedName("topup_disbursed") val topUpDisbursed: TopUpStatusConfig,
    @field:SerializedName("default_cta") val defaultCta: TopUpStatusConfig,
)
