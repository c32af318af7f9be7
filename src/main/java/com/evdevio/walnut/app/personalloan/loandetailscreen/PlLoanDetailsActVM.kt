/*
 * Drives the personal loan details screen: it reads an application id, a tranche id and a
 * past-loan flag from the saved state, loads loan data through PersonalLoanRepository, and turns
 * it into display strings in PlLoanDetailsState. Two flows run side by side in viewModelScope, one
 * for the tranche details and one for the loan status. Each writes by copying currentState, so the
 * fields the other flow set are kept whichever emits first. The screen sends
 * PlLoanDetailsViewEvent values to handleViewEvent, which updates state or sends one-off
 * PlLoanDetailsEffect values such as messages, navigation and intents to open.
 */
package com.evdevio.walnut.app.personalloan.loandetailscreen

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.personalloan.R
import com.evdevio.walnut.app.personalloan.pastloanscreen.PlPastLoansActivity
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.standalone.registrationscreen.FetchAndLoadWebViewActivity
import com.evdevio.walnut.app.utility.NumberFormatUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.utility.downloadDocument
import com.evdevio.walnut.app.utility.formatDateMillis
import com.evdevio.walnut.app.utility.toErrorCode
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.analytics.AnalyticsEvent

/**
 * Hilt injects the saved state handle and the repository; SharedPreferences supplies the web URLs
 * for help and EMI payment.
 */
@HiltViewModel
class PlLoanDetailsActVM @Inject constructor(
    private val application: Application,
    savedState: SavedStateHandle,
    private val personalLoanRepository: PersonalLoanRepository,
    private val preferences: SharedPreferences,
    private val eventsManager: EventsManager
) : BaseViewModel<PlLoanDetailsState, PlLoanDetailsEffect, PlLoanDetailsViewEvent>(application) {

    private val TAG = "PlLoanDetailsActVM"
    /**
     * Stays 0 until an activity result with request code 4810 arrives, then holds
     * Activity.RESULT_OK; both NavigateBack paths pass it back to the caller.
     */
    private var pendingRequestCode: Int = 0

    /**
     * Used for breakup amounts, outstanding principal, insured amount and the loan status amounts;
     * the spaced variant below is used for total principal, EMI and disbursed amount.
     */
    private val currencyFormat by lazy {
        NumberFormatUtils.currencyFormat(application)
    }
    private val currencyWithSpaceFormat by lazy {
        NumberFormatUtils.currencyWithSpaceFormat(application)
    }

    // Extract arguments from SavedStateHandle
    private val isForPastLoan: Boolean =
        savedState.get("isForPastLoan") ?: false
    /**
     * Missing arguments fall back to an empty id or false, so the repository is still called with
     * those values rather than the screen failing here.
     */
    private val appId: String =
        savedState.get("PL_APP_ID") ?: ""
    private val trancheId: String =
        savedState.get("PL_TRANCHE_ID") ?: ""

    /**
     * The first state must exist before loadLoanDetails runs, because both flows build their
     * updates from currentState.copy.
     */
    init {
        // Set initial state
        updateState(PlLoanDetailsState(isForPastLoan = isForPastLoan))
        loadLoanDetails()
    }

    /**
     * Starts both collections and returns at once; no job is kept, so each call adds new
     * collectors in viewModelScope.
     */
    private fun loadLoanDetails() {
        // Load tranche details
        personalLoanRepository.trancheDetails(
            isForPastLoan,
            !isForPastLoan,
            trancheId,
            appId
        )
            .flowOn(Dispatchers.IO)
            .onEach { loanDetails ->
                val totalPrincipleStr = currencyWithSpaceFormat.format(loanDetails.totalPrinciple)
                val emiAmount = currencyWithSpaceFormat.format(loanDetails.loanEmi)

                val interestRatePercentage = "${loanDetails.interestRate}"
                val bankAccountNumber = loanDetails.lan
                val disbursedAmount = currencyWithSpaceFormat.format(loanDetails.disbursedAmount)
                val tenure = "${loanDetails.tenure}"

                // A null breakup list gives an empty list; otherwise items are ordered by
                // DisbursedAmountBreakupComparator before their amounts are formatted.
                val disbursementBreakups = loanDetails.disbursedAmountBreakupList?.sortedWith(
                    DisbursedAmountBreakupComparator()
                )?.map {
                    DisbursedAmountBreakupItem(it.title, currencyFormat.format(it.amount))
                } ?: emptyList()

                // Documents are sorted by GeneratedDocumentComparator and keep their id, name and
                // download URL; the URL may be null or empty, and DownloadDocument handles that
                // case.
                val generatedDocuments =
                    loanDetails.generatedDocuments?.sortedWith(GeneratedDocumentComparator())
                        ?.map {
                            GeneratedDocumentItem(
                                it.documentId,
                                it.documentName,
                                it.documentDownloadUrl
                            )
                        } ?: emptyList()
                // A missing disbursal date shows as an empty string, while the nullable closure
                // and insurance fields further down stay null.
                val disbursalDate =
                    loanDetails.disbursalDate?.let { formatDateMillis(it) } ?: ""
                val repaymentStartDate = formatDateMillis(loanDetails.repaymentDuration.startDate)
                val repaymentEndDate = formatDateMillis(loanDetails.repaymentDuration.endDate)
                // The document and insurance flags come from the raw response, so an empty
                // document list shows as unavailable even though the list itself is non-null.
                val isDocumentsAvailable = !loanDetails.generatedDocuments.isNullOrEmpty()
                val isInsuranceDetailsAvailable = loanDetails.insuranceDetails != null

                // When insuranceDetails is null, the policy number, expiry date and insured amount
                // all stay null together.
                val policyNumber: String? =
                    loanDetails.insuranceDetails?.policyNumber
                val insuredExpiryDate: String? =
                    loanDetails.insuranceDetails?.let { formatDateMillis(it.validity) }
                val insuredAmount: String? =
                    loanDetails.insuranceDetails?.let { currencyFormat.format(it.insuredAmount) }
                val closureDate: String? = loanDetails.closureDate?.let { formatDateMillis(it) }

                val emiPaidCount = loanDetails.emiPaidCount
                val totalEmiCount = loanDetails.totalEmiCount
                // Remaining EMIs are the total count minus the paid count; for example 12 total
                // and 5 paid gives 7.
                val emiRemainingCount = loanDetails.totalEmiCount - loanDetails.emiPaidCount
                // The copy below also clears isLoading and isError, so a later successful emission
                // replaces an error shown earlier.
                val principalOutstanding = currencyFormat.format(loanDetails.principalOutstanding)

                updateState(
                    currentState.copy(
                        lan = bankAccountNumber,
                        emiAmount = emiAmount,
                        totalPrinciple = totalPrincipleStr,
                        interestRate = interestRatePercentage,
                        tenure = tenure,
                        emiPaidCount = emiPaidCount,
                        totalEmiCount = totalEmiCount,
                        emiRemainingCount = emiRemainingCount,
                        principalOutstanding = principalOutstanding,
                        disbursedAmount = disbursedAmount,
                        disbursalDate = disbursalDate,
                        repaymentStartDate = repaymentStartDate,
                        repaymentEndDate = repaymentEndDate,
                        loanClosureDate = closureDate,
                        policyNumber = policyNumber,
                        insuredExpiryDate = insuredExpiryDate,
                        insuredAmount = insuredAmount,
                        isDocumentsAvailable = isDocumentsAvailable,
                        isInsuranceDetailsAvailable = isInsuranceDetailsAvailable,
                        disbursementBreakups = disbursementBreakups,
                        generatedDocuments = generatedDocuments,
                        isLoading = false,
                        isError = false
                    )
                )
            }
            .catch { e ->
                updateState(
                    currentState.copy(
                        isLoading = false,
                        isError = true,
                        errorCodeOrMessage = e.toErrorCode()
                    )
                )
            }
            .launchIn(viewModelScope)

        // Load loan status
        personalLoanRepository.loanStatus(false)
            .flowOn(Dispatchers.IO)
            .onEach { loanDetail ->
                val extensionAmount =
                    currencyFormat.format(loanDetail.accountDetails.fullPreCloseAmount.toDouble())
                // Both status amounts are converted to Double before formatting; for example a
                // fullPreCloseAmount of 15000 becomes the currency string for 15000.0 in
                // extensionAmount.
                val accruedCharges =
                    currencyFormat.format(loanDetail.accountDetails.totalDues.toDouble())
                // preClose holds the formatted sanctionedAmount and is not written to
                // disbursedAmount or to any pre-close field.
                val preClose: String =
                    loanDetail.sanctionedAmount.let { totalAmount ->
                        currencyFormat.format(totalAmount)
                    }

                // Only the tranche details load writes disbursedAmount. This copy also resets
                // isLoading, and keeps isError and errorCodeOrMessage.
                updateState(
                    currentState.copy(
                        extensionAmount = extensionAmount,
                        accruedCharges = accruedCharges,
                        disbursedAmount = currentState.disbursedAmount,
                        isLoading = false
                    )
                )
            }
            .catch { e ->
                updateState(
                    currentState.copy(
                        isStatusError = true,
                        statusError = e.toErrorCode()
                    )
                )
            }
            .launchIn(viewModelScope)
    }

    /**
     * Every branch either changes state or sends an effect; the screen applies them and does not
     * act on the events itself.
     */
    fun handleViewEvent(viewEvent: PlLoanDetailsViewEvent) {
        when (viewEvent) {
            is PlLoanDetailsViewEvent.ToggleBalanceVisibility -> {
                // Flips only the flag, leaving the formatted amounts in state unchanged, and the
                // new state is written to the log.
                updateState(
                    currentState.copy(
                        isAmountHidden = !currentState.isAmountHidden
                    )
                )
                Log.e(TAG, currentState.toString())
            }

            is PlLoanDetailsViewEvent.DownloadDocument -> {
                // The analytics event is logged only when a network is available, before either
                // download path starts.
                if (TextUtils2.isNetworkAvailable(application)) {
                    eventsManager.log(AnalyticsEvent.DownloadClicked(viewEvent.documentId))
                    val documentUrl = viewEvent.url
                    val documentId = viewEvent.documentId
                    val code = viewEvent.code
                    // With no URL, the repository is asked for one in a coroutine, and this branch
                    // sends no effect.
                    if(documentUrl.isNullOrEmpty()){
                        viewModelScope.launch {
                            personalLoanRepository.fetchDocumentUrl(documentId, code)
                        }
                    }else{
                        // DownloadProgress for the code is sent first, so it is sent even when
                        // downloadDocument then throws; the notifications message goes out only if
                        // the download call returns normally.
                        runCatching {
                            sendEffect(PlLoanDetailsEffect.DownloadProgress(code))
                            application.downloadDocument(documentUrl, documentId)
                            sendEffect(
                                PlLoanDetailsEffect.ShowMessage(
                                    application.getString(R.string.please_check_notifications_for_download_status)
                                )
                            )
                        }.onFailure {
                            // Any failure is reduced to its message in the log, and the user sees
                            // only the generic error string.
                            Log.e(TAG, it.message.toString())
                            sendEffect(
                                PlLoanDetailsEffect.ShowMessage(
                                    application.getString(R.string.something_went_wrong_try_again_later)
                                )
                            )
                        }
                    }
                } else {
                    // Offline, the same DownloadProgress effect for the code is sent before the
                    // no-network message, and nothing is downloaded.
                    sendEffect(PlLoanDetailsEffect.DownloadProgress(viewEvent.code))
                    sendEffect(
                        PlLoanDetailsEffect.ShowMessage(
                            application.getString(R.string.no_network)
                        )
                    )
                }
            }

            is PlLoanDetailsViewEvent.BackPressed -> {
                // A reload re-runs both loads and the screen stays open; only a press without
                // reload navigates back.
                if (viewEvent.shouldReload) {
                    loadLoanDetails()
                } else {
                    sendEffect(PlLoanDetailsEffect.NavigateBack(pendingRequestCode))
                }
            }

            is PlLoanDetailsViewEvent.CopyLanClicked -> {
                // With no lan in state yet, the tap does nothing.
                currentState.lan?.let { lanValue ->
                    val clipboard =
                        application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip carries the fixed label "label" and the loan account number as
                    // plain text.
                    val clip = ClipData.newPlainText("label", lanValue)
                    clipboard.setPrimaryClip(clip)
                }
            }

            // The help URL comes from preferences with a built-in default, so this branch always
            // has a URL to open.
            PlLoanDetailsViewEvent.HelpClicked -> {
                val intent = FetchAndLoadWebViewActivity.IntentFactory
                    .createWebIntent(
                        context = application,
                        contentUrl = preferences.getString(
                            "Pref-personal-loan-help-and-faq-url",
                            "https://app.example/pl-faq"
                        ) as String,
                        closureUrl = null,
                        title = application.getString(R.string.help_and_faq),
                        shouldForceDarkTheme = false,
                        BACK_BUTTON_DISABLED = false
                    )
                sendEffect(
                    PlLoanDetailsEffect.OpenScreen(
                        intent
                    )
                )
            }

            // Opens the past loans list with no extras and no request code.
            PlLoanDetailsViewEvent.PastLoansClicked -> {
                val intent =
                    Intent(getApplication(), PlPastLoansActivity::class.java)
                sendEffect(
                    PlLoanDetailsEffect.OpenScreen(
                        intent
                    )
                )
            }

            // Both the payment and closure URLs default to empty strings when the preferences are
            // not set.
            PlLoanDetailsViewEvent.PayEmiClicked -> {
                eventsManager.log(AnalyticsEvent.EmiPaymentAndPreCloseClicked)
                val emiIntent = FetchAndLoadWebViewActivity.IntentFactory
                    .createWebIntent(
                        context = application,
                        contentUrl = preferences.getString(
                            "Pref-personal-loan-emi-payment-and-preclose-url", ""
                        ) as String,
                        closureUrl = preferences.getString(
                            "Pref-personal-loan-closure-url",
                            ""
                        ) as String,
                        title = application.getString(R.string.app_name),
                        shouldForceDarkTheme = false,
                        BACK_BUTTON_DISABLED = false
                    )
                // Request code 4810 marks this launch; the ActivityResultReceived branch checks
                // for the same number.
                sendEffect(
                    PlLoanDetailsEffect.OpenScreen(
                        emiIntent,
                        4810
                    )
                )
            }

            // Sends the same effect as a BackPressed event without reload, carrying whatever
            // pendingRequestCode holds at that moment.
            PlLoanDetailsViewEvent.NavigateBackClicked -> {
                sendEffect(PlLoanDetailsEffect.NavigateBack(pendingRequestCode))
            }

            is PlLoanDetailsViewEvent.ActivityResultReceived -> {
                // Only the request code is checked here, so any result from the EMI web screen
                // sets pendingRequestCode to Activity.RESULT_OK.
                if (viewEvent.requestCode == 4810) {
                    pendingRequestCode = Activity.RESULT_OK
                }
            }
        }

    }
}
