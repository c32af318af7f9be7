/*
 * Shows the details of one personal loan and forwards every user action to PlLoanDetailsActVM as a
 * PlLoanDetailsViewEvent. The view model answers in two ways: a full PlLoanDetailsState that
 * renderViewState paints onto the binding, and one-off PlLoanDetailsEffect values that
 * handleViewEffect turns into navigation, toasts or a download dialog. Callers start the screen
 * through IntentFactory, which puts the loan and tranche ids into the intent extras. The view
 * model's SavedStateHandle is seeded from those extras.
 */
package com.evdevio.walnut.app.personalloan.loandetailscreen

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.evdevio.walnut.app.personalloan.R
import com.evdevio.walnut.app.utility.AppUtils

import com.evdevio.walnut.app.adapters.DocumentAdapter
import com.evdevio.walnut.app.adapters.EmiAdapter
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.databinding.PlLoanDetailsBinding
import com.evdevio.walnut.app.base.BaseActivity

class PlLoanDetailsActivity : BaseActivity<PlLoanDetailsState, PlLoanDetailsEffect>() {

    /**
     * Assigned in onCreate; renderViewState reads it, so reaching it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: PlLoanDetailsBinding
    /**
     * Goes through the lazy viewModelDelegate, so the first call builds the view model with the
     * factory at the bottom of the class.
     */
    override fun getViewModel(): PlLoanDetailsActVM {
        return viewModelDelegate.value
    }

    private val emiAdapter = EmiAdapter()
    /**
     * The adapter hands back (docId, url, position), but DownloadDocument takes url first, so the
     * first two arguments are swapped when the event is built.
     */
    private val documentAdapter = DocumentAdapter { docId, url, position ->
        getViewModel().handleViewEvent(PlLoanDetailsViewEvent.DownloadDocument(url, docId, position))
    }

    object IntentFactory {
        @JvmStatic
        fun createIntent(context: Application, loanId: String?, trancheId: String?): Intent {
            return Intent(context, PlLoanDetailsActivity::class.java).apply {
                // These literal keys are the only link to whatever reads the extras, so any reader
                // must use the same text.
                putExtra("PL_APP_ID", loanId)
                putExtra("PL_TRANCHE_ID", trancheId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PlLoanDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // EmiAdapter is filled from disbursementBreakups in renderViewState, not from an EMI
        // schedule.
        binding.disbursalAmountBreakup.rvDisbursalAmountBreakup.adapter = emiAdapter
        binding.rvGeneratedDocument.adapter = documentAdapter
        // The on-screen back arrow sends NavigateBackClicked, which is a separate event from the
        // system back's BackPressed in onBackPressed.
        binding.flBack.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.NavigateBackClicked) }
        // The error view's try-again reloads the loan.
        binding.eivError.setActionClickListener {
            getViewModel().handleViewEvent(PlLoanDetailsViewEvent.BackPressed(shouldReload = true))
        }
        binding.ivCopyPolicyNo.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.CopyLanClicked) }
        binding.rlPastLoans.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.PastLoansClicked) }
        binding.rlHelpAndFaq.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.HelpClicked) }
        binding.rlPreClose.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.PayEmiClicked) }
        binding.llViewBreakup.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.ToggleBalanceVisibility) }
    }

    /**
     * Both lists are cleared and refilled on every render, so a full notifyDataSetChanged is used
     * instead of item diffs.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun renderViewState(viewState: PlLoanDetailsState) {
        // Every text and visibility below is rewritten from the state on each call, so rendering
        // the same state twice gives the same screen.
        with(binding) {
            tvEmiAmount.text = viewState.emiAmount
            tvLanId.text = getString(R.string.LAN_ID, viewState.lan)
            tvInterestRate.text = getString(R.string.interest_rate_p_a, viewState.interestRate)
            tvRepaymentDurationStartDate.text = viewState.disbursalDate
            tvLoanAmount.text = viewState.totalPrinciple
            tvNetDisbursalAmount.text = viewState.disbursedAmount
            tvTenure.text = getString(R.string.tenure_months, viewState.tenure)
            tvDurationStartDate.text = viewState.repaymentStartDate
            tvDurationEndDate.text = viewState.repaymentEndDate
            llLoanSummary.isVisible = TextUtils2.hasText(viewState.disbursedAmount)
            tvLoanClosedDate.text = viewState.loanClosureDate
            // The closure date appears only when two conditions hold: the loan is a past loan and
            // it has a closure date.
            tvLoanClosedDate.isVisible = TextUtils2.hasText(viewState.loanClosureDate) && viewState.isForPastLoan
            llAutoDebitSetup.isVisible = viewState.isAutoDebitEnabled
            tvRepaymentBank.text = viewState.repaymentBank
            tvRepaymentPaymentMode.text = getString(
                R.string.repayment_details_loan_details,
                viewState.repaymentMode,
                viewState.repaymentAccountNo
            )
            tvInsuredAmount.text = viewState.insuredAmount
            tvValidity.text = getString(R.string.valid_till, viewState.insuredExpiryDate)
            tvPolicyNo.text = getString(R.string.policy_number, viewState.policyNumber)
            llDocuments.isVisible = viewState.isDocumentsAvailable
            // The insurance add-on stays hidden for past loans even when insurance details exist.
            llPersonalInsuranceAddOn.isVisible = !viewState.isForPastLoan && viewState.isInsuranceDetailsAvailable
            clLoanClosed.isVisible = viewState.isForPastLoan
            llActions.isVisible = !viewState.isForPastLoan
            viewDividerDuration.isVisible = viewState.isDocumentsAvailable
            tvRepaymentDurationStartDate.isVisible = TextUtils2.hasText(viewState.disbursalDate)
            tvDisbursedOn.isVisible = TextUtils2.hasText(viewState.disbursalDate)
            viewDividerDisbursed.isVisible =
                viewState.isForPastLoan && TextUtils2.hasText(viewState.disbursedAmount)
            llRepaymentDuration.isVisible =
                TextUtils2.hasText(viewState.repaymentStartDate) && TextUtils2.hasText(viewState.repaymentEndDate)
            tvRepaymentDuration.isVisible =
                TextUtils2.hasText(viewState.repaymentStartDate) && TextUtils2.hasText(viewState.repaymentEndDate)
            disbursalAmountBreakup.root.isVisible = viewState.isAmountHidden
            // Arrow is flipped while the breakup is expanded
            ivArrow.rotation = if (viewState.isAmountHidden) 180f else 0f
            // While loading, the shimmer is shown and both the app bar and the scroll view are
            // hidden. For example, isLoading=false with isError=true hides the scroll view and
            // shows eivError.
            shimmerPlLoanDetails.root.isVisible = viewState.isLoading
            clAppBar.isVisible = !viewState.isLoading
            nsvLoanDetails.isVisible = !viewState.isLoading && !viewState.isError
            viewDividerDocuments.isVisible =
                viewState.isForPastLoan.not() && TextUtils2.hasText(viewState.disbursedAmount) && viewState.isDocumentsAvailable
            tvLanId.isVisible = viewState.isForPastLoan.not() && TextUtils2.hasText(viewState.lan)
            eivError.isVisible = viewState.isError
            // This call runs on every render, even when eivError is hidden. A null
            // errorCodeOrMessage is passed on as 0.
            eivError.applyErrorState(viewState.errorCodeOrMessage ?: 0, true)
            // The state's documents replace the adapter's list instead of being appended to it, so
            // stale entries from an earlier render are dropped.
            viewState.generatedDocuments.let { docs ->
                documentAdapter.items.clear()
                documentAdapter.items.addAll(docs)
                documentAdapter.notifyDataSetChanged()
            }
            emiAdapter.items.clear()
            emiAdapter.items.addAll(viewState.disbursementBreakups)
            emiAdapter.notifyDataSetChanged()
            // Past loans get a muted colour whose resource depends on dark mode. Active loans
            // always use axio_green.
            tvNetDisbursalAmount.setTextColor(
                if (viewState.isForPastLoan) ContextCompat.getColor(
                    applicationContext,
                    if (AppUtils.isDarkModeEnabled(applicationContext)) R.color.secondaryProgresslighttransp else R.color.secondary_text_color_only
                ) else ContextCompat.getColor(applicationContext, R.color.axio_green)
            )
        }
    }

    override fun handleViewEffect(viewEffect: PlLoanDetailsEffect) {
        when (viewEffect) {
            is PlLoanDetailsEffect.OpenScreen -> {
                // Results come back through onActivityResult, which forwards only the requestCode;
                // resultCode and data are not passed to the view model.
                @Suppress("DEPRECATION")
                startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            }

            is PlLoanDetailsEffect.ShowMessage -> {
                TextUtils2.showToast(this, viewEffect.message)
            }

            is PlLoanDetailsEffect.NavigateBack -> {
                // The effect's resultCode goes to the caller of this activity before the activity
                // closes.
                setResult(viewEffect.resultCode)
                finish()
            }

            is PlLoanDetailsEffect.DownloadProgress -> {
                // The effect's code is passed with the fixed arguments 1 and null.
                documentAdapter.dialogHelper.show(viewEffect.code, 1, null)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first, then the view model decides what to do based on which screen returned.
        getViewModel().handleViewEvent(PlLoanDetailsViewEvent.ActivityResultReceived(requestCode))
    }

    /**
     * super is not called, so system back never closes the screen by itself. The activity finishes
     * only when the view model emits NavigateBack.
     */
    override fun onBackPressed() {
        getViewModel().handleViewEvent(PlLoanDetailsViewEvent.BackPressed())
    }

    /**
     * The factory builds the view model's dependencies from the Application.
     * createSavedStateHandle carries the intent extras, so PL_APP_ID and PL_TRANCHE_ID can be read
     * there.
     */
    private val viewModelDelegate = viewModels<PlLoanDetailsActVM> {
        viewModelFactory {
            initializer {
                PlLoanDetailsActVM(
                    application,
                    createSavedStateHandle(),
                    PersonalLoanRepository.getInstance(application),
                    TextUtils2.getPrefs(application),
                    AnalyticsTracker.getEventsManager(application)
                )
            }
        }
    }
}
