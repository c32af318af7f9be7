package com.evdevio.walnut.app.personalloan.loandetailscreen

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.core.view.isVisible

import com.evdevio.walnut.app.personalloan.R
import com.evdevio.walnut.app.utility.AppUtils

import adapters.DocumentAdapter
import adapters.EmiAdapter
import com.evdevio.walnut.app.utility.TextUtils2
import compat.ContextColors
import databinding.PlLoanDetailsBinding
import com.evdevio.walnut.app.base.BaseActivity
import loanui.PlLoanDetailsState

class PlLoanDetailsActivity : BaseActivity<PlLoanDetailsViewEvent, PlLoanDetailsEffect, PlLoanDetailsState, PlLoanDetailsActVM>() {

    lateinit var binding: PlLoanDetailsBinding
    override fun getViewModel(): PlLoanDetailsActVM {
        // Resolving the lazy ViewModel needs the activity attached to its application, so call
        // this from onCreate onward, never from a property initialiser.
        return viewModelDelegate.value
    }

    private val emiAdapter = EmiAdapter()
    private val documentAdapter = DocumentAdapter { docId, docName, position ->
        getViewModel().handleViewEvent(PlLoanDetailsViewEvent.DocumentClicked(docId, docName, position))
    }

    object IntentFactory {
        @JvmStatic
        fun createIntent(context: Application, loanId: String?, trancheId: String?): Intent {
            return Intent(context, PlLoanDetailsActivity::class.java).apply {
                // The loan id travels under the PL_APP_ID key. Either extra may be null.
                putExtra("PL_APP_ID", loanId)
                putExtra("PL_TRANCHE_ID", trancheId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PlLoanDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The EMI adapter backs the disbursal breakup list.
        binding.disbursalAmountBreakup.rvDisbursalAmountBreakup.adapter = emiAdapter
        binding.rvGeneratedDocument.adapter = documentAdapter
        binding.flBack.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.BackPressed) }
        // The error view's action click is reported as an auto-debit toggle carrying the value it
        // supplies.
        binding.eivError.setActionClickListener { autoDebitSwitch ->
            getViewModel().handleViewEvent(PlLoanDetailsViewEvent.AutoDebitToggled(autoDebitSwitch))
        }
        binding.ivCopyPolicyNo.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.CopyPolicyNumberClicked) }
        binding.rlPastLoans.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.PastLoansClicked) }
        binding.rlHelpAndFaq.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.HelpClicked) }
        binding.rlPreClose.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.PreCloseClicked) }
        binding.llViewBreakup.setOnClickListener { getViewModel().handleViewEvent(PlLoanDetailsViewEvent.ToggleBreakup) }
    }

    /**
     * Every render rebuilds both lists with a full notifyDataSetChanged rather than item diffs.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun renderViewState(viewState: PlLoanDetailsState) {
        with(binding) {
            tvEmiAmount.text = viewState.emiAmount
            tvLanId.text = getString(R.string.LAN_ID, viewState.lanId)
            tvInterestRate.text = getString(R.string.interest_rate_p_a, viewState.interestRate)
            tvRepaymentDurationStartDate.text = viewState.repaymentStartDate
            tvLoanAmount.text = viewState.loanAmount
            tvNetDisbursalAmount.text = viewState.netDisbursalAmount
            tvTenure.text = getString(R.string.tenure_months, viewState.tenureMonths)
            tvDurationStartDate.text = viewState.durationStartDate
            tvDurationEndDate.text = viewState.durationEndDate
            llLoanSummary.isVisible = TextUtils2.hasText(viewState.netDisbursalAmount)
            tvLoanClosedDate.text = viewState.loanClosedDate
            // A closed date is shown only for closed loans that have one.
            tvLoanClosedDate.isVisible = TextUtils2.hasText(viewState.loanClosedDate) && viewState.isLoanClosed
            llAutoDebitSetup.isVisible = viewState.isAutoDebitEnabled
            tvRepaymentBank.text = viewState.repaymentBank
            tvRepaymentPaymentMode.text = getString(
                R.string.repayment_details_loan_details,
                viewState.repaymentMode,
                viewState.repaymentAccountNo
            )
            tvInsuredAmount.text = viewState.insuredAmount
            tvValidity.text = getString(R.string.valid_till, viewState.validity)
            tvPolicyNo.text = getString(R.string.policy_number, viewState.policyNumber)
            llDocuments.isVisible = viewState.hasDocuments
            // The insurance add-on is never shown for a closed loan.
            llPersonalInsuranceAddOn.isVisible = !viewState.isLoanClosed && viewState.hasPersonalInsurance
            clLoanClosed.isVisible = viewState.isLoanClosed
            llActions.isVisible = !viewState.isLoanClosed
            viewDividerDuration.isVisible = viewState.hasDocuments
            tvRepaymentDurationStartDate.isVisible = TextUtils2.hasText(viewState.repaymentStartDate)
            tvDisbursedOn.isVisible = TextUtils2.hasText(viewState.repaymentStartDate)
            viewDividerDisbursed.isVisible =
                viewState.isLoanClosed && TextUtils2.hasText(viewState.netDisbursalAmount)
            llRepaymentDuration.isVisible =
                TextUtils2.hasText(viewState.durationStartDate) && TextUtils2.hasText(viewState.durationEndDate)
            tvRepaymentDuration.isVisible =
                TextUtils2.hasText(viewState.durationStartDate) && TextUtils2.hasText(viewState.durationEndDate)
            disbursalAmountBreakup.root.isVisible = viewState.hasDisbursalBreakup
            // Arrow is flipped while the breakup is expanded
            ivArrow.rotation = if (viewState.hasDisbursalBreakup) 180f else 0f
            shimmerPlLoanDetails.root.isVisible = viewState.isLoading
            clAppBar.isVisible = !viewState.isLoading
            // Loan content is hidden both while loading and when offline. The error view appears
            // only offline.
            nsvLoanDetails.isVisible = !viewState.isLoading && !viewState.isNoInternet
            viewDividerDocuments.isVisible =
                viewState.isLoanClosed.not() && TextUtils2.hasText(viewState.netDisbursalAmount) && viewState.hasDocuments
            tvLanId.isVisible = viewState.isLoanClosed.not() && TextUtils2.hasText(viewState.lanId)
            eivError.isVisible = viewState.isNoInternet
            // The error state is applied on every render, even while the error view is hidden.
            eivError.applyErrorState(viewState.errorType, true)
            // A null document list keeps the previous rows on screen, while an empty list clears
            // them. The EMI list below is always replaced.
            viewState.documents?.let { docs ->
                documentAdapter.items.clear()
                documentAdapter.items.addAll(docs)
                documentAdapter.notifyDataSetChanged()
            }
            emiAdapter.items.clear()
            emiAdapter.items.addAll(viewState.emiList)
            emiAdapter.notifyDataSetChanged()
            // Closed loans show the net disbursal amount in a muted colour, with a dark-mode
            // variant, and open loans show it in green.
            tvNetDisbursalAmount.setTextColor(
                if (viewState.isLoanClosed) ContextColors.getColor(
                    applicationContext,
                    if (AppUtils.isDarkModeEnabled(applicationContext)) R.color.secondaryProgresslighttransp else R.color.secondary_text_color_only
                ) else ContextColors.getColor(applicationContext, R.color.axio_green)
            )
        }
    }

    override fun handleViewEffect(viewEffect: PlLoanDetailsEffect) {
        when (viewEffect) {
            is PlLoanDetailsEffect.StartActivity -> {
                @Suppress("DEPRECATION")
                startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            }

            is PlLoanDetailsEffect.ShowToast -> {
                TextUtils2.showToast(this, viewEffect.message)
            }

            is PlLoanDetailsEffect.FinishWithResult -> {
                // The result must be set before finish() for the caller to receive it.
                setResult(viewEffect.resultCode)
                finish()
            }

            is PlLoanDetailsEffect.ShowDocumentDialog -> {
                documentAdapter.dialogHelper.show(viewEffect.document, 1, null)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of requests started through the StartActivity effect are handed to the ViewModel
        // after the base class sees them.
        getViewModel().handleViewEvent(PlLoanDetailsViewEvent.ActivityResult(requestCode, resultCode, data))
    }

    /**
     * Deliberately skips super, so back never finishes the screen by itself. The ViewModel
     * decides, for example by emitting FinishWithResult.
     */
    override fun onBackPressed() {
        getViewModel().handleViewEvent(PlLoanDetailsViewEvent.BackPressed)
    }

    /**
     * Created during construction but resolved only on the first getViewModel() call. The adapter
     * lambda above and the click listeners run only after all properties are set up.
     */
    private val viewModelDelegate = viewModels<PlLoanDetailsActVM>()
}
