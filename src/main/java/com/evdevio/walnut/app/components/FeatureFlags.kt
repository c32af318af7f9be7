package com.evdevio.walnut.app.components

object FeatureFlags {
    /**
     * As a compile-time const, its value is inlined at each use, so changing it needs a rebuild.
     */
    const val SHOW_DERIVED_BALANCE = false
}
