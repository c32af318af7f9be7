/*
 * Shows the personal loan passbook as a paged list. It builds its view model through an explicit
 * factory and feeds the PagingData from loadRecords into a PassbookDelegate, which is wrapped with
 * a retrying load-state footer. Row taps go back to the view model as OpenDetails events. A
 * load-state listener switches between the loading view, the empty view, the divider and a
 * full-screen error with retry. State updates drive the subtitle, and Navigate effects start the
 * carried intent for a result.
 */
package com.evdevio.walnut.app.personalloan.passbook.ui

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.adapters.LoadingStateAdapter
import com.evdevio.walnut.app.base.BaseActivity
import com.evdevio.walnut.app.databinding.ActivityPassbookBinding
import com.evdevio.walnut.app.personalloan.PlPrefs
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.utility.toErrorCode
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.collectLatest

@AndroidEntryPoint
class PlPassBookActivity : BaseActivity<PassbookState, PassbookEffect>() {

    lateinit var binding: ActivityPassbookBinding

    /**
     * Without this name, the property getter would compile to getViewModel() and clash with the
     * override below.
     */
    @get:JvmName("passBookViewModel")
    private val viewModel: PlPassBookActVM by viewModels {
        viewModelFactory {
            initializer {
                // Dependencies are built here by hand, with PlPrefs over the app preferences and
                // the repository singleton.
                PlPassBookActVM(application, PlPrefs(TextUtils2.getPrefs(application)), PersonalLoanRepository.getInstance(application))
            }
        }
    }

    override fun getViewModel() = viewModel

    override fun onViewEffect(effect: PassbookEffect) {
        when (effect) {
            is PassbookEffect.Navigate -> {
                @Suppress("DEPRECATION")
                startActivityForResult(effect.intent, effect.requestCode)
            }
        }
    }

    override fun onViewState(state: PassbookState) {
        // The subtitle and its label share showSubtitle, so both appear or disappear together.
        binding.tvSubTitle.text = state.subtitle
        binding.tvSubTitle.visibility = if (state.showSubtitle) View.VISIBLE else View.GONE
        binding.tvSubTitleText.visibility = if (state.showSubtitle) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPassbookBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val passbookList: RecyclerView = binding.rvPassbookList
        val pagingDelegate = PassbookDelegate(this) { details ->
            viewModel.handleEvent(PassbookEvent.OpenDetails(details))
        }
        // The returned concatenated adapter is what must be set on the RecyclerView; setting the
        // delegate alone would never show the footer of append states.
        val loadStateAdapter = pagingDelegate.withLoadStateFooter(
            LoadingStateAdapter { pagingDelegate.retry() }
        )
        passbookList.adapter = loadStateAdapter

        // Runs on every load-state change, so each pass resets the error view and recomputes all
        // visibility from scratch.
        pagingDelegate.addLoadStateListener { combinedLoadStates ->
            binding.ivError.isVisible = false
            // Only a refresh shows the full-screen loader; page appends are shown by the footer
            // instead.
            binding.viewLoading.root.isVisible = combinedLoadStates.refresh is LoadState.Loading

            // Empty once the source has loaded and reached the end without any items
            val isListEmpty = combinedLoadStates.source.refresh is LoadState.NotLoading &&
                combinedLoadStates.source.append.endOfPaginationReached &&
                pagingDelegate.itemCount < 1

            binding.apply {
                llEmptyView.isVisible = isListEmpty
                divider.isVisible = !isListEmpty
                ivError.isVisible = false
            }

            // Picks the first error in this order, checking source states before the combined
            // ones.
            val errorState = combinedLoadStates.source.append as? LoadState.Error
                ?: combinedLoadStates.source.prepend as? LoadState.Error
                ?: combinedLoadStates.source.refresh as? LoadState.Error
                ?: combinedLoadStates.append as? LoadState.Error
                ?: combinedLoadStates.prepend as? LoadState.Error
                ?: combinedLoadStates.refresh as? LoadState.Error

            // A full-screen error appears only when no rows are shown. For example, if page two
            // fails after 10 rows loaded, itemCount is 10, so the error is left to the footer.
            if (errorState != null && pagingDelegate.itemCount < 1) {
                binding.ivError.showErrorWithAction(errorState.error.toErrorCode(), true) {
                    pagingDelegate.retry()
                }
                binding.apply {
                    binding.ivError.isVisible = true
                    llEmptyView.isVisible = false
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            // collectLatest cancels a pending submitData when newer PagingData arrives.
            viewModel.loadRecords().collectLatest { pagingData ->
                pagingDelegate.submitData(pagingData)
            }
        }

        binding.flBack.setOnClickListener { finish() }
    }

}
