/*
 * Maps the API checkout-flow model to the app's checkout item. The payment gateway is copied as
 * is, and each API step becomes a step object in the same order.
 */
package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369CheckoutFlow
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369CheckoutFlowSteps

fun ApiW369MWalnut369CheckoutFlow.toCheckoutFlowItem(): W369CheckoutFlowItem {
    return W369CheckoutFlowItem(
        paymentGateway = this.paymentGateway,
        checkoutFlowSteps = this.steps.toCheckoutFlowSteps()
    )
}

/**
 * Builds a new list in source order. An empty input gives an empty list, and duplicate steps are
 * kept as separate entries.
 */
fun List<ApiW369MWalnut369CheckoutFlowSteps>.toCheckoutFlowSteps(): List<W369CheckoutFlowSteps> {
    val checkoutFlowSteps = arrayListOf<W369CheckoutFlowSteps>()
    this.forEach {
        // stepNumber is converted with toLong(). The name and both logo fields are copied
        // unchanged.
        val checkoutFlowItem = W369CheckoutFlowSteps(
            stepNumber = it.stepNumber.toLong(),
            stepName = it.stepName,
            logoDark = it.logoDark,
            logoLight = it.logoLight,
        )
        checkoutFlowSteps.add(checkoutFlowItem)
    }
    return checkoutFlowSteps
}
