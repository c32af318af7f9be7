/*
 * Gson model of two optional button titles. Every parameter has a default, so Kotlin adds a no-arg
 * constructor and absent JSON keys stay null.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class TopUpStatusConfig(
    @SerializedName("homecard_button_title") val homeCardButtonTitle: String? = null,
    @SerializedName("pl_tab_button_title") val plTabButtonTitle: String? = null,
)
