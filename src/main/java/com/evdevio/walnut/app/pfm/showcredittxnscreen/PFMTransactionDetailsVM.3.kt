package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import analytics.AnalyticsEvent
import base.BaseViewModel
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.Cluster
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.repository.ClusterEngine
import com.evdevio.walnut.app.repository.RefundRepository
import com.evdevio.walnut.app.repository.getCategoryInfo
import com.evdevio.walnut.app.upswingfdui.UpswingRepository
import com.google.android.gms.internal.measurement.d9_2
import com.google.gson.internal.g_2
import extensions.hasAccountInfo
import extensions.putValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLog
import state.PFMTransactionDetailsState
import tracking.AnalyticsTracker
import java.io.File
import java.util.Locale

class PFMTransactionDetailsVM(
    val app: Application,
    val prefs: SharedPreferences,
    val database: WalnutDatabase,
    val upswingRepository: UpswingRepository,
    val screenName: String,
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>() {
    var chooseCategory = false
    var linkedStatement: Statement? = null
    var searchQuery: String? = null
    var account: Account? = null
    var clusterCycle = 0
    var photoFile: File? = null
    var categoryName: String? = null
    var isDirty = false
    var linkedCreditTxn: Transaction? = null
    var linkedDebitTxn: Transaction? = null
    var duplicateTxn: Transaction? = null
    var statement: Statement? = null
    val logTag: String = javaClass.simpleName
    var initialized = false

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            4446 -> {
                val transaction = state.transaction!!
                if (initialized) {
                    fetchTransactionInfo(transaction, true)
                }
                // Among non-OK results only RESULT_CANCELED changes the UI, and only for an
                // account whose recursionFlag is 1.
                if (resultCode != Activity.RESULT_OK) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        if (account?.recursionFlag == 1) {
                            val recursionPhrase: String
                            val recursionPhraseVisibility: Int
                            // With no recursion type for the cycle, the prompt is hidden and
                            // blanked. The recurring-spend line is hidden in both cases.
                            if (Cluster.ClusterRecursion.getRecursionType(clusterCycle) != null) {
                                recursionPhrase = app.getString(
                                    R.string.is_this_recurring_spend,
                                    Cluster.ClusterRecursion.getRecursionType(clusterCycle).lowercase(Locale.ROOT)
                                )
                                recursionPhraseVisibility = View.VISIBLE
                            } else {
                                recursionPhrase = ""
                                recursionPhraseVisibility = View.GONE
                            }
                            updateState(
                                state.copy(
                                    recursionPhraseVisibility = recursionPhraseVisibility,
                                    recursionPhrase = recursionPhrase,
                                    recurringSpendVisibility = View.GONE,
                                    recurringSpendText = ""
                                )
                            )
                        }
                    }
                } else {
                    // Both extras default to -1. So a missing or non-positive dayCycle takes the
                    // else branch: the recursion flag for searchQuery is cleared and the account
                    // is saved.
                    val recursionAccountID = intent!!.getIntExtra("recurringTxnAccountID", -1)
                    val cycle = intent.getIntExtra("dayCycle", -1)
                    if (cycle > 0) {
                        // Stored before the label is built, so getRecursionType below reads the
                        // new cycle and not the old one.
                        clusterCycle = cycle
                        ClusterEngine.createClusterAndCascade(
                            app,
                            transaction,
                            cycle,
                            Cluster.ClusterRecursion.getRecursionDeltaByType(cycle),
                            recursionAccountID
                        )

                        AnalyticsTracker.getEventLogger(dependencies)
                            .track(AnalyticsEvent.RegularBilledYesClicked)

                        // The cluster is created for every positive cycle. The banner and
                        // recurring-spend label change only when the recursion account has info.
                        if (transaction.recursionAccountUUID.hasAccountInfo()) {
                            val recurringSpendText = app.getString(
                                R.string.recurring_spend,
                                Cluster.ClusterRecursion.getRecursionType(clusterCycle)!!
                            )
                            val categoryInfo = getCategoryInfo(app, transaction.txnCategories)
                            updateState(
                                state.copy(
                                    categoryBanner = DebitCategoryInfo.getCategoryBanner(categoryInfo),
                                    categoryInfo = categoryInfo,
                                    recursionPhraseVisibility = View.GONE,
                                    recursionPhrase = "",
                                    recurringSpendVisibility = View.VISIBLE,
                                    recurringSpendText = recurringSpendText
                                )
                            )
                            isDirty = true
                        }
                    } else {
                        database.updateRecursionFlag(0, searchQuery)
                        database.updateAccount(account)
                        isDirty = true
                    }
                }
            }

            4508 -> {
                if (resultCode == Activity.RESULT_OK) {
                    var photoUri: Uri? = null
                    // Prefers the URI carried by the result and falls back to photoFile. If both
                    // are absent, no photo is saved and the progress state is never shown.
                    if (intent != null && intent.data != null) {
                        photoUri = intent.data
                    } else {
                        val file = photoFile
                        if (file != null) {
                            photoUri = Uri.fromFile(file)
                        }
                    }
                    if (photoUri != null) {
                        AppLog.debug(logTag, "URI $photoUri")

                        chooseCategory = true
                        updateState(
                            state.copy(
                                photoLayoutVisibility = View.VISIBLE,
                                photoProgressVisibility = View.VISIBLE
                            )
                        )

                        // Resolve the picked image off the main thread, then hand the result back on it
                        g_2.m(this).launch {
                            // resolveImageFilePath runs on Dispatchers.Default. A null result
                            // skips saving.
                            var savedPhotoUri = async(Dispatchers.Default) { resolveImageFilePath(photoUri) }.await()
                            withContext(Dispatchers.Main) {
                                savedPhotoUri?.let { saveTransactionPhoto(it) }
                            }
                        }
                    }
                    if (state.transaction != null) {
                        if (state.transaction!!.txnPhoto == null) {
                            updateState(
                                state.copy(photoAvailable = false)
                            )
                        }
                    }

                    // Offer photo backup once when backups are on but photos are set to never be backed up
                    if (prefs.getBoolean("Pref-Backup-Restore", true)) {
                        // The flag is written before the dialog event is stored, so the dialog is
                        // offered at most once. With no stored prefs, backup counts as on and the
                        // dialog as not yet shown.
                        if (!prefs.getBoolean("Pref-Ask-For-Photo-Backup", false)) {
                            val photosBackup = prefs.getString(
                                "Pref-Backup-Photos",
                                app.getString(R.string.pref_backup_photos_default)
                            ) as String
                            if (photosBackup == app.getString(R.string.pref_backup_photos_never)) {
                                prefs.putValue("Pref-Ask-For-Photo-Backup", true)
                                store(PFMTransactionDetailsEvent.ShowPhotoBackupDialog)
                            }
                        }
                    }
                } else {
                    // A failed or cancelled pick drops the pending file, so a later result without
                    // data cannot reuse it.
                    photoFile = null
                    if (state.transaction!!.txnPhoto == null) {
                        updateState(
                            state.copy(photoAvailable = false)
                        )
                    }
                }
            }

            4601 -> {
                // This request needs RESULT_OK, but 4448 and 4449 reload on the ReloadData action
                // whatever the result code.
                if (resultCode == Activity.RESULT_OK && intent != null && intent.action == "ReloadData") {
                    isDirty = true
                    Intent("ReloadData")
                    if (state.transaction != null) {
                        loadTransaction(state.transaction!!.uuid, null)
                    }
                }
            }

            4814 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The id defaults to -1 when the extra is missing. Nothing is changed unless a
                    // transaction comes back.
                    duplicateTxn = database.getTransactionById(intent.getLongExtra("TransactionId", -1L))
                    if (state.transaction != null && duplicateTxn != null) {
                        // Mark the picked transaction as a duplicate of the current one
                        state.transaction!!.setHasDuplicateTxn(true)
                        // The current transaction is saved first. The picked one then points back
                        // at the current uuid.
                        database.updateTransaction(state.transaction)
                        duplicateTxn!!.setDuplicate(true)
                        duplicateTxn!!.setDuplicateOfTxnUUID(state.transaction!!.uuid)
                        database.updateDuplicateTransaction(duplicateTxn)

                        // Copy balance details
                        if (state.transaction!!.getDerivedBalance() != null) {
                            duplicateTxn!!.setDerivedBalance(state.transaction!!.getDerivedBalance())
                            duplicateTxn!!.setBalanceValid(state.transaction!!.isBalanceValid())
                            database.updateTransactionBalance(duplicateTxn)
                        }

                        updateState(
                            state.copy(
                                duplicateTagVisibility = View.VISIBLE,
                                possibleActions = buildPossibleActions()
                            )
                        )
                    }
                }
            }

            4448 -> {
                if (intent != null && intent.action == "ReloadData") {
                    isDirty = true
                    Intent("ReloadData")
                    if (state.transaction != null) {
                        loadTransaction(state.transaction!!.uuid, null)
                    }
                }
            }

            4449 -> {
                if (intent != null && intent.action == "ReloadData") {
                    isDirty = true
                    Intent("ReloadData")
                    if (state.transaction != null) {
                        loadTransaction(state.transaction!!.uuid, null)
                    }
                }
            }

            4450 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val groupId = intent!!.getLongExtra("GroupId", -1L)
                    // A negative id, including the -1 default for a missing extra, opens nothing.
                    if (groupId >= 0L) {
                        try {
                            val groupIntent = Intent(app, Class.forName(d9_2.A))
                            groupIntent.putExtra("GroupID", groupId)
                            groupIntent.putExtra("TxnId", state.transaction!!.get_id())
                            // That screen's result comes back as 4452, which reloads the
                            // transaction on RESULT_OK.
                            store(PFMTransactionDetailsEvent.StartActivityEffect(groupIntent, 4452))
                        } catch (e: ClassNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            4451 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // linkRefund takes the debit first and the credit second. A credit screen
                    // links the picked transaction as the debit. Otherwise the current transaction
                    // is the debit and the picked one is the refund.
                    if (state.transaction!!.isCredit) {
                        val debitTxn = database.getTransactionById(intent.getLongExtra("TransactionId", -1L))
                        val creditTxn = state.transaction
                        if (creditTxn != null) {
                            RefundRepository.linkRefund(app, debitTxn, creditTxn)
                            refreshRefundSummary()
                        }
                    } else {
                        val refundTxn = database.getTransactionById(intent.getLongExtra("TransactionId", -1L))
                        RefundRepository.linkRefund(app, state.transaction!!, refundTxn)
                        refreshRefundSummary()
                    }
                }
            }

            4452 -> {
                if (resultCode == Activity.RESULT_OK) {
                    loadTransaction(state.transaction!!.uuid, null)
                }
            }

            else -> {
                // Unknown request codes are only logged.
                AppLog.warn(logTag, app.getString(R.string.unknown_activity_request_code, requestCode))
            }
        }
    }
}
