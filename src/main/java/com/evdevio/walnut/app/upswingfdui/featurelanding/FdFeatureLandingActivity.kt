/*
 * Shows the FD feature landing screen. A header and a list of advantages share one RecyclerView
 * through a ConcatAdapter, above an activate button and a blocking progress overlay. Each state
 * from the view model sets the overlay and the back-blocking flag from upswingState.isLoading and
 * passes the data to both adapters. The back effect finishes the activity. Taps on activate and
 * permission results are both sent to the view model as HandleUpswingFdEntryEvent.
 */
package com.evdevio.walnut.app.upswingfdui.featurelanding

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.ConcatAdapter
import com.evdevio.walnut.app.upswingfdui.R
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.databinding.FdFeatureLandingBinding
import com.evdevio.walnut.app.base.FdBaseActivity
import com.evdevio.walnut.app.repository.UpswingRepository
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.base.BaseViewModel

class FdFeatureLandingActivity : FdBaseActivity() {

    companion object {
        /**
         * Used as the header's index in the ConcatAdapter, so the header rows come first.
         */
        const val DEFAULT_STATE = 0
    }

    private lateinit var binding: FdFeatureLandingBinding

    private val adapter = ConcatAdapter()

    private val headerAdapter = FeatureLandingHeaderAdapter()

    private val advantagesAdapter = FdAdvantagesAdapter()

    /**
     * Mirrors whether the overlay is shown; onBackPressed reads it to refuse leaving mid-load.
     */
    private var isProgressBlocking = false

    private val viewModel: FdFeatureLandingVM by viewModels {
        viewModelFactory {
            initializer {
                // One repository instance is shared by the view model and the client it drives.
                val repository = UpswingRepository.getInstance(application)
                FdFeatureLandingVM(application, repository, UpswingClient(application, repository))
            }
        }
    }

    override fun getViewModel(): BaseViewModel<*, *, *> {
        return viewModel
    }

    override fun handleViewState(viewState: Any) {
        // Any other state type throws ClassCastException here.
        viewState as FdFeatureLandingState

        // A null upswingState counts as not loading, so the overlay is hidden.
        binding.flBlockingProgress.visibility = if (viewState.upswingState?.isLoading == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        isProgressBlocking = viewState.upswingState?.isLoading == true

        headerAdapter.setData(viewState.header)
        advantagesAdapter.setData(viewState.advantages)
        // A null title leaves whatever text the button already shows.
        if (viewState.title != null) {
            binding.tvActivateButton.setText(viewState.title)
        }
    }

    override fun handleViewEffect(viewEffect: Any) {
        viewEffect as FeatureLandingEffect
        when (viewEffect) {

            FeatureLandingEffect.FeatureLandingBackEffect -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FdFeatureLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter.addAdapter(DEFAULT_STATE, headerAdapter)
        // Index 1 puts the advantages after the header.
        adapter.addAdapter(1, advantagesAdapter)
        binding.rvPLConfig.adapter = adapter

        // The back arrow goes through onBackPressed, so the loading check applies to it too.
        binding.flBack.setOnClickListener { onBackPressed() }
        binding.tvActivateButton.setOnClickListener {
            viewModel.handleDelegateEvent(
                FeatureLandingEvent.DelegateEvent(
                    UpswingFdDelegateEvent.HandleUpswingFdEntryEvent(
                        this,
                        supportFragmentManager,
                        wasOpenedByUser = true
                    )
                )
            )
        }
        // The blocking overlay swallows touches while it is shown
        binding.flBlockingProgress.setOnClickListener { }
    }

    /**
     * While the overlay shows, back only shows a "please wait" message and the screen stays open.
     */
    override fun onBackPressed() {
        if (isProgressBlocking) {
            TextUtils2.showMessage(this, getString(R.string.please_wait))
            return
        }
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sends the entry event again with the request code, so the flow that asked for
        // permissions can continue with the result.
        viewModel.handleDelegateEvent(
            FeatureLandingEvent.DelegateEvent(
                UpswingFdDelegateEvent.HandleUpswingFdEntryEvent(
                    this,
                    supportFragmentManager,
                    requestCode = requestCode,
                    wasOpenedByUser = true
                )
            )
        )
    }
}
