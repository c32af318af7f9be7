package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Only type is required; the other four fields default to null when omitted.
 */
data class PlRegistrationUrlRequest(
    @field:b_2("type") val type: String,
    @field:b_2("dayzero_backup_request_uuid") val dayZeroBackupRequestUuid: String? = null,
    @field:b_2("lat") val lat: Double? = null,
    @field:b_2("lon") val lon: Double? = null,
    @field:b_2("additional_user_data") val additionalUserData: String? = null,
)
