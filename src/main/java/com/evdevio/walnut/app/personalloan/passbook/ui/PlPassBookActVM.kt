/*
 * Backs the personal loan passbook screen. At construction it sets a default PassbookState and
 * launches loadPassbookDetails in viewModelScope. It exposes paged passbook rows read through
 * PassbookPagingSource, and turns a row tap into a Navigate effect carrying an Intent for the
 * transaction details screen. State and effects go out through the BaseViewModel setters for the
 * activity to render.
 */
package com.evdevio.walnut.app.personalloan.passbook.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails
import com.evdevio.walnut.app.personalloan.transactiondetails.PlTransactionDetailsActivity
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.personalloan.PlPrefs
import com.evdevio.walnut.app.repository.PassbookPagingSource

@HiltViewModel
class PlPassBookActVM @Inject constructor(
    private val application: Application,
    val dataStore: PlPrefs,
    val personalLoanRepository: PersonalLoanRepository
) : BaseViewModel<PassbookState, PassbookEffect, PassbookEvent>(application) {

    init {
        // The default state is set synchronously, before the load coroutine is launched.
        setState(PassbookState())
        viewModelScope.launch {
            loadPassbookDetails()
        }
    }

    /**
     * Each call builds a new Pager with pages of 10 rows and no placeholders, so the list holds
     * only loaded items. cachedIn keeps loaded pages for the life of viewModelScope.
     */
    fun loadRecords(): Flow<PagingData<PlPassBookDetails>> =
        Pager(PagingConfig(pageSize = 10, enablePlaceholders = false)) {
            PassbookPagingSource(personalLoanRepository)
        }.flow.cachedIn(viewModelScope).flowOn(Dispatchers.IO)

    fun handleEvent(event: PassbookEvent) {
        when (event) {
            is PassbookEvent.OpenDetails -> {
                val intent = Intent(application, PlTransactionDetailsActivity::class.java)
                // The item travels under this key, so the receiving screen has to read the same
                // key.
                intent.putExtra("PL_PASSBOOK_ITEM_EXTRA", event.passbookDetails)
                // The view model does not start the activity itself; the effect is handed to the
                // view, which launches it.
                setEffect(PassbookEffect.Navigate(intent))
            }
        }
    }

}
