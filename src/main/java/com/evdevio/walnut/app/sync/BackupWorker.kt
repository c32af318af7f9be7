/*
 * Runs a backup as WorkManager work and schedules it, once or every two hours. doWork asks the
 * BackupManager singleton to back up and then to schedule. It maps IllegalArgumentException to
 * failure and SecurityException to retry. The companion enqueues the same worker in two ways: as
 * unique one-off work named "Backup" that is kept if already queued, and as unique periodic work
 * named "PeriodicBackup" that replaces any earlier request. Both use constraints that require
 * nothing of network, power or storage.
 */
package com.evdevio.walnut.app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.evdevio.walnut.app.utility.AppLogger
import java.util.concurrent.TimeUnit

class BackupWorker(
    val context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    /**
     * Worker calls this on a background thread. Exceptions other than the two caught below leave
     * this method uncaught.
     */
    override fun doWork(): Result {
        AppLogger.d(TAG, "doWork called")
        var result: Result
        try {
            val backupManager: BackupManager = BackupManager.getInstance(context)
            backupManager.backup()
            // schedule() is reached only when backup() returned without throwing.
            backupManager.schedule()
            result = Result.success()
        } catch (e: IllegalArgumentException) {
            // Failure ends this run for good; WorkManager does not retry it.
            result = Result.failure()
        } catch (e: SecurityException) {
            // Retry makes WorkManager run the work again later under its backoff policy.
            result = Result.retry()
        }
        return result
    }

    companion object BackupScheduler {
        private const val TAG = "BackupWorker"

        fun backupDataImmediately(context: Context) {
            AppLogger.i(TAG, "backupDataImmediately called")
            // No constraint is required, so the one-off backup can run without network, charging
            // or idle.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(false)
                .setRequiresDeviceIdle(false)
                .setRequiresStorageNotLow(false)
                // No content URI triggers: their delays stay -1 and their set empty.
                .build()
            val execute = OneTimeWorkRequestBuilder<BackupWorker>()
                .setConstraints(constraints)
                .build()
            // With KEEP, if unique work named "Backup" is still pending or running, this new
            // request is dropped rather than queued behind it.
            WorkManagerImpl.getInstance(context).enqueueUniqueWork("Backup", ExistingWorkPolicy.KEEP, listOf(execute))
        }

        fun setBackupDataPeriodically(context: Context) {
            AppLogger.i(TAG, "setBackupDataPeriodically called")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(false)
                .setRequiresDeviceIdle(false)
                .setRequiresStorageNotLow(false)
                // No content URI triggers: their delays stay -1 and their set empty.
                .build()

            val execute = PeriodicWorkRequestBuilder<BackupWorker>(2, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any existing "PeriodicBackup" work and enqueues this one, so each
            // call restarts the two-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "PeriodicBackup",
                ExistingPeriodicWorkPolicy.REPLACE,
                execute
            )
        }
    }
}
