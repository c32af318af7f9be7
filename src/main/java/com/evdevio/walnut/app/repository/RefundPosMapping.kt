/*
 * Holds one refundTxnPos/debitTxnPos pairing with a days window and a restrictAccounts flag,
 * serialized by Gson under the given field names. The defaults apply only through the primary
 * constructor.
 */
package com.evdevio.walnut.app.repository

import androidx.annotation.Keep
import com.evdevio.walnut.app.apimodels.ApiPfmMRefundPosMapping
import com.google.gson.annotations.SerializedName

@Keep
data class RefundPosMapping (

    @SerializedName("mappingId") var mappingId : Long = 0,
    @SerializedName("refundTxnPos") var refundTxnPos : String,
    @SerializedName("debitTxnPos") var debitTxnPos : String,
    @SerializedName("days") var days : Long = 20,
    @SerializedName("restrictAccounts") var restrictAccounts: Boolean = true

) {
    /**
     * Builds the mapping from the API model, widening mappingId and days to Long and copying the
     * other fields as they are.
     */
    constructor(serverPosMapping: ApiPfmMRefundPosMapping): this(
            serverPosMapping.mappingId.toLong(),
            serverPosMapping.refundTxnPos,
            serverPosMapping.debitTxnPos,
            serverPosMapping.days.toLong(),
            serverPosMapping.restrictAccounts)
}
