/*
 * Declares a String payload accessor and a dispatch method taking an Envelope.
 */
package app.transport

interface Dispatchable {
    fun getPayload(): String
    fun dispatch(record: Envelope)
}
