/*
 * Stores one process-wide Boolean flag; getFlag throws IllegalStateException until setFlag has
 * run.
 */
package app.flags

object FlagHolder : Flag {

    @JvmField
    var cachedFlag: Boolean? = null

    override fun getFlag(): Boolean {
        return checkNotNull(cachedFlag)
    }

    override fun setFlag(value: Boolean) {
        cachedFlag = value
    }
}
