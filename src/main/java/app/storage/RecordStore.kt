/*
 * Declares saving a Record and reading a key's timestamp as a nullable Long.
 */
package app.storage

interface RecordStore {
    fun getTimestamp(key: String): Long?
    fun setRecord(record: Record)
}
