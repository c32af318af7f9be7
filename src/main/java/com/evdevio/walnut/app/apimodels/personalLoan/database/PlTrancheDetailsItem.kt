/*
 * Holds one loan tranche as Gson parses it from JSON. Each property is bound to the snake_case key
 * named in its @SerializedName. Nested lists and objects, such as the disbursal breakup, the EMI
 * rows, the repayment duration, the next EMI, the documents and the insurance, are parsed into
 * their own model types. The type only carries data: counts, amounts and the EMI list are kept as
 * sent and are never cross-checked against each other.
 */
package com.evdevio.walnut.app.apimodels.personalLoan.database

import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheDisbursedAmountBreakup
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheGeneratedDocuments
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheInsuranceDetails
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheNextEmiDetails
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheRepaymentDuration
import com.google.gson.annotations.SerializedName

/**
 * The nullable properties may be missing from the JSON: disbursal date, next EMI, documents,
 * insurance and the three closure fields. Gson fills properties by reflection without Kotlin's
 * null checks, so a missing key for a non-null property still yields null at runtime. Because this
 * is a data class, equals and copy cover every listed property.
 */
data class PlTrancheDetailsItem(
    @SerializedName("tranche_id")
    val trancheID: String,
    @SerializedName("lan")
    val lan: String,
    @SerializedName("disbursal_date")
    val disbursalDate: Long?,
    @SerializedName("total_principal")
    val totalPrinciple: Float,
    @SerializedName("disbursed_amount")
    val disbursedAmount: Float,
    @SerializedName("disbursed_amount_breakup")
    val disbursedAmountBreakupList: List<PlTrancheDisbursedAmountBreakup>,
    @SerializedName("interest_rate")
    val interestRate: Float,
    @SerializedName("emi_details")
    val emiDetailsList: List<PlTrancheEmiItem>,
    @SerializedName("total_emi_count")
    val totalEmiCount: Int,
    @SerializedName("emi_left_count")
    val emiLeftCount: Int,
    @SerializedName("emi_paid_count")
    val emiPaidCount: Int,
    @SerializedName("loan_emi")
    val loanEmi: Double,
    @SerializedName("principal_outstanding")
    val principalOutstanding: Float,
    @SerializedName("principal_paid")
    val principalPaid: Float,
    @SerializedName("repayment_duration")
    val repaymentDuration: PlTrancheRepaymentDuration,
    @SerializedName("repayment_tab_header_label")
    val repaymentTabHeaderLabel: String,
    @SerializedName("tenure")
    val tenure: Int,
    @SerializedName("next_emi_details")
    val nextEmiDetails: PlTrancheNextEmiDetails?,
    @SerializedName("generated_documents")
    val generatedDocuments: List<PlTrancheGeneratedDocuments>?,
    @SerializedName("insurance_details")
    val insuranceDetails: PlTrancheInsuranceDetails?,
    @SerializedName("loan_open")
    val loanOpen: Boolean,
    @SerializedName("closure_date")
    val closureDate: Long?,
    @SerializedName("closure_type")
    val closureType: String?,
    @SerializedName("closure_reason")
    val closureReason: String?,
)
