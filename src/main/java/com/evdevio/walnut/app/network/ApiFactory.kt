/*
 * Both accessors return a new interface built on the one shared Retrofit from AxioApiFactory, so
 * they share its base URL and interceptors.
 */
package com.evdevio.walnut.app.network

import android.content.Context
import com.evdevio.walnut.app.api.AxioApiInterface

/** The Axio client under the names the merchant check-in and the group sync ask for it. */
object ApiFactory {
    @JvmStatic
    fun getMerchantApi(context: Context): AxioApiInterface = AxioApiFactory.create(context)

    @JvmStatic
    fun getApi(context: Context): AxioApiInterface = AxioApiFactory.create(context)
}
