/*
 * Gives access to the program's transaction table through two handles. One is the raw database,
 * also published as database, for direct SQL. The other is db.TransactionTable, to which every
 * read and write is passed unchanged. joinIds is a static helper that needs no instance.
 */
package com.evdevio.walnut.app.database;

import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;

/** walnutTransactions: the program's transaction table (db.TransactionTable) and its database. */
public class TransactionTable extends Table {
    public final android.database.sqlite.SQLiteDatabase database;
    private final com.evdevio.walnut.app.db.TransactionTable table;

    TransactionTable(DBHelper helper) {
        super(helper.getWritableDatabase());
        this.database = db;
        this.table = helper.getTransactionTable();
    }

    /** The ids as an SQL list: "3,5,8". */
    public static String joinIds(Iterable<?> ids) {
        StringBuilder joined = new StringBuilder();
        for (Object id : ids) {
            // A comma goes before every id except the first. So an empty iterable gives an empty
            // string and a single id gives just that id. Each id is appended in its String.valueOf
            // form, without quotes.
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        return joined.toString();
    }

    public Transaction getTransactionByUUID(String uuid) {
        return table.getTransactionByUUID(uuid);
    }

    public long insert(Transaction transaction) {
        return table.writeTransactionToDb(transaction);
    }

    public int update(Transaction transaction) {
        return table.updateTransactionDetails(transaction);
    }

    public void updateTransaction(Transaction transaction) {
        table.updateTransactionDetails(transaction);
    }
}
