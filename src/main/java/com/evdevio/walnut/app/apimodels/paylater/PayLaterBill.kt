package com.evdevio.walnut.app.apimodels.paylater

import ym.b_2

/**
 * Only payUrl and payStatusUrl are nullable, so a bill may come without payment links. Every other
 * field is non-nullable.
 */
data class PayLaterBill(
    @b_2("amount")
    val amount: Float,
    @b_2("closure_url")
    val closureUrl: String,
    @b_2("details_url")
    val detailsUrl: String,
    @b_2("due_date")
    val dueDate: Long,
    @b_2("is_overdue")
    val isOverdue: Boolean,
    @b_2("pay_status_url")
    val payStatusUrl: String?,
    @b_2("pay_url")
    val payUrl: String ?,
    @b_2("payment_status")
    val paymentStatus: String,
    @b_2("product_logo")
    val productLogo: String,
    @b_2("product_name")
    val productName: String,
    @b_2("status")
    val status: String
)
