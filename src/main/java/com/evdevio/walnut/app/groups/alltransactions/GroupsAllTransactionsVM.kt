/*
 * Builds a group's expenses for the all-transactions screen, grouped by month with a total, and
 * rebuilds them whenever the search text changes. On creation it loads the group from the id in
 * the saved state and caches member names on the IO dispatcher. It then collects the search query
 * for the life of the view model, and each new query produces a full new state.
 */
package com.evdevio.walnut.app.groups.alltransactions

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.repository.CurrentUserProvider
import com.evdevio.walnut.app.utility.NumberFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.evdevio.walnut.app.base.BaseViewModel
import java.text.SimpleDateFormat
import java.util.Locale

class GroupsAllTransactionsVM(
    private val application: Application,
    savedStateHandle: SavedStateHandle,
    private val dbHelper: WalnutDatabase
) :
    BaseViewModel<GroupsAllTransactionsState, GroupsAllTransactionsEffect, GroupsAllTransactionsEvent>(
        application
    ) {

    private val logTag = GroupsAllTransactionsVM::class.java.simpleName
    private val numberFormat = NumberFormatUtils.getInstance(application)
    private val monthYearFormat = SimpleDateFormat("MMM yyyy", Locale.getDefault())
    private val dayFormat       = SimpleDateFormat("dd", Locale.getDefault())
    private val monthFormat     = SimpleDateFormat("MMM", Locale.getDefault())
    /**
     * Maps a member's number to the name stored in the group; it is filled once before the first
     * collection so that resolveName can use it.
     */
    private val nameByNumber    = mutableMapOf<String, String>()
    private val memberNames     = mutableMapOf<String, String>()
    /**
     * Current search text; the empty start value shows all expenses, and setting an equal value
     * causes no rebuild because StateFlow skips repeated values.
     */
    private val searchQuery     = MutableStateFlow("")
    private var loadJob: Job? = null

    init {
        val groupId = savedStateHandle.get<Long>("GroupId")
        // A missing id is looked up as -1; if no group comes back, no names are loaded and the
        // list is built from an empty list.
        val group = dbHelper.getGroup(groupId ?: -1L)
        setState(GroupsAllTransactionsState())
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (group != null) {
                // Waits for the member lookup on the IO dispatcher, so names are ready before the
                // first list is built.
                withContext(Dispatchers.IO) { loadGroupNames(group) }
            }
            loadTransactions(group)
        }
    }

    private fun loadGroupNames(group: Group) {
        for (member in group.getMembersWithoutSelf()) {
            // Members without a name are skipped, so resolveName falls back to the transaction
            // owner's own name or number.
            val memberName = member.name ?: continue
            nameByNumber[member.number] = memberName
        }
    }

    private suspend fun loadTransactions(group: Group?) {
        searchQuery.collect { query ->
            // The group's expenses (split transaction types 1, 7, 8, 12, 13), newest first, whose
            // place or payer contains the query, by month.
            val expenses = (if (group == null) emptyList() else dbHelper.getSplitTransactionsForGroup(group.uuid))
                .filter { it.type in EXPENSE_TYPES }
                .map { it to resolveName(it.owner?.number ?: "", it.owner?.name, it.owner?.number) }
                .filter { (txn, payer) ->
                    query.isEmpty() || (txn.placeName ?: txn.pos ?: "").contains(query, true) || payer.contains(query, true)
                }
                .sortedByDescending { it.first.txnDate }
            // LinkedHashMap keeps months in insertion order, and the list is already newest first,
            // so the newest month comes first; two expenses from one month and one from the month
            // before give two keys holding two rows and one row.
            val byMonth = LinkedHashMap<String, MutableList<GroupTransactionItem>>()
            for ((txn, payer) in expenses) {
                byMonth.getOrPut(monthYearFormat.format(txn.txnDate)) { ArrayList() }.add(
                    GroupTransactionItem(dayFormat.format(txn.txnDate), monthFormat.format(txn.txnDate),
                        txn.placeName ?: txn.pos ?: "", application.getString(R.string.group_txn_paid_by, payer),
                        numberFormat.format(txn.amount))
                )
            }
            // The total sums only the expenses that pass the search; noSearchResults is true only
            // when a non-empty query matches nothing, so a group with no expenses shows an empty
            // list instead.
            setState(state.copy(isLoading = false, transactions = byMonth,
                totalSpends = numberFormat.format(expenses.sumOf { it.first.amount }),
                noSearchResults = query.isNotEmpty() && expenses.isEmpty()))
        }
    }

    /**
     * Picks the payer label in this order: the localized "you" for the current user's number, then
     * the cached member name, then the given name, then the phone number, else an empty string.
     */
    private fun resolveName(number: String, name: String?, phoneNo: String?): String =
        when {
            number == CurrentUserProvider.getSelfNumber(application) -> application.getString(R.string.you)
            nameByNumber[number] != null -> nameByNumber[number]!!
            else -> name ?: phoneNo ?: ""
        }

    companion object {
        private val EXPENSE_TYPES = setOf(1, 7, 8, 12, 13)
    }

    fun onViewEvent(viewEvent: GroupsAllTransactionsEvent) {
        // A search change reaches the running collector, which rebuilds the list; Reload only
        // clears the loading flag and does not read the database again.
        when (viewEvent) {
            is GroupsAllTransactionsEvent.SearchChanged ->
                searchQuery.value = viewEvent.query
            is GroupsAllTransactionsEvent.Reload ->
                setState(state.copy(isLoading = false))
        }
    }
}
