package com.evdevio.walnut.app.apimodels.paylater

import ym.b_2

/**
 * documentUrl is the only nullable field, so a document can exist without a link to open.
 */
data class PayLaterGeneratedDocuments (
    @b_2("document_id")
    val documentId: String,
    @b_2("document_url")
    val documentUrl: String?,
    @b_2("document_name")
    val documentName: String,
    @b_2("order")
    val order: Long
)
