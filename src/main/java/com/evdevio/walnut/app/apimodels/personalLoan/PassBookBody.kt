package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * offset is nullable, while appID must always be given.
 */
data class PassBookBody(
    @field:b_2("app_id") val appID: String,
    @field:b_2("offset") val offset: String?
)
