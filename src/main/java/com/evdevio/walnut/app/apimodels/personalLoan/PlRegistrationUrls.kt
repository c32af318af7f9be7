package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * All three fields are non-null with no defaults, so each must be supplied.
 */
data class PlRegistrationUrls(
    @field:b_2("pl_registration_url") val registrationURL: String,
    @field:b_2("pl_registration_closure_url") val closureUrl: String,
    @field:b_2("success") val isSuccessful: Boolean,
)
