/*
 * Suspends until the Amazon repository reachable through the given view model finishes fetching
 * its config.
 */
package com.evdevio.walnut.app.w369.paylater

import kotlinx.coroutines.CoroutineScope

class AmazonConfigFetcher(private val vm: PayLaterFragVM) {
    suspend operator fun invoke(scope: CoroutineScope) {
        vm.amazonRepository.fetchConfig()
    }
}
