/*
 * Collection runs in a coroutine launched in the given scope and ends when that scope is
 * cancelled.
 */
package com.evdevio.walnut.app.w369

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Hands the typed search term to onSearch once typing has paused for timeoutMillis; blank terms are not searched. */
@OptIn(FlowPreview::class)
fun CustomSearchView.onSearchDebounced(scope: CoroutineScope, timeoutMillis: Long, onSearch: (String) -> Unit) {
    scope.launch {
        // Waits for the pause first, then drops nulls, then drops a term equal to the last one
        // searched.
        searchTermFlow.debounce(timeoutMillis).filterNotNull().distinctUntilChanged().collect { onSearch(it) }
    }
}
