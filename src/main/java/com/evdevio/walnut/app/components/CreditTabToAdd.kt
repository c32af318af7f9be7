/*
 * Closed set of singleton markers naming which credit tab should be added.
 */
package com.evdevio.walnut.app.components

sealed class CreditTabToAdd {
    object PlPreOfferGeneratedState: CreditTabToAdd()
    object AmazonPayLater: CreditTabToAdd()
    object PlTrancheDisbursedState: CreditTabToAdd()
    object PlPostOfferGeneratedState: CreditTabToAdd()
    object PlTrancheClosed: CreditTabToAdd()
}
