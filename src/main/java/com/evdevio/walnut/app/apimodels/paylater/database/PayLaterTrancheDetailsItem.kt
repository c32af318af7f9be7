/*
 * Models one tranche of a pay-later purchase as read from JSON. It carries the merchant's
 * identity, the order and purchase totals, and the paid and outstanding amounts. It also holds EMI
 * counts and the EMI amount, with nested lists for the loan summary, payments made at purchase,
 * the repayment schedule and generated documents, each typed by its own model.
 */
package com.evdevio.walnut.app.apimodels.paylater.database

import com.evdevio.walnut.app.apimodels.paylater.PayLaterGeneratedDocuments
import com.evdevio.walnut.app.apimodels.paylater.PayLaterLoanSummary
import com.evdevio.walnut.app.apimodels.paylater.PayLaterPaidDuringPurchase
import com.evdevio.walnut.app.apimodels.paylater.PayLaterRepaymentSchedule
import com.google.gson.annotations.SerializedName

/**
 * Only merchantLogo and cancelledTrancheMessage are declared nullable. Every other property is
 * non-null, including all five lists, so Kotlin callers read them without null checks. paidEMIs
 * and totalEMIs are Long counts, and money values are Float, as in PayLaterApp.
 */
data class PayLaterTrancheDetailsItem(
    @SerializedName("tranche_id")
    val trancheId: String,
    @SerializedName("emi_amount")
    val emiAmount: Float,
    @SerializedName("loan_summary")
    val loanSummary: List<PayLaterLoanSummary>,
    @SerializedName("merchant_logo")
    val merchantLogo: String?,
    @SerializedName("merchant_name")
    val merchantName: String,
    @SerializedName("offer_tags")
    val offerTags: List<String>,
    @SerializedName("is_overdue")
    val isOverdue: Boolean,
    @SerializedName("cancelled_tranche_message")
    val cancelledTrancheMessage: String?,
    @SerializedName("total_order_amount")
    val totalOrderAmount: Float,
    @SerializedName("outstanding_amount")
    val outstandingAmount: Float,
    @SerializedName("paid_amount")
    val paidAmount: Float,
    @SerializedName("paid_during_purchase")
    val paidDuringPurchase: List<PayLaterPaidDuringPurchase>,
    @SerializedName("paid_emis")
    val paidEMIs: Long,
    @SerializedName("purchase_amount")
    val purchaseAmount: Float,
    @SerializedName("repayment_schedule")
    val repaymentSchedule: List<PayLaterRepaymentSchedule>,
    @SerializedName("generated_documents")
    val generatedDocuments: List<PayLaterGeneratedDocuments>,
    @SerializedName("status")
    val status: String,
    @SerializedName("total_emis")
    val totalEMIs: Long
)
