package app.storage

/** An entry of an [EntryStore]. */
open class Entry

/** What an [EntrySink] stores. */
open class Sink

/** A listener of a [ListenerRegistry]. */
interface Listener

/** The handler a [ListenerRegistry] finds for a listener. */
open class Handler2
