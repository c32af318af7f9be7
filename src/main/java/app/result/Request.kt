package app.result

/** What a [Transformer] transforms. */
open class Request
