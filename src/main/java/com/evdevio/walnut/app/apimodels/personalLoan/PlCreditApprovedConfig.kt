/*
 * Holds the credit-approved stage's info text, mapped by Gson from info_text.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlCreditApprovedConfig(
    @SerializedName("info_text")
    val infoText: String
)
