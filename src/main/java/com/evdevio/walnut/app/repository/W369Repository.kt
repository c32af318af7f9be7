/*
 * Serves the shop catalogue by pairing network fetches with the local database. Each
 * Flow-returning method gives NetworkBoundResourceUtil three things: a cache query on the DAO, a
 * request on the Axio API and a save step, so callers observe Resource values fed from the
 * database. Last-sync marks kept in default shared preferences go out with the config and
 * promotion requests and are replaced from each reply. Config saves replace categories or checkout
 * flows only when the reply carries them. Merchant lists for browsing and search are paged
 * straight from the API through MerchantPages, while the plain getters read the DAO once.
 */
package com.evdevio.walnut.app.repository

import android.preference.PreferenceManager
import com.evdevio.walnut.app.WalnutApp
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.insertHeaderItem
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369SearchMerchantByTagsRequest
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369SearchMerchantRequest
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369SearchMerchantResponse
import com.evdevio.walnut.app.components.w369.CategoryAndMerchants
import com.evdevio.walnut.app.components.w369.ShopPromotionItem
import com.evdevio.walnut.app.components.w369.W369CategoryItem
import com.evdevio.walnut.app.components.w369.W369CheckoutFlowItem
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.components.w369.W369TopMerchantIcons
import com.evdevio.walnut.app.components.w369.filterMerchantsWithoutRankAndRedirectUrlAndMapToMerchantItem
import com.evdevio.walnut.app.components.w369.toCategoryItem
import com.evdevio.walnut.app.components.w369.toCheckoutFlowItem
import com.evdevio.walnut.app.components.w369.toPromotionItemList
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.room.WalnutRoomDatabase
import com.evdevio.walnut.app.utility.NetworkBoundResourceUtil
import com.evdevio.walnut.app.utility.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The shop's catalogue (categories, their merchants, promotions, checkout flows): fetched from the
 * Axio API into WalnutRoomDatabase (its getFlowDao) and read from there.
 */
object W369Repository {

    /**
     * Shared-preference keys for the show-promotions flag and the server's last-sync marks for
     * config and promotions. Before the first sync each mark reads back as 0.
     */
    private const val PREF_SHOW_PROMOTIONS = "Pref-W369-ConfigShowPromotions"
    private const val PREF_CONFIG_SYNC = "Pref-W369-ConfigLastSyncTime"
    private const val PREF_PROMOTIONS_SYNC = "Pref-W369-PromotionsLastSyncTime"

    /**
     * These are getters, evaluated on every access rather than stored once. Each use looks up the
     * app again, builds the API through AxioApiFactory.create, and fetches the DAO and preferences
     * anew.
     */
    private val app get() = WalnutApp.getInstance()
    private val api get() = AxioApiFactory.create(app)
    private val dao get() = WalnutRoomDatabase.getInstance(app).getFlowDao()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val appVersion get() = WalnutApp.getAppVersion(app).toString()

    /** The categories; the server's config (categories, checkout flows, whether to show promotions) is stored first. */
    fun fetchConfig(): Flow<Resource<List<W369CategoryItem>>> = NetworkBoundResourceUtil.networkBoundResourceActive(
        loadCachedData = { dao.getCategories() },
        fetchLatest = { api.getW369MerchantConfig(appVersion, prefs.getLong(PREF_CONFIG_SYNC, 0L)) },
        saveFetchResult = { config ->
            config.categories?.let { dao.saveCategories(it.map { category -> category.toCategoryItem() }) }
            config.checkoutFlow?.let { dao.saveCheckoutFlows(it.map { flow -> flow.toCheckoutFlowItem() }) }
            prefs.edit().putBoolean(PREF_SHOW_PROMOTIONS, config.showPromotions == true)
                .putLong(PREF_CONFIG_SYNC, config.configLastSyncTime ?: 0L).apply()
        }
    )

    /** Each stored category with its merchants, fetched per category when [updateAll] or none are stored. */
    fun getCategoriesAndMerchants(updateAll: Boolean): Flow<Resource<List<CategoryAndMerchants>>> =
        NetworkBoundResourceUtil.networkBoundResourceActive(
            loadCachedData = { dao.getCategoriesAndMerchants() },
            fetchLatest = {
                dao.getCategoriesAndMerchants().first().map { entry ->
                    val category = entry.categoryItem
                    // Requests run one after another, one per stored category, each from that
                    // category's stored offset and size; with no categories stored nothing is
                    // requested. A fetch also happens when every stored category has an empty
                    // merchant list, as when only the config's categories have been saved.
                    api.w369SearchMerchant(ApiW369MWalnut369SearchMerchantRequest()
                        .setCategoryList(listOf(category.categoryName)).setOffset(category.offset).setSize(category.size))
                }
            },
            saveFetchResult = { replies ->
                for (reply in replies) {
                    // Null results or merchant lists count as empty. Each result replaces only its
                    // own category's merchants, so categories missing from a reply keep what they
                    // had.
                    for (result in reply.results.orEmpty()) {
                        dao.saveCategoryMerchants(result.category,
                            result.merchants.orEmpty().filterMerchantsWithoutRankAndRedirectUrlAndMapToMerchantItem(result.category))
                    }
                }
            },
            shouldFetch = { updateAll || it.isNullOrEmpty() || it.all { entry -> entry.merchants.isEmpty() } }
        )

    /** The promotions valid at [now], fetched when [updateAll] or none are stored. */
    fun getPromotions(now: Long, updateAll: Boolean): Flow<Resource<List<ShopPromotionItem>>> =
        NetworkBoundResourceUtil.networkBoundResourceActive(
            loadCachedData = { dao.getPromotions(now) },
            fetchLatest = { api.getW369Promotions(appVersion, prefs.getLong(PREF_PROMOTIONS_SYNC, 0L)) },
            saveFetchResult = { reply ->
                reply.promotions?.let { dao.savePromotions(it.toPromotionItemList()) }
                prefs.edit().putLong(PREF_PROMOTIONS_SYNC, reply.promotionsLastSyncTime ?: 0L).apply()
            },
            shouldFetch = { updateAll || it.isNullOrEmpty() }
        )

    /**
     * Reads the DAO once with no network call; null when no category of that name is stored.
     */
    suspend fun getCategory(categoryName: String): W369CategoryItem? = dao.getCategory(categoryName)

    /**
     * Stored icons only, read once with no fetch.
     */
    suspend fun getTopMerchants(): List<W369TopMerchantIcons> = dao.getTopMerchants()

    /** The checkout steps of a payment gateway; null when the config has none for it. */
    suspend fun getCheckoutFlow(paymentGateway: String): W369CheckoutFlowItem? = dao.getCheckoutFlow(paymentGateway)

    /**
     * Every stored checkout flow, read once with no fetch.
     */
    suspend fun getAllCheckoutFlows(): List<W369CheckoutFlowItem> = dao.getAllCheckoutFlows()

    /**
     * Observes all stored merchants across categories and re-emits as the table changes, without
     * fetching.
     */
    fun getAllMerchants(): Flow<List<W369MerchantItem>> = dao.getAllMerchants()

    /** A category's merchants page by page (search_w369_merchant from the category's offset, at most its size), led by its header row. */
    fun merchantItems(categoryName: String, offset: Int, size: Int, headerItem: W369MerchantItem): Flow<PagingData<W369MerchantItem>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
            // The window runs from offset to offset + size, so paging stops at the category's
            // size; for example, offset 10 and size 30 give keys from 10 up to 40. Pager calls
            // this factory for each new source, so a refresh restarts at offset. headerItem is put
            // before the first page of every PagingData emitted.
            MerchantPages(offset.toLong(), offset.toLong() + size) { from, count ->
                api.w369SearchMerchant(ApiW369MWalnut369SearchMerchantRequest()
                    .setCategoryList(listOf(categoryName)).setOffset(from).setSize(count))
            }
        }.flow.map { it.insertHeaderItem(item = headerItem) }

    /** Merchants matching a search, page by page: by name or category (search_w369_merchant), or by a promotion's tag (search_w369_merchant_by_tags) when not searching online. */
    fun getSearchMerchantItems(searchText: String, bSearchOnlineOpted: Boolean): Flow<PagingData<W369MerchantItem>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
            // The window is unbounded, with end at Long.MAX_VALUE, so only a short page ends the
            // search. end - from cannot overflow, since from starts at 0 and only grows.
            MerchantPages(0, Long.MAX_VALUE) { from, count ->
                if (bSearchOnlineOpted) {
                    // With online search opted in, the text is sent as a category name; otherwise
                    // it is sent as a tag.
                    api.w369SearchMerchant(ApiW369MWalnut369SearchMerchantRequest()
                        .setCategoryList(listOf(searchText)).setOffset(from).setSize(count))
                } else {
                    api.w369SearchMerchantByTags(ApiW369MWalnut369SearchMerchantByTagsRequest()
                        .setTagList(listOf(searchText)).setOffset(from).setSize(count))
                }
            }
        }.flow

    /**
     * Page size for both pagers. With Paging's default initial load of three pages, the first
     * request asks for 60.
     */
    private const val PAGE_SIZE = 20

    /** Pages of merchants by offset, from start up to end (exclusive); a short page is the last. */
    private class MerchantPages(
        private val start: Long,
        private val end: Long,
        private val search: suspend (Long, Long) -> ApiW369MWalnut369SearchMerchantResponse
    ) : PagingSource<Long, W369MerchantItem>() {

        /**
         * Any exception from the request or the mapping becomes LoadResult.Error, which Paging
         * reports as a load error state rather than throwing to the collector.
         */
        override suspend fun load(params: LoadParams<Long>): LoadResult<Long, W369MerchantItem> = try {
            // The first load has no key and begins at start; later loads receive the next key
            // returned by the previous page.
            val from = params.key ?: start
            // Never asks past end. For example, from 10 with loadSize 60 and end 40 gives count
            // 30.
            val count = minOf(params.loadSize.toLong(), end - from)
            val reply = search(from, count)
            val merchants = reply.results.orEmpty().flatMap { result ->
                result.merchants.orEmpty().filterMerchantsWithoutRankAndRedirectUrlAndMapToMerchantItem(result.category)
            }
            // The offset advances by the merchants the server returned, counted before filtering,
            // so rows dropped by the filter are not requested again.
            val next = from + reply.results.orEmpty().sumOf { it.merchants.orEmpty().size }
            // Paging only moves forward, with no previous key. A page is last when fewer than
            // count came back or end is reached: from 0 with count 60, a reply of 60 gives next
            // key 60, while a reply of 45 ends paging.
            LoadResult.Page(merchants, null, if (next - from < count || next >= end) null else next)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }

        /**
         * Returning null makes a refresh start again from start rather than near the last visible
         * item.
         */
        override fun getRefreshKey(state: PagingState<Long, W369MerchantItem>): Long? = null
    }
}
