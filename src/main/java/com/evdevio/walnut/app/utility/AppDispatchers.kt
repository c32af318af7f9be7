/*
 * Both fields point at the standard kotlinx dispatchers.
 */
package com.evdevio.walnut.app.utility

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the other versions run their work on: [io] for disk and network, [background]
 * for computation.
 */
object AppDispatchers {
    @JvmField
    val io: CoroutineDispatcher = Dispatchers.IO

    @JvmField
    val background: CoroutineDispatcher = Dispatchers.Default
}
