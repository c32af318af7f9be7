package com.evdevio.walnut.app.apimodels.paylater

import ym.b_2

/**
 * displayValue is a String, so values arrive already formatted for display.
 */
data class PayLaterLoanSummary(

    @b_2("display_name")
    val displayName: String,
    @b_2("order")
    val order: Long,
    @b_2("display_value")
    val displayValue: String
)
