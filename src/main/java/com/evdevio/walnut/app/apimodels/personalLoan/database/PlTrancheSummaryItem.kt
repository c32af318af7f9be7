/*
 * Holds one tranche entry of a personal loan summary, with each property bound to its JSON key
 * through SerializedName.
 */
package com.evdevio.walnut.app.apimodels.personalLoan.database

import com.google.gson.annotations.SerializedName

data class PlTrancheSummaryItem(
    @SerializedName("tranche_id") val trancheId: String,
    @SerializedName("app_id") val appId: String,
    @SerializedName("status") val trancheStatus: String,
    @SerializedName("order") val order: Int,
    @SerializedName("loan_amount") val loanAmount: Float,
    @SerializedName("closure_type") val closureType: String?
)
