/*
 * Drives the pay-later tranche details screen: it reads a tranche id from the saved state,
 * collects that tranche from PayLaterRepository and turns each emitted item into a
 * TrancheDetailsState through the mappers, the currency formatter and the comparators. Emissions
 * that carry data rebuild the state, while errors and empty results only set errorCode or
 * pageNotFound on the current state. User actions arrive through onViewEvent, which reloads, opens
 * a help web view or starts a document download, and answers the UI with one-off TrancheEvent
 * effects.
 */
package com.evdevio.walnut.app.w369.views.tranchedetails

import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem
import com.evdevio.walnut.app.repository.PayLaterRepository
import com.evdevio.walnut.app.standalone.registrationscreen.FetchAndLoadWebViewActivity
import com.evdevio.walnut.app.utility.Resource
import com.evdevio.walnut.app.w369.R
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.utility.downloadDocument
import com.evdevio.walnut.app.utility.toErrorCode
import com.evdevio.walnut.app.analytics.EventsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class AxPlTrancheDetailsVM constructor(
    application: Application,
    savedStateHandle: SavedStateHandle,
    private val preferences: SharedPreferences,
    private val payLaterRepository: PayLaterRepository,
    private val eventsManager: EventsManager,
    private val trancheDetailsMapper: TrancheDetailsMapper,
    private val trancheDataMapper: TrancheDataMapper,
    private val currencyFormatter: CurrencyFormatter,
    private val repaymentScheduleMapper: RepaymentScheduleMapper
) : BaseViewModel<TrancheDetailsState, TrancheEvent, TrancheAction>(application) {

    private val logTag = "AxPlTrancheDetailsVM"
    /**
     * Null when the screen is opened without the PAY_LATER_TRANCHE_ID argument; getRepaymentInfo
     * then skips the repository and sets errorCode 2.
     */
    private val trancheId = savedStateHandle.get<String>("PAY_LATER_TRANCHE_ID")
    private val application: Application = application

    init {
        val state = TrancheDetailsState()
        // The initial state must be set before getRepaymentInfo runs, because every branch there
        // builds on state.copy.
        setState(state)
        getRepaymentInfo()
    }

    /**
     * Called from init and again for each ReloadAction; each call launches a new collection of the
     * repository flow in viewModelScope.
     */
    fun getRepaymentInfo() {
        val id = trancheId
        if (id != null) {
            // flowOn(Dispatchers.IO) moves only the repository work to IO; onEach and catch run on
            // viewModelScope's dispatcher, where setState is called.
            payLaterRepository.getTrancheDetails(id)
                .flowOn(Dispatchers.IO)
                .onEach { resource ->
                    when (resource) {
                        is Resource.Error -> {
                            Log.e(logTag, resource.error?.message, resource.error)
                            // Only surface the error when there is no cached data to show
                            if (resource.data == null) {
                                // The copy keeps every content field from earlier emissions and
                                // only replaces the error code.
                                val newState = state.copy(errorCode = resource.error.toErrorCode())
                                setState(newState)
                            }
                        }

                        is Resource.Loading -> {
                            // Data carried by a Loading emission is rendered straight away instead
                            // of waiting for Success.
                            val currState = resource.data
                            if (currState != null) {
                                applyTrancheDetails(currState)
                            }
                        }

                        is Resource.Success -> {
                            val currState = resource.data
                            if (currState != null) {
                                applyTrancheDetails(currState)
                            } else {
                                // A Success without data is reported as pageNotFound rather than
                                // as an error code.
                                val newState = state.copy(pageNotFound = true)
                                setState(newState)
                            }
                        }
                    }
                }
                .catch {
                    // Because catch sits after onEach, it also receives exceptions thrown while
                    // mapping in applyTrancheDetails, not only repository failures; the flow then
                    // completes.
                    Log.e(logTag, it.message, it)
                    val newState = state.copy(errorCode = it.toErrorCode())
                    setState(newState)
                }
                .launchIn(viewModelScope)
        } else {
            val newState = state.copy(errorCode = 2)
            setState(newState)
        }
    }

    /**
     * Loading and Success emissions with data both pass through here, so the whole screen state
     * comes from one item.
     */
    private fun applyTrancheDetails(currState: PayLaterTrancheDetailsItem) {
        val merchantInfo = MerchantInfo(
            merchantLogoUrl = currState.merchantLogo,
            merchantName = currState.merchantName
        )

        val trancheSummary = trancheDetailsMapper.mapToState(currState)
        val repaymentSchedule = repaymentScheduleMapper.mapToState(currState.repaymentSchedule)

        val purchaseDetails = with(currState) {
            val purchaseAmount = currencyFormatter.formatter.format(purchaseAmount)

            // Each list is sorted by its own comparator before being flattened into name/value
            // pairs, so display order comes from the comparator, not the repository.
            val loanSummary = loanSummary.sortedWith(LoanSummaryComparator())
                .map { it.displayName to it.displayValue }

            val paidDuringPurchase = paidDuringPurchase.sortedWith(PaidDuringPurchaseComparator())
                .map { it.displayName to it.displayValue }

            val generatedDocuments = generatedDocuments.sortedWith(GeneratedDocumentsComparator())
                .map { Triple(it.documentId, it.documentName, it.documentUrl) }

            PurchaseDetails(
                purchaseAmount = purchaseAmount,
                loanSummary = loanSummary,
                paidDuringPurchase = paidDuringPurchase,
                generatedDocuments = generatedDocuments
            )
        }

        // The first four values are passed by position, so they depend on the parameter order of
        // TrancheDetailsState; errorCode 0 and pageNotFound false replace whatever an earlier
        // error or empty result had set.
        val state = state.copy(
            merchantInfo,
            trancheSummary,
            repaymentSchedule,
            purchaseDetails,
            errorCode = 0,
            pageNotFound = false
        )
        setState(state)
    }

    fun onViewEvent(viewEvent: TrancheAction) {
        when (viewEvent) {
            is TrancheAction.RetryAction -> {
                // Opens the help page in a web view
                val url = preferences.getString("Pref-w369-help-url", "https://help.example/paylater-faq") as String
                val intent = FetchAndLoadWebViewActivity.IntentFactory.createWebIntent(
                    application,
                    url,
                    "",
                    application.getString(R.string.app_name),
                    false,
                    false,
                    false
                )
                sendEffect(TrancheEvent.OpenIntentEvent(intent))
            }

            is TrancheAction.ReloadAction -> getRepaymentInfo()
            is TrancheAction.DocumentClickAction -> {
                val app = application
                // Network is checked first, so without a connection the URL is never inspected and
                // only the no-network message is shown.
                if (TextUtils2.isNetworkAvailable(app)) {
                    val documentUrl = viewEvent.documentUrl
                    val documentId = viewEvent.documentId
                    // A null or empty URL shows the generic error dialog without tracking or
                    // downloading.
                    if (documentUrl.isNullOrEmpty()) {
                        val message = app.getString(com.evdevio.walnut.app.personalloan.R.string.something_went_wrong_try_again_later)
                        sendEffect(TrancheEvent.ShowDialogEvent(message))
                    } else {
                        // Tracking happens before the download is handed off; each branch of this
                        // action ends with exactly one ShowDialogEvent.
                        eventsManager.track(AnalyticsEvent.DocumentDownloadEvent(documentId))
                        app.downloadDocument(documentUrl, documentId)
                        val message = app.getString(com.evdevio.walnut.app.personalloan.R.string.please_check_notifications_for_download_status)
                        sendEffect(TrancheEvent.ShowDialogEvent(message))
                    }
                } else {
                    val message = app.getString(com.evdevio.walnut.app.personalloan.R.string.no_network)
                    sendEffect(TrancheEvent.ShowDialogEvent(message))
                }
            }
        }
    }
}
