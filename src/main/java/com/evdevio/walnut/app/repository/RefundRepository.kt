/*
 * Links and unlinks a refund credit and the debit it refunds by editing both transactions'
 * refundLinkedTxnDetails lists. It then recomputes the derived fields and writes both rows through
 * WalnutDatabase. A null transaction makes either call do nothing, and a link that is already
 * present is not added twice.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase

/**
 * Refunds: a credit linked to the debit it refunds, the link kept on both (each one's
 * refundLinkedTxnDetails names the other). A debit with refunds shows what is left of it
 * (amountAfterRefund); refundLinkedBy 0 means no refund.
 */
object RefundRepository {

    /** The user linked the two. */
    const val LINKED_BY_USER = 1

    @JvmStatic
    fun linkRefund(context: Context, debitTxn: Transaction?, creditTxn: Transaction?) {
        if (debitTxn == null || creditTxn == null) return
        if (debitTxn.refundLinkedTxnDetails.none { it.txnUUID == creditTxn.uuid }) {
            debitTxn.refundLinkedTxnDetails.add(Transaction.RefundTxnDetail(creditTxn.uuid, creditTxn.amount))
        }
        if (creditTxn.refundLinkedTxnDetails.none { it.txnUUID == debitTxn.uuid }) {
            // The credit's entry records the credit's amount, not the debit's, so both sides of a
            // link carry the refunded sum.
            creditTxn.refundLinkedTxnDetails.add(Transaction.RefundTxnDetail(debitTxn.uuid, creditTxn.amount))
        }
        save(context, debitTxn, creditTxn)
    }

    @JvmStatic
    fun unlinkRefund(context: Context, debitTxn: Transaction?, creditTxn: Transaction?) {
        if (debitTxn == null || creditTxn == null) return
        debitTxn.refundLinkedTxnDetails.removeAll { it.txnUUID == creditTxn.uuid }
        creditTxn.refundLinkedTxnDetails.removeAll { it.txnUUID == debitTxn.uuid }
        save(context, debitTxn, creditTxn)
    }

    private fun save(context: Context, debitTxn: Transaction, creditTxn: Transaction) {
        for (txn in listOf(debitTxn, creditTxn)) {
            // refundLinkedBy follows the list: an empty list gives 0 and anything else gives
            // LINKED_BY_USER, so removing the last link clears it.
            txn.refundLinkedBy = if (txn.refundLinkedTxnDetails.isEmpty()) 0 else LINKED_BY_USER
        }
        val refunded = debitTxn.refundLinkedTxnDetails.sumOf { it.amount }
        // Example: a 1,000 debit with refunds of 300 and 200 keeps 500. Refunds totalling 1,200
        // give 0, not -200. With no refunds left, the field is 0.
        debitTxn.amountAfterRefund = if (debitTxn.refundLinkedBy == 0) 0.0 else maxOf(0.0, debitTxn.amount - refunded)
        val database = WalnutDatabase.getInstance(context)
        database.updateTransaction(debitTxn)
        database.updateTransaction(creditTxn)
    }
}
