/*
 * Builds the theme dialog's first state from the stored theme mode and from whether the dialog was
 * opened from the profile. That flag picks the title, the negative button label and whether Skip
 * shows. It also stores "dark" as the theme mode when none has been saved yet.
 */
package com.evdevio.walnut.app.theme

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.utility.saveString
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.analytics.EventsManager

class ThemeDialogViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
    private val preferences: SharedPreferences,
    private val eventsManager: EventsManager
) : BaseViewModel<ThemeDialogState, PfmEffect, PfmEvent>(application) {

    /**
     * A missing argument counts as not opened from the profile.
     */
    private val isFromProfile = savedStateHandle.get<Boolean>("is_from_profile") ?: false


    init {
        // getString returns "dark" when the key is absent, and the safe cast with the elvis gives
        // "dark" again if the call yields null.
        val theme = preferences.getString(
            "Pref-ThemeMode",
            "dark"
        ) as? String
            ?: "dark"

        val dialogTitle = if(isFromProfile){
            application.getString(R.string.theme_setting)
        } else {
            application.getString(R.string.axio_theme)
        }

        // Skip is shown only outside the profile entry point; the buttons are shown in both.
        val shouldShowSkipBtn = !isFromProfile
        val shouldShowButtons = true

        val negativeButtonLabel = if(isFromProfile){
            application.getString(R.string.cancel)
        } else {
            application.getString(R.string.action_skip)
        }

        setState(
            ThemeDialogState(
                theme,
                dialogTitle,
                shouldShowSkipBtn,
                shouldShowButtons,
                negativeButtonLabel
            )
        )

        // Runs after setState. The state already shows "dark" in this case, so this step only
        // writes that default to storage for later reads.
        if (!preferences.contains("Pref-ThemeMode")){
            // Default choice if the user does not select any Theme Mode
            preferences.saveString("Pref-ThemeMode", "dark")
        }
    }
}
