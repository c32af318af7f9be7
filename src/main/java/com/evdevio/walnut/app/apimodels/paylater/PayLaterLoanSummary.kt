/*
 * One summary row for display: a label, its value as ready-made text, and a sort order.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.google.gson.annotations.SerializedName

data class PayLaterLoanSummary(

    @SerializedName("display_name")
    val displayName: String,
    @SerializedName("order")
    val order: Long,
    @SerializedName("display_value")
    val displayValue: String
)
