/*
 * Describes one EMI row in a tranche's emi_details list, bound by Gson to snake_case keys.
 */
package com.evdevio.walnut.app.apimodels.personalLoan.database

import com.google.gson.annotations.SerializedName

/**
 * Rows keep the order as sent; nothing here sorts them by order or emiDate.
 */
data class PlTrancheEmiItem(
    @SerializedName("emi_date")
    val emiDate: Long,
    @SerializedName("order")
    val order: Int,
    @SerializedName("emi_amount")
    val emiAmount: Float,
    @SerializedName("emi_status")
    val emiStatus: String,
    @SerializedName("is_highlighted")
    val isHighlighted: Boolean,
)
