/*
 * What the missed-transaction screen tells its view model: opening with a UUID, button and row
 * taps, and activity results.
 */
package com.evdevio.walnut.app.pfm.missedtxninfoscreen

import android.content.Intent
import com.evdevio.walnut.app.components.MissedTxnData

sealed class MissedTxnInfoEvent {
    /** The screen opened for the missed transaction with this UUID (null when none was given). */
    data class Init(val uuid: String?) : MissedTxnInfoEvent()

    object AddTxnClicked : MissedTxnInfoEvent()

    object IgnoreClicked : MissedTxnInfoEvent()

    object BackClicked : MissedTxnInfoEvent()

    object ReportErrorClicked : MissedTxnInfoEvent()

    data class TxnClicked(val txn: MissedTxnData) : MissedTxnInfoEvent()

    /**
     * Only REQUEST_ADD_TXN with RESULT_OK is acted on; the data intent is not read.
     */
    data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : MissedTxnInfoEvent()
}
