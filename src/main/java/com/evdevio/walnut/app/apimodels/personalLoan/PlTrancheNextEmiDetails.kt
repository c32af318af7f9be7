/*
 * Gson model of a tranche's next EMI. emiAmount and showPayEmiActionFlag take their values from
 * the differently named JSON keys amount and show_pay_button_flag.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlTrancheNextEmiDetails(
    @SerializedName("amount") val emiAmount: Float,
    @SerializedName("emi_date") val emiDate: Long,
    @SerializedName("card_label_text") val cardLabelText: String,
    @SerializedName("show_pay_button_flag") val showPayEmiActionFlag: Boolean,
    @SerializedName("is_overdue_flag") val isOverdue: Boolean,
)
