/*
 * Describes the bank account and payment mode set up for loan repayment, as read from JSON.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * The property IFSCCode is filled from the ifsc_code key.
 */
data class PlRepaymentSetup(
    @field:SerializedName("account_number") val accountNumber: String,
    @field:SerializedName("bank_name") val bankName: String,
    @field:SerializedName("ifsc_code") val IFSCCode: String,
    @field:SerializedName("payment_mode") val paymentMode: String,
)
