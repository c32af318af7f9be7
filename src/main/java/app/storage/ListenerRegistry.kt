/*
 * Declares listener bookkeeping: add, list as an untyped ArrayList, set a Handler2, find a
 * listener's Handler2, remove by name.
 */
package app.storage

import java.util.ArrayList

interface ListenerRegistry {
    fun addListener(listener: Listener)
    fun getListeners(): ArrayList<*>
    fun setHandler(handler: Handler2)
    fun findListener(listener: Listener): Handler2
    fun removeByName(name: String)
}
