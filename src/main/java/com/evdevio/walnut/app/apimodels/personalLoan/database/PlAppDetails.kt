package com.evdevio.walnut.app.apimodels.personalLoan.database

import com.evdevio.walnut.app.apimodels.personalLoan.PlRepaymentSetup
import ym.b_2

data class PlAppDetails(
    @b_2("app_id")
    val appId: String,
    @b_2("app_status")
    val appStatus: String,
    @b_2("interest_rate")
    val interestRate: Float?,
    @b_2("lan")
    val lan: String?,
    @b_2("loan_amount")
    val loanAmount: Float?,
    @b_2("loan_emi")
    val loanEmi: Float?,
    @b_2("repayment_setup")
    val repaymentSetup: PlRepaymentSetup?,
    @b_2("tenure")
    val tenure: String?,
    @b_2("topup_available_flag")
    val topUpAvailableFlag: Boolean,
    @b_2("topup_status")
    val topUpStatus: String?,
    @b_2("topup_amount")
    val topUpAmount: Float?,
) {
    /**
     * Declared outside the constructor, so these three are left out of equals, hashCode, toString,
     * copy and componentN. The private setter leaves them null unless set inside the class or by
     * reflection.
     */
    @b_2("emi_payment_and_preclose_url")
    var emiPaymentAndPreCloseUrl: String? = null
        private set
    @b_2("auto_debit_activation_url")
    var autoDebitActivationUrl: String? = null
        private set
    @b_2("all_tranches")
    var allTranches: List<PlTrancheSummaryItem>? = null
        private set
}
