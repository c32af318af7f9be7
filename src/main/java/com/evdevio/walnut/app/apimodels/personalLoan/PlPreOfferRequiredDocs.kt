/*
 * One required-document entry of the pre-offer configuration, read by Gson; order is text, so a
 * string sort places "10" before "2".
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlPreOfferRequiredDocs(
    @SerializedName("order")
    val order: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("subtitle")
    val subtitle: String?,
    @SerializedName("doc_points")
    val documentsPoints: ArrayList<String>? = null
)
