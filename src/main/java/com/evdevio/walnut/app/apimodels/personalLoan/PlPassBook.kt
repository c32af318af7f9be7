/*
 * Gson model of one passbook response: a lan, an optional offset and an optional list of entry
 * details.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails
import com.google.gson.annotations.SerializedName

data class PlPassBook(
    @SerializedName("lan")
    val lan: String,

    @SerializedName("offset")
    val offset: String?,

    @SerializedName("passbook_details")
    val passbookDetails: List<PlPassBookDetails>?
)
