/*
 * Holds merchant search state for a screen: a LiveData built from the repository's getAllMerchants
 * flow, plus a paged search flow cached in the view model's scope and rebuilt only when the search
 * text changes.
 */
package com.evdevio.walnut.app.w369.searchmerchants

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.analytics.EventsManager
import kotlinx.coroutines.flow.Flow
import com.evdevio.walnut.app.repository.W369Repository

class SearchMerchantsActVM(
    application: Application,
    repositoryImpl: W369Repository,
    val eventsManager: EventsManager
) : AndroidViewModel(application) {

    lateinit var itemFlow: Flow<PagingData<W369MerchantItem>>

    private val repository: W369Repository = repositoryImpl

    /**
     * Converted once at construction; the upstream flow is collected only while the LiveData has
     * active observers.
     */
    val items = repositoryImpl.getAllMerchants().asLiveData()
    var lastSearchText = ""

    suspend fun getSearchItems(finalText: String, bSearchOnlineOpted: Boolean): Flow<PagingData<W369MerchantItem>> {

        // Reuse the cached flow while the search text is unchanged
        if (lastSearchText != finalText || !this::itemFlow.isInitialized) {
            // Reuse is keyed on the raw text, so "pizza " after "pizza" builds a new flow,
            // although both query "pizza".
            val searchFlow = repository.getSearchMerchantItems(
                searchText = finalText.trim(),
                bSearchOnlineOpted = bSearchOnlineOpted
            )

            // cachedIn keeps loaded pages in viewModelScope, so a collector that returns, for
            // example after rotation, gets the same pages.
            itemFlow = searchFlow.cachedIn(viewModelScope)

            lastSearchText = finalText
        }
        return itemFlow
    }

}
