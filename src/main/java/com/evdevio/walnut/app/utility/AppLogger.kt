/*
 * Every alias routes to one of five level methods that write to logcat. Only reportException also
 * records the throwable with Crashlytics.
 */
package com.evdevio.walnut.app.utility

import android.util.Log
import com.crashlytics.android.Crashlytics

/**
 * The other versions' logger: each level goes to logcat under the caller's tag; the screens call
 * the levels by several names. [reportException] also hands the exception to crash reporting.
 */
object AppLogger {

    @JvmStatic
    fun verbose(tag: String?, message: String?) { Log.v(tag, message.toString()) }

    @JvmStatic
    fun logVerbose(tag: String?, message: String?) = verbose(tag, message)

    @JvmStatic
    fun debug(tag: String?, message: String?) { Log.d(tag, message.toString()) }

    @JvmStatic
    fun d(tag: String?, message: String?) = debug(tag, message)

    @JvmStatic
    fun logDebug(tag: String?, message: String?) = debug(tag, message)

    @JvmStatic
    fun info(tag: String?, message: String?) { Log.i(tag, message.toString()) }

    @JvmStatic
    fun i(tag: String?, message: String?) = info(tag, message)

    @JvmStatic
    fun log(tag: String?, message: String?) = info(tag, message)

    /**
     * The one-argument form always uses the tag "AppLogger".
     */
    @JvmStatic
    fun log(message: String?) = info("AppLogger", message)

    @JvmStatic
    fun logInfo(tag: String?, message: String?) = info(tag, message)

    @JvmStatic
    fun logState(tag: String?, message: String?) = info(tag, message)

    @JvmStatic
    fun warn(tag: String?, message: String?) { Log.w(tag, message.toString()) }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String?, message: String?, throwable: Throwable? = null) {
        Log.e(tag, message.toString(), throwable)
    }

    @JvmStatic
    fun logError(tag: String?, message: String?) = error(tag, message)

    @JvmStatic
    fun e(tag: String?, message: String?) = error(tag, message)

    /**
     * Uses the throwable's toString as the message and the fixed tag "AppLogger".
     */
    @JvmStatic
    fun logException(throwable: Throwable) = error("AppLogger", throwable.toString(), throwable)

    @JvmStatic
    fun logException(tag: String?, message: String?, throwable: Throwable?) = error(tag, message, throwable)

    @JvmStatic
    fun reportException(throwable: Throwable) {
        // Writes to logcat first, then hands the throwable to Crashlytics as a non-fatal.
        logException(throwable)
        Crashlytics.logException(throwable)
    }
}
