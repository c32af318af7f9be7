package com.evdevio.walnut.app.pfm.missedtxninfoscreen

import com.evdevio.walnut.app.components.MissedTxnData

/**
 * What the missed-transaction screen shows: the account, the balance its bank reported against
 * the one the recorded transactions add up to, the difference, and those transactions.
 */
data class MissedTxnInfoState(
    val title: String = "",
    val subtitle: String = "",
    val bankLogoRes: Int = 0,
    val bankName: String = "",
    val accountBalance: String = "",
    val calculatedBalance: String = "",
    val missedAmount: String = "",
    val txns: List<MissedTxnData> = emptyList()
)
