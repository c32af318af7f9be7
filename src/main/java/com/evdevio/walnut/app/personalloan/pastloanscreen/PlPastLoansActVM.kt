/*
 * Loads personal-loan application details with their tranches and publishes only the past tranches
 * as screen state. The init block sets an empty state first, then collects the repository flow on
 * the IO dispatcher. Each emission passes through filterPastTranches, which replaces pastLoans in
 * the state. Any exception from the flow goes to handleException, and collection then stops.
 */
package com.evdevio.walnut.app.personalloan.pastloanscreen

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.base.BaseVM
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetailsAndTheirTranches
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheSummaryItem
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PlPastLoansActVM(application: Application, val repository: PersonalLoanRepository) :
    BaseVM<PlPastLoansState, PlPastLoansEffect, PlPastLoansEvent>(application) {

    private val TAG = "PlPastLoansActVM"

    init {
        // An initial state must exist before the first emission, because filterPastTranches builds
        // on currentState.copy.
        setState(PlPastLoansState())

        repository.getPlAppDetailsAndTranches(false)
            .flowOn(Dispatchers.IO)
            .onEach {
                filterPastTranches(it)
            }.catch {
                handleException(it, TAG)
            }.launchIn(viewModelScope)
    }

    /**
     * Sorts by order from highest to lowest, then keeps only non-null tranches whose status code
     * is 3. Kotlin puts null orders last when sorting in descending order.
     */
    private fun filterPastTranches(plAppDetailsAndTranches: PlAppDetailsAndTheirTranches) {
        // This stays null when there are no tranches at all. If tranches exist but none has status
        // 3, it becomes an empty list instead.
        var tranches: List<PlTrancheSummaryItem?>? = null
        if (plAppDetailsAndTranches.allTranches.isNotEmpty()) {
            // past loans are the tranches with status code 3
            tranches = plAppDetailsAndTranches.allTranches
                .sortedByDescending { it?.order }
                .filter { trancheSummaryItem ->
                    trancheSummaryItem != null
                            && getTrancheStatusCode(trancheSummaryItem.trancheStatus) == 3
                }
        }
        // Each emission fully replaces the previous pastLoans value.
        setState(currentState.copy(pastLoans = tranches))
    }
}
