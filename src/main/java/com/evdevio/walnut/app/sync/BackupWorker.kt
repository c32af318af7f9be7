package com.evdevio.walnut.app.sync

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import cn.AppLogger
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

class BackupWorker(
    val context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    /**
     * Only these two exception types are mapped. IllegalArgumentException ends the work with no
     * retry, SecurityException asks WorkManager to retry, and any other exception propagates out
     * of doWork.
     */
    override fun doWork(): Result {
        AppLogger.d(TAG, "doWork called")
        var result: Result
        try {
            val backupManager: BackupManager = BackupManager.getInstance(context)
            backupManager.backup()
            // Runs only when backup() returned without throwing, so a failed backup never reaches
            // schedule().
            backupManager.schedule()
            result = Result.success()
        } catch (e: IllegalArgumentException) {
            result = Result.failure()
        } catch (e: SecurityException) {
            result = Result.retry()
        }
        return result
    }

    companion object BackupScheduler {
        private const val TAG = "BackupWorker"

        fun backupDataImmediately(context: Context) {
            AppLogger.i(TAG, "backupDataImmediately called")
            // No constraint is required, so the one-off backup can run without network, charging
            // or idle. The content URI trigger set is empty on every SDK level.
            val constraints = Constraints(
                requiredNetworkType = NetworkType.NOT_REQUIRED,
                requiresCharging = false,
                requiresBatteryNotLow = false,
                requiresDeviceIdle = false,
                requiresStorageNotLow = false,
                contentTriggerUpdateDelayMillis = -1,
                contentTriggerMaxDelayMillis = -1,
                contentUriTriggers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) LinkedHashSet<Constraints.ContentUriTrigger>().toSet() else emptySet()
            )
            val execute = OneTimeWorkRequestBuilder<BackupWorker>()
                .setConstraints(constraints)
                .build()
            WorkManagerImpl.getInstance(context).c("Backup", listOf(execute))
        }

        fun setBackupDataPeriodically(context: Context) {
            AppLogger.i(TAG, "setBackupDataPeriodically called")
            val constraints = Constraints(
                requiredNetworkType = NetworkType.NOT_REQUIRED,
                requiresCharging = false,
                requiresBatteryNotLow = false,
                requiresDeviceIdle = false,
                requiresStorageNotLow = false,
                contentTriggerUpdateDelayMillis = -1,
                contentTriggerMaxDelayMillis = -1,
                contentUriTriggers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) LinkedHashSet<Constraints.ContentUriTrigger>().toSet() else emptySet()
            )

            // Two hours is well above WorkManager's 15-minute minimum periodic interval.
            val execute = PeriodicWorkRequestBuilder<BackupWorker>(2, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // The unique name with REPLACE keeps a single periodic backup. Calling this again
            // cancels the existing one and restarts the two-hour interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "PeriodicBackup",
                ExistingPeriodicWorkPolicy.REPLACE,
                execute
            )
        }
    }
}
