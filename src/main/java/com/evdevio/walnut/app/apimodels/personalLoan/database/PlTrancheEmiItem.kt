package com.evdevio.walnut.app.apimodels.personalLoan.database

import ym.b_2

/**
 * Every field is non-null; each entry carries its own order value.
 */
data class PlTrancheEmiItem(
    @b_2("emi_date")
    val emiDate: Long,
    @b_2("order")
    val order: Int,
    @b_2("emi_amount")
    val emiAmount: Float,
    @b_2("emi_status")
    val emiStatus: String,
    @b_2("is_highlighted")
    val isHighlighted: Boolean,
)
