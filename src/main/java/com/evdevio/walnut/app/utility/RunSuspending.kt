package com.evdevio.walnut.app.utility

import kotlinx.coroutines.withContext

/** Runs a suspending request on the io dispatcher and returns what it gives. */
suspend fun <T> runSuspending(request: suspend () -> T): T = withContext(AppDispatchers.io) { request() }
