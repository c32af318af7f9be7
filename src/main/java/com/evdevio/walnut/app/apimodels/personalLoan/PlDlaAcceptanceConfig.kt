/*
 * Gson model wrapping one required text read from key info_text.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlDlaAcceptanceConfig(
    @SerializedName("info_text")
    val infoText: String
)
