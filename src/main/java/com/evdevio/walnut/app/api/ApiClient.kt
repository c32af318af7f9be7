/*
 * Runs group sync and split deletion off the main thread as AsyncTasks and reports each outcome to
 * an optional callback. During doInBackground, a task records success or failure in its status
 * field and returns either null or an error bundle. onPostExecute then passes both to the callback
 * on the main thread. The real work is done by GroupRepository suspend functions, which
 * runBlocking waits for on the worker thread.
 */
package com.evdevio.walnut.app.api

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.repository.GroupRepository
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Background calls to the Axio API for the group screens. Each task reports to an ApiCallback
 * on the main thread: status 0 on success, 1 with "ErrorString" in the bundle on failure.
 */
object ApiClient {
    /**
     * Two fixed threads, shared by every caller of the two accessors below. A task runs on this
     * pool only when started with executeOnExecutor; AsyncTask's plain execute uses its own serial
     * executor.
     */
    private val EXECUTOR: Executor = Executors.newFixedThreadPool(2)

    @JvmStatic
    fun getExecutor(): Executor = EXECUTOR

    @JvmStatic
    fun executor(): Executor = EXECUTOR

    abstract class ApiCallback {
        abstract fun onComplete(status: Int, bundle: Bundle?)
    }

    /**
     * Uses the exception's message, or its toString when the message is null, so the bundle always
     * holds a non-null string.
     */
    private fun failure(e: Throwable) = Bundle().apply { putString("ErrorString", e.message ?: e.toString()) }

    /** Sends the group (created when it has no UUID yet, else updated) and stores what comes back. */
    class SyncGroupTask(
        private val context: Context,
        private val group: Group,
        private val groupRepository: GroupRepository,
        private val callback: ApiCallback?
    ) : AsyncTask<Void, Void, Bundle?>() {
        /**
         * Written on the worker thread and read in onPostExecute. AsyncTask runs doInBackground
         * before onPostExecute and makes its writes visible to the main thread, so the callback
         * sees the final value.
         */
        private var status = 0

        @Deprecated("AsyncTask")
        override fun doInBackground(vararg params: Void?): Bundle? = try {
            // Blocks the worker thread until syncGroup returns or throws, so the callback fires
            // only after the repository call has finished.
            runBlocking { groupRepository.syncGroup(group) }
            null
        } catch (e: Exception) {
            // Only Exception is caught here; an Error thrown by the repository is not turned into
            // a status-1 result.
            status = 1
            failure(e)
        }

        @Deprecated("AsyncTask")
        override fun onPostExecute(result: Bundle?) {
            // With a null callback the outcome is simply dropped.
            callback?.onComplete(status, result)
        }
    }

    /** Deletes the split made of this transaction, on the server and here. */
    class TxnSplitDeleteTask(
        private val context: Context,
        private val transaction: Transaction,
        private val callback: ApiCallback?
    ) : AsyncTask<Void, Void, Bundle?>() {
        private var status = 0

        @Deprecated("AsyncTask")
        override fun doInBackground(vararg params: Void?): Bundle? = try {
            val database = WalnutDatabase.getInstance(context)
            // Looks the split up by the transaction's local id. If no split exists, nothing is
            // deleted and the task still reports success.
            val split = database.getSplitTransactionByTxnId(transaction.get_id())
            // Builds its own GroupRepository from the context, whereas SyncGroupTask receives one
            // from its caller.
            if (split != null) runBlocking { GroupRepository(context).deleteSplitTransaction(split) }
            null
        } catch (e: Exception) {
            status = 1
            failure(e)
        }

        @Deprecated("AsyncTask")
        override fun onPostExecute(result: Bundle?) {
            callback?.onComplete(status, result)
        }
    }
}
