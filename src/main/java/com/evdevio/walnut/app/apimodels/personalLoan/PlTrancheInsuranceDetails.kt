/*
 * Gson model of a tranche's insurance details, read from snake_case JSON keys; validity is kept as
 * a raw Long.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlTrancheInsuranceDetails(
    @SerializedName("insured_amount") val insuredAmount: Float,
    @SerializedName("policy_number") val policyNumber: String,
    @SerializedName("validity") val validity: Long
)
