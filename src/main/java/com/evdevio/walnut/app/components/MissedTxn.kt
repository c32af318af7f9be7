/*
 * A mutable record of one missed transaction: its ids, amount, a type and validity code and
 * notification flags; isTxnAdded defaults to false and txnTime to null.
 */
package com.evdevio.walnut.app.components

data class MissedTxn(
    var UUID: String,
    var type: Int,
    var accountUUID: String,
    var amount: Double,
    var baseTxnUUID: String,
    var currentTxnUUID: String,
    var txnValidStatus: Int,
    var showNotification: Boolean,
    var isNotificationShown: Boolean,
    var isTxnAdded: Boolean = false,
    var txnTime: Long? = null
) {
    companion object {
        const val MISSED_TXN_NO_STATUS = 0
        const val MISSED_TXN_VALID = 1
        const val MISSED_TXN_INVALID = 2
        const val MISSED_TXN_DEBIT_TYPE = 1
        const val MISSED_TXN_CREDIT_TYPE = 2
    }
}
