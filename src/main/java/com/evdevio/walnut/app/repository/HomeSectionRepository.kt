/*
 * Runs the load cycle shared by the home sections. bind must come first, because load does nothing
 * without a scope; clear ends the cycle by cancelling the job and dropping the scope and the
 * callback. Each load cancels the previous job, so at most one runs at a time and an older, slower
 * result never overwrites a newer one.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A card section of the PFM home (home cards, offers, statements, cards, prompts): it loads its
 * state off the main thread when bound and on each of its events, and hands the state to the view
 * model that bound it. The sections ask nothing of the screen, so no effect is ever sent.
 */
abstract class HomeSectionRepository<State, Event>(context: Context) {
    protected val context: Context = context.applicationContext
    private var scope: CoroutineScope? = null
    private var onState: ((State) -> Unit)? = null
    private var job: Job? = null

    fun bind(scope: CoroutineScope, onState: (State) -> Unit, @Suppress("UNUSED_PARAMETER") onEffect: (Nothing) -> Unit) {
        this.scope = scope
        this.onState = onState
        load()
    }

    fun clear() {
        job?.cancel()
        scope = null
        onState = null
    }

    /** Every event of a section asks for its state again. */
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: Event) = load()

    protected abstract suspend fun loadState(): State

    private fun load() {
        val scope = scope ?: return
        job?.cancel()
        job = scope.launch {
            val state = withContext(Dispatchers.IO) { loadState() }
            // The state is delivered in the bound scope's context, not on IO. If clear has already
            // dropped the callback, the safe call skips the delivery.
            onState?.invoke(state)
        }
    }
}
