package app.text

/** What a [LayoutFactory] lays out. */
open class LayoutRequest
