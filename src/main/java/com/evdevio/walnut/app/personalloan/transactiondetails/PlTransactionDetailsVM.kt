package com.evdevio.walnut.app.personalloan.transactiondetails

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.NumberFormatUtils
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.base.BaseViewModel
import app.base2.BaseWidget
import app.base2.TransactionDetailsState
import java.text.NumberFormat

class PlTransactionDetailsVM(
    private val application: Application,
    savedStateHandle: SavedStateHandle,
    private val personalLoanRepository: PersonalLoanRepository
) : BaseViewModel<TransactionDetailsState, BaseWidget, Any>(application) {

    /**
     * Null when the extra is absent under this exact key.
     */
    private val passBookDetails = savedStateHandle
        .get<PlPassBookDetails>("PL_PASSBOOK_ITEM_EXTRA")
    private val numberFormat: NumberFormat = NumberFormatUtils.getNumberFormat(application)

    /**
     * An empty state is set before the load starts; the load runs on viewModelScope and is
     * cancelled when the view model is cleared.
     */
    init {
        setState(TransactionDetailsState())

        viewModelScope.launch {
           loadTransactionDetails()
        }
    }
}
