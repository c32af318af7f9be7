/*
 * Declares a kept callback interface receiving submitted PCI data as a String.
 */
package one.upswing.sdk.util

import androidx.annotation.Keep

@Keep
interface PciListener {
    fun onPciSubmitted(pciData: String)
}
