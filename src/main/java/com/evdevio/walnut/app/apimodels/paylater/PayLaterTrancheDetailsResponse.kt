/*
 * Gson wraps the tranche_details JSON array in this type as a list of tranche items.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem
import com.google.gson.annotations.SerializedName

/**
 * The element type comes from the database package, so parsed items need no conversion.
 */
data class PayLaterTrancheDetailsResponse(
    @SerializedName("tranche_details")
    val trancheDetails: List<PayLaterTrancheDetailsItem>)
