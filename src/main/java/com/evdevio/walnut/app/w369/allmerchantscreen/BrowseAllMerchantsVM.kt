/*
 * Builds a paged flow of merchant items for one category once, then returns that same flow on
 * every later call. On the first call it looks up the category by name to get its offset and size.
 * It then asks the repository for that range of merchants, led by a header item. The flow is
 * cached in viewModelScope.
 */
package com.evdevio.walnut.app.w369.allmerchantscreen

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.evdevio.walnut.app.components.w369.MerchantInfo
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.components.w369.getDummyHeaderItem
import com.evdevio.walnut.app.repository.W369Repository
import com.evdevio.walnut.app.analytics.EventsManager
import kotlinx.coroutines.flow.Flow

class BrowseAllMerchantsVM(
    application: Application,
    private val repository: W369Repository,
    val eventsManager: EventsManager
) : AndroidViewModel(application) {

    lateinit var merchantFlow: Flow<PagingData<W369MerchantItem>>
    /**
     * Stays -1 until the first load copies in the category's size.
     */
    private var categorySize = -1L

    suspend fun getAllBrowserMerchants(merchantInfo: MerchantInfo): Flow<PagingData<W369MerchantItem>> {
        if(!this::merchantFlow.isInitialized) {
            // The !! throws if the repository finds no category with this name.
            val categoryItem = repository.getCategory(merchantInfo.categoryName)!!

            categorySize = categoryItem.size

            val headerItem = merchantInfo.getDummyHeaderItem()
            // Paged merchants of the category, led by the header item
            val pagingFlow = repository.merchantItems(
                merchantInfo.categoryName,
                categoryItem.offset.toInt(),
                categorySize.toInt(),
                headerItem
            ).cachedIn(viewModelScope)

            // Stored so that later calls reuse this cached flow instead of querying the repository
            // again.
            merchantFlow = pagingFlow

            return pagingFlow
        } else {
            // The merchantInfo passed in is ignored here, so a call for another category still
            // gets the first category's merchants.
            return merchantFlow
        }

    }

}
