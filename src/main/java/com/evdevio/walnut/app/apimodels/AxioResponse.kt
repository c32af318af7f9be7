/*
 * Generic wrapper that pairs a payload of type T with the JSON success flag.
 */
package com.evdevio.walnut.app.apimodels

import com.google.gson.annotations.SerializedName

data class AxioResponse<T>(
    @SerializedName("response")
    val response: T,

    @SerializedName("success")
    val isSuccessful: Boolean
)
