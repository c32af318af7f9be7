/*
 * Gson maps a JSON object with document_id, document_name and integer order keys onto these
 * properties.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class GeneratedDocuments(
    @field:SerializedName("document_id") val documentId: String,
    @field:SerializedName("document_name") val documentName: String,
    @field:SerializedName("order") val order: Int
)
