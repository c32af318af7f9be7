/*
 * Callers invoke the instance itself, as a suspend function, to run one fetch. invoke sends the
 * app version as a String, then writes every field into one editor that is applied at the end. If
 * the request throws, nothing is written.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import android.preference.PreferenceManager
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.network.AxioApiFactory
import com.google.gson.Gson

/**
 * One fetch of the W369 config (get_w369_config) for [context], the app's when null: keeps the help
 * page, whether the pay-later line is registered, the pay-later terms with their consent text, and
 * the pay-later day-zero flags, required app status and permission messages in the app's
 * preferences.
 */
class ConfigFetchRequest(context: Context?) : suspend () -> Unit {

    /**
     * A null context falls back to the application object, so the request can be built where no
     * context is at hand.
     */
    private val context: Context = context ?: WalnutApp.getInstance()

    override suspend fun invoke() {
        val config = AxioApiFactory.create(context).getW369Config(WalnutApp.getAppVersion(context).toString())
        // String fields that come back null remove their keys, since putString with null acts as
        // remove; a missing payLaterTnc therefore clears both terms keys. The terms list is stored
        // as its Gson JSON text. The day-zero flags use == true, so a missing flag is stored as
        // false.
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("Pref-w369-help-url", config.w369HelpURL)
            .putString("Pref-pay-later-tnc-consent-text", config.payLaterTnc?.payLaterConsentText)
            .putString("Pref-pay-later-tnc-list", config.payLaterTnc?.payLaterTncList?.let { Gson().toJson(it) })
            .putBoolean("Prefs-PayLater-DayZero-global-feature-flag", config.payLaterDayZeroGlobalFlag == true)
            .putBoolean("Prefs-PayLater-DayZero-sms-perm-flag", config.payLaterDayZeroSMSDataFlag == true)
            .putBoolean("Prefs-PayLater-DayZero-location-perm-flag", config.payLaterDayZeroLocationFlag == true)
            .putBoolean("Prefs-PayLater-DayZero-phone-state-perm-flag", config.payLaterDayZeroPhoneStateFlag == true)
            .putString("Prefs-PayLater-DayZero-required-app-status", config.payLaterDayZeroRequiredAppStatus)
            .putString("Prefs-PayLater-DayZero-sms-perm-message", config.payLaterDayZeroSMSPermissionMessage)
            .putString("Prefs-PayLater-DayZero-location-perm-message", config.payLaterDayZeroLocationPermissionMessage)
            .putString("Prefs-PayLater-DayZero-phone-state-perm-message", config.payLaterDayZeroPhonePermissionMessage)
        // Unlike the day-zero flags, this flag is only ever stored as true. When it is false or
        // missing, the key is removed, so readers fall back to their own default.
        if (config.w369LineRegistrationFlag == true) {
            editor.putBoolean("Pref-w369-line-registration-flag", true)
        } else {
            editor.remove("Pref-w369-line-registration-flag")
        }
        editor.apply()
    }
}
