/*
 * Request body for fetching personal loan registration URLs, with Gson field names mapping each
 * property to its JSON key.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * Only type is required; the other fields default to null, and Gson leaves null fields out unless
 * serializeNulls is enabled.
 */
data class PlRegistrationUrlRequest(
    @field:SerializedName("type") val type: String,
    @field:SerializedName("dayzero_backup_request_uuid") val dayZeroBackupRequestUuid: String? = null,
    @field:SerializedName("lat") val lat: Double? = null,
    @field:SerializedName("lon") val lon: Double? = null,
    @field:SerializedName("additional_user_data") val additionalUserData: String? = null,
)
