package app.callbacks

/** What a [ResultCallback] is handed. */
open class ResultData
