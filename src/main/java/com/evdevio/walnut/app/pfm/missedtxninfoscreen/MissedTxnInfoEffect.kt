/*
 * One-off requests the missed-transaction view model sends its screen: launch for a result, go
 * back, or finish.
 */
package com.evdevio.walnut.app.pfm.missedtxninfoscreen

import android.content.Intent

sealed class MissedTxnInfoEffect {
    data class StartActivityForResult(val intent: Intent, val requestCode: Int) : MissedTxnInfoEffect()

    object NavigateBack : MissedTxnInfoEffect()

    object Finish : MissedTxnInfoEffect()
}
