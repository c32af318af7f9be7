/*
 * Pairs a payment gateway name with the list of checkout flow steps for it.
 */
package com.evdevio.walnut.app.components.w369

data class W369CheckoutFlowItem(
    val paymentGateway: String,
    val checkoutFlowSteps: List<W369CheckoutFlowSteps>,
) {}
