/*
 * Holds one shared SparseArray2 with size zero and empty key and value arrays, which
 * SparseArray2.insert copies from rather than changing.
 */
package app.collections

object EmptyArrays {

    val EMPTY = SparseArray2(0, longArrayOf(), arrayOf())

}
