package app.collections

/**
 * Only the first size slots of keys and values are read.
 */
class SparseArray2 (val size: Int, val keys: LongArray, val values: Array<Any?>) {


    /**
     * Binary search, so the first size keys must be in ascending order. Returns the slot index
     * when found; otherwise returns a negative number.
     */
    fun indexOfKey(key: Long): Int {
        var high = size - 1
        // empty array, or a single entry compared directly
        when (high) {
            -1 -> return -1
            0 -> return if (keys[0] == key) 0 else if (keys[0] > key) -2 else -1
        }
        var low = 0
        while (low <= high) {
            // ushr keeps mid non-negative even if low + high overflows Int.
            val mid = (low + high) ushr 1 // divide by 2
            val midVal = keys[mid]
            val cmp = midVal - key // neg, 0, pos
            if (cmp < 0) {
                low = mid + 1
            } else if (cmp > 0) {
                high = mid - 1
            } else {
                return mid // found
            }
        }
        // Encodes the insertion point as -(point + 1). With keys [10, 20] and key 15, low ends at
        // 1, so this returns -2.
        return -(low + 1) // not found
    }

    /**
     * Builds a new instance and leaves this one untouched. Entries whose value is null are dropped
     * along the way. For example, keys [1, 3, 5] with values [a, null, c], inserting 4 -> d, gives
     * [1, 4, 5] with [a, d, c].
     */
    fun insert(key: Long, value: Any?): SparseArray2 {
        // do not count null values
        val allo = values.count { it != null } +
            if ((0 until size).any { keys[it] == key && values[it] != null }) 0 else 1

        val newKeys = longArrayOf(*LongArray(allo))
        val newValues = arrayOfNulls<Any>(allo)
        // With no non-null values left, the result holds only the new entry.
        if (allo > 1) {

            var resultIdx = 0
            var idx = 0
            while (resultIdx < allo && idx < size) {
                val oldKey = keys[idx]
                val oldValue = values[idx]
                // Relies on keys being ascending: the first key not smaller marks where the new entry
                // belongs.
                if (oldKey >= key) {
                    // On this position the old key is at or after the key, which should be inserted
                    newKeys[resultIdx] = key
                    newValues[resultIdx] = value

                    resultIdx++
                    if (oldKey == key) idx++
                    break
                } else if (oldValue != null) {
                    // do only add entries, which are not null!
                    // This will also delete the entry since the null value is not transferred!
                    newKeys[resultIdx] = oldKey
                    newValues[resultIdx] = oldValue

                    resultIdx++
                }
                idx++
            }
            // The break leaves idx below size, so reaching size means the new key is the largest
            // and goes in the last slot.
            if (idx == size) {
                // no larger key found. insert new item to end
                newKeys[allo - 1] = key
                newValues[allo - 1] = value
            } else {
                // new item inserted. copy rest of original
                while (resultIdx < allo) {
                    val oldKey = keys[idx]
                    val oldValue = values[idx]
                    if (oldValue != null) {
                        newKeys[resultIdx] = oldKey
                        newValues[resultIdx] = oldValue

                        resultIdx++
                    }
                    idx++
                }
            }
        } else {
            newKeys[0] = key
            newValues[0] = value
        }
        return SparseArray2(allo, newKeys, newValues)
    }

}
