/*
 * Sits in front of db.TransactionTable for lookups and updates by UUID and keeps the helper's
 * writable database beside it. Lookups run from getLinkedTransaction through getTxnByUUID and
 * getTransactionByUUID to the table, each step adding one check. A null UUID stops before the
 * table is reached, and deleted rows are filtered out after it.
 */
package com.evdevio.walnut.app.database;

import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;

/** Reads and writes transactions by UUID, over db.TransactionTable. */
public class TransactionDao {
    public final SQLiteDatabase database;
    private final com.evdevio.walnut.app.db.TransactionTable table;

    TransactionDao(DBHelper helper) {
        this.database = helper.getWritableDatabase();
        this.table = helper.getTransactionTable();
    }

    public Transaction getTransactionByUUID(String uuid) {
        return uuid == null ? null : table.getTransactionByUUID(uuid);
    }

    /** A deleted transaction is returned only when includeDeleted is set. */
    public Transaction getTxnByUUID(String uuid, boolean includeDeleted) {
        Transaction txn = getTransactionByUUID(uuid);
        // Example: a deleted row gives null when includeDeleted is false and the row itself when
        // it is true. A missing row gives null either way.
        return txn != null && (includeDeleted || !txn.isDeleted()) ? txn : null;
    }

    /** The transaction linkedUUID names (a refund's debit, a debit's refund). */
    public Transaction getLinkedTransaction(String linkedUUID, boolean includeDeleted) {
        return getTxnByUUID(linkedUUID, includeDeleted);
    }

    public int update(Transaction transaction) {
        return table.updateTransactionDetails(transaction);
    }
}
