/*
 * Gson model of tab texts for the top-up-unavailable case; only tabFooter is nullable.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class TopUpNotAvailableConfig(
    @SerializedName("tab_title") val tabTitle: String,
    @SerializedName("tab_footer") val tabFooter: String?
)
