/*
 * Builds an intent for this app's system details screen and, when some activity resolves it, sends
 * it to the view model as a start-activity event; otherwise it tries the general settings screen,
 * and sends nothing if neither resolves.
 */
package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.content.Intent
import android.net.Uri
import android.provider.Settings

class OpenAppSettings(
    private val action: ActionSource,
    private val vm: PFMTransactionDetailsVM,
) : () -> Unit {

    override fun invoke() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The action must be the WithContext variant; any other variant makes this cast throw.
        val uri = Uri.fromParts("package", (action as ActionSource.WithContext).context.packageName, null)
        intent.data = uri
        val context = action.context
        if (context.packageManager.resolveActivity(intent, 0) != null) {
            vm.sendEvent(PFMTransactionDetailsEvent.StartActivityEffect(intent))
        } else {
            val intent = Intent(Settings.ACTION_SETTINGS)
            if (context.packageManager.resolveActivity(intent, 0) != null) {
                vm.sendEvent(PFMTransactionDetailsEvent.StartActivityEffect(intent))
            }
        }
    }
}
