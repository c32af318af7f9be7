/*
 * Describes one repayment instalment that Gson reads from JSON. It carries the amount, date,
 * status text, and the flags and colour strings shown beside it.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.google.gson.annotations.SerializedName

/**
 * emiDate is a raw Long and both status colours are plain strings, so any date or colour
 * conversion is left to the code that reads them.
 */
data class PayLaterRepaymentSchedule(
    @SerializedName("emi_amount")
    val emiAmount: Float,
    @SerializedName("emi_date")
    val emiDate: Long,
    @SerializedName("emi_status")
    val emiStatus: String,
    @SerializedName("is_highlighted")
    val isHighlighted: Boolean,
    @SerializedName("order")
    val order: Long,
    @SerializedName("status_color_dark")
    val statusColorDark: String,
    @SerializedName("status_color_light")
    val statusColorLight: String,
    @SerializedName("current_month")
    val currentMonth: Boolean)
