/*
 * Drives a day-zero permission screen: the fragment passes view events to onViewEvent, and the
 * view model answers by updating DayZeroPermState or sending PfmEvent values. A Request event
 * stores its mode in args, and later Continue events read that mode. In Initial mode the
 * permission list and messages come from shared preferences and a helper. Launch mode asks a
 * helper for a permission request on the IO dispatcher, while DayZeroPermissionMode checks the
 * loan repository and may navigate home.
 */
package com.evdevio.walnut.app.personalloan.dayzeropermission

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.components.FirebaseRemoteConfigManager
import com.evdevio.walnut.app.personalloan.dayzeropermission.DayZeroPermContract.DayZeroPermissionArgs
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DayZeroPermFragVM(
    application: Application,
    private val prefs: SharedPreferences,
    private val personalLoanRepository: PersonalLoanRepository,
    private val firebaseRemoteConfigManager: FirebaseRemoteConfigManager
) : BaseViewModel<DayZeroPermState, PfmEvent, DayZeroPermViewEvent>(application) {
    /**
     * Holds the mode from the most recent Request event; a Continue that arrives before any
     * Request is handled as Initial.
     */
    private var args: DayZeroPermissionArgs = DayZeroPermissionArgs.Initial

    init {
        // Starts with an empty permission array, a false flag and empty messages, so Continue
        // always has a state to read.
        setState(DayZeroPermState(arrayOf(), false, "", "", ""))
    }

    fun onViewEvent(viewEvent: DayZeroPermViewEvent) {
        when (viewEvent) {
            DayZeroPermViewEvent.Continue -> {
                // Each mode sends its own first argument with the permission array held in state.
                // Only the Initial branch fills that array, so in the other modes it stays empty
                // unless an Initial request ran earlier.
                if (args == DayZeroPermissionArgs.Launch) {
                    sendEvent(PfmEvent.RequestPermissions(4812, state.permissions))
                } else if (args == DayZeroPermissionArgs.Initial) {
                    sendEvent(PfmEvent.RequestPermissions(4808, state.permissions))
                } else if (args == DayZeroPermissionArgs.DayZeroPermissionMode) {
                    sendEvent(PfmEvent.RequestPermissions(4817, state.permissions))
                }
            }
            is DayZeroPermViewEvent.Request -> {
                val activity = viewEvent.activity
                args = viewEvent.args
                when (args) {
                    DayZeroPermissionArgs.Launch -> {
                        viewModelScope.launch {
                            withContext(Dispatchers.IO) {
                                // The helper returns a pair whose first value may be null; when it
                                // is null, no request is built and the screen finishes instead.
                                val pair =
                                    Utilities.buildPfmPermission(activity, "", prefs)
                                sendEvent(pair.first?.let {
                                    PfmEvent.RequestPermissions(
                                        it, pair.second
                                    )
                                } ?: PfmEvent.Finish)
                            }
                        }
                    }
                    DayZeroPermissionArgs.Initial -> {
                        // Flags telling which permission screens were already shown
                        val isSmsPermAlreadySeen = prefs.getBoolean("Prefs-PayLater-DayZero-sms-perm-flag", false)
                        val isLocationPermAlreadySeen = prefs.getBoolean("Prefs-PayLater-DayZero-location-perm-flag", false)
                        val isDevicePermAlreadySeen = prefs.getBoolean("Prefs-PayLater-DayZero-phone-state-perm-flag", false)
                        // The three flags go into the helper together with the activity, and its
                        // result pair supplies the permission array and the boolean for the state.
                        val pair: Pair<Array<String>, Boolean> = Utilities.getDeniedDayZeroPermissions(activity, isSmsPermAlreadySeen, isLocationPermAlreadySeen, isDevicePermAlreadySeen)
                        // copy sets the first two fields by position and the three messages by
                        // name; a message with no stored preference becomes an empty string.
                        setState(
                            state.copy(
                                pair.first,
                                pair.second,
                                smsMessage = prefs.getString("Prefs-PayLater-DayZero-sms-perm-message", "") as String,
                                locationMessage = prefs.getString("Prefs-PayLater-DayZero-location-perm-message", "") as String,
                                deviceMessage = prefs.getString("Prefs-PayLater-DayZero-phone-state-perm-message", "") as String
                            )
                        )
                    }
                    DayZeroPermissionArgs.DayZeroPermissionMode -> {
                        viewModelScope.launch(Dispatchers.IO) {
                            // Go home once the day-zero loan application has an approved amount
                            val fetchDayZeroLoanApp = personalLoanRepository.fetchDayZeroLoanApp()

                            // Both checks must pass. A null app counts as amount 0, so an app with
                            // amount 5000 but an empty appId sends no event and the screen stays.
                            if ((fetchDayZeroLoanApp?.loanAmount ?: 0f) > 0 && !fetchDayZeroLoanApp?.appId.isNullOrEmpty()) {
                                // The repository call runs on IO, and the navigation event is sent
                                // from the main dispatcher.
                                withContext(Dispatchers.Main) {
                                    val action =
                                        DayZeroPermFragmentDirections.actionDayZeroPermissionFragment3ToHomeFragment()
                                    sendEvent(PfmEvent.Navigate(action))
                                }
                            }
                        }
                    }
                }
            }
            // Close finishes the screen whatever mode args holds.
            DayZeroPermViewEvent.Close -> {
                sendEvent(PfmEvent.Finish)
            }
        }
    }
}
