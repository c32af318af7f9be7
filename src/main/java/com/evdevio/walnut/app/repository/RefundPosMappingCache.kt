/*
 * Holds a shared lock object for writers, plus an empty-list factory, for the refund pos mappings.
 */
package com.evdevio.walnut.app.repository

/** The refund pos mappings kept under "Pref-RefundPosMappingJson"; writers hold [lock]. */
object RefundPosMappingCache {
    val lock = Any()

    /** The list to start from while none is stored: a new, empty one each time. */
    val defaultList: ArrayList<RefundPosMapping>
        get() = ArrayList()
}
