package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.apimodels.ApiW369MW369LineRegistrationRequest
import com.evdevio.walnut.app.apimodels.ApiW369MW369LineRegistrationResponse
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.room.WalnutRoomDatabase
import com.evdevio.walnut.app.utility.NetworkBoundResourceUtil
import com.evdevio.walnut.app.utility.Resource
import kotlinx.coroutines.flow.Flow

/** Pay-later purchases: fetched from the Axio API into WalnutRoomDatabase (its getSummaryDao) and read from there. */
class PayLaterRepository private constructor(context: Context) {

    private val api = AxioApiFactory.create(context)
    private val dao = WalnutRoomDatabase.getInstance(context).getSummaryDao()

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
        @Volatile
        private var instance: PayLaterRepository? = null

        @JvmStatic
        fun getInstance(context: Context): PayLaterRepository =
            instance ?: synchronized(this) {
                instance ?: PayLaterRepository(context.applicationContext).also { instance = it }
            }
    }
}
