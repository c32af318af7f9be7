/*
 * Gson model wrapping one document link read from key download_link.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlDocumentDownloadLink(
    @SerializedName("download_link")
    val documentLink: String
)
