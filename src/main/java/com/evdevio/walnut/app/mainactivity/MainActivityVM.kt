/*
 * Drives the main screen's side effects: construction sets a loading state and may report setup
 * status, and process turns each PfmEffect into work. Most effects only forward one analytics
 * event, but MerchantClicked also runs one-time preference migrations, FCM token sync, a user id
 * fetch and a session-start report, and CategoryListClicked retries the FCM token fetch when
 * online. Marker keys in the injected SharedPreferences decide which one-time steps still run, and
 * launched coroutines live in viewModelScope.
 */
package com.evdevio.walnut.app.mainactivity

import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.repository.AppInfoRepository
import com.evdevio.walnut.app.repository.PayLaterRepository
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.repository.getUserIdBlock
import com.google.firebase.messaging.FirebaseMessaging
import com.evdevio.walnut.app.analytics.EventsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2.putPref as setPref
import com.evdevio.walnut.app.utility.isLegacyInstall
import com.evdevio.walnut.app.utility.isNetworkAvailable

class MainActivityVM constructor(
    private val application: Application,
    private val preferences: SharedPreferences,
    private val eventsManager: EventsManager,
    private val payLaterRepository: PayLaterRepository,
    private val personalLoanRepository: PersonalLoanRepository,
) : BaseViewModel<MainActivityState, ShopFragAction, PfmEffect>(application) {

    init {
        setState(MainActivityState(isLoading = true))

        // Setup status is reported only after setup completes; the flag sent is false when
        // Pref-SetupComplete was never written.
        val setupComplete = preferences.getBoolean("Pref-W369SetupComplete", false)
        if (setupComplete) {
            val messageUri2Created = preferences.getBoolean("Pref-SetupComplete", false)

            eventsManager.send(AnalyticsEvent.SetupStatus(messageUri2Created))
        }
    }

    /**
     * The when is the expression body, so it must cover every PfmEffect; adding an effect type
     * breaks compilation until a branch is added here.
     */
    fun process(effect: PfmEffect) = when (effect) {
        PfmEffect.MerchantClicked -> {
            // Runs concurrently with the synchronous steps below and is cancelled if the view
            // model is cleared first.
            viewModelScope.launch { refreshUserId(this@MainActivityVM) }

            // Each one-time step below is skipped for legacy installs, and its marker stays unset
            // for them.
            val isLegacyInstall = application.isLegacyInstall()

            // Refresh GA4 user id
            if (!isLegacyInstall && !preferences.contains("Pref-User-Id-Refreshed-Version-804")) {
                // Writing the marker right after means later MerchantClicked calls see it with
                // contains and skip this step.
                setPref(preferences, "GA4UserID", null)
                setPref(preferences, "Pref-User-Id-Refreshed-Version-804", true)
            }

            // Resync Prime Loan details
            if (!isLegacyInstall && !preferences.contains(PREF_LOAN_DETAILING_RESYNCED_KEY)) {
                setPref(
                    preferences,
                    PREF_LOAN_LAST_SYNC_TIME_KEY,
                    1L,
                ) // Setting last sync time to be 1 ms past epoch

                setPref(preferences, PREF_LOAN_DETAILING_RESYNCED_KEY, true)
            }

            // Resync groups
            if (!isLegacyInstall && !preferences.contains(PREF_GRP_DEFAULT_IMG_URL_KEY)) {
                setPref(
                    preferences,
                    PREF_LAST_SYNC_TIME_GET_GROUPS_KEY,
                    0L
                ) // Resetting last sync time to 0

                setPref(preferences, PREF_GRP_DEFAULT_IMG_URL_KEY, true)
            }

            // No marker is written in this block, so the token is requested on every
            // MerchantClicked until PREF_FCM_TOKEN_SYNCED_TO_CT_KEY exists; the listener gets this
            // view model and runs when the token task completes.
            if (!isLegacyInstall && !preferences.contains(PREF_FCM_TOKEN_SYNCED_TO_CT_KEY)) {
                AppLogger.debug(TAG, "FirebaseMessaging getToken")
                FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenSyncListener(viewModel = this))
            }

            val context = application.applicationContext
            val dPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val userId = dPrefs.getString("GA4UserID", null)
            val isSetupComplete = preferences.getBoolean("Pref-W369SetupComplete", false)
            // The id is fetched only once setup is done and no non-empty GA4UserID is found in the
            // default preferences.
            if (isSetupComplete && userId.isNullOrEmpty()) {
                // flowOn moves only the upstream block to IO; onEach runs on the viewModelScope
                // dispatcher, and catch, placed after it, also traps exceptions thrown while
                // storing or sending.
                flow(getUserIdBlock())
                    .flowOn(Dispatchers.IO)
                    .onEach {
                        // On failure nothing is stored, so a later MerchantClicked tries again
                        // while the id is still missing.
                        if (it.success) {
                            //Set GA4 UserID
                            setPref(preferences, "GA4UserID", it.userId)
                            eventsManager.send(
                                AnalyticsEvent.UserIdentified(
                                    userId = it.userId,
                                    userIdCt = it.userIdCt,
                                    deviceId = AppInfoRepository.getDeviceId(application),
                                )
                            )

                            eventsManager.send(AnalyticsEvent.CtEventDelay(it.ctEventDelay))

                            eventsManager.send(AnalyticsEvent.SyncCompleted)
                        } else {
                            //Log error
                            AppLogger.warn(TAG, "getW369UserId Error; empty response: $it")
                        }

                    }
                    .catch { AppLogger.error(TAG, "getW369UserId Exception", it) }
                    .launchIn(viewModelScope)
            }

            // Unset values arrive as an empty OTP label, a null account name and rules version -1.
            val ownerSetByOTPLabel = preferences.getString("Pref-Owner-Set-By-OTP", "")
            val ownerLabel = preferences.getString("Pref-AccountName", null)
            val walnutDatabase = WalnutDatabase.getInstance(application)
            val rulesVersion = preferences.getInt("Pref-RulesVersion", -1)
            val needsMigration = application.isLegacyInstall()
            val isDateTimeAutomatic = android.provider.Settings.Global.getInt(application.applicationContext.contentResolver,
                android.provider.Settings.Global.AUTO_TIME, 0) == 1

            // Sent on every MerchantClicked without waiting for the user id fetch, so it may go
            // out before the id is stored.
            eventsManager.send(
                AnalyticsEvent.SessionStarted(
                    ownerSetByOTPLabel = ownerSetByOTPLabel,
                    ownerLabel = ownerLabel,
                    rulesVersion = rulesVersion,
                    needsMigration = needsMigration,
                    dateTimeAutomatic = isDateTimeAutomatic
                )
            )
        }

        // These branches only forward a matching analytics event; CategoryItemClicked also passes
        // its item.
        PfmEffect.RefreshClicked -> eventsManager.send(AnalyticsEvent.RefreshEvent)

        PfmEffect.SearchClicked -> eventsManager.send(AnalyticsEvent.SearchEvent)
        PfmEffect.ShowShortSmsEffect -> eventsManager.send(AnalyticsEvent.ShortSmsEvent)
        PfmEffect.PromotionClicked -> eventsManager.send(AnalyticsEvent.PromotionEvent)
        is PfmEffect.CategoryItemClicked -> eventsManager.send(AnalyticsEvent.CategoryItemEvent(
            item = effect.item
        ))
        PfmEffect.CategoryListClicked -> {
            // Offline, the retry is skipped with a log line only; nothing is queued for later.
            if (application.isNetworkAvailable()) {
                AppLogger.info("MainActivity", "Internet is available: retrying FCM getToken")
                FirebaseMessaging
                    .getInstance()
                    .token
                    .addOnCompleteListener(FcmRetryListener(viewModel = this))
            } else {
                AppLogger.debug("MainActivity", "Internet is NOT available: NOT retrying FCM getToken")
            }
        }
    }

    /**
     * The marker keys work by presence alone, so renaming one makes its step run again on installs
     * that stored the old name.
     */
    companion object {
        private const val PREF_LOAN_DETAILING_RESYNCED_KEY =
            "Pref-Prime-Loan-Details-Resynced-808"
        private const val PREF_LOAN_LAST_SYNC_TIME_KEY = "Pref-LoanApplicationLastSyncTime"
        private const val PREF_LAST_SYNC_TIME_GET_GROUPS_KEY = "Pref-LST-Get-Groups"
        private const val PREF_GRP_DEFAULT_IMG_URL_KEY =
            "Pref-resync-group-for-backgroud-image-859"
        private const val PREF_FCM_TOKEN_SYNCED_TO_CT_KEY =
            "Pref-fcm-token-synced-to-clevertap-815"

        private const val TAG = "MainActivityVM"
    }
}
