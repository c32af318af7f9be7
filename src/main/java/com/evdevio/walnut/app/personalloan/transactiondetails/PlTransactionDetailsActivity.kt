/*
 * Shows the details of one personal-loan passbook entry: a status badge, the amount, a status
 * image and a list of tranche rows. The screen is built in onCreate, and each
 * TransactionDetailsState from PlTransactionDetailsVM is copied into the views by onViewState.
 * onViewState uses binding and glideRequestManager, which are lateinit and only assigned in
 * onCreate, so states must arrive after onCreate has run. The back control simply finishes the
 * activity.
 */
package com.evdevio.walnut.app.personalloan.transactiondetails

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bumptech.glide.RequestManager
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.adapters.TrancheAdapter
import com.evdevio.walnut.app.databinding.ActivityPlTransactionDetailsBinding
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.base.BaseActivity
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.GlideHelper
import com.evdevio.walnut.app.utility.TextUtils2
import app.base2.BaseWidget

class PlTransactionDetailsActivity : BaseActivity<TransactionDetailsState, BaseWidget>() {

    /**
     * The factory gives the view model the application, a SavedStateHandle built from the creation
     * extras (which include the intent extras the view model reads), and the shared repository
     * instance.
     */
    private val transactionDetailsVM : PlTransactionDetailsVM by viewModels {
        viewModelFactory {
            initializer {
                PlTransactionDetailsVM(application, createSavedStateHandle(), PersonalLoanRepository.getInstance(application))
            }
        }
    }
    /**
     * Created once with the activity; onViewState refills this same adapter instead of swapping in
     * a new one.
     */
    private val trancheAdapter = TrancheAdapter()
    private lateinit var binding : ActivityPlTransactionDetailsBinding
    private lateinit var glideRequestManager: RequestManager

    companion object {
        const val INITIAL_INDEX = 0
    }

    /**
     * The base class gets states and effects from this view model, which leads to the onViewState
     * and onViewEffect calls below.
     */
    override fun getViewModel(): BaseViewModel<TransactionDetailsState, BaseWidget, Any> = transactionDetailsVM

    override fun onViewState(viewState: TransactionDetailsState) {

        // The badge background and text color both come from the view model, which derives the
        // background from the text color with lower alpha.
        binding.tvStatus.backgroundTintList = ColorStateList.valueOf(viewState.statusBackgroundColor)
        binding.tvStatus.setTextColor(viewState.statusTextColor)
        binding.tvStatus.text = viewState.statusText
        binding.tvAmount.text = TextUtils2.formatAmount(viewState.amount)

        TextUtils2.loadImage(binding.imvStatus, glideRequestManager, viewState.statusImageUrl, null, R.drawable.ic_empty)

        // Each state replaces the whole list and redraws every row, so rows from an earlier state
        // never linger, and an empty list clears the details.
        viewState.trancheList.let { list->
            trancheAdapter.items.clear()
            trancheAdapter.items.addAll(list)
            trancheAdapter.notifyDataSetChanged()
        }
    }

    override fun onViewEffect(viewEffect: BaseWidget) {
        // This screen reacts to no effects
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding has to exist before any state is rendered, because onViewState writes
        // straight into its views.
        binding =ActivityPlTransactionDetailsBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }

        // One request manager, tied to this activity, is reused for every image load in
        // onViewState.
        glideRequestManager = GlideHelper.with(this)

        binding.flBack.setOnClickListener {
            finish()
        }

        // The adapter is attached once here; later states only change its items.
        binding.rvDetails.adapter = trancheAdapter
    }
}
