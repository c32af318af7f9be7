/*
 * Holds one process-wide PciListener that stays null until initialize sets it; each later call
 * replaces it.
 */
package one.upswing.sdk.util

import androidx.annotation.Keep

@Keep
object CustomerHandler {
    var pciListener: PciListener? = null

    fun initialize(pciListener: PciListener) {
        CustomerHandler.pciListener = pciListener
    }
}
