/*
 * Maps a failure to an error code by walking its chain of causes, looking for an IOException.
 */
package com.evdevio.walnut.app.utility

import java.io.IOException

/**
 * The error an ErrorImageView shows for a failed load: 1 when the server could not be reached (no
 * internet), 2 for any other failure (and for none).
 */
fun Throwable?.toErrorCode(): Int {
    var cause = this
    while (cause != null) {
        if (cause is IOException) return 1
        // A NetworkBoundResourceException is followed through originalThrowable instead of cause.
        cause = if (cause is NetworkBoundResourceException) cause.originalThrowable else cause.cause
    }
    return 2
}
