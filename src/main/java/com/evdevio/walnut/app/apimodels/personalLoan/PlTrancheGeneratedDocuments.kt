/*
 * Gson model of one generated tranche document. SerializedName maps the snake_case JSON keys to
 * properties, and only the download URL may be null.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlTrancheGeneratedDocuments(
    @SerializedName("document_id") val documentId: String,
    @SerializedName("document_name") val documentName: String,
    @SerializedName("order") val order: Int,
    @SerializedName("document_url") val documentDownloadUrl: String?
)
