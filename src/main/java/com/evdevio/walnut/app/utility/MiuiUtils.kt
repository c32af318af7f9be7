/*
 * Static forwarders that expose WalnutApp's MIUI checks and settings intents through one object;
 * several names are aliases, getVersion for getMiuiVersion and getPermissionIntent for
 * getServiceSmsPermissionIntent.
 */
package com.evdevio.walnut.app.utility

import android.content.Context
import android.content.Intent
import com.evdevio.walnut.app.WalnutApp

/**
 * The other versions' names for the main program's MIUI helpers in [WalnutApp].
 */
object MiuiUtils {
    /** The MIUI version name ("V8" ...), or null off MIUI. */
    @JvmStatic
    fun getMiuiVersion(): String? = WalnutApp.getMiUiVersionProperty()

    /**
     * Alias of getMiuiVersion.
     */
    @JvmStatic
    fun getVersion(): String? = getMiuiVersion()

    /** The build's incremental version, as MIUI numbers its releases. */
    @JvmStatic
    fun getMiuiVersionCode(): String? = WalnutApp.getMiUiIncrementalReleaseProperty()

    /**
     * Any non-empty version name counts as MIUI; null or empty means another system.
     */
    @JvmStatic
    fun isMiui(): Boolean = !getMiuiVersion().isNullOrEmpty()

    /** MIUI 8 to 10, which ask for the service-SMS permission apart. */
    @JvmStatic
    fun isMiui8(): Boolean = WalnutApp.isMIUIV8V9()

    /** MIUI's permission editor for the app (where service SMS are allowed), when it resolves. */
    @JvmStatic
    fun getServiceSmsPermissionIntent(context: Context): Intent? = WalnutApp.getPermissionManagerIntent(context)

    @JvmStatic
    fun getPermissionIntent(context: Context): Intent? = getServiceSmsPermissionIntent(context)

    /** MIUI's firewall, where the app's internet access is allowed, when it resolves. */
    @JvmStatic
    fun getAppPermissionIntent(context: Context): Intent? = WalnutApp.getFirewallManagerIntent(context)

    /**
     * Starting an intent that no activity handles throws ActivityNotFoundException, so an intent
     * from the getters above can be checked here before it is started.
     */
    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean = WalnutApp.isIntentAvailable(context, intent)
}
