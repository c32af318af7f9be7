/*
 * Enumerates five default-type values for a SIM: SMS, VOICE, BOTH, NONE and NOT_APPLICABLE.
 */
package one.upswing.sdk.util

import androidx.annotation.Keep

@Keep
enum class SimDefaultType {
    SMS,
    VOICE,
    BOTH,
    NONE,
    NOT_APPLICABLE
}
