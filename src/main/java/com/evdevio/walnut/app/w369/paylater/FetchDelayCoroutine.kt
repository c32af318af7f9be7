/*
 * Suspends for 3000 ms when shouldDelay is set, and returns at once otherwise.
 */
package com.evdevio.walnut.app.w369.paylater

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class FetchDelayCoroutine(private val shouldDelay: Boolean) {
    suspend operator fun invoke(collector: FlowCollector<*>) {
        if (shouldDelay) {
            delay(3000L)
        }
    }
}
