/*
 * Serves pay-later data as flows built by NetworkBoundResourceUtil. This class gives that utility
 * three steps: read from the summary DAO, fetch from the Axio API, and save the reply into the
 * DAO. A single instance per process is built from the application context.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import android.preference.PreferenceManager
import com.evdevio.walnut.app.apimodels.ApiW369MW369LineRegistrationRequest
import com.evdevio.walnut.app.apimodels.ApiW369MW369LineRegistrationResponse
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.room.WalnutRoomDatabase
import com.evdevio.walnut.app.utility.NetworkBoundResourceUtil
import com.evdevio.walnut.app.utility.Resource
import com.evdevio.walnut.app.utility.AppDispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** Pay-later purchases: fetched from the Axio API into WalnutRoomDatabase (its getSummaryDao) and read from there. */
class PayLaterRepository private constructor(context: Context) {

    private val api = AxioApiFactory.create(context)
    private val dao = WalnutRoomDatabase.getInstance(context).getSummaryDao()
    /**
     * These default shared preferences are used here only to record when the apps last loaded
     * successfully.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The pay-later apps (by app id) and those of them with a bill: the stored ones first, then the
     * server's once stored and the time of that success kept (or the error, with the stored ones).
     */
    fun getAppsWithBill(): Flow<Resource<Pair<Map<String, PayLaterApp>, List<PayLaterApp>>>> =
        NetworkBoundResourceUtil.networkBoundResourceActive(
            loadCachedData = { dao.getApps().map { apps -> Pair(apps.associateBy { it.appId }, apps.filter { it.bill != null }) } },
            fetchLatest = { api.getPayLaterBalancesAndBill() },
            saveFetchResult = { reply ->
                withContext(AppDispatchers.io) { dao.saveApps(reply.response.apps) }
                prefs.edit().putLong(PREF_APPS_LAST_SUCCESS_TIME, System.currentTimeMillis()).apply()
            }
        )

    /** The tranche's details: the stored ones first, then the server's once stored (or the error, with the stored ones). */
    fun getTrancheDetails(trancheId: String): Flow<Resource<PayLaterTrancheDetailsItem?>> =
        NetworkBoundResourceUtil.networkBoundResourceActive(
            loadCachedData = { dao.getTrancheDetailsFlow(trancheId) },
            fetchLatest = { api.getPayLaterTrancheDetails(trancheId) },
            saveFetchResult = { reply -> reply.response.trancheDetails.forEach { dao.saveTrancheDetails(it) } }
        )

    /** Registers the user for the pay-later line: the page to register on and the page that ends it. */
    suspend fun registerLine(): ApiW369MW369LineRegistrationResponse =
        api.w369LineRegistration(ApiW369MW369LineRegistrationRequest().setPlatform("android"))

    companion object {
        private const val PREF_APPS_LAST_SUCCESS_TIME = "Prefs-User-app-last-success-time"

        @Volatile
        private var instance: PayLaterRepository? = null

        @JvmStatic
        fun getInstance(context: Context): PayLaterRepository =
            instance ?: synchronized(this) {
                instance ?: PayLaterRepository(context.applicationContext).also { instance = it }
            }
    }
}
