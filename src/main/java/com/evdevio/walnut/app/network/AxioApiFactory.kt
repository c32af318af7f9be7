/*
 * One Retrofit is built lazily with double-checked locking and reused by every create call; the
 * first caller's context only supplies the base URL string. AuthInterceptor runs before
 * TimeoutRetryInterceptor, so every retry resends the already authorised request.
 */
package com.evdevio.walnut.app.network

import android.content.Context
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.api.AxioApiInterface
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Builds the Axio client: AxioApiInterface over Retrofit at the app's own setting
 * R.string.axio_api_server_url. The per-endpoint headers API_TIMEOUT (ms) and RETRY_COUNT are taken
 * off each request and applied to it; the signed-in account's token goes in Authorization.
 */
object AxioApiFactory {
    /**
     * Volatile, so a thread reading outside the lock sees either null or a fully built instance.
     */
    @Volatile
    private var retrofit: Retrofit? = null

    @JvmStatic
    fun create(context: Context): AxioApiInterface = getRetrofit(context).create(AxioApiInterface::class.java)

    @JvmStatic
    fun getRetrofit(context: Context): Retrofit = retrofit ?: synchronized(this) {
        // Checked again inside the lock, so two racing first calls build only one client.
        retrofit ?: Retrofit.Builder()
            .baseUrl(context.applicationContext.getString(R.string.axio_api_server_url))
            .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor).addInterceptor(TimeoutRetryInterceptor).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build().also { retrofit = it }
    }

    private object AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val credential = WalnutApp.getInstance()?.credentials
            // The token is sent only while an account is selected; a null app instance or null
            // credentials also means no Authorization header.
            val token = if (credential?.selectedAccountName != null) credential.token else null
            val request = chain.request()
            return chain.proceed(
                if (token == null) request
                else request.newBuilder().header("Authorization", "Bearer $token").build()
            )
        }
    }

    private object TimeoutRetryInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // A missing or non-numeric header means no timeout override and, for RETRY_COUNT, zero
            // retries.
            val timeout = request.header("API_TIMEOUT")?.toIntOrNull()
            val retries = request.header("RETRY_COUNT")?.toIntOrNull() ?: 0
            // The control headers are removed before sending, so the server never receives them.
            val stripped = request.newBuilder().removeHeader("API_TIMEOUT").removeHeader("RETRY_COUNT").build()
            val timed = if (timeout == null) chain else chain
                .withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
                .withReadTimeout(timeout, TimeUnit.MILLISECONDS)
                .withWriteTimeout(timeout, TimeUnit.MILLISECONDS)
            var attempt = 0
            while (true) {
                try {
                    return timed.proceed(stripped)
                } catch (e: IOException) {
                    // attempt is compared before it is incremented: with RETRY_COUNT 2 the request
                    // is tried up to three times and the third IOException is thrown. Exceptions
                    // other than IOException are never retried.
                    if (attempt++ >= retries) throw e
                }
            }
        }
    }
}
