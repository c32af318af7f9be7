/*
 * Exception carrying an optional message, the original throwable, and a separate throwable that it
 * uses as its cause.
 */
package com.evdevio.walnut.app.utility

import androidx.annotation.Keep

@Keep
data class NetworkBoundResourceException(val errorMessage: String?, val originalThrowable: Throwable,
                                         val stackTraceException: Throwable)
    : java.lang.Exception(errorMessage, stackTraceException)
