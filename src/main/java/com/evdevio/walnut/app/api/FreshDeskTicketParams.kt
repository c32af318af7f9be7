/*
 * Request body for the ticket POST, where source, priority and status default to 2 unless the
 * caller sets them.
 */
package com.evdevio.walnut.app.api

import androidx.annotation.Keep

@Keep
data class FreshDeskTicketParams(
    val name: String,
    val email: String?,
    val phone: String,
    val description: String,
    val subject: String,
    val source: Int? = 2,
    val priority: Int = 2,
    val status: Int = 2
)
