/*
 * Turns a ShowAppInfo event into a request to open this app's details page in system settings. If
 * that page cannot be resolved, it falls back to the general settings screen. Nothing is emitted
 * when neither screen resolves.
 */
package com.evdevio.walnut.app.pfm.manualtxnscreen

import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal fun ManualTxnVM.openAppSettings(event: ManualTxnEvent) {
    val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // The unchecked cast throws ClassCastException for any other event type.
    val showAppInfo = event as ManualTxnEvent.ShowAppInfo
    settingsIntent.data = Uri.fromParts("package", showAppInfo.context.packageName, null)
    // resolveActivity returns null when no installed activity handles the intent, so only intents
    // that can start are emitted.
    if (showAppInfo.context.packageManager.resolveActivity(settingsIntent, 0) != null) {
        emit(
            ManualTxnAction.StartActivityForResultAction(
                settingsIntent
            )
        )
    } else {
        val settingsIntent: Intent = Intent(Settings.ACTION_SETTINGS)
        if (showAppInfo.context.packageManager.resolveActivity(settingsIntent, 0) != null) {
            emit(
                ManualTxnAction.StartActivityForResultAction(
                    settingsIntent
                )
            )
        }
    }
}
