package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * order is a String, so comparing it as text puts "10" before "2". documentsPoints may be null.
 */
data class PlPreOfferRequiredDocs(
    @b_2("order")
    val order: String,
    @b_2("title")
    val title: String,
    @b_2("subtitle")
    val subtitle: String?,
    @b_2("doc_points")
    val documentsPoints: ArrayList<String>? = null
)
