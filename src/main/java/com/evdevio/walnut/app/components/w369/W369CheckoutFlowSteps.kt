/*
 * Holds one checkout step: its number, its name and its dark and light logos.
 */
package com.evdevio.walnut.app.components.w369

data class W369CheckoutFlowSteps(
    val stepNumber: Long,
    val stepName: String,
    val logoDark: String,
    val logoLight: String
)
