/*
 * Carries the server, mobile number and expiry claims of a JWT body, mapped from their JSON keys.
 */
package com.evdevio.walnut.app.components

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AuthJWTTokenBody (
    @SerializedName("server") val server : String,
    @SerializedName("mobile_number") val mobileNumber : String,
    @SerializedName("exp") val expiry : Long
)
