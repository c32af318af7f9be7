package app.callbacks2

/** How a split divides an amount: equally, by amount or by share. */
enum class Event2 { EQUALLY, BY_AMOUNT, BY_SHARE }
