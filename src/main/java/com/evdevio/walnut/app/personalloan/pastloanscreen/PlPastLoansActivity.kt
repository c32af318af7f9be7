package com.evdevio.walnut.app.personalloan.pastloanscreen

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import adapters.PastLoansAdapter
import com.evdevio.walnut.app.base.BaseVM
import databinding.ActivityPlPastLoansBinding
import extensions.isNotNullOrEmpty
import com.evdevio.walnut.app.base.MviActivity
import pastloans.PlPastLoansState

class PlPastLoansActivity : MviActivity<PlPastLoansState, PlPastLoansEffect, PlPastLoansEvent>() {

    private val viewModel: PlPastLoansActVM by viewModels()
    private lateinit var binding : ActivityPlPastLoansBinding
    /**
     * lazy defers building the adapter until onCreate first touches it.
     */
    private val adapter by lazy { PastLoansAdapter(PastLoanClickListener(this))  }

    override fun getViewModel(): BaseVM<PlPastLoansState, PlPastLoansEffect, PlPastLoansEvent> {
        return viewModel
    }

    override fun handleViewEffect(viewEffect: PlPastLoansEffect) {
        when(viewEffect) {
            is PlPastLoansEffect.OpenScreen -> {
                // The opened screen's result comes back through onActivityResult under this
                // requestCode.
                startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            }
        }
    }

    /**
     * Each state replaces the full list and redraws every row. Null and empty lists both show the
     * empty view.
     */
    override fun renderViewState(viewState: PlPastLoansState) {
        val list = viewState.pastLoans
        if(list.isNotNullOrEmpty()) {
            binding.llEmptyView.visibility = View.GONE
            binding.rvPastLoans.visibility = View.VISIBLE
            with(adapter) {
                items.clear()
                // The non-null assertion relies on the check above having excluded null.
                items.addAll(list!!)
                notifyDataSetChanged()
            }
        }
        else {
            binding.llEmptyView.visibility = View.VISIBLE
            binding.rvPastLoans.visibility = View.GONE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlPastLoansBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The adapter is attached once here, and later renders only change its items.
        binding.rvPastLoans.adapter = adapter
        binding.flBack.setOnClickListener{ finish() }
    }
}
