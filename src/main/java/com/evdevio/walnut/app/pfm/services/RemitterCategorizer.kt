/*
 * Each launchIn starts one coroutine in the caller's scope. That coroutine makes a single
 * searchRemitter call with the whole list wrapped in ApiPfmMRemitters.
 */
package com.evdevio.walnut.app.pfm.services

import android.content.Context
import com.evdevio.walnut.app.apimodels.ApiPfmMRemitter
import com.evdevio.walnut.app.apimodels.ApiPfmMRemitters
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.utility.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Asks the backend for the categories of the remitters (the senders of money in), by their
 * names, and hands the answer to [callback]; a failed call hands it null. [onError] is told of the
 * failure too, when given.
 */
class RemitterCategorizer(
    private val remitters: List<ApiPfmMRemitter>,
    private val context: Context,
    private val callback: CategorizationResultCallback,
    private val onError: ((Throwable) -> Unit)?
) {
    fun launchIn(scope: CoroutineScope): Job = scope.launch {
        // The try works as an expression: result is the response, or null after any Exception.
        // onError runs before callback.onResult, and onResult runs exactly once either way.
        val result = try {
            AxioApiFactory.create(context).searchRemitter(ApiPfmMRemitters().setRemitters(remitters))
        } catch (e: Exception) {
            AppLogger.error("RemitterCategorizer", "remitter search failed", e)
            onError?.invoke(e)
            null
        }
        callback.onResult(result)
    }
}
