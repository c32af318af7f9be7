/*
 * Declares key-based entry storage: list by key, save, check presence, and delete reporting a
 * Boolean.
 */
package app.storage

import java.util.ArrayList

interface EntryStore {
    fun listEntries(key: String): ArrayList<*>
    fun saveEntry(entry: Entry)
    fun containsKey(key: String): Boolean
    fun deleteKey(key: String): Boolean
}
