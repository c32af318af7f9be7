/*
 * Pairs a merchant id with its light-theme and dark-theme logo strings.
 */
package com.evdevio.walnut.app.components.w369

data class W369TopMerchantIcons(
    val merchantId: String,
    var logoLight: String,
    var logoDark: String,
)
