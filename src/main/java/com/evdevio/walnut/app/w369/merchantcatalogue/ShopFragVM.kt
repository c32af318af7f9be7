/*
 * Drives the shop screen by turning repository flows into ShopUiState and turning user events into
 * navigation intents. Construction seeds an empty, fully hidden state and starts
 * fetchConfigAndInitialData, whose config result goes to handleConfigResource. That method either
 * combines categories with promotions into processPromotionsAndTopMerchants or streams categories
 * alone into processCategories, and both group merchants through groupMerchantsByCategory. Every
 * update is built with copy on the current state, so fields an earlier update set survive a later
 * one. onViewEvent handles the other direction: it records analytics and hands intents to the host
 * through sendEffect instead of starting activities itself.
 */
package com.evdevio.walnut.app.w369.merchantcatalogue

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.view.View

import com.evdevio.walnut.app.components.w369.CategoryAndMerchants
import com.evdevio.walnut.app.components.w369.MerchantInfo
import com.evdevio.walnut.app.components.w369.ShopPromotionItem
import com.evdevio.walnut.app.components.w369.W369CategoryItem
import com.evdevio.walnut.app.components.w369.getCategoryMerchantsSortedByRank
import com.evdevio.walnut.app.repository.W369Repository
import com.evdevio.walnut.app.utility.Resource
import com.evdevio.walnut.app.w369.allmerchantscreen.BrowseAllMerchantsActivity
import com.evdevio.walnut.app.w369.merchantdetails.MerchantDetailsActivity
import com.evdevio.walnut.app.w369.searchmerchants.SearchMerchantsActivity
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.utility.toErrorCode
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import androidx.lifecycle.viewModelScope

/**
 * prefs supplies the show-promotions flag, which is read both when the config arrives and again
 * when combined results are processed, and eventsManager records every click and search-open
 * event.
 */
class ShopFragVM(application: Application, val prefs: SharedPreferences, val eventsManager: EventsManager) : BaseViewModel<ShopUiState, ShopFragAction, ShopFragEffect>(application) {

    val TAG = "ShopFragVM"

    init {
        // Everything starts empty and GONE with error code 0, so nothing is visible until the
        // first config emission sets the loading or content state.
        setState(ShopUiState(HashMap(), mutableListOf(), View.GONE, View.GONE, View.GONE, 0, false, false, mutableListOf()))
        fetchConfigAndInitialData()
    }

    /**
     * Each branch ends either in a sendEffect carrying an Intent or in a call that does, so the
     * fragment stays in charge of starting activities.
     */
    fun onViewEvent(viewEvent: ShopFragEffect) {
        when (viewEvent) {

            is ShopFragEffect.MerchantClicked -> {
                val merchantItem = viewEvent.item
                // The last analytics argument records whether the clicked merchant carried an
                // offer, and it is the only difference between the two branches.
                if(merchantItem.offer != null) {
                    eventsManager.track(AnalyticsEvent.MerchantClicked(merchantItem.name, merchantItem.merchantId, true))
                } else {
                    eventsManager.track(AnalyticsEvent.MerchantClicked(merchantItem.name, merchantItem.merchantId, false))
                }

                val intent = MerchantDetailsActivity.IntentFactory.createIntent(
                    getApplication(),
                    merchantItem
                )

                sendEffect(ShopFragAction.NavigateToActivity(intent))
            }

            ShopFragEffect.SearchClicked -> {
                // A null tag opens search without a filter, while promotions pass their tag
                // through the same method.
                searchMerchants(null)
            }

            is ShopFragEffect.PromotionClicked -> {

                    val promotion = viewEvent.promotion

                eventsManager.track(AnalyticsEvent.PromotionClicked(promotion.merchantID, promotion.tag))
                // The coupon is copied before branching, so list-type and single-merchant
                // promotions both leave the code on the clipboard.
                val coupon = promotion.promotionCode
                if(coupon != null) {
                    TextUtils2.copyToClipboard(getApplication(), coupon)
                }

                // List-type promotions open search filtered by the promotion tag, and all other
                // promotions open merchant details with the tag and merchant id as extras.
                if(viewEvent.promotion.isListType) {
                    searchMerchants(promotion.tag)
                } else {
                    val merchantId = promotion.merchantID
                    val promoTag = promotion.tag

                    val intent = Intent(
                        getApplication(),
                        MerchantDetailsActivity::class.java
                    )
                    intent.putExtra("w369PromoTag", promoTag)
                    intent.putExtra("w369MerchantId", merchantId)

                    sendEffect(ShopFragAction.NavigateToActivity(intent))
                }
            }

            is ShopFragEffect.CategoryListClicked -> {
                val intent = Intent(
                    getApplication(),
                    BrowseAllMerchantsActivity::class.java
                )
                intent.putExtra("w369MerchantItem", viewEvent.category)
                sendEffect(ShopFragAction.NavigateToActivity(intent))
            }

            ShopFragEffect.RefreshClicked -> {
                // Refresh re-runs the whole chain from the config fetch, including the loading
                // state set on a Loading emission.
                fetchConfigAndInitialData()
            }

            is ShopFragEffect.CategoryItemClicked -> {
                // The clicked category is rebuilt as a MerchantInfo so BrowseAllMerchantsActivity
                // receives it under the same extra key used by the CategoryListClicked branch.
                val categoryItem = MerchantInfo(viewEvent.categoryItem.categoryName,
                    viewEvent.categoryItem.title,
                    viewEvent.categoryItem.subtitle,
                    viewEvent.categoryItem.iconLight,
                    viewEvent.categoryItem.iconDark)
                val intent = Intent(
                    getApplication(),
                    BrowseAllMerchantsActivity::class.java
                )
                intent.putExtra("w369MerchantItem", categoryItem )
                sendEffect(ShopFragAction.NavigateToActivity(intent))
            }
        }
    }

    fun fetchConfigAndInitialData() {
        // The config flow runs on Dispatchers.Default and is launched in viewModelScope, so
        // collection ends when the view model is cleared, and the empty catch ends it silently on
        // an exception.
        W369Repository.fetchConfig().flowOn(Dispatchers.Default).onEach {
                when(it) {
                    is Resource.Success -> {
                        AppLogger.d(TAG, "fetchConfigAndInitialData -> Success -> Config is fetched")
                        handleConfigResource(it, true)
                    }

                    is Resource.Loading -> {
                        AppLogger.d(TAG, "fetchConfigAndInitialData -> Loading")
                        // Loading shows the spinner first, then passes updateUiState false so
                        // cached data inside a Loading emission can still start the category load,
                        // while missing data does not replace the spinner with an error.
                        setState(state.copy(loadingVisibility = View.VISIBLE, contentVisibility = View.GONE, errorVisibility = View.GONE, showError = false))
                        handleConfigResource(it, false)
                    }

                    is Resource.Error -> {
                        AppLogger.d(TAG, "fetchConfigAndInitialData -> Error")
                        handleConfigResource(it, true)
                    }
                }
            }.catch {
            }.launchIn(viewModelScope)
    }

    /**
     * Non-empty config data clears any error and picks the promotions or categories-only path from
     * the pref flag. Empty data changes state only when updateUiState is true, showing content
     * with the derived error code and setting showError just when that code equals 1.
     */
    fun handleConfigResource(resource: Resource<List<W369CategoryItem>>, updateUiState: Boolean) {
        if (TextUtils2.isNotNullOrEmpty(resource.data)) {
            setState(state.copy(errorCode = 0, showError = false))

            val showPromotions = prefs.getBoolean("Pref-W369-ConfigShowPromotions", false)
            if (showPromotions) {
                // Only a Success config asks the repository to update all merchants, and Loading
                // or Error emissions that carry data pass false.
                val updateAllMerchants = resource is Resource.Success
                // currentTimeMillis multiplied by 1000 gives microseconds, so 1,000 ms becomes
                // 1,000,000.
                val promotionsFlow = W369Repository.getPromotions(
                    System.currentTimeMillis() * 1000,
                    updateAllMerchants
                )
                val categoriesFlow = W369Repository.getCategoriesAndMerchants(updateAllMerchants)
                // Categories and promotions are merged into a single state update
                combine(categoriesFlow, promotionsFlow) { categoriesResource, promotionsResource ->
                    processPromotionsAndTopMerchants(
                        promotionsResource.data,
                        categoriesResource.data,
                        categoriesResource.error
                    )
                }.flowOn(Dispatchers.Default)
                    .catch { }
                    .launchIn(viewModelScope)
            } else {
                val updateAllMerchants = resource is Resource.Success
                W369Repository.getCategoriesAndMerchants(updateAllMerchants)
                    .flowOn(Dispatchers.Default)
                    .onEach {
                        // Loading data is rendered with isLoading true, so an empty cached result
                        // does not flash the error view while fresh data is still coming.
                        when (it) {
                            is Resource.Loading -> {
                                it.data?.let { data ->
                                    processCategories(data, true)
                                }
                            }

                            is Resource.Success -> {
                                it.data?.let { data ->
                                    processCategories(data, false)
                                }
                            }

                            is Resource.Error -> {
                                // An error is shown only when no categories are on screen, so
                                // content that is already rendered stays in place after a failed
                                // refresh.
                                if (state.categories.isEmpty()) {
                                    setState(
                                        state.copy(
                                            loadingVisibility = View.GONE,
                                            contentVisibility = View.VISIBLE,
                                            errorVisibility = View.VISIBLE,
                                            errorCode = it.error.toErrorCode(),
                                            showError = true
                                        )
                                    )
                                }
                            }
                        }
                    }
                    .catch {

                    }
                    .launchIn(viewModelScope)
            }
        } else {
            if (updateUiState) {
                val errorCode = resource.error.toErrorCode()
                setState(
                    state.copy(
                        loadingVisibility = View.GONE,
                        contentVisibility = View.VISIBLE,
                        errorVisibility = View.GONE,
                        errorCode = errorCode,
                        showError = (errorCode == 1)
                    )
                )
            }
        }
    }

    /**
     * Categories are visited in rank order, and the LinkedHashMap keeps that order for display. A
     * repeated category name overwrites the earlier entry's value but keeps its position.
     */
    suspend fun groupMerchantsByCategory(
        categoriesAndMerchants: List<CategoryAndMerchants>): LinkedHashMap<String, CategoryMerchantsEntry> {
        val categoryMerchantsMap: LinkedHashMap<String, CategoryMerchantsEntry> = LinkedHashMap()
        categoriesAndMerchants.getCategoryMerchantsSortedByRank().forEach {
            if (it.merchants.isNotEmpty()) {
                // The category item is fetched again from the repository by name instead of
                // reusing it.categoryItem.
                val categoryItem = W369Repository.getCategory(it.categoryItem.categoryName)
                // Even counts pass through unchanged; for example, 4 merchants stay 4.
                if (it.merchants.size % 2 == 0) {
                    categoryMerchantsMap[it.categoryItem.categoryName] =
                        CategoryMerchantsEntry(categoryItem, it.merchants)
                } else {
                    // Odd merchant count: the copy is adjusted and kept only if still non-empty
                    val merchants = it.merchants.toMutableList()
                    // The copy loses its last merchant and the source list is untouched, so 5
                    // merchants become 4, and a single merchant becomes 0 and the category is
                    // dropped.
                    merchants.removeLast()
                    if (merchants.isNotEmpty()) {
                        categoryMerchantsMap[it.categoryItem.categoryName] =
                            CategoryMerchantsEntry(categoryItem, merchants)
                    }
                }
            }
        }
        return categoryMerchantsMap
    }

    /**
     * isLoading decides whether an empty grouping may show the error view, and only a non-loading
     * emission does. A non-empty grouping always replaces categories, clears promotions mode and
     * refreshes top merchants.
     */
    private suspend fun processCategories(categoriesAndMerchants: List<CategoryAndMerchants>, isLoading: Boolean) {
        AppLogger.d(TAG, "processCategories() called")
        val categoryMerchantsMap = groupMerchantsByCategory(categoriesAndMerchants)
        if (categoryMerchantsMap.isNotEmpty()) {
            val topMerchants = W369Repository.getTopMerchants()
            setState(
                state.copy(
                    categories = categoryMerchantsMap,
                    loadingVisibility = View.GONE,
                    contentVisibility = View.VISIBLE,
                    errorVisibility = View.GONE,
                    showPromotions = false,
                    topMerchants = topMerchants
                )
            )
        } else if (!isLoading) {
            setState(
                state.copy(
                    loadingVisibility = View.GONE,
                    contentVisibility = View.VISIBLE,
                    errorVisibility = View.VISIBLE
                )
            )
        }
    }

    suspend fun processPromotionsAndTopMerchants(
        promotionResponse: List<ShopPromotionItem>?,
        categoriesAndMerchants: List<CategoryAndMerchants>?,
        e: Throwable?,
    ) {
        AppLogger.d(TAG, "processPromotionsAndTopMerchantsResponse() called")
        // With no category data, the error code is set only when an exception is present and
        // nothing is shown yet. The error view stays GONE here, and promotions are not touched.
        if (categoriesAndMerchants == null) {
            e?.let {
                if (state.categories.isEmpty()) {
                    setState(
                        state.copy(
                            loadingVisibility = View.GONE,
                            contentVisibility = View.VISIBLE,
                            errorVisibility = View.GONE,
                            errorCode = e.toErrorCode()
                        )
                    )
                }
            }
            return
        }
        val categoryMerchantsMap = groupMerchantsByCategory(categoriesAndMerchants)
        // The flag is read again, so a change made after handleConfigResource chose this path
        // still decides what is rendered.
        val showPromotions =
            prefs.getBoolean("Pref-W369-ConfigShowPromotions", false)
        // Without promotions to show, an empty grouping leaves the state exactly as it was, and no
        // error view appears.
        if (!showPromotions || promotionResponse == null) {
            if (categoryMerchantsMap.isNotEmpty()) {
                val currentState = state
                val topMerchants = W369Repository.getTopMerchants()
                setState(
                    currentState.copy(
                        categories = categoryMerchantsMap,
                        loadingVisibility = View.GONE,
                        contentVisibility = View.VISIBLE,
                        errorVisibility = View.GONE,
                        showPromotions = false,
                        topMerchants = topMerchants
                    )
                )
            }
        } else {
            // With promotions present, state is written even when the grouping is empty, so
            // promotions can appear without any categories.
            val currentState = state
            val topMerchants = W369Repository.getTopMerchants()
            setState(
                currentState.copy(
                    categories = categoryMerchantsMap,
                    promotions = promotionResponse.toMutableList(),
                    loadingVisibility = View.GONE,
                    contentVisibility = View.VISIBLE,
                    errorVisibility = View.GONE,
                    showPromotions = true,
                    topMerchants = topMerchants
                )
            )
        }
    }

    fun searchMerchants(promoTag: String?) {
        // Search-open is tracked for every entry point, covering both the search button and
        // list-type promotions.
        eventsManager.track(AnalyticsEvent.SearchOpened)
        val intent = Intent(getApplication(), SearchMerchantsActivity::class.java)
        promoTag?.let {
            intent.putExtra("MerchantSearchTag", it)
        }
        sendEffect(ShopFragAction.NavigateToActivity(intent))
    }
}
