/*
 * Reads the response that gives the registration URL, the closure URL and a success flag.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlRegistrationUrls(
    @field:SerializedName("pl_registration_url") val registrationURL: String,
    @field:SerializedName("pl_registration_closure_url") val closureUrl: String,
    @field:SerializedName("success") val isSuccessful: Boolean,
)
