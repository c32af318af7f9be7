/*
 * Uploads unsent local records to the backup API one kind at a time, in the fixed order messages,
 * transactions, statements, events, and also schedules a periodic backup. Each kind pairs a reader
 * that returns up to n records with a marker that flags a sent chunk. A chunk is marked only after
 * its upload call has returned, so a failure leaves it for the next run. One instance per process,
 * built on the application context, serves all callers.
 */
package com.evdevio.walnut.app.sync

import android.content.Context
import android.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject
import com.evdevio.walnut.app.apimodels.ApiPfmMBackupObject
import com.evdevio.walnut.app.apimodels.ApiPfmMSetBackup
import com.evdevio.walnut.app.db.DBHelper
import com.evdevio.walnut.app.network.AxioApiFactory
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

/**
 * Backs up what changed since the last backup (messages, transactions, statements, events) to the
 * Axio API's backup_set_v2, in chunks, marking each chunk backed up once the server took it.
 */
class BackupManager private constructor(private val context: Context) {

    /** Throws IllegalArgumentException when the device has no UUID yet (setup not done). */
    fun backup() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceUuid = requireNotNull(prefs.getString("Pref-Device-Uuid", null)) { "no device UUID" }
        val db = DBHelper.getInstance(context)
        val api = AxioApiFactory.create(context)
        val kinds: List<Pair<(Int) -> ArrayList<WalnutMBackupObject>, (ArrayList<WalnutMBackupObject>) -> Unit>> = listOf(
            Pair({ n -> db.getSmsBackupData(n) }, { c -> db.markSmsBackedUpData(c, context) }),
            Pair({ n -> db.getTransactionBackupData(n) }, { c -> db.markTransactionBackedUpData(c) }),
            Pair({ n -> db.getStatementBackupData(n) }, { c -> db.markStatementBackedUpData(c) }),
            Pair({ n -> db.getEventBackupData(n) }, { c -> db.markEventBackedUpData(c) })
        )
        for ((read, mark) in kinds) {
            // The loop ends when a read comes back empty or short. With 250 pending records of a
            // kind, the reads return 100, 100 and 50, and the short chunk ends the loop without a
            // fourth read. With exactly 200, a third, empty read ends it. The loop relies on mark
            // keeping sent records out of later reads.
            while (true) {
                val chunk = read(CHUNK_SIZE)
                if (chunk.isEmpty()) break
                val data = chunk.map {
                    ApiPfmMBackupObject().setOtype(it.otype).setUuid(it.uuid).setAttrs(it.attrs).setModifyCount(it.modifyCount)
                }
                // runBlocking waits on this thread for the call. An exception from it propagates
                // out of backup, which skips mark for this chunk and every later kind.
                runBlocking {
                    api.setBackupV2(ApiPfmMSetBackup().setDeviceUuid(deviceUuid).setData(data))
                }
                mark(chunk)
                if (chunk.size < CHUNK_SIZE) break
            }
        }
    }

    /** Keeps a periodic backup queued (a running one stays as it is). */
    fun schedule() {
        // With KEEP, an existing PeriodicBackup request and its timing are left untouched, so
        // repeated calls do not restart the two-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "PeriodicBackup", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BackupWorker>(2, TimeUnit.HOURS).build()
        )
    }

    companion object {
        private const val CHUNK_SIZE = 100

        @Volatile
        private var instance: BackupManager? = null

        @JvmStatic
        fun getInstance(context: Context): BackupManager = instance ?: synchronized(this) {
            // The second null check inside the lock means a thread that waited on the lock reuses
            // the instance another thread just built. Holding the application context means no
            // activity is kept alive.
            instance ?: BackupManager(context.applicationContext).also { instance = it }
        }
    }
}
