/*
 * Declares a boolean get-and-set contract, plus two marker interfaces that have no members.
 */
package app.flags

/** A boolean flag that can be read and set. */
interface Flag {
    fun getFlag(): Boolean
    fun setFlag(value: Boolean)
}

/** Something that lasts for a duration. */
interface Timed

/** Something that can be checked. */
interface Validatable
