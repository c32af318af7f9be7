/*
 * Holds a personal-loan application's details parsed by Gson from the JSON keys named in each
 * @SerializedName. Nullable fields cover values the response may omit.
 */
package com.evdevio.walnut.app.apimodels.personalLoan.database

import com.evdevio.walnut.app.apimodels.personalLoan.PlRepaymentSetup
import com.google.gson.annotations.SerializedName

data class PlAppDetails(
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("app_status")
    val appStatus: String,
    @SerializedName("interest_rate")
    val interestRate: Float?,
    @SerializedName("lan")
    val lan: String?,
    @SerializedName("loan_amount")
    val loanAmount: Float?,
    @SerializedName("loan_emi")
    val loanEmi: Float?,
    @SerializedName("repayment_setup")
    val repaymentSetup: PlRepaymentSetup?,
    @SerializedName("tenure")
    val tenure: String?,
    @SerializedName("topup_available_flag")
    val topUpAvailableFlag: Boolean,
    @SerializedName("topup_status")
    val topUpStatus: String?,
    @SerializedName("topup_amount")
    val topUpAmount: Float?,
) {
    /**
     * These three fields sit outside the constructor, so equals, hashCode, toString and copy
     * ignore them. Their private setters leave reflection-based parsing such as Gson's to fill
     * them, and each stays null when its key is absent.
     */
    @SerializedName("emi_payment_and_preclose_url")
    var emiPaymentAndPreCloseUrl: String? = null
        private set
    @SerializedName("auto_debit_activation_url")
    var autoDebitActivationUrl: String? = null
        private set
    @SerializedName("all_tranches")
    var allTranches: List<PlTrancheSummaryItem>? = null
        private set
}
