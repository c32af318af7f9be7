/*
 * Holds one transaction row's preformatted display values; by default the row shows its date and
 * sits at the START position.
 */
package com.evdevio.walnut.app.components

data class MissedTxnData(
    val txnUUID: String,
    val date: String?,
    val time: String?,
    val merchant: String?,
    val categoryIcon: Int,
    val debits: String?,
    val credits: String?,
    val balance: String,
    val isBalanceCalculated: Boolean,
    val showDate: Boolean = true,
    val txnPosition: TxnPosition = TxnPosition.START
)
