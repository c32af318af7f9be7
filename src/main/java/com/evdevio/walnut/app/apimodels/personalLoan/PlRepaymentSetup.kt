package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Every field is a non-null String with no default value.
 */
data class PlRepaymentSetup(
    @field:b_2("account_number") val accountNumber: String,
    @field:b_2("bank_name") val bankName: String,
    @field:b_2("ifsc_code") val IFSCCode: String,
    @field:b_2("payment_mode") val paymentMode: String,
)
