/*
 * Unlinks a credit transaction from its paired transaction, saves both, and resets the
 * linked-transaction part of the screen state. When a transaction is given, it gets the
 * walnut_credit category, an income flag taken from that category's info, and a default pos if it
 * has none. The view model's linked transaction, when present, is also unlinked and saved, and
 * hasPendingChanges is raised last.
 */
package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.content.Intent
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.repository.CreditCategoryRepository

class UpdateCreditTxn(
    private val transaction: Transaction?,
    private val vm: PFMTransactionDetailsVM,
) : () -> Unit {

    override fun invoke() {
        val context = vm.application
        if (transaction != null) {
            transaction.linkedTxnUUID = null
            transaction.setTxnCategories("walnut_credit")
            // The category is set before this lookup because the income flag below is read from
            // the category just stored.
            val txnCategoryInfo =
                CreditCategoryRepository.getCategoryInfo(context, transaction.getTxnCategories())
            if (txnCategoryInfo.isIncome) {
                transaction.setIsAnIncome()
            } else {
                transaction.setIsNotAnIncome()
            }
            if (!transaction.hasPos()) {
                transaction.setPos("Credit")
                // The pos is saved through its own update, and then the whole transaction is saved
                // again just below.
                vm.database.updateTxnPos(transaction)
            }
            vm.database.updateTransaction(transaction)
        }

        val viewState = vm.linkedTxn
        viewState?.run {
            this.linkedTxnUUID = null
            vm.database.updateTransaction(viewState)
        }

        vm.setState(
            vm.currentState().copy(
                feedbackIcon = R.drawable.ic_accept,
                linkedTxnTitle = "",
                linkedTxnVisibility = 8,
                linkedTxnAmount = "",
                linkedTxnDate = "",
            )
        )

        // Built but never broadcast
        Intent("ReloadData")

        vm.hasPendingChanges = true
    }
}
