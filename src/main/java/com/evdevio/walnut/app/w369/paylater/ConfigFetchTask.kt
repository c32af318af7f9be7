/*
 * Runs a config fetch request built with a null argument through runSuspending, suspending the
 * caller until it completes.
 */
package com.evdevio.walnut.app.w369.paylater

import com.evdevio.walnut.app.repository.ConfigFetchRequest
import com.evdevio.walnut.app.utility.runSuspending
import kotlinx.coroutines.CoroutineScope

class ConfigFetchTask {
    suspend operator fun invoke(scope: CoroutineScope) {
        runSuspending(ConfigFetchRequest(null))
    }
}
