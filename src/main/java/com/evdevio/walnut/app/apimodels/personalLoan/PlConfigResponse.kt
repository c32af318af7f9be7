/*
 * Holds the personal-loan configuration that Gson fills from a JSON response, matching each
 * property to the snake_case key in its @SerializedName. Top-level enable and whitelist flags and
 * two URLs sit beside one nested config object per loan stage, a list of passbook settings per
 * payment type, and a day-zero block.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * Every property is non-null in Kotlin, but Gson does not enforce that, so a missing key can still
 * arrive as null.
 */
data class PlConfigResponse(
    @SerializedName("pl_enable_flag")
    val plEnableFlag: Boolean,
    @SerializedName("user_whitelisted_flag")
    val userWhitelistedFlag: Boolean,
    @SerializedName("help_and_faq_url")
    val helpAndFAQURL: String,
    @SerializedName("webview_closure_url")
    val webViewClosureUrl: String,
    @SerializedName("pl_disbursed")
    val disbursedConfig: PlDisbursedConfig,
    @SerializedName("credit_approved")
    val creditApprovedConfig: PlCreditApprovedConfig,
    @SerializedName("dla_acceptance")
    val dlaAcceptanceConfig: PlDlaAcceptanceConfig,
    @SerializedName("post_offer_generation")
    val postOfferGenerationConfig: PlPostOfferGenerationConfig,
    @SerializedName("pre_offer_generation")
    val preOfferGenerationConfig: PlPreOfferGenerationConfig,
    @SerializedName("topup_or_repeat_user")
    val topUpOrRepeatUserConfig: PlTopUpOrRepeatUserConfig,
    @SerializedName("passbook_config_for_payment_type")
    val plPassbookConfigForPaymentType: List<PlPassbookPaymentTypeConfig>,
    @SerializedName("day_zero_backup")
    val dayZeroConfig: PlDayZeroConfig
)
