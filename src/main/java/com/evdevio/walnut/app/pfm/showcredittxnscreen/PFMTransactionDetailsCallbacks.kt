/*
 * These handlers run after a dialog answer, a server reply, or a photo download on the details
 * screen. Each one changes the transaction in vm.database or through ApiClient. Then it does one
 * of three things: reloads with vm.loadTransaction, closes the screen, or shows a toast through
 * vm.sendEffect. Every reload passes the uuid and null, after setting vm.hasPendingChanges.
 */
package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.evdevio.walnut.app.api.ApiClient
import com.evdevio.walnut.app.components.ImageApi
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.pfm.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A merchant was picked (and saved to the transaction) in the check-in: the screen reads it again. */
class MerchantActionHandler(private val vm: PFMTransactionDetailsVM) : () -> Unit {
    override fun invoke() {
        // The flag is set even when no transaction is loaded and the reload below is skipped.
        vm.hasPendingChanges = true
        // The let skips the reload when currentState has no txn.
        vm.currentState.txn?.let { vm.loadTransaction(it.uuid, null) }
    }
}

/** Deletes the transaction, then closes the screen asking its caller to reload. */
class DeleteTxnAction(private val transaction: Transaction, private val vm: PFMTransactionDetailsVM) : () -> Unit {
    override fun invoke() {
        vm.database.deleteTransaction(transaction.txnPhoto, transaction._id)
        // The Finish effect carries an Intent with action ReloadData back to the screen's caller.
        vm.sendEffect(PFMTransactionDetailsEvent.Finish(Intent("ReloadData")))
    }
}

/** Deletes the group's split of the transaction, then the transaction itself. */
class DeleteTxnAndSplitAction(private val transaction: Transaction, private val vm: PFMTransactionDetailsVM) : () -> Unit {
    override fun invoke() {
        ApiClient.TxnSplitDeleteTask(vm.application, transaction, object : ApiClient.ApiCallback() {
            override fun onComplete(status: Int, bundle: Bundle?) {
                // Status 0 is success, and only then does DeleteTxnAction remove the local row, so
                // a failed server delete keeps both. Any other status shows the bundle's
                // ErrorString, or the split_delete_failed text when the bundle or key is missing.
                if (status == 0) {
                    DeleteTxnAction(transaction, vm).invoke()
                } else {
                    vm.sendEffect(PFMTransactionDetailsEvent.ShowToast(bundle?.getString("ErrorString")
                        ?: vm.application.getString(R.string.split_delete_failed_pfm_details)))
                }
            }
        }).executeOnExecutor(ApiClient.getExecutor())
    }
}

/** The split of the transaction was deleted (status 0) or not: the screen shows it as it now is. */
class DeleteSplitTransactionAction(private val transaction: Transaction, private val vm: PFMTransactionDetailsVM) :
    ApiClient.ApiCallback() {
    override fun onComplete(status: Int, bundle: Bundle?) {
        // Same status rule as above: 0 reloads the transaction to show it without its split, and
        // anything else toasts the error.
        if (status == 0) {
            vm.hasPendingChanges = true
            vm.loadTransaction(transaction.uuid, null)
        } else {
            vm.sendEffect(PFMTransactionDetailsEvent.ShowToast(bundle?.getString("ErrorString")
                ?: vm.application.getString(R.string.split_delete_failed_pfm_details)))
        }
    }
}

/**
 * Turns a spend into money in and back (the two kinds a transaction is entered as by hand, cash 7
 * and credit 17), with the default category of its new kind, then shows it again.
 */
@Suppress("FunctionName")
fun ToggleTxnTypeCoroutine(transaction: Transaction, vm: PFMTransactionDetailsVM): suspend CoroutineScope.() -> Unit = {
    if (transaction.isCredit) {
        // A credit becomes type 7 with category other and the expense mark. A debit becomes type
        // 17 with walnut_credit and the income mark. All three change together before the single
        // updateTransaction call.
        transaction.txnType = 7
        transaction.txnCategories = "other"
        transaction.setIsExpense()
    } else {
        transaction.txnType = 17
        transaction.txnCategories = "walnut_credit"
        transaction.setIsAnIncome()
    }
    vm.database.updateTransaction(transaction)
    vm.hasPendingChanges = true
    withContext(Dispatchers.Main) { vm.loadTransaction(transaction.uuid, null) }
}

/** The transaction's photo fetched from the server: shown when it came, offered again when not. */
class PhotoUploadCallback(private val vm: PFMTransactionDetailsVM) : ImageApi.OnDownloadCompleteListener {
    override fun OnDownloadComplete(path: String?, bitmap: Bitmap?) {
        // photoUploadStarted is cleared before either branch runs.
        vm.photoUploadStarted = false
        val txn = vm.currentState.txn
        // Success needs both a path and a loaded txn. The path is saved to the row before the
        // state switches to the photo view.
        if (path != null && txn != null) {
            txn.txnPhoto = path
            vm.database.updateTransaction(txn)
            vm.updateState(vm.currentState.copy(photoAvailable = true, photoLayoutVisibility = View.VISIBLE,
                photoProgressVisibility = View.GONE, photoHiddenVisibility = View.GONE))
        } else {
            // Otherwise the progress row goes and photoHiddenVisibility turns on, which
            // TxnPhotoRow draws as the download retry, along with a toast.
            vm.updateState(vm.currentState.copy(photoProgressVisibility = View.GONE, photoHiddenVisibility = View.VISIBLE))
            vm.sendEffect(PFMTransactionDetailsEvent.ShowToast(vm.application.getString(R.string.photo_download_failed_pfm_details)))
        }
    }
}
