/*
 * Drives a merchant search screen that switches between a recent-searches list and a paged results
 * list. A query can come from an intent extra, a tapped recent term or debounced typing, and each
 * one goes through beginSearch. beginSearch cancels the previous collection job and feeds the view
 * model's paging stream into the catalogue adapter. The adapter's load-state listener then decides
 * whether progress, empty, results or error views are shown. merchantSearchTag is shared state: it
 * is set from the intent and cleared on focus, and while set it hides the results title and makes
 * the initial search pass showResults false.
 */
package com.evdevio.walnut.app.w369.searchmerchants

import com.evdevio.walnut.app.adapters.MerchantCatalogueAdapter
import com.evdevio.walnut.app.adapters.RecentSearchAdapter
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.repository.W369Repository
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.base.BaseActivity
import com.evdevio.walnut.app.adapters.LoadingStateAdapter
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.w369.R
import com.evdevio.walnut.app.w369.merchantdetails.MerchantDetailsActivity
import com.evdevio.walnut.app.databinding.ActivitySearchMerchantsBinding
import com.evdevio.walnut.app.utility.toErrorCode
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import com.evdevio.walnut.app.w369.onSearchDebounced
import com.evdevio.walnut.app.utility.gone
import com.evdevio.walnut.app.utility.invisible
import com.evdevio.walnut.app.utility.visible

class SearchMerchantsActivity : BaseActivity<Any, Any>() {

    private lateinit var binding: ActivitySearchMerchantsBinding
    /**
     * Holds the running collection so that each new search, and the clear button, can cancel it
     * before anything else starts.
     */
    private var searchJob: Job? = null
    private var catalogueAdapter: MerchantCatalogueAdapter? = null
    /**
     * Read from the "MerchantSearchTag" extra, and nulled when the search box gains focus.
     */
    private var merchantSearchTag: String? = null
    /**
     * A tapped recent term re-runs only if it differs from the box's current text, so tapping the
     * active term again does not restart paging.
     */
    private val recentSearchAdapter = RecentSearchAdapter { searchTerm ->
        if(searchTerm != binding.csvSearchView.getCurrentSearchTerm()) {
            binding.csvSearchView.setSearchTerm(searchTerm)
            beginSearch(searchTerm, true)
        }
    }

    private val viewModel by viewModels<SearchMerchantsActVM> {
        viewModelFactory {
            initializer { SearchMerchantsActVM(application, W369Repository, AnalyticsTracker.getEventsManager(application)) }
        }
    }
    private var appHelper: AnalyticsTracker? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_search_merchants,null,false)
        binding = ActivitySearchMerchantsBinding.bind(view)
        setContentView(view)
        appHelper = AnalyticsTracker.get(applicationContext)
        merchantSearchTag = intent.getStringExtra("MerchantSearchTag")
        gone(binding.rvCatalogueList)
        invisible(binding.searchItemTitle)
        visible(binding.rvRecentSearch)

        // The collection launched here waits for the started state, and by then catalogueAdapter
        // has been assigned further down in onCreate.
        if(merchantSearchTag != null) {
            beginSearch(merchantSearchTag!!, false)
        } else {
            binding.csvSearchView.showKeyboard()
        }

        // The clear button empties the box, stops the current search and returns to the recent
        // list; the adapter's pages stay loaded but hidden.
        binding.csvSearchView.setOnRightDrawableCallback {
            binding.csvSearchView.setSearchTerm("")
            binding.csvSearchView.hideKeyboard()
            searchJob?.cancel()
            gone(binding.rvCatalogueList, binding.progressBar.root)
            binding.searchItemTitle.visibility = View.INVISIBLE
            binding.rvRecentSearch.visibility = View.VISIBLE
        }

        binding.csvSearchView.setOnLeftButtonCallback(fun(){
            this.finish()
        })

        // Searches once typing has paused for 800 ms
        binding.csvSearchView.onSearchDebounced(lifecycleScope, 800L) { finalText ->
            beginSearch(finalText, merchantSearchTag == null)
        }

        // Dropping the tag makes later debounced searches pass showResults true and show the
        // results title.
        binding.csvSearchView.setOnFocusedGainedCallback {
            merchantSearchTag = null
            gone(binding.rvCatalogueList, binding.emptyList)
            invisible(binding.searchItemTitle)
            visible(binding.rvRecentSearch)
        }

        // Tracks a click with a flag that is true when the merchant has an offer, then opens the
        // details screen.
        val merchantClickAdapter = { _: Int, merchantItem: W369MerchantItem, _: ImageView ->
            val offers = merchantItem.offer
            if(offers != null) {
                viewModel.eventsManager.track(AnalyticsEvent.MerchantClicked(
                    merchantItem.name,
                    merchantItem.merchantId,
                    true
                ))
            } else {
            viewModel.eventsManager.track(AnalyticsEvent.MerchantClicked(
                merchantItem.name,
                merchantItem.merchantId,
                false
            ))
            }
            startActivity(MerchantDetailsActivity.IntentFactory.createIntent(this, merchantItem))
        }

        binding.rvRecentSearch.adapter = recentSearchAdapter
        // The observer at the end of onCreate refreshes this list with notifyDataSetChanged, which
        // fires onChanged and scrolls to the last term.
        recentSearchAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver(){
            override fun onChanged() {
                binding.rvRecentSearch.scrollToPosition(recentSearchAdapter.itemCount - 1)
            }
        })

        val adapter = MerchantCatalogueAdapter(merchantClickAdapter)

        // The footer reflects append load state, and its retry goes back to the same adapter.
        binding.rvCatalogueList.adapter = adapter.withLoadStateFooter(
            LoadingStateAdapter {
                adapter.retry() }
        )

        // Runs on every load-state change, and the progress bar follows only the combined refresh
        // state.
        adapter.addLoadStateListener { loadState ->
            val isLoading = loadState.refresh is LoadState.Loading
            binding.progressBar.root.visibility = if (isLoading) View.VISIBLE else View.GONE
            gone(binding.errorSearchView)
            if (isLoading) {
                gone(binding.emptyList, binding.rvRecentSearch)
            }

            // The list counts as empty only when the source refresh has finished, append has
            // reached the end and no items exist, as for a query with zero matches. A finished
            // refresh with more pages pending does not count as empty.
            val isEmpty = loadState.source.refresh is LoadState.NotLoading &&
                loadState.source.append.endOfPaginationReached && adapter.itemCount == 0
            binding.emptyList.visibility = if (isEmpty) View.VISIBLE else View.GONE
            binding.rvCatalogueList.visibility = if (isEmpty) View.GONE else View.VISIBLE
            gone(binding.errorSearchView)
            if (isEmpty) {
                invisible(binding.searchItemTitle)
                binding.rvRecentSearch.visibility = View.GONE
            } else {
                // Non-empty results show the title only while no tag is set.
                binding.searchItemTitle.visibility = if (merchantSearchTag == null) View.VISIBLE else View.GONE
            }

            // First error found, source states before combined ones
            val errorState = loadState.source.append as? LoadState.Error
                ?: loadState.source.prepend as? LoadState.Error
                ?: loadState.source.refresh as? LoadState.Error
                ?: loadState.append as? LoadState.Error
                ?: loadState.prepend as? LoadState.Error
                ?: loadState.refresh as? LoadState.Error
            // The error view takes over only when the adapter holds no items; with items present,
            // this block is skipped.
            if (errorState != null && adapter.itemCount == 0) {
                gone(binding.emptyList, binding.rvCatalogueList)
                invisible(binding.searchItemTitle)
                visible(binding.errorSearchView)
                val errType = errorState.error.toErrorCode()
                binding.errorSearchView.showErrorWithAction(errType, true, SearchRetryCallback(adapter, this))
            }
        }
        catalogueAdapter = adapter

        viewModel.items.observe(this, Observer {
            recentSearchAdapter.items.clear()
            recentSearchAdapter.items.addAll(it)
            recentSearchAdapter.notifyDataSetChanged()
        })
    }

    /**
     * showResults is passed straight to getSearchItems. The title is hidden whenever a launch tag
     * is still set.
     */
    private fun beginSearch(text: String, showResults: Boolean) {
        searchJob?.cancel()
        gone(binding.rvRecentSearch)
        binding.searchItemTitle.visibility = if(merchantSearchTag != null) View.INVISIBLE else View.VISIBLE
        binding.searchItemTitle.text = getString(R.string.results_for, text)
        // A new query clears the old pages at once so that stale results never appear under the
        // new title. Repeating the last query keeps the pages and just reveals the list.
        if(viewModel.lastSearchText != text) {
            catalogueAdapter?.submitData(lifecycle, PagingData.empty())
        } else {
            binding.rvCatalogueList.visibility = View.VISIBLE
        }
        // launchWhenStarted suspends collection while the activity is stopped. collectLatest
        // abandons the previous PagingData when a newer one arrives.
        searchJob = lifecycleScope.launchWhenStarted {
            viewModel.getSearchItems(text, showResults).collectLatest {
                // This check skips the submit once a newer search has cancelled the job.
                if (isActive) {
                    catalogueAdapter?.submitData(it)
                }
            }
        }
    }
}
