/*
 * Completion callbacks for FCM token requests, plus a helper that restores the analytics user id.
 * Both listeners store a successful token through FcmRegistrationId. Only TokenSyncListener also
 * sets a preference flag recording the handover, and it does so after the token is stored. A
 * failed task or a null token leaves storage and the flag untouched and only logs a warning. The
 * FirebaseMessaging.token extension turns the instance-id task into the same Task<String> these
 * listeners accept.
 */
package com.evdevio.walnut.app.mainactivity

import android.preference.PreferenceManager
import com.evdevio.walnut.app.components.FcmRegistrationId
import com.evdevio.walnut.app.utility.AppLogger
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Keeps the FCM token the main screen asked for and marks it handed over. */
class TokenSyncListener(private val viewModel: MainActivityVM) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // isSuccessful is checked before result is read, because reading the result of a failed
        // task throws.
        if (!task.isSuccessful || task.result == null) {
            AppLogger.warn("MainActivityVM", "FirebaseMessaging getToken failed")
            return
        }
        val context = viewModel.getApplication<android.app.Application>()
        FcmRegistrationId.storeRegistrationId(context, task.result)
        // The flag is written only after the token is stored, so this path never sets it without a
        // stored token; apply() writes in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("Pref-fcm-token-synced-to-clevertap-815", true).apply()
    }
}

/** The retried token request of a screen back on the network: keeps the token it gets. */
class FcmRetryListener(private val viewModel: MainActivityVM) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // Unlike TokenSyncListener, a successful retry stores the token but leaves the handover
        // flag as it was.
        if (task.isSuccessful && task.result != null) {
            FcmRegistrationId.storeRegistrationId(viewModel.getApplication(), task.result)
        } else {
            AppLogger.warn("MainActivity", "FCM getToken retry failed")
        }
    }
}

/** Sets the analytics user id kept from the last lookup (GA4UserID), if there is one. */
fun refreshUserId(viewModel: MainActivityVM) {
    val context = viewModel.getApplication<android.app.Application>()
    val userId = PreferenceManager.getDefaultSharedPreferences(context).getString("GA4UserID", null)
    // A missing or empty stored id leaves the analytics user id unchanged.
    if (!userId.isNullOrEmpty()) {
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).setUserId(userId)
    }
}

/**
 * The FCM token as a task, as later FCM releases hand it out (`FirebaseMessaging.getToken()`);
 * the served FCM 20.0.1 gives it through the instance id.
 */
val com.google.firebase.messaging.FirebaseMessaging.token: Task<String>
    get() = com.google.firebase.iid.FirebaseInstanceId.getInstance().instanceId.continueWith { it.result!!.token }
