package com.evdevio.walnut.app.apimodels

import ym.b_2

/**
 * Wrapper whose payload type T is fixed at each call site. isSuccessful comes from the "success"
 * key.
 */
data class AxioResponse<T>(
    @b_2("response")
    val response: T,

    @b_2("success")
    val isSuccessful: Boolean
)
