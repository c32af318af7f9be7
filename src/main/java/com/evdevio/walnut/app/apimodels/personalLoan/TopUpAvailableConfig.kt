/*
 * Gson model of label and title strings for the top-up-available case. Only tabFooter is nullable,
 * and the other five strings are declared non-null.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class TopUpAvailableConfig(
    @SerializedName("amount_label") val amountLabel: String,
    @SerializedName("overflow_title") val overflowTitle: String,
    @SerializedName("overflow_subtitle") val overflowSubtitle: String,
    @SerializedName("overflow_action") val overflowAction: String,
    @SerializedName("tab_title") val tabTitle: String,
    @SerializedName("tab_footer") val tabFooter: String?,
)
