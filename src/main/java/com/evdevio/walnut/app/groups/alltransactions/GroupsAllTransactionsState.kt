/*
 * Holds the state of the all-transactions screen, its row model and the events the screen sends;
 * isLoading starts true, so a fresh state shows loading until data arrives.
 */
package com.evdevio.walnut.app.groups.alltransactions

/**
 * The group's transactions by month ("MMM yyyy" -> rows, newest first), the total of the rows
 * shown, and whether a search matched nothing.
 */
data class GroupsAllTransactionsState(
    val isLoading: Boolean = true,
    val noSearchResults: Boolean = false,
    val transactions: Map<String, List<GroupTransactionItem>> = emptyMap(),
    val totalSpends: String = ""
)

/** One transaction row: day and month of the date, what it was, who paid it, the amount. */
data class GroupTransactionItem(
    val day: String,
    val month: String,
    val title: String,
    val paidBy: String,
    val amount: String
)

/** The all-transactions screen sends no effects. */
sealed class GroupsAllTransactionsEffect

/**
 * SearchChanged carries the whole query text each time, and Reload asks for the list again.
 */
sealed class GroupsAllTransactionsEvent {
    class SearchChanged(val query: String) : GroupsAllTransactionsEvent()
    object Reload : GroupsAllTransactionsEvent()
}
