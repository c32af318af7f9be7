/*
 * Answers transaction queries by sending every public method into one private query over
 * DBHelper's transaction table. The merchant filter is the pos when one is given and the place
 * name otherwise. Callers reach the class through one per-process instance built from the
 * application context.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.db.DBHelper
import java.util.Date

/**
 * Transaction lists for the other versions' screens, read from the program's transaction table
 * (db.TransactionTable), newest first. A merchant matches the pos or the place name, in any case.
 */
class TransactionRepository2 private constructor(context: Context) {

    val database: WalnutDatabase = WalnutDatabase.getInstance(context)
    private val table = DBHelper.getInstance(context).transactionTable

    /**
     * Transactions of the accounts (null: all enabled ones) and types, of the merchant named by pos
     * or placeName, in the dates (null: open), the newest maxReturn (0: all). Deleted ones only
     * with includeDeleted. The last three flags don't narrow the program's table.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getTransactions(
        accountIds: IntArray?, types: IntArray?, pos: String?, placeName: String?,
        fromDate: Date?, toDate: Date?, includeDeleted: Boolean, maxReturn: Int,
        flag1: Boolean, flag2: Boolean, flag3: Boolean
    ): ArrayList<Transaction> = query(accountIds, types, pos ?: placeName, fromDate, toDate, includeDeleted, maxReturn)

    /** As getTransactions, for one merchant on any account. */
    @Suppress("UNUSED_PARAMETER")
    fun getTransactionsByPos(
        types: IntArray?, pos: String?, placeName: String?, fromDate: Date?, toDate: Date?,
        includeDeleted: Boolean, maxReturn: Int, flag: Boolean
    ): ArrayList<Transaction> = query(null, types, pos ?: placeName, fromDate, toDate, includeDeleted, maxReturn)

    /** Transactions of the accounts and types, of exactly this amount, since sinceMillis. */
    fun getTxnsWithAmountSince(accountIds: IntArray?, types: IntArray?, sinceMillis: Long, amount: Double): List<Transaction> =
        query(accountIds, types, null, Date(sinceMillis), null, false, 0).filter { it.amount == amount }

    private fun query(
        accountIds: IntArray?, types: IntArray?, merchant: String?, fromDate: Date?, toDate: Date?,
        includeDeleted: Boolean, limit: Int
    ): ArrayList<Transaction> {
        val list = table.getTransactions(accountIds, types, merchant, null, fromDate, toDate, includeDeleted, limit)
        // Each row is cast to Transaction in a new ArrayList; a row of any other type would throw
        // ClassCastException.
        return list.mapTo(ArrayList()) { it as Transaction }
    }

    companion object {
        @Volatile
        private var instance: TransactionRepository2? = null

        @JvmStatic
        fun getInstance(context: Context): TransactionRepository2 =
            instance ?: synchronized(this) {
                // Double-checked creation: the volatile field and the lock make sure only one
                // instance is built.
                instance ?: TransactionRepository2(context.applicationContext).also { instance = it }
            }

        /** getTransactionsByPos on [repository], capped at maxReturn rows. */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun queryTransactions(
            repository: TransactionRepository2, types: IntArray?, pos: String?, placeName: String?,
            fromDate: Date?, toDate: Date?, includeDeleted: Boolean, offset: Int, flag: Boolean, maxReturn: Int
        ): ArrayList<Transaction> =
            repository.query(null, types, pos ?: placeName, fromDate, toDate, includeDeleted, maxReturn)
    }
}
