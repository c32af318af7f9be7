/*
 * Wraps data with a success, loading or error status. Only Error carries a throwable, and it is
 * always a NetworkBoundResourceException.
 */
package com.evdevio.walnut.app.utility

import androidx.annotation.Keep

@Keep
sealed class Resource<out T>(val data: T? = null, val error: Throwable? = null) {

    class Success<out T> (data:T?) : Resource<T>(data)
    class Loading<out T> (data:T?) : Resource<T>(data)
    class Error<out T> (data:T?, throwable: NetworkBoundResourceException) : Resource<T>(data, throwable)
}
