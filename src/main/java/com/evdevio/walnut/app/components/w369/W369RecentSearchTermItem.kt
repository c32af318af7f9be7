/*
 * Wraps one recent search term string in a data class compared by value.
 */
package com.evdevio.walnut.app.components.w369

data class W369RecentSearchTermItem(
    val searchTerm: String
)
