/*
 * Describes one SIM as a data class with value equality: index, slot, subscription id, carrier,
 * default type, display name and country code.
 */
package one.upswing.sdk.util

import androidx.annotation.Keep

@Keep
data class SimCardDetail(
    val simIndex: Int,
    val simSlotNumber: Int,
    val simSubscriptionId: Int,
    val simCarrierName: String,
    val simDefaultType: SimDefaultType,
    val simDisplayName: String,
    val countryIso: String
)
