/*
 * Gson model of one generated document, with its id, name and sort order plus a URL that may be
 * null.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.google.gson.annotations.SerializedName

data class PayLaterGeneratedDocuments (
    @SerializedName("document_id")
    val documentId: String,
    @SerializedName("document_url")
    val documentUrl: String?,
    @SerializedName("document_name")
    val documentName: String,
    @SerializedName("order")
    val order: Long
)
