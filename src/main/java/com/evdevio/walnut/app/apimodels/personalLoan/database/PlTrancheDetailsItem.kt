package com.evdevio.walnut.app.apimodels.personalLoan.database

import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheDisbursedAmountBreakup
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheGeneratedDocuments
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheInsuranceDetails
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheNextEmiDetails
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheRepaymentDuration
import ym.b_2

/**
 * Loan amounts mix types: loanEmi is a Double while the other amounts are Float. Dates, next EMI,
 * documents, insurance and the closure fields are nullable, so callers must handle null; the other
 * fields, including both lists, are non-null. The property totalPrinciple is bound to the key
 * "total_principal", so Kotlin code must use the property's spelling.
 */
data class PlTrancheDetailsItem(
    @b_2("tranche_id")
    val trancheID: String,
    @b_2("lan")
    val lan: String,
    @b_2("disbursal_date")
    val disbursalDate: Long?,
    @b_2("total_principal")
    val totalPrinciple: Float,
    @b_2("disbursed_amount")
    val disbursedAmount: Float,
    @b_2("disbursed_amount_breakup")
    val disbursedAmountBreakupList: List<PlTrancheDisbursedAmountBreakup>,
    @b_2("interest_rate")
    val interestRate: Float,
    @b_2("emi_details")
    val emiDetailsList: List<PlTrancheEmiItem>,
    @b_2("total_emi_count")
    val totalEmiCount: Int,
    @b_2("emi_left_count")
    val emiLeftCount: Int,
    @b_2("emi_paid_count")
    val emiPaidCount: Int,
    @b_2("loan_emi")
    val loanEmi: Double,
    @b_2("principal_outstanding")
    val principalOutstanding: Float,
    @b_2("principal_paid")
    val principalPaid: Float,
    @b_2("repayment_duration")
    val repaymentDuration: PlTrancheRepaymentDuration,
    @b_2("repayment_tab_header_label")
    val repaymentTabHeaderLabel: String,
    @b_2("tenure")
    val tenure: Int,
    @b_2("next_emi_details")
    val nextEmiDetails: PlTrancheNextEmiDetails?,
    @b_2("generated_documents")
    val generatedDocuments: List<PlTrancheGeneratedDocuments>?,
    @b_2("insurance_details")
    val insuranceDetails: PlTrancheInsuranceDetails?,
    @b_2("loan_open")
    val loanOpen: Boolean,
    @b_2("closure_date")
    val closureDate: Long?,
    @b_2("closure_type")
    val closureType: String?,
    @b_2("closure_reason")
    val closureReason: String?,
)
