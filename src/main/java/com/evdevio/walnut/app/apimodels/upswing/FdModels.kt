package com.evdevio.walnut.app.apimodels.upswing

import com.google.gson.annotations.SerializedName

/** get_fd_landing_page_config: the fixed-deposit feature landing page. */
data class FdLandingPageConfig(
    @SerializedName("title") val title: String? = null,
    @SerializedName("header") val header: List<String>? = null,
    @SerializedName("advantages") val advantages: List<String>? = null
)

/**
 * get_fd_config: whether fixed deposits are offered and where the partner flow starts; the user's
 * deposits (amount invested, interest earned), whether one is still being booked, and the
 * journey's status with the partner (PENDING while a deposit is being booked, BOOKED once one is).
 */
data class UpswingFdDetails(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("partner_code") val partnerCode: String? = null,
    @SerializedName("entry_url") val entryUrl: String? = null,
    @SerializedName("invested_amount") val investedAmount: Double = 0.0,
    @SerializedName("earned_amount") val earnedAmount: Double = 0.0,
    @SerializedName("in_process_fd_exists") val inProcessFdExists: Boolean = false,
    @SerializedName("in_process_cta") val inProcessCta: FdCta? = null,
    @SerializedName("status") val status: String? = null
)

/** A call to action of the FD screens: its label. */
data class FdCta(@SerializedName("text") val text: String? = null)

/** initiate_fd_customer: the customer id the partner knows the user by. */
data class FdCustomer(
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("token") val token: String? = null
)
