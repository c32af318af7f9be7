/*
 * Shows the past-loan list that PlPastLoansActVM produces. onCreate inflates the binding and
 * attaches the adapter, and renderViewState reacts to each new state. It either shows the list and
 * refills the adapter, or it shows the empty view. An OpenScreen effect launches its intent for a
 * result. The view model is built through a factory that supplies the repository singleton.
 */
package com.evdevio.walnut.app.personalloan.pastloanscreen

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.adapters.PastLoansAdapter
import com.evdevio.walnut.app.base.BaseVM
import com.evdevio.walnut.app.base.MviActivity
import com.evdevio.walnut.app.databinding.ActivityPlPastLoansBinding
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.TextUtils2

class PlPastLoansActivity : MviActivity<PlPastLoansState, PlPastLoansEffect, PlPastLoansEvent>() {

    /**
     * The factory runs only when the view model is first created, so the same instance survives
     * configuration changes.
     */
    private val viewModel: PlPastLoansActVM by viewModels {
        viewModelFactory { initializer { PlPastLoansActVM(application, PersonalLoanRepository.getInstance(application)) } }
    }
    private lateinit var binding : ActivityPlPastLoansBinding
    /**
     * The adapter is created lazily on first use, which happens in onCreate when it is attached to
     * the RecyclerView.
     */
    private val adapter by lazy { PastLoansAdapter(PastLoanClickListener(this))  }

    override fun getViewModel(): BaseVM<PlPastLoansState, PlPastLoansEffect, PlPastLoansEvent> {
        return viewModel
    }

    override fun handleViewEffect(viewEffect: PlPastLoansEffect) {
        when(viewEffect) {
            is PlPastLoansEffect.OpenScreen -> {
                // The request code is taken from the effect.
                startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            }
        }
    }

    override fun renderViewState(viewState: PlPastLoansState) {
        val list = viewState.pastLoans
        // This one check covers both the null list, when there are no tranches, and the empty
        // list, when no tranche has status 3.
        if(TextUtils2.isNotNullOrEmpty(list)) {
            binding.llEmptyView.visibility = View.GONE
            binding.rvPastLoans.visibility = View.VISIBLE
            with(adapter) {
                items.clear()
                // The !! relies on the null check above.
                items.addAll(list!!)
                // Items are fully cleared and refilled, so the whole list is redrawn on every
                // state.
                notifyDataSetChanged()
            }
        }
        else {
            // The adapter keeps its old items here; they are only hidden.
            binding.llEmptyView.visibility = View.VISIBLE
            binding.rvPastLoans.visibility = View.GONE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // binding is lateinit, so touching it in renderViewState before this assignment would
        // throw.
        binding = ActivityPlPastLoansBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rvPastLoans.adapter = adapter
        binding.flBack.setOnClickListener{ finish() }
    }
}
