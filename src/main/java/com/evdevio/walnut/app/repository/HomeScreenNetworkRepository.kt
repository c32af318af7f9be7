/*
 * Wraps the home screen's Axio API calls and builds a fresh client from the application instance
 * on each call. The cards fetch turns any exception into a log entry and null. The user-id lookup
 * is a cold flow, so its errors reach whoever collects it.
 */
package com.evdevio.walnut.app.repository

import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.apimodels.ApiHomeScreenCardsResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetUserIDRequest
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetUserIDResponse
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.utility.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/** The home screen's calls to the Axio API. */
object HomeScreenNetworkRepository {

    private const val TAG = "HomeScreenNetworkRepository"

    /**
     * A new client is made on every call, so no state is carried between requests.
     */
    private fun api() = AxioApiFactory.create(WalnutApp.getInstance())

    /** The cards the server puts on the home screen, or null when it can't be reached. */
    suspend fun fetchHomeScreenCards(): ApiHomeScreenCardsResponse? = try {
        api().getHomescreenCards()
    } catch (e: Exception) {
        AppLogger.error(TAG, "fetchHomeScreenCards", e)
        null
    }

    /** The user's ids for analytics, once. */
    fun getW369UserId(): Flow<ApiW369MWalnut369GetUserIDResponse> = flow {
        val app = WalnutApp.getInstance()
        // The app version is sent as text. Nothing runs until the flow is collected, and each
        // collection makes one request and emits exactly one value.
        emit(api().w369GetUserId(ApiW369MWalnut369GetUserIDRequest().setAppVersion(WalnutApp.getAppVersion(app).toString())))
    }
}

/** The user-id lookup as a flow body (`flow(getUserIdBlock())`): it emits the server's answer. */
fun getUserIdBlock(): suspend FlowCollector<ApiW369MWalnut369GetUserIDResponse>.() -> Unit =
    { emitAll(HomeScreenNetworkRepository.getW369UserId()) }
