/*
 * Loads the EMI repayment schedule for one tranche and holds it as screen state. The application
 * id and tranche id are read from the SavedStateHandle in init. An empty state is set, and then
 * the repository flow is collected on the IO dispatcher. Each emission copies emiDetailsList into
 * state, and exceptions go to handleException. A helper can also build a map of EMI status
 * configurations keyed by status.
 */
package com.evdevio.walnut.app.personalloan.repaymentschedulescreen

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.base.BaseVM
import com.evdevio.walnut.app.apimodels.personalLoan.PlConfigEmiStatus
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.NumberFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PlRepaymentScheduleActVM(private val app: Application, savedStateHandle: SavedStateHandle, private val repository: PersonalLoanRepository) :
    BaseVM< PlRepaymentScheduleState , PlRepaymentScheduleEffect , Any >
        (app) {

    private val TAG = "PlRepaymentScheduleActVM"
    private val utility by lazy { NumberFormatUtils.getInstance(app) }

    init {
        // A missing key becomes an empty string rather than null, and that value is passed to the
        // repository as is.
        val applicationId = savedStateHandle.get<String>("PL_APP_ID") ?: ""
        val trancheId = savedStateHandle.get<String>("PL_TRANCHE_ID") ?: ""

        setState(PlRepaymentScheduleState())
        repository.trancheDetails(false, false, trancheId, applicationId)
            .flowOn(Dispatchers.IO)
            .onEach {
                setState(currentState.copy(emiList = it.emiDetailsList))
            }.catch {
                handleException(it, TAG)
            }.launchIn(viewModelScope)
    }

    /**
     * Builds the map in the order of the repository list. If a status appears twice, the later
     * entry wins but keeps the first entry's position, because that is how LinkedHashMap behaves.
     */
    private suspend fun loadEmiStatusMap(): Map<String, PlConfigEmiStatus> {
        val repository = repository
        val emiStatusMap = LinkedHashMap<String, PlConfigEmiStatus>()
        val list: List<PlConfigEmiStatus> = repository.getEmiStatusList()
        for (emiStatus in list) {
            emiStatusMap[emiStatus.emiStatus] = emiStatus
        }
        return emiStatusMap
    }
}
