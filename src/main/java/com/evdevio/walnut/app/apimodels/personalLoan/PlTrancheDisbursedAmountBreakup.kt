/*
 * Holds one line of a disbursed tranche amount breakup, with a title, a Float amount and an order
 * value.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlTrancheDisbursedAmountBreakup(
    @field:SerializedName("amount") val amount: Float,
    @field:SerializedName("order") val order: Int,
    @field:SerializedName("title") val title: String,
)
