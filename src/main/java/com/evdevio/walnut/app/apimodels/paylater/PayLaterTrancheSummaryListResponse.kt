/*
 * Gson reads a list of tranche summaries into this type, together with an offset string.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheSummaryItem
import com.google.gson.annotations.SerializedName

/**
 * offset is nullable, so a response without that key still parses and leaves it null.
 */
data class PayLaterTrancheSummaryListResponse(
    @SerializedName("offset")
    val offset: String? = null,
    @SerializedName("tranches")
    val tranches: List<PayLaterTrancheSummaryItem>)
