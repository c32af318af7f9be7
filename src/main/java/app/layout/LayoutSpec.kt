package app.layout

/** The layout parameters a [LayoutProvider] gives. */
open class LayoutSpec
