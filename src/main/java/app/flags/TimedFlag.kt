/*
 * Declares an interface extending Timed that adds a setter for a Long duration.
 */
package app.flags

interface TimedFlag : Timed {
    fun setDuration(duration: Long)
}
