package com.evdevio.walnut.app.apimodels.personalLoan

import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails
import ym.b_2

/**
 * Only lan is required; offset and the passbook entry list may both be null.
 */
data class PlPassBook(
    @b_2("lan")
    val lan: String,

    @b_2("offset")
    val offset: String?,

    @b_2("passbook_details")
    val passbookDetails: List<PlPassBookDetails>?
)
