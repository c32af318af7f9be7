package com.evdevio.walnut.app.pfm

import android.os.AsyncTask
import android.preference.PreferenceManager
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.apimodels.ApiPfmMUserProfile
import com.evdevio.walnut.app.apimodels.BackupCheckResponse
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Callable

/** The PFM setup's steps that go to the backend, run off the screen's thread. */

private const val TAG = "PFMOnboardingActivity"

/**
 * The setup's first step, as the main program's setup begins: the parsing rules are brought up
 * to date from the backend (a failed update leaves the stored ones and goes on).
 */
class ProcessingCallable(private val activity: PFMOnboardingActivity) : Callable<Boolean> {
    override fun call(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val rules = try {
            runBlocking {
                AxioApiFactory.create(activity).getLatestRules(417L, prefs.getInt("Pref-RulesVersion", -1).toLong(), null)
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, "Error checking rules", e)
            null
        }
        rules?.rules?.let { WalnutApp.getInstance().copyNewRules(it) }
        return true
    }
}

/** After the first step, whether a backup of the user's data can be restored. */
class ProcessingResultConsumer(private val activity: PFMOnboardingActivity) : Consumer<Boolean> {
    override fun accept(done: Boolean) {
        activity.startBackupRestoreCheck()
    }
}

/** The first step failed: the error and the retry bar. */
class ProcessingErrorConsumer(private val activity: PFMOnboardingActivity) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLogger.error(TAG, "Processing failed", error)
        activity.showStepFailed(!TextUtils2.isNetworkConnected(activity))
    }
}

/** Asks the backend whether it holds a backup of the user's data. */
class BackupCheckCallable(private val activity: PFMOnboardingActivity) : Callable<BackupCheckResponse> {
    override fun call(): BackupCheckResponse =
        runBlocking { AxioApiFactory.create(activity).backupCheck() } ?: BackupCheckResponse()
}

/** Offers the backup found, or goes on without one. */
class BackupCheckConsumer(private val activity: PFMOnboardingActivity) : Consumer<BackupCheckResponse> {
    override fun accept(response: BackupCheckResponse) {
        activity.backupCheckResponse = response
        activity.showBackupRestoreOption(response)
    }
}

/** The backup check failed: the error and the retry bar; a retry checks again. */
class ErrorConsumer(private val activity: PFMOnboardingActivity) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLogger.error(TAG, "Backup check failed", error)
        activity.isRestoreStarted = false
        activity.showStepFailed(!TextUtils2.isNetworkConnected(activity))
    }
}

/** Takes the profile fetched for a restore: the restore starts, or the step failed. */
class SyncProgressListener(private val activity: PFMOnboardingActivity) {
    fun onProfile(profile: ApiPfmMUserProfile?) {
        activity.isSmsProcessing = false
        if (profile != null) {
            activity.userProfile = profile
            activity.startProfileRestore(profile)
        } else {
            activity.showStepFailed(!TextUtils2.isNetworkConnected(activity))
        }
    }
}

/** The fetch of the backed-up profile to restore; one at a time. */
object ProfileSyncTask {
    @JvmField
    var activeTask: AsyncTask<String, Void, ApiPfmMUserProfile?>? = null

    class Worker(private val activity: PFMOnboardingActivity, private val listener: SyncProgressListener) :
        AsyncTask<String, Void, ApiPfmMUserProfile?>() {
        override fun doInBackground(vararg ids: String?): ApiPfmMUserProfile? = try {
            runBlocking { AxioApiFactory.create(activity).getUserProfileV2(ids[0] ?: "") }
        } catch (e: Exception) {
            AppLogger.error(TAG, "Profile fetch failed", e)
            null
        }

        override fun onPostExecute(result: ApiPfmMUserProfile?) {
            activeTask = null
            listener.onProfile(result)
        }
    }
}
