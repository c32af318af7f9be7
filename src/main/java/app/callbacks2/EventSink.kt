/*
 * Declares a one-method interface whose onEvent receives an Event2 and returns nothing.
 */
package app.callbacks2

interface EventSink {
    fun onEvent(event: Event2)
}
