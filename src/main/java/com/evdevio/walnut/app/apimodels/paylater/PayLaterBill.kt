/*
 * Gson model of one pay-later bill: amount, due date, overdue flag, status strings, product
 * details and related URLs.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.google.gson.annotations.SerializedName

/**
 * Only the two payment URLs are declared nullable, so callers must handle a bill that has no pay
 * or status link.
 */
data class PayLaterBill(
    @SerializedName("amount")
    val amount: Float,
    @SerializedName("closure_url")
    val closureUrl: String,
    @SerializedName("details_url")
    val detailsUrl: String,
    @SerializedName("due_date")
    val dueDate: Long,
    @SerializedName("is_overdue")
    val isOverdue: Boolean,
    @SerializedName("pay_status_url")
    val payStatusUrl: String?,
    @SerializedName("pay_url")
    val payUrl: String ?,
    @SerializedName("payment_status")
    val paymentStatus: String,
    @SerializedName("product_logo")
    val productLogo: String,
    @SerializedName("product_name")
    val productName: String,
    @SerializedName("status")
    val status: String
)
