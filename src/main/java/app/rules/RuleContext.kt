package app.rules

/** What a [RuleSet] decides on. */
open class RuleContext
