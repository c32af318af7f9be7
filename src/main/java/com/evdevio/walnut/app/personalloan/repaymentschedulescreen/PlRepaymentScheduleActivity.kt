/*
 * Shows the repayment schedule for a tranche. Its view model gets a SavedStateHandle through
 * createSavedStateHandle, which the default creation extras of ComponentActivity fill from the
 * launching intent's extras. The view model reads PL_APP_ID and PL_TRANCHE_ID from there. onCreate
 * binds the layout and attaches the adapter, and each state refills that adapter. OpenScreen
 * effects start another screen without expecting a result.
 */
package com.evdevio.walnut.app.personalloan.repaymentschedulescreen

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.adapters.RepaymentScheduleAdapter
import com.evdevio.walnut.app.base.BaseVM
import com.evdevio.walnut.app.databinding.ActivityPlRepaymentScheduleBinding
import com.evdevio.walnut.app.base.MviActivity
import com.evdevio.walnut.app.repository.PersonalLoanRepository

class PlRepaymentScheduleActivity :
    MviActivity<PlRepaymentScheduleState, PlRepaymentScheduleEffect, Any>() {

    private val viewModel: PlRepaymentScheduleActVM by viewModels {
        viewModelFactory {
            initializer {
                PlRepaymentScheduleActVM(application, createSavedStateHandle(), PersonalLoanRepository.getInstance(application))
            }
        }
    }
    private lateinit var binding: ActivityPlRepaymentScheduleBinding
    /**
     * The adapter is created eagerly when the activity is constructed.
     */
    private val adapter = RepaymentScheduleAdapter()

    override fun getViewModel(): BaseVM<PlRepaymentScheduleState, PlRepaymentScheduleEffect, Any> {
        return viewModel
    }

    override fun handleViewEffect(viewEffect: PlRepaymentScheduleEffect) {
        // Only OpenScreen is acted on; any other effect is ignored.
        when (viewEffect) {
            is PlRepaymentScheduleEffect.OpenScreen -> startActivity(viewEffect.intent)
            else -> {}
        }
    }

    /**
     * There is no empty view on this screen, so an empty emiList just leaves the list blank. Every
     * state clears and reloads all items.
     */
    override fun renderViewState(viewState: PlRepaymentScheduleState) {
        with(adapter) {
            items.clear()
            items.addAll(viewState.emiList)
            notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlRepaymentScheduleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The adapter is attached here, and the same instance is refilled by every render.
        binding.rvRepaymentsSchedule.adapter = adapter

        binding.flBack.setOnClickListener { finish() }
    }
}
