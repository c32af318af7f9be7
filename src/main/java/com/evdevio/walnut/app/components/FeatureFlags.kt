package com.evdevio.walnut.app.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.evdevio.walnut.app.WalnutApp

/**
 * The income-hiding switches of the other versions, over the app's [Lock]: a PIN is the device's
 * secure lock chosen in the security setting, income hides behind it (lock type 1) until the lock
 * is confirmed (verified state 2; 3 while the confirmation is asked, 1 after a cancel).
 */
object FeatureFlags {

    private fun app(): Context = WalnutApp.getInstance()

    @JvmStatic
    fun isPinEnabled(context: Context?): Boolean {
        val c = context ?: app()
        return Lock.getLockType(c, PreferenceManager.getDefaultSharedPreferences(c)) != 0
    }

    @JvmStatic
    fun isIncomeHidingEnabled(): Boolean = Lock.getLockType(app(), PreferenceManager.getDefaultSharedPreferences(app())) == 1

    @JvmStatic
    fun isIncomeUnlocked(): Boolean = Lock.getInstance(app()).lockVerified == 2

    @JvmStatic
    fun isIncomeLocked(): Boolean = !isIncomeUnlocked()

    @JvmStatic
    fun setIncomeUnlockState(state: Int) = Lock.getInstance(app()).setLockVerified(state)

    /** The device's confirm screen for [title]; with no secure lock to confirm, the unlock is cancelled. */
    @JvmStatic
    fun createUnlockIntent(activity: Activity, title: String, onUnlocked: () -> Unit, onFailed: () -> Unit, onCancelled: () -> Unit): Intent? {
        val intent = Lock.getVerifySecuritySetupIntent(activity, title)
        if (intent == null) onCancelled()
        return intent
    }

    @JvmStatic
    fun createPinIntent(context: Context, title: String): Intent? = Lock.getVerifySecuritySetupIntent(context, title)
}
