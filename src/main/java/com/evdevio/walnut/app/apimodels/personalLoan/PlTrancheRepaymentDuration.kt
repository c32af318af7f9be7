/*
 * Gson model of a tranche's repayment window, held as two raw Long dates.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlTrancheRepaymentDuration(
    @SerializedName("end_date") val endDate: Long,
    @SerializedName("start_date") val startDate: Long
)
