/*
 * Declares storing a Sink and loading an untyped ArrayList by name.
 */
package app.storage

import java.util.ArrayList

interface EntrySink {
    fun store(sink: Sink)
    fun loadByName(name: String): ArrayList<*>
}
