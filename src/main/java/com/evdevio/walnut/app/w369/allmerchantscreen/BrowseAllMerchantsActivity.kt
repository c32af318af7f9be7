/*
 * Shows a paged list of merchants for one MerchantInfo and opens a details screen when a merchant
 * is tapped. onCreate takes that info from saved state or from the launching intent, builds the
 * paging adapter with a retry footer, and adds a load-state listener that switches between the
 * loading, empty, list and error views. It then collects paging data from the view model while the
 * screen is started. onSaveInstanceState writes the same info back so that a recreated screen
 * loads the same list. When no info is found, nothing is collected and the list stays empty.
 */
package com.evdevio.walnut.app.w369.allmerchantscreen

import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.base.ScreenActivity
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.adapters.LoadingStateAdapter
import com.evdevio.walnut.app.adapters.MerchantCatalogueAdapter
import com.evdevio.walnut.app.components.w369.MerchantInfo
import com.evdevio.walnut.app.w369.merchantdetails.MerchantDetailsActivity
import com.evdevio.walnut.app.databinding.ActivityBrowseAllMerchantsBinding
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.evdevio.walnut.app.repository.W369Repository
import com.evdevio.walnut.app.utility.gone
import com.evdevio.walnut.app.utility.toErrorCode
import com.evdevio.walnut.app.utility.visible
import com.evdevio.walnut.app.w369.searchmerchants.SearchRetryCallback
import kotlinx.coroutines.flow.collectLatest
import com.evdevio.walnut.app.analytics.AnalyticsTracker

class BrowseAllMerchantsActivity : ScreenActivity() {

    companion object {
        const val INITIAL_POSITION = 0
        private const val EXTRA_ITEM = "w369MerchantItem"
    }

    private lateinit var binding: ActivityBrowseAllMerchantsBinding
    private var merchantInfo: MerchantInfo? = null

    /**
     * Assigned in onCreate; because it is lateinit, reading it before that throws.
     */
    lateinit var imageLoader: EventsManager

    /**
     * The factory gives the view model the application, the W369Repository object and an events
     * manager. viewModels creates it lazily and keeps it across configuration changes.
     */
    private val viewModel: BrowseAllMerchantsVM by viewModels {
        viewModelFactory {
            initializer { BrowseAllMerchantsVM(application, W369Repository, AnalyticsTracker.getEventsManager(application)) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowseAllMerchantsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        imageLoader = AnalyticsTracker.getEventsManager(this.applicationContext)

        // a restored state wins over the intent, even when it holds no item
        savedInstanceState?.let {
            merchantInfo = it.getParcelable(EXTRA_ITEM)
        } ?: run {
            merchantInfo = intent.getParcelableExtra(EXTRA_ITEM)
        }

        // The third callback argument is ignored. The click event's flag is true only when the
        // item has a non-null offer, and either way the details screen opens for that item.
        val merchantsAdapter = MerchantCatalogueAdapter { position, item, _ ->
            if (item.offer != null) {
                viewModel.eventsManager.track(
                    AnalyticsEvent.MerchantClickedEvent(
                        item.name,
                        item.merchantId, true
                    )
                )
            } else {
                viewModel.eventsManager.track(
                    AnalyticsEvent.MerchantClickedEvent(
                        item.name,
                        item.merchantId, false
                    )
                )
            }
            startActivity(
                MerchantDetailsActivity.IntentFactory.createIntent(
                    this@BrowseAllMerchantsActivity,
                    item
                )
            )
        }
        // The footer shows the append load state, and its retry button re-runs the failed load
        // through the same adapter.
        binding.rvMerchantList.adapter = merchantsAdapter.withLoadStateFooter(LoadingStateAdapter {
            merchantsAdapter.retry()
        })
        // Runs on every load-state change. For example, if refresh finished, the end of pagination
        // was reached and there are 0 items, the empty view shows and the list hides.
        merchantsAdapter.addLoadStateListener { loadState ->
            binding.viewLoading.root.isVisible = loadState.refresh is LoadState.Loading
            gone(binding.ivError)
            val isListEmpty =
                loadState.source.refresh is LoadState.NotLoading &&
                        loadState.source.append.endOfPaginationReached &&
                        merchantsAdapter.itemCount == 0
            binding.emptyList.isVisible = isListEmpty
            binding.rvMerchantList.isVisible = !isListEmpty
            gone(binding.ivError)
            // getting the error
            val error = when {
                // Checks come in a fixed order: source append, prepend and refresh first, then the
                // combined states. The first error found is the one shown.
                loadState.source.append is LoadState.Error -> loadState.source.append as LoadState.Error
                loadState.source.prepend is LoadState.Error -> loadState.source.prepend as LoadState.Error
                loadState.source.refresh is LoadState.Error -> loadState.source.refresh as LoadState.Error
                loadState.append is LoadState.Error -> loadState.append as LoadState.Error
                loadState.prepend is LoadState.Error -> loadState.prepend as LoadState.Error
                loadState.refresh is LoadState.Error -> loadState.refresh as LoadState.Error
                else -> null
            }
            error?.let {
                // The full-screen error appears only when no items are displayed. Otherwise, the
                // footer shows append failures.
                if (merchantsAdapter.itemCount == 0) {
                    val errorId = it.error.toErrorCode()
                    binding.ivError.showErrorWithAction(
                        errorId,
                        true,
                        SearchRetryCallback(merchantsAdapter, this),
                    )
                    visible(binding.ivError)
                }
            }
        }
        merchantInfo?.let {
            // Collection pauses while the screen is stopped. collectLatest cancels a pending
            // submitData when newer PagingData arrives.
            lifecycleScope.launchWhenStarted {
                viewModel.getAllBrowserMerchants(merchantInfo = it).collectLatest { pagingData ->
                    merchantsAdapter.submitData(pagingData)
                }
            }
        }

        binding.etSearch.setOnClickListener(SearchClickListener(this))
        binding.ivBackArrow.setOnClickListener(BackClickListener(this))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This can store null, and onCreate then restores null instead of reading the intent.
        outState.putParcelable(EXTRA_ITEM, merchantInfo)
    }

}
