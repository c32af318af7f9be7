/*
 * Holds one pay-later application as parsed from JSON. Each property is bound by Gson's
 * SerializedName to its snake_case key, and the bill is nested as a PayLaterBill.
 */
package com.evdevio.walnut.app.apimodels.paylater.database

import com.evdevio.walnut.app.apimodels.paylater.PayLaterBill
import com.google.gson.annotations.SerializedName

/**
 * The amounts, the completed status list and the bill are nullable, so a null value leaves them
 * null. The id, product type and status must be present.
 */
data class PayLaterApp(
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("available_amount")
    val availableAmount: Float?,
    @SerializedName("completed_app_status")
    val completedAppStatus: List<String>?,
    @SerializedName("product_type")
    val productType: Long,
    @SerializedName("status")
    val status: Long,
    @SerializedName("total_sanction_amount")
    val totalSanctionAmount: Float?,
    @SerializedName("utilised_amount")
    val utilisedAmount: Float?,
    @SerializedName("bill")
    val bill: PayLaterBill?
)
