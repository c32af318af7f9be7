/*
 * Sends one merchant check-in to the backend from a background job. The "Merchant" input holds
 * JSON, which Gson parses into an ApiPfmMMerchant and which is passed to checkinMerchant on the
 * merchant API from ApiFactory. Any throwable returns failure, which WorkManager treats as final
 * and does not retry.
 */
package com.evdevio.walnut.app.pfm.services

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evdevio.walnut.app.api.AxioApiInterface
import com.evdevio.walnut.app.apimodels.ApiPfmMMerchant
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.network.ApiFactory

class MerchantCheckInWorker(val context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {
    val tag = "MerchantCheckInWorker"
    override fun doWork(): Result {
        AppLogger.info(tag, "doWork called")
        try {
            val gson = Gson()
            // A missing or malformed payload makes this call or the merchant.name access below
            // throw, and the catch turns that into failure.
            val merchant = gson.fromJson(
                inputData.getString("Merchant"),
                ApiPfmMMerchant::class.java
            )
            AppLogger.verbose(
                tag,
                "Storing Place to Acme Backend : " + merchant.name + " : " + merchant.posname
            )

            // Feed data to back-end now..
            val merchantApi: AxioApiInterface = ApiFactory.getMerchantApi(context)
            // runBlocking holds the worker thread until checkinMerchant returns, so doWork reports
            // its result only after the request completes.
            val results = runBlocking {
                merchantApi.checkinMerchant(merchant)
            }
            AppLogger.verbose(tag, "Returned Results " + results)
        } catch (ex : Throwable) {
            ex.printStackTrace()
            return Result.failure()
        }
        return Result.success()
    }
}
