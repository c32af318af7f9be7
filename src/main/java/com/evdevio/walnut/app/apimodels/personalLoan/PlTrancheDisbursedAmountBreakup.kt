package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * All three fields are required; amount is held as a Float, not a whole number.
 */
data class PlTrancheDisbursedAmountBreakup(
    @field:b_2("amount") val amount: Float,
    @field:b_2("order") val order: Int,
    @field:b_2("title") val title: String,
)
