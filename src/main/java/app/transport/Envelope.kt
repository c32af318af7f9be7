package app.transport

/** What a [Dispatchable] dispatches. */
open class Envelope
