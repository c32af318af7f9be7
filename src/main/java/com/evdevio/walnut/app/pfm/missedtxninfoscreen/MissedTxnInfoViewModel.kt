/*
 * Loads a detected missed transaction with its account and turns them into the screen's state,
 * then reacts to the screen's buttons. Init must come first, because load keeps the MissedTxn and
 * the Account in fields that the add and report actions read. It also finishes the screen at once
 * when no record is found. Adding launches the manual transaction screen with the amount, the
 * account and the direction, and only its OK result marks the record as added. Reporting marks the
 * record invalid, while ignoring leaves it unchanged; both finish the screen.
 */
package com.evdevio.walnut.app.pfm.missedtxninfoscreen

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.MissedTxn
import com.evdevio.walnut.app.components.MissedTxnData
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.components.TxnPosition
import com.evdevio.walnut.app.components.Util
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.manualtxnscreen.PFMManualTxnActivity
import com.evdevio.walnut.app.utility.NumberFormatUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The missed-transaction screen: a balance the bank reported that the recorded transactions do
 * not add up to. It lists the transaction after which the balances agreed and the one after which
 * they don't, with the balance they add up to, and offers to add the missing transaction, to
 * ignore it, or to report the detection as wrong.
 */
class MissedTxnInfoViewModel(application: Application) :
    BaseViewModel<MissedTxnInfoState, MissedTxnInfoEffect, MissedTxnInfoEvent>(application) {

    private val database = WalnutDatabase.getInstance(application)
    /**
     * Set by load. While it is null, adding does nothing, and reporting or a result only finishes
     * the screen.
     */
    private var missedTxn: MissedTxn? = null
    private var account: Account? = null

    init {
        setState(MissedTxnInfoState())
    }

    fun onEvent(event: MissedTxnInfoEvent) {
        when (event) {
            is MissedTxnInfoEvent.Init -> load(event.uuid)
            // The extras use the keys ManualTxnVM reads from its saved state: "Amount" holds the
            // missed amount and "AtmAccountId" holds a Long. A credit opens as "AddAnIncome", so
            // that screen starts as income.
            MissedTxnInfoEvent.AddTxnClicked -> {
                val missed = missedTxn ?: return
                val intent = Intent(getApplication(), PFMManualTxnActivity::class.java)
                intent.action = if (missed.type == MissedTxn.MISSED_TXN_CREDIT_TYPE) "AddAnIncome" else "AddCashExpense"
                intent.putExtra("Origin", "MissedTxnInfoActivity")
                intent.putExtra("Amount", missed.amount)
                account?.let { intent.putExtra("AtmAccountId", it.get_id().toLong()) }
                sendEffect(MissedTxnInfoEffect.StartActivityForResult(intent, REQUEST_ADD_TXN))
            }
            // Leaves the record untouched, so it is marked neither added nor invalid.
            MissedTxnInfoEvent.IgnoreClicked -> sendEffect(MissedTxnInfoEffect.Finish)
            MissedTxnInfoEvent.ReportErrorClicked -> {
                // A wrong detection is kept as invalid, so it is never offered again.
                missedTxn?.let {
                    it.txnValidStatus = MissedTxn.MISSED_TXN_INVALID
                    database.updateMissedTxn(it)
                }
                sendEffect(MissedTxnInfoEffect.Finish)
            }
            MissedTxnInfoEvent.BackClicked -> sendEffect(MissedTxnInfoEffect.NavigateBack)
            is MissedTxnInfoEvent.TxnClicked -> {}
            is MissedTxnInfoEvent.ActivityResult -> {
                // A cancelled add leaves this screen open and the record unchanged.
                if (event.requestCode == REQUEST_ADD_TXN && event.resultCode == Activity.RESULT_OK) {
                    missedTxn?.let {
                        it.isTxnAdded = true
                        database.updateMissedTxn(it)
                    }
                    sendEffect(MissedTxnInfoEffect.Finish)
                }
            }
        }
    }

    private fun load(uuid: String?) {
        // A null UUID, or one with no record, finishes the screen before any state is set.
        val missed = uuid?.let { database.getMissedTxn(it) }
        if (missed == null) {
            sendEffect(MissedTxnInfoEffect.Finish)
            return
        }
        missedTxn = missed
        val app = getApplication<Application>()
        val account = database.getAccount(missed.accountUUID, true)
        this.account = account
        val format = NumberFormatUtils.getCurrencyFormat(app)
        val baseTxn = database.getTransactionByUUID(missed.baseTxnUUID)
        val currentTxn = database.getTransactionByUUID(missed.currentTxnUUID)
        val isCredit = missed.type == MissedTxn.MISSED_TXN_CREDIT_TYPE

        // The balance the bank last reported for the account, against what the recorded
        // transactions add up to: short of it by a missed credit, over it by a missed debit.
        val reported = account?.balanceInfo?.balance?.takeIf { it != Double.MIN_VALUE } ?: 0.0
        // Example: a reported 10,000 with a missed credit of 2,000 gives 8,000, and with a missed
        // debit of 2,000 gives 12,000. A reported Double.MIN_VALUE counts as 0.
        val calculated = if (isCredit) reported - missed.amount else reported + missed.amount
        // The rows stand at the current transaction: the account's transactions after it, up to
        // that balance, are taken off (as the service counts them: of the flag-16 rows, credits).
        val syncDate = account?.balanceInfo?.balSyncDate
        // Without an account, a current transaction or a sync date, the current row simply shows
        // calculated. Otherwise the net of the kept rows dated after the current transaction, up
        // to and including the sync date, is taken off. Example: calculated 8,000 with a later
        // credit of 500 and a later debit of 200 (net +300) gives 7,700.
        val atCurrent = if (account == null || currentTxn == null || syncDate == null) calculated else calculated -
            WalnutApp.getInstance().dbHelper.getTransactions(intArrayOf(account.get_id()), null, null, null, null, true)
                .map { it as Transaction }
                .filter { it.date.after(currentTxn.date) && !it.date.after(syncDate) && (it.flags and 16 == 0 || it.isCredit) }
                .sumOf { if (it.isCredit) it.amount else -it.amount }
        // The base row's balance undoes the current transaction itself. From 7,700, a current
        // debit of 1,000 gives 8,700 and a current credit of 1,000 gives 6,700. With no current
        // transaction it equals atCurrent.
        val beforeCurrent = currentTxn?.let {
            atCurrent - (if (it.txnType == CREDIT_TYPE) it.amount else -it.amount)
        } ?: atCurrent

        // Rows are added only for the transactions found, base first, so the list holds zero to
        // two rows.
        val txns = ArrayList<MissedTxnData>()
        baseTxn?.let { txns.add(row(it, format.format(beforeCurrent), true, TxnPosition.START)) }
        currentTxn?.let { txns.add(row(it, format.format(atCurrent), true, TxnPosition.END)) }

        // Empty when there is no account, so the subtitle and the bank name then carry no name.
        val accountName = account?.getDisplayFullName() ?: ""
        setState(
            MissedTxnInfoState(
                title = app.getString(
                    if (isCredit) R.string.missed_credit_title else R.string.missed_debit_title,
                    format.format(missed.amount)
                ),
                subtitle = app.getString(R.string.missed_txn_subtitle, accountName),
                bankLogoRes = account?.let { Util.getBankIconFromName(it.name.trim().uppercase(), it.type) }
                    ?: R.drawable.ic_axio_logo,
                bankName = accountName,
                accountBalance = format.format(reported),
                calculatedBalance = format.format(calculated),
                missedAmount = format.format(missed.amount),
                txns = txns
            )
        )
    }

    /**
     * Builds one list row. Exactly one of debits and credits holds the formatted amount, chosen by
     * whether txnType equals CREDIT_TYPE. Date and time use the default locale, and every row gets
     * the same icon.
     */
    private fun row(txn: Transaction, balance: String, calculated: Boolean, position: TxnPosition): MissedTxnData {
        val amount = NumberFormatUtils.getCurrencyFormat(getApplication<Application>()).format(txn.amount)
        return MissedTxnData(
            txnUUID = txn.uuid,
            date = SimpleDateFormat("dd MMM", Locale.getDefault()).format(txn.txnDate),
            time = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(txn.txnDate),
            merchant = Util.toCamelCase(txn.placeNameOrPos),
            categoryIcon = R.drawable.ic_axio_logo,
            debits = if (txn.txnType == CREDIT_TYPE) null else amount,
            credits = if (txn.txnType == CREDIT_TYPE) amount else null,
            balance = balance,
            isBalanceCalculated = calculated,
            txnPosition = position
        )
    }

    companion object {
        /**
         * Request code matched in ActivityResult to the manual transaction screen launched by
         * AddTxnClicked.
         */
        const val REQUEST_ADD_TXN = 4445
        /**
         * The txnType counted as a credit, both for a row's column and when undoing the current
         * transaction.
         */
        private const val CREDIT_TYPE = 17
    }
}
