/*
 * Passes the fixed-deposit calls through to the Axio API and returns each reply's response.
 * Nothing is stored, so every call goes to the server. One instance per process is built from the
 * application context.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.apimodels.upswing.FdCustomer
import com.evdevio.walnut.app.apimodels.upswing.FdLandingPageConfig
import com.evdevio.walnut.app.apimodels.upswing.UpswingFdDetails
import com.evdevio.walnut.app.network.AxioApiFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Fixed deposits (the Upswing journey) through the Axio API. */
class UpswingRepository private constructor(context: Context) {

    private val api = AxioApiFactory.create(context)

    /** The FD landing page's texts, once, as the server has them. */
    fun getFeatureLandingData(): Flow<FdLandingPageConfig> = flow { emit(api.getFdLandingPage().response) }

    /** The user's deposits and the journey's status. */
    suspend fun getUpswingFdConfig(): UpswingFdDetails = api.getUpswingFdConfig().response

    /** Registers the user with the FD partner; its customer id opens the journey. */
    suspend fun initiateFdCustomer(): FdCustomer = api.initiateFdCustomer().response

    companion object {
        @Volatile
        private var instance: UpswingRepository? = null

        @JvmStatic
        fun getInstance(context: Context): UpswingRepository =
            instance ?: synchronized(this) {
                // Double-checked creation with the volatile field and the lock; the application
                // context keeps no activity alive.
                instance ?: UpswingRepository(context.applicationContext).also { instance = it }
            }
    }
}
