/*
 * Gson model pairing an app ID with a tranche ID under the keys app_id and tranche_id.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class TrancheDetailsRequest(
    @SerializedName("app_id") val appID: String,
    @SerializedName("tranche_id") val trancheID: String
)
