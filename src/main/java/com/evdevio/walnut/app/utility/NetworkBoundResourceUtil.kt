package com.evdevio.walnut.app.utility

import androidx.annotation.Keep
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Provides a resource backed by both the local database and the network.
 *
 * Strategy-1 (Active):-  Simply access <networkBoundResourceActive> function to get data
 *
 * Strategy-2 (Passive):-  Simply access <networkBoundResourcePassive> function to get data
 */
@Keep
object NetworkBoundResourceUtil {

    @Keep
    fun <FunctionReturnType, ApiResponseType> networkBoundResourceActive(
        loadCachedData: () -> Flow<FunctionReturnType?>,
        fetchLatest: suspend () -> ApiResponseType,
        saveFetchResult: suspend (ApiResponseType) -> Unit,
        // Called with the exception if a network call to fetch data fails.
        onFetchFailed: (NetworkBoundResourceException) -> Unit = { },
        // Called to decide whether to fetch fresh data and save it to the database.
        // setting value 'false' will not fetch new data and get data from the database.
        shouldFetch: (FunctionReturnType?) -> Boolean = { true },
        dummyException: Exception = Exception("Exception in networkBoundResourceActive() function")
    ) = flow {

        // Suspends until the cache flow emits once. The cache flow is collected again below, so it
        // is subscribed to twice.
        val initialData = loadCachedData().first()

        // Only the building of the resulting flow is guarded; collecting it happens afterwards
        val resultFlow = if (!shouldFetch(initialData)) {
            loadCachedData().map {
                Resource.Loading(it)
            }
        } else {
            // The cached value goes out before the network call, so the collector has data while
            // the fetch runs.
            emit(Resource.Success(initialData))

            // "exceptionLocation" is for storing location of exception
            var exceptionLocation = "fetchLatest"
            try {
                val apiResponse = fetchLatest()

                // Each step sets exceptionLocation before it runs, so the error message names the
                // step that threw.
                exceptionLocation = "saveFetchResult"
                saveFetchResult(apiResponse)

                exceptionLocation = "loadFromDb"
                // Re-fetch data from the database and send as a flow
                loadCachedData().map {
                    Resource.Loading(it)
                }

            } catch (e: Throwable) {
                // The message reads like " <method> -> saveFetchResult -> <cause message>".
                // stackTrace[0] is the frame where dummyException was built.
                val nbrException = NetworkBoundResourceException(
                    errorMessage = " ${dummyException.stackTrace[0].methodName}" +
                            " -> ${exceptionLocation} -> ${e.message}",
                    originalThrowable = e,
                    stackTraceException = dummyException
                )

                // It can be used to log exceptions from the function.
                onFetchFailed.invoke(nbrException)

                // It is a custom exception, by handling only this exception, you can handle all exceptions
                loadCachedData().map {
                    Resource.Error(it, nbrException)
                }
            }
        }
        // This keeps collecting the database flow, so the result completes only when that flow
        // completes.
        emitAll(resultFlow)
    }

    @Keep
    fun <FunctionReturnType, ApiResponseType> networkBoundResourcePassive(
        loadCachedData: () -> FunctionReturnType?,
        fetchLatest: suspend () -> ApiResponseType,
        saveFetchResult: suspend (ApiResponseType) -> Unit,
        // Called with the exception if a network call to fetch data fails.
        onFetchFailed: (NetworkBoundResourceException) -> Unit = { },
        // Called to decide whether to fetch fresh data and save it to the database.
        // setting value 'false' will not fetch new data and get data from the database.
        shouldFetch: (FunctionReturnType?) -> Boolean = { true },
        dummyException: Exception = Exception("Exception in networkBoundResourcePassive() function")
    ) = flow {
        val initialData = loadCachedData()

        if (!shouldFetch(initialData)) {
            emit(Resource.Loading(initialData))
            // Without fetching, the flow ends after this single emission.
            return@flow
        } else {
            emit(Resource.Success(initialData))
        }

        // "exceptionLocation" is for storing location of exception
        var exceptionLocation = "fetchLatest"
        val freshData = try {
            val apiResponse = fetchLatest()

            // Each step sets exceptionLocation before it runs, so the error message names the step
            // that threw.
            exceptionLocation = "saveFetchResult"
            saveFetchResult(apiResponse)

            exceptionLocation = "loadFromDb"
            // Re-fetch data from the database; it is sent after the try block
            loadCachedData()

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // It is a custom exception, by handling only this exception, you can handle all exceptions
            val nbrException = NetworkBoundResourceException(
                errorMessage = " ${dummyException.stackTrace[0].methodName}" +
                        " -> ${exceptionLocation} -> ${e.message}",
                originalThrowable = e,
                stackTraceException = dummyException
            )

            // It can be used to log exceptions from the function.
            onFetchFailed.invoke(nbrException)

            // The error carries the value read before the fetch, not a fresh read, even if
            // saveFetchResult already wrote to the database.
            emit(Resource.Error(initialData, nbrException))
            return@flow
        }
        emit(Resource.Loading(freshData))
    }
}
