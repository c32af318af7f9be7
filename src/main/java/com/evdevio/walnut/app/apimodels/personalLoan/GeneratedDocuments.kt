package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * order is an Int here, unlike the Long order on tranche summaries.
 */
data class GeneratedDocuments(
    @field:b_2("document_id") val documentId: String,
    @field:b_2("document_name") val documentName: String,
    @field:b_2("order") val order: Int
)
