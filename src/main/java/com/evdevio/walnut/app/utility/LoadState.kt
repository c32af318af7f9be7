/*
 * A two-value state with no data or error attached.
 */
package com.evdevio.walnut.app.utility

/** Where a screen's data stands: still being read, or read and shown. */
enum class LoadState {
    Loading, Loaded
}
