/*
 * Decides from stored preferences whether to ask the Play in-app update service for an update, and
 * if so starts a flexible or immediate update flow for the hosting activity. The class attaches
 * itself as a lifecycle observer: ON_CREATE runs the eligibility check, ON_RESUME re-checks for a
 * finished flexible download, and ON_DESTROY unregisters the install listener and the observer.
 * The check compares the app's version code with a stored target version and a day interval since
 * the last request. The update manager and install listener exist only once a check has passed.
 * Install state changes from the listener can show snackbars that complete or retry a flexible
 * update.
 */
package com.evdevio.walnut.app.review

import android.content.IntentSender
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.preference.PreferenceManager
import appupdate.UpdateInfo
import appupdate.UpdateManager
import appupdate.UpdateManagerFactory
import colors.ContextColors
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallErrorCode
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.TimeUnit
import listeners.StateListener
import prefs.getPreference
import prefs.setPreference
import tasks.Task
import tasks.TaskExecutors

/**
 * Holds the activity only through a weak reference and reads its settings from the app's default
 * shared preferences, so several instances see the same stored update state.
 */
class InAppUpdateManager(activity: AppCompatActivity) : LifecycleObserver {

    /**
     * Assigned only when checkForAppUpdate finds the conditions met; onResume and onDestroy test
     * isInitialized before touching it.
     */
    private lateinit var appUpdateManager: UpdateManager
    /**
     * The info request started in checkForAppUpdate, kept so its success and failure listeners are
     * attached to the same task.
     */
    private lateinit var appUpdateInfoTask: Task<UpdateInfo>
    /**
     * Created and registered together with appUpdateManager; stays null when no check has passed,
     * which lets onDestroy skip unregistering.
     */
    private var installStateListener: InstallStateListener? = null

    /**
     * Weak so this observer does not keep a destroyed activity reachable; read through the
     * activity getter below.
     */
    val activityRef = WeakReference(activity)

    /**
     * Registering here means the lifecycle callbacks below fire without the caller wiring them up.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * Default shared preferences of the application context, shared by every instance and by the
     * inner listener.
     */
    private val sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(activity.applicationContext.applicationContext)

    /**
     * The only automatic trigger for the eligibility check; later checks come from the retry
     * snackbar or direct calls to checkForAppUpdate.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun onCreate() {
        checkForAppUpdate()
    }

    /**
     * Undoes what checkForAppUpdate and init registered, so the update service stops calling back
     * into this object.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        Log.i(TAG, "onDestroy: ")
        sInstance = null
        // Both checks are needed: the manager may never have been created, and the listener is
        // only set alongside it.
        if (this::appUpdateManager.isInitialized && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener!!)
        }
        activity.lifecycle.removeObserver(this)
    }

    /**
     * Covers the case where a flexible download finished while the activity was in the background,
     * so the install prompt is shown again on return.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        if (this::appUpdateManager.isInitialized) {
            // Read at resume time, so a change to the flexible flag since the last check is
            // honoured here.
            val isFlexibleUpdate: Boolean = sharedPreferences.getPreference(PREF_IS_FLEXIBLE_UPDATE, false)
            // Re-queries fresh update info instead of reusing appUpdateInfoTask, since that task
            // reflects the state from when the check ran.
            appUpdateManager.appUpdateInfo.addOnSuccessListener(TaskExecutors.DEFAULT) { appUpdateInfo ->
                if (appUpdateInfo.installStatus == InstallStatus.DOWNLOADED) {
                    Log.i(TAG, "inAppUpdates InstallStatus: DOWNLOADED")
                    if (isFlexibleUpdate) {
                        completeFlexibleUpdate()
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalStateException with this message when the activity has been garbage collected,
     * so callers never get a null activity.
     */
    val activity: AppCompatActivity
        get() = checkNotNull(activityRef.get()) { "InAppUpdateManager $this not attached to an activity." }

    /**
     * Reads the five update preferences, decides whether an update request is due, and if so
     * creates the update manager, registers the install listener and starts the matching update
     * flow.
     */
    fun checkForAppUpdate() {
        val isAppUpdateAllowed: Boolean = sharedPreferences.getPreference(PREF_IS_APP_UPDATE_AVAILABLE, false)
        // Defaults to 0 when nothing is stored, so any positive version code is already greater
        // and the check ends without contacting the service.
        val appUpdateAvailableForVersion: Int =
            sharedPreferences.getPreference(PREF_APP_UPDATE_AVAILABLE_FOR_VERSION, 0)
        val isFlexibleUpdate: Boolean = sharedPreferences.getPreference(PREF_IS_FLEXIBLE_UPDATE, false)
        val updateRequestIntervalInDays: Long = sharedPreferences.getPreference(
            PREF_UPDATE_REQUEST_INTERVAL_IN_DAYS, 0L
        )
        val lastAppUpdateRequestedDate: Long = sharedPreferences.getPreference(
            PREF_LAST_APP_UPDATE_REQUEST_DATE, 0L
        )
        Log.i(
            TAG,
            """handleIncomingIntent isAppUpdateAllowed: $isAppUpdateAllowed
                | appUpdateAvailableForVersion: $appUpdateAvailableForVersion
                | isFlexibleUpdate: $isFlexibleUpdate
                | updateRequestIntervalInDays: $updateRequestIntervalInDays
                | lastAppUpdateRequestedDate: $lastAppUpdateRequestedDate""".trimIndent()
        )
        // Set on exactly one of the two branches below and decides whether the update service is
        // contacted at all.
        val isAppUpdateConditionSatisfied: Boolean
        // A running version newer than the stored target means the target is already out of date.
        // For example, VERSION_CODE 15 with stored 14 takes this branch, while 14 with stored 14
        // goes on to the interval test.
        if (BuildConfig.VERSION_CODE > appUpdateAvailableForVersion) {
            Log.i(TAG, "App updated in the background, no need to request update")
            // Resets only when something non-zero is stored, so repeated launches do not rewrite
            // the same default values each time.
            if (sharedPreferences.getPreference<Int>(PREF_APP_UPDATE_AVAILABLE_FOR_VERSION, 0) != 0) {
                Log.i(TAG, "Resetting InAppUpdate related preferences.")
                sharedPreferences.setPreference(PREF_IS_APP_UPDATE_AVAILABLE, false)
                sharedPreferences.setPreference(PREF_APP_UPDATE_AVAILABLE_FOR_VERSION, 0)
                sharedPreferences.setPreference(PREF_IS_FLEXIBLE_UPDATE, false)
                sharedPreferences.setPreference(PREF_UPDATE_REQUEST_INTERVAL_IN_DAYS, 0L)
                sharedPreferences.setPreference(PREF_LAST_APP_UPDATE_REQUEST_DATE, 0L)
            }
            isAppUpdateConditionSatisfied = false
        } else {
            // Stays 0 when no request date is stored; the condition below then relies on the date
            // being 0, not on this value.
            var diffInDays = 0L
            if (lastAppUpdateRequestedDate != 0L) {
                val currentDate = Calendar.getInstance()
                val updateRequestedDate = Calendar.getInstance()
                updateRequestedDate.timeInMillis = lastAppUpdateRequestedDate
                val diffInMSecs = currentDate.timeInMillis - updateRequestedDate.timeInMillis
                // toDays truncates toward zero, so 47 hours gives 1 and anything under 24 hours
                // gives 0.
                diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMSecs)
            }
            Log.i(TAG, "diffInDays: $diffInDays")

            // Needs the allow flag plus either no earlier request or at least one whole day passed
            // and the interval reached. With interval 3: 2 days gives false and 4 days gives true.
            // A request made 10 hours ago gives false even with interval 0, because diffInDays is
            // 0.
            isAppUpdateConditionSatisfied =
                isAppUpdateAllowed && (
                    lastAppUpdateRequestedDate == 0L ||
                        (diffInDays != 0L && diffInDays >= updateRequestIntervalInDays)
                    )
        }
        if (isAppUpdateConditionSatisfied) {
            // Created against the live activity each time the check passes, replacing any earlier
            // manager and listener fields.
            appUpdateManager = UpdateManagerFactory.create(activity)
            appUpdateInfoTask = appUpdateManager.appUpdateInfo
            installStateListener = InstallStateListener()
            // Registered before the info request completes so install states from a started flow
            // reach the listener.
            appUpdateManager.registerListener(installStateListener!!)
            appUpdateInfoTask.addOnSuccessListener(
                TaskExecutors.DEFAULT,
                a@{ appUpdateInfo ->
                    Log.i(
                        TAG,
                        "appUpdateInfo availableVersionCode: " + appUpdateInfo.availableVersionCode
                    )
                    Log.i(
                        TAG,
                        "current VersionCode: " + BuildConfig.VERSION_CODE
                    )
                    // UNKNOWN and UPDATE_NOT_AVAILABLE return from the lambda through the a label,
                    // ending this callback without starting a flow.
                    when (appUpdateInfo.updateAvailability) {
                        UpdateAvailability.UNKNOWN -> {
                            Log.i(TAG, "updateAvailability(): UNKNOWN")
                            return@a
                        }

                        UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                            Log.i(TAG, "updateAvailability(): UPDATE_NOT_AVAILABLE")
                            return@a
                        }

                        // Both states go on to the update-type checks below; the inner if only
                        // picks the log text.
                        UpdateAvailability.UPDATE_AVAILABLE, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> if (appUpdateInfo.updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
                            Log.i(TAG, "updateAvailability(): UPDATE_AVAILABLE")
                        } else {
                            Log.i(
                                TAG,
                                "updateAvailability(): DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS"
                            )
                        }

                        else -> return@a
                    }
                    Log.i(
                        TAG,
                        "FLEXIBLE update allowed: " + appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    )
                    Log.i(
                        TAG,
                        "IMMEDIATE update allowed: " + appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    )
                    // The stored flag chooses the flow, and the service must also allow that type.
                    // A flexible preference with only IMMEDIATE allowed starts no flow; it falls
                    // to the final else instead of switching types.
                    if (isFlexibleUpdate && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        try {
                            Log.i(
                                TAG,
                                "performing FLEXIBLE UPDATE"
                            )
                            // Passes the activity so the result of the flow is delivered there
                            // under the flexible request code, kept apart from the immediate one.
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                activity,
                                APP_UPDATE_REQUEST_CODE_FLEXIBLE
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            Log.e(
                                TAG,
                                "FLEXIBLE UPDATE START FAILED: " + e.stackTrace
                                    .contentToString()
                            )
                        }
                    } else if (!isFlexibleUpdate && appUpdateInfo.isUpdateTypeAllowed(
                            AppUpdateType.IMMEDIATE
                        )
                    ) {
                        // Same as the flexible branch but with the IMMEDIATE type and its own
                        // request code; a SendIntentException is only logged.
                        try {
                            Log.i(
                                TAG,
                                "performing IMMEDIATE UPDATE"
                            )
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                activity,
                                APP_UPDATE_REQUEST_CODE_IMMEDIATE
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            Log.e(
                                TAG,
                                "IMMEDIATE UPDATE START FAILED: " + e.stackTrace
                                    .contentToString()
                            )
                        }
                    } else {
                        // Reached when the allowed update types do not include the one the stored
                        // flag asks for.
                        Log.i(
                            TAG,
                            "No update is allowed for given condition"
                        )
                    }
                }
            )
            appUpdateInfoTask.addOnFailureListener(TaskExecutors.DEFAULT) { }
        } else {
            Log.i(TAG, "appUpdate condition failed")
        }
    }

    /**
     * Shows an indefinite snackbar whose RETRY action runs the whole eligibility check again,
     * including the interval test, not just the download.
     */
    private fun retryFailedUpdate() {
        Log.i(TAG, "retryFailedUpdate")
        val rootView: View = activity.window.decorView.findViewById(android.R.id.content)
        val retrySnackBar: Snackbar = Snackbar.make(
            rootView,
            "Failed to download update.",
            Snackbar.LENGTH_INDEFINITE
        )
        retrySnackBar.setAction("RETRY") { checkForAppUpdate() }
        // Action text is recoloured with the app's primary colour, resolved against the current
        // activity.
        val snackbarActionTextColor: Int = ContextColors.getColor(activity, R.color.appprimary)
        val subText: TextView = (retrySnackBar.i.getChildAt(0) as SnackbarContentLayout)
            .actionView
        subText.setTextColor(snackbarActionTextColor)
        retrySnackBar.m()
    }

    /**
     * Shows an indefinite snackbar whose action calls completeUpdate on the manager; reached only
     * after appUpdateManager was set, from onResume or the install listener.
     */
    private fun completeFlexibleUpdate() {
        Log.i(TAG, "completeFlexibleUpdate")
        val view: View = activity.window.decorView.findViewById(android.R.id.content)
        val snackbar: Snackbar = Snackbar.make(
            view,
            "Latest app has just been downloaded",
            Snackbar.LENGTH_INDEFINITE
        )
        // completeUpdate installs the downloaded flexible update, which the Play update library
        // does by restarting the app.
        snackbar.setAction("Apply Changes") { appUpdateManager.completeUpdate() }
        val snackbarActionTextColor: Int = ContextColors.getColor(activity, R.color.appprimary)
        val subText: TextView = (snackbar.i.getChildAt(0) as SnackbarContentLayout)
            .actionView
        subText.setTextColor(snackbarActionTextColor)
        snackbar.m()
    }

    /**
     * Inner class so its callbacks can use the outer preferences and snackbar helpers.
     * Flexible-only reactions are gated on a flag read once when the listener is built.
     */
    private inner class InstallStateListener : StateListener<InstallState> {
        /**
         * Captured at construction, so changes to the preference after checkForAppUpdate ran are
         * not seen by this listener.
         */
        private val isFlexibleUpdate: Boolean = sharedPreferences.getPreference(PREF_IS_FLEXIBLE_UPDATE, false)

        override fun onStateUpdate(installState: InstallState) {
            val state = installState
            when (state.c()) {
                InstallStatus.UNKNOWN -> {
                    Log.i(
                        TAG,
                        "installStateUpdateListener InstallStatus: UNKNOWN"
                    )
                }

                // For a flexible update, a finished download prompts the user to apply it;
                // immediate updates get no prompt here.
                InstallStatus.DOWNLOADED -> {
                    Log.i(
                        TAG,
                        "installStateUpdateListener InstallStatus: DOWNLOADED"
                    )
                    if (isFlexibleUpdate) {
                        completeFlexibleUpdate()
                    }
                }

                // A cancelled flexible update records now as the last request date, so the next
                // check waits for the stored day interval. For example, with interval 2 the prompt
                // comes back no sooner than two whole days later.
                InstallStatus.CANCELED -> {
                    Log.i(
                        TAG,
                        "installStateUpdateListener InstallStatus: CANCELED"
                    )
                    if (isFlexibleUpdate) {
                        val lastAppUpdatedRequestedDate = Calendar.getInstance()
                        sharedPreferences.setPreference(
                            PREF_LAST_APP_UPDATE_REQUEST_DATE,
                            lastAppUpdatedRequestedDate.timeInMillis
                        )
                    }
                }

                // Only flexible updates offer the retry snackbar; an immediate failure is logged
                // and nothing more.
                InstallStatus.FAILED -> {
                    Log.i(
                        TAG,
                        "installStateUpdateListener InstallStatus: FAILED"
                    )
                    if (isFlexibleUpdate) {
                        retryFailedUpdate()
                    }
                }

                // These two values are read but nothing in this branch uses them beyond the status
                // log.
                InstallStatus.DOWNLOADING -> {
                    // bytesDownloaded/totalBytesToDownload can be used for progress
                    val bytesDownloaded = state.a()
                    val totalBytesToDownload = state.e()
                    Log.i(
                        TAG,
                        "installStateUpdateListener InstallStatus: DOWNLOADING"
                    )
                }

                InstallStatus.INSTALLING -> Log.i(
                    TAG,
                    "installStateUpdateListener InstallStatus: INSTALLING"
                )

                InstallStatus.INSTALLED -> Log.i(
                    TAG,
                    "installStateUpdateListener InstallStatus: INSTALLED"
                )

                InstallStatus.PENDING -> Log.i(
                    TAG,
                    "installStateUpdateListener InstallStatus: PENDING"
                )
            }
            when (state.b()) {
                // Every error-code branch only logs at error level, NO_ERROR included; none
                // changes preferences or shows UI.
                InstallErrorCode.NO_ERROR -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: NO_ERROR"
                )

                InstallErrorCode.ERROR_DOWNLOAD_NOT_PRESENT -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_DOWNLOAD_NOT_PRESENT"
                )

                InstallErrorCode.ERROR_APP_NOT_OWNED -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_APP_NOT_OWNED"
                )

                InstallErrorCode.ERROR_INTERNAL_ERROR -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_INTERNAL_ERROR"
                )

                InstallErrorCode.ERROR_INVALID_REQUEST -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_INVALID_REQUEST"
                )

                InstallErrorCode.ERROR_INSTALL_NOT_ALLOWED -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_INSTALL_NOT_ALLOWED"
                )

                InstallErrorCode.ERROR_INSTALL_UNAVAILABLE -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_INSTALL_UNAVAILABLE"
                )

                InstallErrorCode.ERROR_UNKNOWN -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_UNKNOWN"
                )

                InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_PLAY_STORE_NOT_FOUND"
                )

                InstallErrorCode.ERROR_API_NOT_AVAILABLE -> Log.e(
                    TAG,
                    "installStateUpdateListener InstallErrorCode: ERROR_API_NOT_AVAILABLE"
                )
            }
        }
    }

    companion object {
        private const val TAG = "InAppUpdateManager"
        /**
         * Preference keys shared by checkForAppUpdate, onResume and the install listener; renaming
         * one loses the value stored under the old key.
         */
        private const val PREF_IS_APP_UPDATE_AVAILABLE = "Prefs-IsAppUpdateAvailable"
        private const val PREF_APP_UPDATE_AVAILABLE_FOR_VERSION = "Prefs-AppUpdateAvailableForVersion"
        private const val PREF_IS_FLEXIBLE_UPDATE = "Prefs-IsFlexibleUpdate"
        private const val PREF_UPDATE_REQUEST_INTERVAL_IN_DAYS = "Prefs-UpdateRequestIntervalInDays"
        private const val PREF_LAST_APP_UPDATE_REQUEST_DATE = "Prefs-LastAppUpdateRequestedDate"
        /**
         * Request codes passed to startUpdateFlowForResult, one per update type, so results for
         * the two flows can be told apart.
         */
        private const val APP_UPDATE_REQUEST_CODE_IMMEDIATE = 4605
        private const val APP_UPDATE_REQUEST_CODE_FLEXIBLE = 4606

        private var sInstance: InAppUpdateManager? = null
    }
}
