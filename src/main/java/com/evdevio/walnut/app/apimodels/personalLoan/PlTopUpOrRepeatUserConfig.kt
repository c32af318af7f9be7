package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Dark and light infographic URLs come in pairs for the home card and the tab. The five status
 * entries share TopUpStatusConfig. No field is nullable or has a default.
 */
data class PlTopUpOrRepeatUserConfig(
    @field:b_2("topup_available") val topUpAvailable: TopUpAvailableConfig,
    @field:b_2("topup_not_available") val topUpNotAvailable: TopUpNotAvailableConfig,

    @field:b_2("homecard_infographic_url_dark") val homeCardInfographicUrlDark: String,
    @field:b_2("homecard_infographic_url_light") val homeCardInfographicUrlLight: String,

    @field:b_2("tranche_closed_action_text") val trancheClosedActionText: String,

    @field:b_2("tab_infographic_url_dark") val tabInfographicUrlDark: String,
    @field:b_2("tab_infographic_url_light") val tabInfographicUrlLight: String,

    @field:b_2("topup_offer_generated") val offerGenerated: TopUpStatusConfig,
    @field:b_2("topup_customer_acceptance_completed") val customerAcceptanceCompleted: TopUpStatusConfig,
    @field:b_2("topup_dla_acceptance_completed") val dlaAcceptanceCompleted: TopUpStatusConfig,
    @field:b_2("topup_disbursed") val topUpDisbursed: TopUpStatusConfig,
    @field:b_2("default_cta") val defaultCta: TopUpStatusConfig,
)
