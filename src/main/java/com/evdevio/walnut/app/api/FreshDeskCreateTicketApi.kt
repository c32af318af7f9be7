/*
 * Retrofit service that POSTs FreshDeskTicketParams to /api/v2/tickets and passes the caller's
 * Authorization string through unchanged.
 */
package com.evdevio.walnut.app.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface FreshDeskCreateTicketApi {

    /**
     * Response<Unit> exposes the HTTP status to callers without parsing any body.
     */
    @POST("/api/v2/tickets")
    suspend fun getFreshDeskCreateTicketApi(
        @Header("Authorization") authorisation: String,
        @Body params: FreshDeskTicketParams,
    ): Response<Unit>
}
