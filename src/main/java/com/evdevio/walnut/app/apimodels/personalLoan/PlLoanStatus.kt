package com.evdevio.walnut.app.apimodels.personalLoan

/** The personal loan's standing, as PersonalLoanRepository.loanStatus works it out from the stored loan. */
data class PlLoanStatus(val sanctionedAmount: Float, val accountDetails: PlLoanAccountDetails)

/** What closing the loan now takes (the running tranches' principal outstanding) and what is due (EMIs past their date, not paid). */
data class PlLoanAccountDetails(val fullPreCloseAmount: Double, val totalDues: Double)
