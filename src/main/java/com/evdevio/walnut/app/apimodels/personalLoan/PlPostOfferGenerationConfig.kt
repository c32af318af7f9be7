/*
 * Gson model pairing a required action text with an optional info text.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlPostOfferGenerationConfig(
    @SerializedName("action_text")
    val actionText: String,

    @SerializedName("info_text")
    val infoText: String?

)
