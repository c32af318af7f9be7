/*
 * Stores, queries and backs up the app's transactions in the walnutTransactions table of
 * DBHelper's SQLite database. Reads go through one joined query (JOIN plus joinedColumns), and
 * cursorToTransaction turns each row into a Transaction. The Selection builder assembles WHERE
 * clauses and their bound values for the lists, totals and counts. Writes pass through getValues
 * and putMerchant, and every update fires a trigger that raises modifyCount. getBackupData uses
 * modifyCount to pick the rows waiting for backup, and markBackedUpData lowers it after upload.
 * The single instance opens its database lazily, while the migration helpers take the database
 * being upgraded as a parameter.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFile;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ChainingRule;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.TxnMerchantInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * The walnutTransactions table. Each row points at its message (WalnutSmsId, 0 for transactions
 * made by hand) and its account. Reads join both, so a Transaction comes back with its SMS and
 * account names. The flags bits are Transaction's; 0x10 is the soft delete.
 */
public class TransactionTable {
    private static final String TAG = TransactionTable.class.getSimpleName();

    /**
     * The one shared instance, so every caller uses the same table object and the same lazily
     * opened database handle.
     */
    private static TransactionTable sInstance;

    /**
     * Outer joins keep transactions whose WalnutSmsId is 0 or whose account row is missing; their
     * message and account columns come back null. All joined reads, sums and counts use this FROM
     * clause, so filters may test walnutSms and walnutAccounts columns.
     */
    private static final String JOIN = "walnutTransactions LEFT OUTER JOIN walnutSms ON walnutTransactions.WalnutSmsId = walnutSms._id" +
            " LEFT OUTER JOIN walnutAccounts ON walnutTransactions.accountId = walnutAccounts._id";

    /**
     * Columns of the joined read that cursorToTransaction expects. Names shared by the joined
     * tables are aliased.
     */
    private static final String[] joinedColumns = {"walnutTransactions._id AS _id",
            "walnutTransactions.WalnutSmsId AS WalnutSmsId",
            "walnutTransactions.accountId AS accountId",
            "walnutTransactions.amount AS amount",
            "txnDate", "pos",
            "walnutTransactions.type AS type",
            "walnutTransactions.flags AS flags",
            "walnutTransactions.UUID AS UUID",
            "placeName", "placeId", "placeLat", "placeLon", "placeAlternateName", "merchantId",
            "categories",
            "walnutTransactions.tags AS tags",
            "note", "photo", "photoServerPath", "currencySymbol", "currencyAmount", "conversionRate",
            "recursionAccountUUID",
            "walnutTransactions.modifyCount AS modifyCount",
            "linkedTxnUUID", "duplicateOfTxnUUID", "derivedBalance", "refundLinkedBy", "amountAfterRefund",
            "refundDetails", "categorisedBy",
            "walnutSms.sender AS sender",
            "walnutSms.body AS body",
            "walnutSms.date AS smsDate",
            "walnutSms.UUID AS smsUUID",
            "walnutSms.previousUUID AS smsPreviousUUID",
            "walnutAccounts.name AS accName",
            "walnutAccounts.displayName AS accDisplayName",
            "walnutAccounts.pan AS accPan",
            "walnutAccounts.displayPan AS accDisplayPan",
            "walnutAccounts.type AS accType",
            "walnutAccounts.flags AS accFlags",
            "walnutAccounts.enabled AS accEnabled",
            "walnutAccounts.accountColor AS accColor"};

    /**
     * The links the transaction screens make (Transaction's linked, duplicate-of, derived balance,
     * refund and categorised-by members), added in version 94.
     */
    private static final String LINK_COLUMNS_CREATE = "linkedTxnUUID text, duplicateOfTxnUUID text, "
            + "derivedBalance real, refundLinkedBy integer default 0, amountAfterRefund real default 0, "
            + "refundDetails text, categorisedBy integer default 0";

    // a spend counts when it is an expense, not deleted, not on a disabled account, and its
    // account is live, enabled and an expense account
    private static final String EXPENSE_SELECTION = "walnutTransactions.flags & 1 = 0" +
            " AND walnutTransactions.flags & 16 = 0 AND walnutTransactions.flags & 8 = 0" +
            " AND walnutAccounts.enabled = 1 AND walnutAccounts.flags & 1 = 0 AND walnutAccounts.flags & 16 = 0";

    /**
     * Kept long (24L) so that withinDays * DAY_IN_MILLIS is computed in long: 30 days is
     * 2,592,000,000 ms, which is beyond int's 2,147,483,647.
     */
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    private DBHelper dbHelper;
    /**
     * Null until the first getDatabase call, then kept for the life of the instance.
     */
    private SQLiteDatabase database = null;

    private TransactionTable(DBHelper dbh) {
        dbHelper = dbh;
    }

    /**
     * The DBHelper of the first call is kept. The database is opened on first use, not here,
     * because DBHelper builds this table before the database may be created.
     */
    public static TransactionTable getInstance(DBHelper dbh) {
        if (sInstance == null) {
            sInstance = new TransactionTable(dbh);
        }
        return sInstance;
    }

    /**
     * Every instance method reaches the database through here. The first call opens it with
     * dbHelper.getWritableDatabase(), and later calls reuse that handle.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Creates the table and its backup trigger. Both statements use if not exists, so running this
     * on an existing schema changes nothing. The column list ends with LINK_COLUMNS_CREATE, so new
     * installs get the same columns that onUpgrade adds to older ones.
     */
    public static void onCreate(SQLiteDatabase database) {
        // placeLat and placeLon of 360 mean no place location. modifyCount starts at 1, so a new
        // row is pending backup.
        String tableCreateString = "create table if not exists walnutTransactions(" +
                "_id integer primary key autoincrement, " +
                "WalnutSmsId integer not null, " +
                "accountId integer not null, " +
                "amount real not null, " +
                "txnDate integer not null, " +
                "pos text, " +
                "type integer not null, " +
                "flags integer default 0, " +
                "UUID text, " +
                "placeName text, " +
                "placeId text, " +
                "placeLat real default 360, " +
                "placeLon real default 360, " +
                "placeAlternateName text, " +
                "merchantId integer default 0, " +
                "categories text, " +
                "tags text, " +
                "note text, " +
                "photo text, " +
                "photoServerPath text, " +
                "currencySymbol text, " +
                "currencyAmount real default 0, " +
                "conversionRate real default 0, " +
                "recursionAccountUUID text, " +
                "modifyCount integer default 1, " +
                LINK_COLUMNS_CREATE +
                ");";
        Log.i(TAG, "Creating Table : " + tableCreateString);
        database.execSQL(tableCreateString);

        // Any update of a row, whatever columns it touches, adds 1 to that row's modifyCount,
        // which queues it for backup. Inserts do not fire the trigger, so new rows rely on the
        // column default of 1. Later methods depend on this: updateTransactionByNothing touches
        // rows only to fire it, and markBackedUpData subtracts one extra to cancel it.
        database.execSQL("create trigger if not exists TxnTriggerModifiedFlag After update on walnutTransactions " +
                "for each row " +
                " Begin " +
                " Update walnutTransactions Set modifyCount = modifyCount + 1 " +
                " Where _id = New._id; " +
                " End; ");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases below version 94 lack the link columns. LINK_COLUMNS_CREATE splits on ", "
        // into seven definitions such as "derivedBalance real" and "refundLinkedBy integer default
        // 0". Each gets its own ALTER TABLE because SQLite adds one column per statement. No
        // definition may itself contain ", ", or the split would cut it apart.
        if (oldVersion < 94) {
            for (String column : LINK_COLUMNS_CREATE.split(", ")) {
                database.execSQL("alter table walnutTransactions add column " + column);
            }
        }
    }

    public void refreshTable(SQLiteDatabase database) {
        // Drop and recreate run inside one database transaction. If anything throws,
        // endTransaction in the finally block rolls back and the old table stays. On success all
        // rows are gone, and the trigger is dropped so that onCreate can recreate it.
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutTransactions");
            database.execSQL("drop trigger if exists TxnTriggerModifiedFlag");
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public long getCount() {
        // Counts every row, including soft-deleted rows and the dummy rows from addDummyTxn.
        return DatabaseUtils.queryNumEntries(getDatabase(), "walnutTransactions");
    }

    /**
     * Expects a row of the joined read (joinedColumns).
     */
    public Transaction cursorToTransaction(Cursor cursor) {
        // The message's date is used as the SMS date. When smsDate reads 0, as for transactions
        // entered by hand without a message, txnDate stands in.
        long smsDate = cursor.getLong(cursor.getColumnIndexOrThrow("smsDate"));
        Transaction txn = new Transaction(cursor.getString(cursor.getColumnIndexOrThrow("sender")),
                cursor.getString(cursor.getColumnIndexOrThrow("body")),
                new Date(smsDate != 0 ? smsDate : cursor.getLong(cursor.getColumnIndexOrThrow("txnDate"))));
        // Every column is looked up by name with getColumnIndexOrThrow, so the cursor must come
        // from queryJoined or getTransactionCursor. A cursor that lacks any of these aliases, such
        // as a plain walnutTransactions query, throws IllegalArgumentException.
        txn.set_id(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        txn.setSmsId(cursor.getLong(cursor.getColumnIndexOrThrow("WalnutSmsId")));
        txn.setAccountId(cursor.getInt(cursor.getColumnIndexOrThrow("accountId")));
        // The account's pan (accPan from the join) is passed as the transaction's pan; amount,
        // date, pos and type come from the transaction row itself.
        txn.setTransaction(cursor.getString(cursor.getColumnIndexOrThrow("accPan")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow("txnDate"))),
                cursor.getString(cursor.getColumnIndexOrThrow("pos")),
                cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        txn.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        txn.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        txn.setPlaceName(cursor.getString(cursor.getColumnIndexOrThrow("placeName")));
        txn.setPlaceId(cursor.getString(cursor.getColumnIndexOrThrow("placeId")));
        double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("placeLat"));
        double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("placeLon"));
        // 360 is the "no location" value that putMerchant writes. A Location is built only when
        // both coordinates differ from 360 and placeLat is not NULL. For example, 12.9 and 77.6
        // yield a Location, while 360 and 360 leave the place location unset.
        if (lat != 360 && lon != 360 && !cursor.isNull(cursor.getColumnIndexOrThrow("placeLat"))) {
            Location location = new Location("walnutTransactions");
            location.setLatitude(lat);
            location.setLongitude(lon);
            txn.setPlaceLocation(location);
        }
        txn.setPlaceAlternateName(cursor.getString(cursor.getColumnIndexOrThrow("placeAlternateName")));
        txn.setMerchantId(cursor.getInt(cursor.getColumnIndexOrThrow("merchantId")));
        txn.setTxnCategories(cursor.getString(cursor.getColumnIndexOrThrow("categories")));
        txn.setTxnTags(cursor.getString(cursor.getColumnIndexOrThrow("tags")));
        txn.setTxnNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
        txn.setTxnPhoto(cursor.getString(cursor.getColumnIndexOrThrow("photo")));
        txn.setTxnPhotoServerPath(cursor.getString(cursor.getColumnIndexOrThrow("photoServerPath")));
        txn.setCurrencySymbol(cursor.getString(cursor.getColumnIndexOrThrow("currencySymbol")));
        txn.setCurrencyAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("currencyAmount")));
        txn.setConversionRate(cursor.getDouble(cursor.getColumnIndexOrThrow("conversionRate")));
        txn.setRecursionAccountUUID(cursor.getString(cursor.getColumnIndexOrThrow("recursionAccountUUID")));
        txn.setLinkedTxnUUID(cursor.getString(cursor.getColumnIndexOrThrow("linkedTxnUUID")));
        txn.setDuplicateOfTxnUUID(cursor.getString(cursor.getColumnIndexOrThrow("duplicateOfTxnUUID")));
        int derivedBalance = cursor.getColumnIndexOrThrow("derivedBalance");
        // A NULL derivedBalance stays null rather than becoming 0, so a missing balance can be
        // told apart from a zero balance.
        txn.setDerivedBalance(cursor.isNull(derivedBalance) ? null : cursor.getDouble(derivedBalance));
        txn.setRefundLinkedBy(cursor.getInt(cursor.getColumnIndexOrThrow("refundLinkedBy")));
        txn.setAmountAfterRefund(cursor.getDouble(cursor.getColumnIndexOrThrow("amountAfterRefund")));
        // refundDetails holds the Gson JSON written by getValues; an empty or NULL column reads
        // back as an empty list.
        txn.setRefundLinkedTxnDetails(refundDetails(cursor.getString(cursor.getColumnIndexOrThrow("refundDetails"))));
        txn.setCreditTxnCategorisedBy(cursor.getInt(cursor.getColumnIndexOrThrow("categorisedBy")));
        txn.setSmsUUID(cursor.getString(cursor.getColumnIndexOrThrow("smsUUID")));
        txn.setSmsPreviousUUID(cursor.getString(cursor.getColumnIndexOrThrow("smsPreviousUUID")));

        // These account columns come from the LEFT JOIN and are null or 0 when the account row is
        // missing.
        String accName = cursor.getString(cursor.getColumnIndexOrThrow("accName"));
        txn.setCategories(accName, "Spends");
        txn.setAccountName(accName);
        txn.setAccountDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("accDisplayName")));
        txn.setDisplayPan(cursor.getString(cursor.getColumnIndexOrThrow("accDisplayPan")));
        txn.setAccountType(cursor.getInt(cursor.getColumnIndexOrThrow("accType")));
        // Account flags bit 16 marks a non-expense account, so a clear bit means an expense
        // account. accEnabled must be exactly 1 for the account to count as enabled.
        txn.setIsExpenseAcc((cursor.getInt(cursor.getColumnIndexOrThrow("accFlags")) & 16) == 0);
        txn.setIsAccountEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("accEnabled")) == 1);
        txn.setAccountColorIndex(cursor.getInt(cursor.getColumnIndexOrThrow("accColor")));
        txn.setParsed(true);
        return txn;
    }

    private Cursor queryJoined(String selection, String[] args, String orderBy, String limit) {
        // Every joined read projects joinedColumns over JOIN. selection and args become the WHERE
        // clause and its bound values, and a null selection reads every row. limit is SQL LIMIT
        // text such as "1", or null for no limit.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(JOIN);
        return queryBuilder.query(getDatabase(), joinedColumns, selection, args, null, null, orderBy, limit);
    }

    private ArrayList<Transaction> queryTransactions(String selection, String[] args, String orderBy, String limit) {
        ArrayList<Transaction> list = new ArrayList<>();
        Cursor cursor = queryJoined(selection, args, orderBy, limit);
        // Reads the whole cursor into Transactions and then closes it. On an empty result
        // moveToFirst fails and isAfterLast is already true, so the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursorToTransaction(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    private Transaction querySingle(String selection, String[] args) {
        // No order is given, so LIMIT 1 keeps whichever row SQLite returns first. Callers use this
        // with unique keys (_id and UUID). Returns null when nothing matches.
        ArrayList<Transaction> list = queryTransactions(selection, args, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every transaction in the joined shape, for cursorToTransaction.
     */
    public Cursor getTransactionCursor() {
        // The caller owns the returned cursor and must close it. Rows come in _id order,
        // soft-deleted rows included.
        return queryJoined(null, null, "walnutTransactions._id ASC", null);
    }

    /**
     * Builds a WHERE clause step by step; each add joins with AND.
     */
    private static class Selection {
        /**
         * The clause text and its values grow together, so each ? in sb lines up with the value at
         * the same position in args.
         */
        final StringBuilder sb = new StringBuilder();
        final ArrayList<String> args = new ArrayList<>();

        Selection add(String clause, String... values) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            // Wrapping each clause in parentheses keeps an OR grouped. For example, add("pos = ?
            // OR placeName = ?") followed by add("flags & 16 = 0") gives "(pos = ? OR placeName =
            // ?) AND (flags & 16 = 0)", so the OR cannot escape the AND.
            sb.append("(").append(clause).append(")");
            for (String value : values) {
                args.add(value);
            }
            return this;
        }

        Selection in(String column, int[] values) {
            // A null or empty array adds nothing, so the column goes unfiltered rather than
            // matching no rows. For example, {3, 15} adds "(walnutTransactions.type IN (?,?))"
            // with the values "3" and "15".
            if (values != null && values.length > 0) {
                StringBuilder placeholders = new StringBuilder();
                String[] strings = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    placeholders.append(i == 0 ? "?" : ",?");
                    strings[i] = String.valueOf(values[i]);
                }
                add(column + " IN (" + placeholders + ")", strings);
            }
            return this;
        }

        Selection in(String column, Iterable<String> values) {
            StringBuilder placeholders = new StringBuilder();
            ArrayList<String> strings = new ArrayList<>();
            // Works like the int form but for strings, and an empty iterable adds nothing. A null
            // iterable is not accepted, because the for loop would throw NullPointerException;
            // callers check for null first.
            for (String value : values) {
                placeholders.append(strings.isEmpty() ? "?" : ",?");
                strings.add(value);
            }
            if (!strings.isEmpty()) {
                add(column + " IN (" + placeholders + ")", strings.toArray(new String[0]));
            }
            return this;
        }

        Selection dates(String column, Date from, Date to) {
            // Both ends are inclusive and are compared as epoch milliseconds; a null end leaves
            // that side open.
            if (from != null) {
                add(column + " >= ?", String.valueOf(from.getTime()));
            }
            if (to != null) {
                add(column + " <= ?", String.valueOf(to.getTime()));
            }
            return this;
        }

        String where() {
            // Returns null when nothing was added, so the query runs without a WHERE clause.
            return sb.length() > 0 ? sb.toString() : null;
        }

        String[] argArray() {
            return args.toArray(new String[0]);
        }
    }

    /**
     * Limits to the accounts and the accounts merged into them. Without accounts (or with more
     * than one) only enabled accounts count; asking for one account shows it even when disabled.
     */
    private void addAccounts(Selection selection, int[] accountIds) {
        if (accountIds != null && accountIds.length > 0) {
            // The hierarchy query is pasted in as SQL text, not bound, and includes the accounts
            // merged into the given ones. One id shows its transactions even when that account is
            // disabled. Two or more ids also require walnutAccounts.enabled = 1, and null adds
            // only the enabled check. An empty array adds neither the account filter nor the
            // enabled check.
            selection.add("walnutTransactions.accountId IN (" + dbHelper.getHierarchicalChildAccountIdQuery(accountIds, false) + ")");
        }
        if (accountIds == null || accountIds.length > 1) {
            selection.add("walnutAccounts.enabled = 1");
        }
        // Every use of addAccounts hides transactions of accounts whose flags bit 1 is set.
        selection.add("walnutAccounts.flags & 1 = 0");
    }

    private static void addTags(Selection selection, Iterable<String> tags) {
        if (tags == null) {
            return;
        }
        // Each tag becomes one LIKE test against the tag list padded with commas, and the tests
        // are joined by OR into one clause. The padding rules out partial matches:
        // ",seafood,bills," does not match "%,food,%" but does match "%,bills,%". Rows with NULL
        // tags produce NULL from the concatenation and never match. An empty collection adds
        // nothing.
        StringBuilder clause = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        for (String tag : tags) {
            if (clause.length() > 0) {
                clause.append(" OR ");
            }
            clause.append("(',' || walnutTransactions.tags || ',') LIKE ?");
            args.add("%," + tag + ",%");
        }
        if (clause.length() > 0) {
            selection.add(clause.toString(), args.toArray(new String[0]));
        }
    }

    public ArrayList<ShortSms> getTransactions(int[] accountIds, int[] txnTypes, String merchant, String category,
                                               Date fromDate, Date toDate, boolean bDeleted, int limit) {
        // The same query without the lists of categories and tags.
        return getTransactions(accountIds, txnTypes, merchant, category, fromDate, toDate, bDeleted, limit, null, null);
    }

    /**
     * Transactions newest first. merchant matches the pos or the place name (any case), category
     * the category id; categories and tags, when given, keep transactions with one of them.
     * Deleted ones (flags 0x10) show only with bDeleted. A limit above 0 keeps the newest that
     * many.
     */
    public ArrayList<ShortSms> getTransactions(int[] accountIds, int[] txnTypes, String merchant, String category,
                                               Date fromDate, Date toDate, boolean bDeleted, int limit,
                                               ArrayList<String> categories, ArrayList<String> tags) {
        Selection selection = new Selection();
        addAccounts(selection, accountIds);
        selection.in("walnutTransactions.type", txnTypes);
        // merchant is compared with both pos and placeName, ignoring case, so "Cafe" matches
        // "CAFE". The two columns share one parenthesised clause.
        if (merchant != null) {
            selection.add("pos = ? COLLATE NOCASE OR placeName = ? COLLATE NOCASE", merchant, merchant);
        }
        if (category != null) {
            selection.add("categories = ?", category);
        }
        if (categories != null) {
            selection.in("categories", categories);
        }
        addTags(selection, tags);
        selection.dates("txnDate", fromDate, toDate);
        if (!bDeleted) {
            selection.add("walnutTransactions.flags & 16 = 0");
        }
        // The Transactions are copied into a ShortSms list to match the return type. A limit of 0
        // or less means no LIMIT.
        return new ArrayList<ShortSms>(queryTransactions(selection.where(), selection.argArray(),
                "txnDate DESC", limit > 0 ? String.valueOf(limit) : null));
    }

    /**
     * As getTransactions, but only transactions with a pos; posName (the merchant) matches the
     * pos or the place name (any case).
     */
    public ArrayList<Transaction> getAllPosTransactions(int[] accountIds, int[] txnTypes, Date fromDate, Date toDate,
                                                        boolean bDeleted, int limit, String posName) {
        Selection selection = new Selection();
        addAccounts(selection, accountIds);
        selection.in("walnutTransactions.type", txnTypes);
        // Unlike getTransactions, this drops rows with flags bit 2 set. There is no category or
        // tag filter here.
        selection.add("walnutTransactions.flags & 2 = 0");
        if (posName != null) {
            selection.add("pos = ? COLLATE NOCASE OR placeName = ? COLLATE NOCASE", posName, posName);
        }
        selection.dates("txnDate", fromDate, toDate);
        if (!bDeleted) {
            selection.add("walnutTransactions.flags & 16 = 0");
        }
        return queryTransactions(selection.where(), selection.argArray(), "txnDate DESC", limit > 0 ? String.valueOf(limit) : null);
    }

    /**
     * Transactions whose message, pos, place name, note or tags contain the text; accountId -1
     * searches every account.
     */
    public ArrayList<Transaction> searchTransactions(String query, int accountId) {
        // The text is wrapped in % and bound five times, once for each searched column. Deleted
        // transactions never appear. An accountId other than -1 matches that exact account only,
        // without the accounts merged into it.
        String like = "%" + query + "%";
        Selection selection = new Selection();
        selection.add("walnutTransactions.flags & 16 = 0");
        selection.add("walnutSms.body LIKE ? OR pos LIKE ? OR placeName LIKE ? OR note LIKE ? OR walnutTransactions.tags LIKE ?",
                like, like, like, like, like);
        if (accountId != -1) {
            selection.add("walnutTransactions.accountId = ?", String.valueOf(accountId));
        }
        return queryTransactions(selection.where(), selection.argArray(), "txnDate DESC", null);
    }

    public Transaction getTransaction(long txnId) {
        return querySingle("walnutTransactions._id = ?", new String[]{String.valueOf(txnId)});
    }

    public Transaction getTransactionByUUID(String uuid) {
        // A null or empty UUID returns null before any query runs, so rows without a UUID are
        // never matched here.
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        return querySingle("walnutTransactions.UUID = ?", new String[]{uuid});
    }

    public String getTransactionUUIDByID(long txnId) {
        // Reads the table directly, without the join. Returns null when no row has the id.
        Cursor cursor = getDatabase().query("walnutTransactions", new String[]{"UUID"}, "_id = ?",
                new String[]{String.valueOf(txnId)}, null, null, null);
        String uuid = null;
        if (cursor.moveToFirst()) {
            uuid = cursor.getString(0);
        }
        cursor.close();
        return uuid;
    }

    private ContentValues getValues(Transaction txn) {
        // Maps a Transaction onto every stored column except _id, UUID and modifyCount. The insert
        // adds the UUID, and the trigger maintains modifyCount. Both inserts and
        // updateTransactionDetails use this map, so they write the same columns.
        ContentValues values = new ContentValues();
        values.put("WalnutSmsId", txn.getSmsId());
        values.put("accountId", txn.getAccountId());
        values.put("amount", txn.getAmount());
        // A transaction without a date is stored at the current time, since txnDate is declared
        // not null.
        values.put("txnDate", txn.getTxnDate() != null ? txn.getTxnDate().getTime() : System.currentTimeMillis());
        values.put("pos", txn.getPos());
        values.put("type", txn.getTxnType());
        values.put("flags", txn.getFlags());
        putMerchant(values, txn);
        values.put("tags", txn.getTxnTags());
        values.put("note", txn.getTxnNote());
        values.put("photo", txn.getTxnPhoto());
        values.put("photoServerPath", txn.getTxnPhotoServerPath());
        values.put("currencySymbol", txn.getCurrencySymbol());
        values.put("currencyAmount", txn.getCurrencyAmount());
        values.put("conversionRate", txn.getConversionRate());
        values.put("recursionAccountUUID", txn.getRecursionAccountUUID());
        values.put("linkedTxnUUID", txn.getLinkedTxnUUID());
        values.put("duplicateOfTxnUUID", txn.getDuplicateOfTxnUUID());
        values.put("derivedBalance", txn.getDerivedBalance());
        values.put("refundLinkedBy", txn.getRefundLinkedBy());
        values.put("amountAfterRefund", txn.getAmountAfterRefund());
        // Written even when the list is empty; refundDetails() reverses this on read.
        values.put("refundDetails", new Gson().toJson(txn.getRefundLinkedTxnDetails()));
        values.put("categorisedBy", txn.getCreditTxnCategorisedBy());
        return values;
    }

    private static ArrayList<Transaction.RefundTxnDetail> refundDetails(String json) {
        // Gson needs the TypeToken to rebuild a typed ArrayList of RefundTxnDetail rather than
        // generic maps.
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<Transaction.RefundTxnDetail>>() {
        }.getType());
    }

    private static void putMerchant(ContentValues values, Transaction txn) {
        values.put("placeName", txn.getPlaceName());
        values.put("placeId", txn.getPlaceId());
        // Without a place location the 360 marker is stored, which cursorToTransaction reads as no
        // location. categories is written here too, so every merchant write also rewrites the
        // category.
        values.put("placeLat", txn.getPlaceLocation() != null ? txn.getPlaceLocation().getLatitude() : 360);
        values.put("placeLon", txn.getPlaceLocation() != null ? txn.getPlaceLocation().getLongitude() : 360);
        values.put("placeAlternateName", txn.getPlaceAlternateName());
        values.put("merchantId", txn.getMerchantId());
        values.put("categories", txn.getTxnCategories());
    }

    /**
     * Stores a new transaction with a fresh UUID and returns its row id. A live transaction of
     * the same account, type and amount within five minutes makes this one a duplicate.
     */
    public long writeTransactionToDb(Transaction txn) {
        // The duplicate check skips transactions without a date, types 12 and 17, and zero
        // amounts. It runs before the insert, so the new row never matches itself. For example,
        // 250 on one account at 10:00 matches a live row with the same account, type and amount
        // from 9:55 to 10:05 inclusive, since 5 * 60 * 1000 is 300,000 ms on each side.
        if (txn.getTxnDate() != null && txn.getTxnType() != 12 && txn.getTxnType() != 17 && txn.getAmount() != 0) {
            long count = DatabaseUtils.queryNumEntries(getDatabase(), "walnutTransactions",
                    "accountId = ? AND type = ? AND amount = ? AND flags & 16 = 0 AND txnDate >= ? AND txnDate <= ?",
                    new String[]{String.valueOf(txn.getAccountId()), String.valueOf(txn.getTxnType()),
                            String.valueOf(txn.getAmount()), String.valueOf(txn.getTxnDate().getTime() - 5 * 60 * 1000),
                            String.valueOf(txn.getTxnDate().getTime() + 5 * 60 * 1000)});
            if (count > 0) {
                // txn is marked before getValues reads it, so whatever setDuplicate changes is
                // stored with the row.
                txn.setDuplicate(true);
            }
        }
        // A fresh random UUID is assigned every time, replacing any UUID that txn carried. This
        // UUID keys the row in backup objects and in restoreData's duplicate check.
        txn.setUUID(UUID.randomUUID().toString());
        ContentValues values = getValues(txn);
        values.put("UUID", txn.getUUID());
        // insert returns the new row id, or -1 when SQLite rejects the row, and either value is
        // copied into txn. modifyCount takes its default of 1, so the row is queued for backup.
        long id = getDatabase().insert("walnutTransactions", null, values);
        txn.set_id(id);
        return id;
    }

    public void updateTransaction(Transaction txn, ContentValues values) {
        // Writes the given values to the row with txn's _id. Like every update here, it fires the
        // trigger and queues the row for backup.
        getDatabase().update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(txn.get_id())});
    }

    private int update(Transaction txn, ContentValues values) {
        // The same update as updateTransaction, but it returns the number of rows changed: 0 when
        // no row has txn's _id.
        return getDatabase().update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(txn.get_id())});
    }

    public void updateTransactionFlag(Transaction txn) {
        ContentValues values = new ContentValues();
        values.put("flags", txn.getFlags());
        update(txn, values);
    }

    public int updateTransactionMerchant(Transaction txn) {
        ContentValues values = new ContentValues();
        putMerchant(values, txn);
        // putMerchant also writes categories, so the category changes along with the merchant, and
        // the flags are written as well.
        values.put("flags", txn.getFlags());
        return update(txn, values);
    }

    /**
     * Forgets the merchant: the place name goes back to the pos.
     */
    public int clearTransactionMerchant(Transaction txn) {
        // txn is changed in memory first, so it stays in step with the row. The place name falls
        // back to the raw pos text, and with no location the 360 marker is written.
        txn.setPlaceName(txn.getPos());
        txn.setPlaceId(null);
        txn.setPlaceLocation(null);
        txn.setPlaceAlternateName(null);
        txn.setMerchantId(0);
        ContentValues values = new ContentValues();
        putMerchant(values, txn);
        // The category is kept: putMerchant always adds categories, so that entry is removed
        // before the update.
        values.remove("categories");
        return update(txn, values);
    }

    public int updateTransactionConversionRate(Transaction txn) {
        ContentValues values = new ContentValues();
        // Rewrites the stored amount together with the foreign-currency amount and rate, leaving
        // every other column alone.
        values.put("amount", txn.getAmount());
        values.put("conversionRate", txn.getConversionRate());
        values.put("currencyAmount", txn.getCurrencyAmount());
        return update(txn, values);
    }

    /**
     * Writes everything a user or the app may change after parsing.
     */
    public int updateTransactionDetails(Transaction txn) {
        ContentValues values = getValues(txn);
        // WalnutSmsId is removed, so the row keeps its link to its message whatever txn's smsId
        // is. UUID and modifyCount are never in getValues, so they are kept too.
        values.remove("WalnutSmsId");
        return update(txn, values);
    }

    /**
     * Sets or clears flags bit 8 (account disabled) on the transactions of the accounts in
     * accountIdQuery (an id list or subquery).
     */
    public void updateTransactionAccountEnabled(SQLiteDatabase db, String accountIdQuery, boolean isEnabled) {
        // ~8 clears only bit 8: flags 9 (1 | 8) becomes 1 when enabling, and 1 becomes 9 when
        // disabling. accountIdQuery is pasted into the SQL as given. The database is a parameter
        // so this can run inside the caller's transaction.
        db.execSQL("UPDATE walnutTransactions SET flags = " + (isEnabled ? "flags & ~8" : "flags | 8")
                + " WHERE accountId IN (" + accountIdQuery + ")");
    }

    public void updateTransactionSetSplitByUUID(String uuid, boolean isSplit) {
        // A null UUID is ignored. Bit 32 is the split mark that spends() leaves out unless
        // includeSplit is set. For example, flags 1 becomes 33 when split, and 33 becomes 1 when
        // unsplit.
        if (uuid == null) {
            return;
        }
        getDatabase().execSQL("UPDATE walnutTransactions SET flags = " + (isSplit ? "flags | 32" : "flags & ~32")
                + " WHERE UUID = ?", new Object[]{uuid});
    }

    public void updateTransactionCategory(String category, long txnId) {
        ContentValues values = new ContentValues();
        values.put("categories", category);
        // Updates one row by id and stores the category as a single value.
        getDatabase().update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(txnId)});
    }

    /**
     * A deleted category leaves its transactions uncategorised.
     */
    public void updateTransactionCategoryDeleted(String category) {
        ContentValues values = new ContentValues();
        // Only rows whose category equals the name exactly are cleared. NULL is one of the values
        // that uncategorisedSelection counts as uncategorised.
        values.putNull("categories");
        getDatabase().update("walnutTransactions", values, "categories = ?", new String[]{category});
    }

    /**
     * A renamed category's transactions take its new name.
     */
    public void updateTransactionCategoryRenamed(String category, String newCategory) {
        ContentValues values = new ContentValues();
        values.put("categories", newCategory);
        getDatabase().update("walnutTransactions", values, "categories = ?", new String[]{category});
    }

    /**
     * Takes a deleted tag out of every transaction's comma-separated tags.
     */
    public void updateTransactionTagDeleted(String tag) {
        // The padded LIKE finds rows whose comma-separated tags include the tag, as in addTags,
        // and each row is then split and rebuilt in Java. For example, "a,b,c" without "b" becomes
        // "a,c". Each update fires the trigger, so every changed row goes to backup.
        Cursor cursor = getDatabase().query("walnutTransactions", new String[]{"_id", "tags"},
                "(',' || tags || ',') LIKE ?", new String[]{"%," + tag + ",%"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ArrayList<String> kept = new ArrayList<>();
            for (String t : cursor.getString(1).split(",")) {
                if (!TextUtils.equals(t, tag)) {
                    kept.add(t);
                }
            }
            ContentValues values = new ContentValues();
            // A row left without tags is stored as NULL rather than an empty string; getUniqueTags
            // and the tag filters both skip NULL.
            if (kept.isEmpty()) {
                values.putNull("tags");
            } else {
                values.put("tags", TextUtils.join(",", kept));
            }
            getDatabase().update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Renames a tag in the tag lists of the transactions that carry it.
     */
    public void updateTransactionTagRenamed(String tag, String newTag) {
        Cursor cursor = getDatabase().query("walnutTransactions", new String[]{"_id", "tags"},
                "(',' || tags || ',') LIKE ?", new String[]{"%," + tag + ",%"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ArrayList<String> renamed = new ArrayList<>();
            for (String t : cursor.getString(1).split(",")) {
                String name = TextUtils.equals(t, tag) ? newTag : t;
                // Renaming to a tag the row already has keeps one copy, in order of first
                // appearance. For example, "a,b" with a renamed to b becomes "b".
                if (!renamed.contains(name)) {
                    renamed.add(name);
                }
            }
            ContentValues values = new ContentValues();
            values.put("tags", TextUtils.join(",", renamed));
            getDatabase().update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * The serverPath of an uploaded photo, for the transaction with this UUID.
     */
    public void updateTransactionPhotoServerPath(String serverPath, String txnUUID) {
        ContentValues values = new ContentValues();
        values.put("photoServerPath", serverPath);
        getDatabase().update("walnutTransactions", values, "UUID = ?", new String[]{txnUUID});
    }

    /**
     * Photos not uploaded yet, each named by its file and keyed by its transaction's UUID.
     */
    public ArrayList<WalnutMFile> getTransactionPhotosForBackup() {
        ArrayList<WalnutMFile> files = new ArrayList<>();
        // Only live transactions with a local photo and no server path yet are picked. The file id
        // is the transaction's UUID, which updateTransactionPhotoServerPath uses to record the
        // upload.
        Cursor cursor = getDatabase().query("walnutTransactions", new String[]{"UUID", "photo"},
                "photo IS NOT NULL AND photo != '' AND (photoServerPath IS NULL OR photoServerPath = '') AND flags & 16 = 0",
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WalnutMFile file = new WalnutMFile();
            file.setId(cursor.getString(0));
            file.setFileName(cursor.getString(1));
            files.add(file);
            cursor.moveToNext();
        }
        cursor.close();
        return files;
    }

    public int deleteTransaction(long txnId) {
        // A soft delete: the row stays with bit 16 set, and every read here that filters bit 16
        // hides it. The method returns 1 whatever the update matched.
        getDatabase().execSQL("UPDATE walnutTransactions SET flags = flags | 16 WHERE _id = ?", new Object[]{txnId});
        return 1;
    }

    public int deleteTransactionByAccount(long accountId) {
        // Soft-deletes all of the account's transactions the same way. The rows keep their
        // accountId.
        getDatabase().execSQL("UPDATE walnutTransactions SET flags = flags | 16 WHERE accountId = ?", new Object[]{accountId});
        return 1;
    }

    /**
     * Touches the account's transactions without changing them, so the trigger queues them for
     * backup again.
     */
    public void updateTransactionByNothing(int accountId) {
        // Setting _id to itself changes no data but still counts as an update, so the trigger adds
        // 1 to each row's modifyCount.
        getDatabase().execSQL("UPDATE walnutTransactions SET _id = _id WHERE accountId = ?", new Object[]{accountId});
    }

    /**
     * Queues the account's newest transaction for backup again; the backup carries the account,
     * so its changes go with it.
     */
    public void updateTopTransaction(SQLiteDatabase db, Account account) {
        // The subquery picks the account's latest row by txnDate. That row gains 1 from the SET
        // and 1 more from the trigger. The database is a parameter so this can join the caller's
        // transaction.
        db.execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount + 1 WHERE _id = " +
                "(SELECT _id FROM walnutTransactions WHERE accountId = ? ORDER BY txnDate DESC LIMIT 1)",
                new Object[]{account.get_id()});
    }

    /**
     * The account's transactions now count under mergeTo through the hierarchy; they are queued
     * for backup with the merge.
     */
    public void mergeAccounts(Account mergeFrom, Account mergeTo, long mergeTimeStamp) {
        // Only modifyCount changes here, rising by 2 once the trigger is counted. The rows keep
        // their accountId, and addAccounts reaches them through the hierarchy query.
        getDatabase().execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount + 1 WHERE accountId = ?",
                new Object[]{mergeFrom.get_id()});
    }

    public void unmergeAccounts(Account account, long mergeTimeStamp) {
        // Re-queues the account's transactions for backup the same way mergeAccounts does.
        getDatabase().execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount + 1 WHERE accountId = ?",
                new Object[]{account.get_id()});
    }

    /**
     * A placeholder row for a reminder account that has no transaction yet (no message, no
     * amount, deleted so it never shows), so the backup carries the account.
     */
    public void addDummyTxn(int accountId) {
        ContentValues values = new ContentValues();
        // Type 0 with WalnutSmsId 0 is how updateAllDummyTxns finds these rows. Flags 16 keeps
        // them out of every live list and total. modifyCount takes its default of 1, so the row is
        // queued for backup at once.
        values.put("WalnutSmsId", 0);
        values.put("accountId", accountId);
        values.put("amount", 0);
        values.put("txnDate", System.currentTimeMillis());
        values.put("type", 0);
        values.put("flags", 16);
        values.put("UUID", UUID.randomUUID().toString());
        getDatabase().insert("walnutTransactions", null, values);
    }

    public void updateAllDummyTxns() {
        // Re-queues every row of the shape addDummyTxn writes: type 0 and WalnutSmsId 0.
        getDatabase().execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount + 1 WHERE type = 0 AND WalnutSmsId = 0");
    }

    /**
     * Queues the transactions whose message falls in the range for backup again; 0 and -1 mean
     * every transaction, toSmsDate -1 an open end.
     */
    public void updateAllTransactionsModifyCountFlag(long fromSmsDate, long toSmsDate) {
        // fromSmsDate 0 with toSmsDate -1 re-queues every row, and -1 alone leaves the end open.
        // Otherwise the range includes the start and excludes the end. The comparison uses
        // txnDate, not the message date. For example, 1000 and 2000 re-queue rows with txnDate
        // from 1000 to 1999.
        if (toSmsDate == -1 && fromSmsDate == 0) {
            getDatabase().execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount + 1");
        } else if (toSmsDate == -1) {
            getDatabase().execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount + 1 WHERE txnDate >= ?",
                    new Object[]{fromSmsDate});
        } else {
            getDatabase().execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount + 1 WHERE txnDate >= ? AND txnDate < ?",
                    new Object[]{fromSmsDate, toSmsDate});
        }
    }

    private double sum(Selection selection) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(JOIN);
        // An aggregate over JOIN, so the selection may test account columns as spends() does. The
        // total stays 0 when the cursor has no row.
        Cursor cursor = queryBuilder.query(getDatabase(), new String[]{"SUM(walnutTransactions.amount)", "COUNT(walnutTransactions._id)"},
                selection.where(), selection.argArray(), null, null, null);
        double total = 0;
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        cursor.close();
        return total;
    }

    private int countOf(Selection selection) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(JOIN);
        // Uses the same FROM and WHERE as sum, so a count and a total built from one Selection
        // describe the same rows.
        Cursor cursor = queryBuilder.query(getDatabase(), new String[]{"COUNT(walnutTransactions._id)"},
                selection.where(), selection.argArray(), null, null, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    private Selection spends(int[] accountIds, int[] txnTypes, boolean includeSplit, boolean bDeleted) {
        Selection selection = new Selection();
        addAccounts(selection, accountIds);
        // This is the common spend filter behind the totals and counts. A null txnTypes falls back
        // to Transaction.getAllSpendsTypes(). An empty array adds no type filter at all, because
        // Selection.in skips it.
        selection.in("walnutTransactions.type", txnTypes != null ? txnTypes : Transaction.getAllSpendsTypes());
        // cash (type 7) counts though its account is not an expense account
        selection.add("walnutTransactions.flags & 1 = 0 AND walnutTransactions.flags & 8 = 0 AND (walnutAccounts.flags & 16 = 0 OR walnutAccounts.type = 7)");
        // With bDeleted set, soft-deleted rows count too. When includeSplit is false, rows with
        // bit 32 are dropped.
        if (!bDeleted) {
            selection.add("walnutTransactions.flags & 16 = 0");
        }
        if (!includeSplit) {
            selection.add("walnutTransactions.flags & 32 = 0");
        }
        return selection;
    }

    /**
     * Total spent: expenses of expense accounts, by default every spend type. category, merchant
     * and tag (in the order DBHelper's callers pass them) narrow it when given; withinDays above 0
     * keeps the last that many days before toDate (or now).
     */
    public double getTotal(int[] accountIds, boolean includeSplit, int[] txnTypes, Date fromDate, Date toDate,
                           String category, String merchant, String tag, int withinDays, boolean bDeleted) {
        // Clauses are added in the order spends, dates, category, tag, merchant, days, and all are
        // ANDed. When both fromDate and withinDays are given, the later start wins.
        Selection selection = spends(accountIds, txnTypes, includeSplit, bDeleted);
        selection.dates("txnDate", fromDate, toDate);
        if (category != null) {
            selection.add("categories = ?", category);
        }
        if (tag != null) {
            // The single tag goes through addTags, so it matches whole tags only.
            ArrayList<String> tags = new ArrayList<>();
            tags.add(tag);
            addTags(selection, tags);
        }
        if (merchant != null) {
            selection.add("pos = ? COLLATE NOCASE OR placeName = ? COLLATE NOCASE", merchant, merchant);
        }
        addWithinDays(selection, toDate, withinDays);
        return sum(selection);
    }

    private static void addWithinDays(Selection selection, Date toDate, int withinDays) {
        if (withinDays > 0) {
            long end = toDate != null ? toDate.getTime() : System.currentTimeMillis();
            // withinDays counts back from toDate, or from now when toDate is null. For example,
            // withinDays 7 without toDate adds txnDate >= now - 604,800,000. A value of 0 or less
            // adds nothing.
            selection.add("txnDate >= ?", String.valueOf(end - withinDays * DAY_IN_MILLIS));
        }
    }

    /**
     * As getTotal with lists of categories and tags instead of one of each.
     */
    public double getTotal(int[] accountIds, int[] txnTypes, Date fromDate, Date toDate, String category, int withinDays,
                           ArrayList<String> categories, ArrayList<String> tags, boolean bDeleted) {
        // Split transactions never count here, unlike the other getTotal, where includeSplit
        // decides.
        Selection selection = spends(accountIds, txnTypes, false, bDeleted);
        selection.dates("txnDate", fromDate, toDate);
        if (category != null) {
            selection.add("categories = ?", category);
        }
        if (categories != null) {
            selection.in("categories", categories);
        }
        addTags(selection, tags);
        addWithinDays(selection, toDate, withinDays);
        return sum(selection);
    }

    /**
     * Spends of every account in the range, -1 when there are none.
     */
    public double getTotalSpends(int[] spendTypes, TransactionTable table, Context context, Date fromDate, Date toDate) {
        // Covers every enabled account and, when spendTypes is null, every spend type, with split
        // rows included. countOf runs first, so the absence of matching rows gives -1. This keeps
        // "no data" apart from a real total of 0.
        Selection selection = spends(null, spendTypes, true, false);
        selection.dates("txnDate", fromDate, toDate);
        if (countOf(selection) == 0) {
            return -1;
        }
        return sum(selection);
    }

    public double getTotalSpends(int[] accountIds, int[] txnTypes, String[] categories, String[] tags, Date fromDate,
                                 Date toDate, boolean showDeleted) {
        Selection selection = spends(accountIds, txnTypes, true, showDeleted);
        selection.dates("txnDate", fromDate, toDate);
        // The arrays are copied into lists so the shared Selection.in and addTags helpers can be
        // used. A null array skips its filter, and an empty one also adds nothing.
        if (categories != null) {
            ArrayList<String> list = new ArrayList<>();
            for (String category : categories) {
                list.add(category);
            }
            selection.in("categories", list);
        }
        if (tags != null) {
            ArrayList<String> list = new ArrayList<>();
            for (String tag : tags) {
                list.add(tag);
            }
            addTags(selection, list);
        }
        return sum(selection);
    }

    public int getTransactionCount(int[] accountIds, int[] txnTypes, Date fromDate, Date toDate) {
        // Counts rows through the same spends filter the totals use, with split transactions
        // included.
        Selection selection = spends(accountIds, txnTypes, true, false);
        selection.dates("txnDate", fromDate, toDate);
        return countOf(selection);
    }

    public int getATMWithdrawalCount(int[] accountIds, Date fromDate, Date toDate) {
        Selection selection = new Selection();
        addAccounts(selection, accountIds);
        // Built without spends(), so only account, type, soft delete and dates filter here. Types
        // 3 and 15 count even on a non-expense account or when marked non-expense.
        selection.in("walnutTransactions.type", new int[]{3, 15});
        selection.add("walnutTransactions.flags & 16 = 0");
        selection.dates("txnDate", fromDate, toDate);
        return countOf(selection);
    }

    /**
     * Spends of every account between two times, summed per calendar day.
     */
    private ArrayList<long[]> dailyBuckets(Calendar start, Calendar end) {
        ArrayList<long[]> days = new ArrayList<>();
        // Buckets start at local midnight of start's day, one per calendar day, and each ends 1 ms
        // before the next midnight. Calendar.add moves by calendar day, so days of 23 or 25 hours
        // stay whole. For example, start on the 3rd at 15:00 and end on the 5th at 10:00 give
        // buckets for the 3rd, 4th and 5th.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The loop stops once midnight passes end, so end's own day is always included. An end
        // before the first midnight yields no buckets.
        while (!day.after(end)) {
            long dayStart = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_MONTH, 1);
            days.add(new long[]{dayStart, day.getTimeInMillis() - 1});
        }
        return days;
    }

    private double spendsBetween(long from, long to) {
        // One full getTotal per range: every enabled account and spend type, split rows in,
        // deleted rows out, both bounds inclusive.
        return getTotal(null, true, null, new Date(from), new Date(to), null, null, null, 0, false);
    }

    /**
     * One total per day from startDay to endDay, both included.
     */
    public double[] calculateDaySpendsForNoOfDays(Calendar startDay, Calendar endDay) {
        // Runs one sum query per day, so a 30-day span means 30 queries.
        ArrayList<long[]> days = dailyBuckets(startDay, endDay);
        double[] totals = new double[days.size()];
        for (int i = 0; i < days.size(); i++) {
            totals[i] = spendsBetween(days.get(i)[0], days.get(i)[1]);
        }
        return totals;
    }

    /**
     * 31 totals indexed by day of month (day 1 at 0) for the days from start to end, each divided
     * by divisor.
     */
    public double[] calculateDailyTotalSpends(Calendar start, Calendar end, int divisor) {
        double[] totals = new double[31];
        Calendar day = Calendar.getInstance();
        for (long[] bucket : dailyBuckets(start, end)) {
            day.setTimeInMillis(bucket[0]);
            // The slot is the day of the month minus 1, so the 1st goes to index 0 and the 31st to
            // index 30. Each day's total is divided by divisor before it is added. A span longer
            // than a month adds several days into the same slot, and days outside the span keep 0.
            totals[day.get(Calendar.DAY_OF_MONTH) - 1] += spendsBetween(bucket[0], bucket[1]) / divisor;
        }
        return totals;
    }

    /**
     * The daily spends of the months before month, averaged over that many months, by day of
     * month.
     */
    public double[] calculateAvgTotalSpends(Calendar month, int numberOfMonths) {
        double[] totals = new double[31];
        for (int i = 1; i <= numberOfMonths; i++) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(month.getTimeInMillis());
            // Goes back i months for i from 1 to numberOfMonths, so month itself is not included.
            // Each month arrives already divided by numberOfMonths, so the sums are averages. For
            // example, 3 months with 300, 0 and 600 on the 5th give 100 + 0 + 200 = 300 in slot 4.
            // A month without a 31st still counts in the divisor for slot 30.
            start.add(Calendar.MONTH, -i);
            // The time of day is left as it was in month, because dailyBuckets moves to midnight
            // anyway.
            start.set(Calendar.DAY_OF_MONTH, 1);
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(start.getTimeInMillis());
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
            // end is the last day at 23:59:59, so the bucket for that day is still a whole day.
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            double[] monthTotals = calculateDailyTotalSpends(start, end, numberOfMonths);
            for (int d = 0; d < 31; d++) {
                totals[d] += monthTotals[d];
            }
        }
        return totals;
    }

    /**
     * One total per calendar month from the month of startMonth to the month of end.
     */
    public double[] calculateMonthSpends(Calendar startMonth, Calendar end) {
        ArrayList<Double> totals = new ArrayList<>();
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(startMonth.getTimeInMillis());
        // Buckets start at midnight on the 1st of startMonth's month and end 1 ms before the next
        // 1st, so each total covers exactly one calendar month. The month of end is included
        // because its 1st is not after end.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        while (!month.after(end)) {
            long from = month.getTimeInMillis();
            month.add(Calendar.MONTH, 1);
            totals.add(spendsBetween(from, month.getTimeInMillis() - 1));
        }
        double[] result = new double[totals.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = totals.get(i);
        }
        return result;
    }

    private Calendar firstDate(Selection selection) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(JOIN);
        // This adds the live and positive-date filters to the caller's Selection itself, so rows
        // with txnDate 0 or less never count as first. MIN over no rows is NULL, which leaves the
        // calendar at the current time.
        selection.add("walnutTransactions.flags & 16 = 0 AND txnDate > 0");
        Cursor cursor = queryBuilder.query(getDatabase(), new String[]{"MIN(txnDate)"}, selection.where(),
                selection.argArray(), null, null, null);
        Calendar calendar = Calendar.getInstance();
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            calendar.setTimeInMillis(cursor.getLong(0));
        }
        cursor.close();
        return calendar;
    }

    /**
     * The date of the oldest live transaction, or now when there is none.
     */
    public Calendar getFirstTransactionDate() {
        return firstDate(new Selection());
    }

    /**
     * As above for one account and the accounts merged into it; -1 means every account.
     */
    public Calendar getFirstTransactionDate(int accountId) {
        Selection selection = new Selection();
        // Unlike addAccounts, this adds only the hierarchy filter, with no enabled check and no
        // account flags test.
        if (accountId != -1) {
            selection.add("walnutTransactions.accountId IN (" + dbHelper.getHierarchicalChildAccountIdQuery(new int[]{accountId}, false) + ")");
        }
        return firstDate(selection);
    }

    public Calendar getFirstTransactionDateMerchant(String posName) {
        // Matches the merchant against pos or place name, ignoring case, as getTransactions does.
        // The calls chain because add returns the Selection.
        return firstDate(new Selection().add("pos = ? COLLATE NOCASE OR placeName = ? COLLATE NOCASE", posName, posName));
    }

    public Calendar getFirstTransactionDateCategory(String category) {
        return firstDate(new Selection().add("categories = ?", category));
    }

    /**
     * Time of the newest live transaction of the account, 0 when it has none.
     */
    public long getMostRecentTransaction(int accountId) {
        // A plain table query on the exact accountId, without merged accounts. MAX over no rows is
        // NULL, which gives 0.
        Cursor cursor = getDatabase().query("walnutTransactions", new String[]{"MAX(txnDate)"},
                "accountId = ? AND flags & 16 = 0", new String[]{String.valueOf(accountId)}, null, null, null);
        long time = 0;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            time = cursor.getLong(0);
        }
        cursor.close();
        return time;
    }

    /**
     * Distinct tag strings (each comma-separated) of live transactions.
     */
    public ArrayList<String> getUniqueTags() {
        ArrayList<String> tags = new ArrayList<>();
        // distinct applies to the whole tags string, so "a,b" and "b,a" both come back and one tag
        // can appear in several entries. Callers must split them.
        Cursor cursor = getDatabase().query(true, "walnutTransactions", new String[]{"tags"},
                "tags IS NOT NULL AND tags != '' AND flags & 16 = 0", null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tags.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return tags;
    }

    private String uncategorisedSelection() {
        // Uncategorised means the row is live, has no bit 2, has an id above the cursor, and its
        // category is NULL, empty, or equal to one of the two bound ids.
        return "walnutTransactions.flags & 16 = 0 AND walnutTransactions.flags & 2 = 0 AND walnutTransactions._id > ?" +
                " AND (categories IS NULL OR categories = '' OR categories = ? OR categories = ?)";
    }

    /**
     * Adds the pos of each uncategorised transaction after afterId (one entry per pos) and
     * returns the highest id seen, or afterId when there is none.
     */
    public long getUncategorisedPosNamesAfter(ArrayList<TxnMerchantInfo> posNames, long afterId) {
        // The uncategorised id comes from the app's string resource and must equal what is stored
        // in categories; "other" is matched too.
        String uncategorised = WalnutApp.getInstance().getString(R.string.category_id_uncategorized);
        Cursor cursor = getDatabase().query("walnutTransactions", new String[]{"_id", "pos", "type", "flags"},
                uncategorisedSelection(), new String[]{String.valueOf(afterId), uncategorised, "other"}, null, null, "_id ASC");
        long maxId = afterId;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Rows are read in _id order and maxId tracks the last one, so the return value can be
            // passed back as afterId to read only newer rows. For example, afterId 100 with
            // matches 101 and 105 returns 105, and no matches returns 100.
            maxId = Math.max(maxId, cursor.getLong(0));
            String pos = cursor.getString(1);
            // Deduplicates by lower-cased pos within one call: "Cafe" then "CAFE" add one entry
            // with the first spelling. A row with an empty or null pos adds nothing but still
            // moves maxId.
            if (!TextUtils.isEmpty(pos) && seen.add(pos.toLowerCase())) {
                TxnMerchantInfo info = new TxnMerchantInfo();
                info.setPos(pos);
                info.setTxnType(cursor.getInt(2));
                // Bit 0x4000 of the transaction's flags sets the UPI merchant mark on the entry.
                info.setUPIMerchant((cursor.getInt(3) & 0x4000) != 0);
                posNames.add(info);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return maxId;
    }

    public long getUncategorisedCount(long afterId) {
        String uncategorised = WalnutApp.getInstance().getString(R.string.category_id_uncategorized);
        // Uses the same selection and arguments as getUncategorisedPosNamesAfter, but also counts
        // rows without a pos.
        return DatabaseUtils.queryNumEntries(getDatabase(), "walnutTransactions", uncategorisedSelection(),
                new String[]{String.valueOf(afterId), uncategorised, "other"});
    }

    /**
     * Transactions within deltaAmount of the amount whose place name (mode 2) or pos (mode 1)
     * is the name, in the date range (null ends are open), newest first. With isRecursion only
     * those already in a recurring cluster.
     */
    public ArrayList<Transaction> getTransactionsByAmountDelta(double amount, double deltaAmount, String name, int mode,
                                                               Calendar start, Calendar end, boolean isRecursion) {
        Selection selection = new Selection();
        selection.add("walnutTransactions.flags & 16 = 0");
        // Both ends are inclusive: amount 500 with delta 50 keeps 450 to 550.
        selection.add("walnutTransactions.amount >= ? AND walnutTransactions.amount <= ?",
                String.valueOf(amount - deltaAmount), String.valueOf(amount + deltaAmount));
        if (name != null) {
            // Mode 2 compares the place name, and any other mode compares the pos, both ignoring
            // case. A null name skips this test.
            selection.add((mode == 2 ? "placeName" : "pos") + " = ? COLLATE NOCASE", name);
        }
        if (start != null) {
            selection.add("txnDate >= ?", String.valueOf(start.getTimeInMillis()));
        }
        if (end != null) {
            selection.add("txnDate <= ?", String.valueOf(end.getTimeInMillis()));
        }
        if (isRecursion) {
            selection.add("recursionAccountUUID IS NOT NULL");
        }
        return queryTransactions(selection.where(), selection.argArray(), "txnDate DESC", null);
    }

    /**
     * Transactions of a recurring cluster, newest first. With isConfirmed only when the user has
     * confirmed the recurrence (the account's recursion flag is 2).
     */
    public ArrayList<Transaction> getTransactionsByRecursionAccountUUID(String uuid, boolean isConfirmed) {
        // A null UUID returns an empty list without querying.
        if (uuid == null) {
            return new ArrayList<>();
        }
        Selection selection = new Selection();
        selection.add("recursionAccountUUID = ?", uuid);
        selection.add("walnutTransactions.flags & 16 = 0");
        if (isConfirmed) {
            // The subquery checks that the cluster's own account row has recursionFlag 2.
            selection.add("recursionAccountUUID IN (SELECT UUID FROM walnutAccounts WHERE recursionFlag = 2)");
        }
        return queryTransactions(selection.where(), selection.argArray(), "txnDate DESC", null);
    }

    /**
     * Puts the transactions in the recurring cluster (null takes them out).
     */
    public void updateTransactionsForRecursion(ArrayList<Transaction> transactions, String uuid) {
        SQLiteDatabase db = getDatabase();
        // All updates share one database transaction, so either every row joins the cluster or
        // none does. The in-memory Transactions are updated alongside, and each row update fires
        // the trigger.
        db.beginTransaction();
        try {
            for (Transaction txn : transactions) {
                ContentValues values = new ContentValues();
                values.put("recursionAccountUUID", uuid);
                db.update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(txn.get_id())});
                txn.setRecursionAccountUUID(uuid);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String unconfirmedRecurringSelection() {
        // Picks live transactions since the cutoff whose cluster account has flags bit 0x40,
        // recursionFlag 1 and a clear flags bit 1.
        return "walnutTransactions.flags & 16 = 0 AND txnDate >= ? AND recursionAccountUUID IN" +
                " (SELECT UUID FROM walnutAccounts WHERE flags & 64 != 0 AND recursionFlag = 1 AND flags & 1 = 0)";
    }

    private static String monthsBack(int months) {
        Calendar calendar = Calendar.getInstance();
        // Counts back from now in calendar months, and Calendar clamps the day: on 31 March, 1
        // month back is the last day of February.
        calendar.add(Calendar.MONTH, -months);
        return String.valueOf(calendar.getTimeInMillis());
    }

    /**
     * The newest transaction of each recurring cluster the user has not confirmed yet (its
     * reminder account still carries flags bit 0x40) nor called not recurring (its recursion
     * flag is still 1), from the last months.
     */
    public ArrayList<ShortSms> getLatestRecurringUnconfirmedTxns(int months) {
        ArrayList<ShortSms> latest = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        for (Transaction txn : queryTransactions(unconfirmedRecurringSelection(), new String[]{monthsBack(months)}, "txnDate DESC", null)) {
            // Rows arrive newest first, so the first row seen for each recursionAccountUUID is
            // that cluster's newest. Later rows of the same cluster are skipped.
            if (!seen.contains(txn.getRecursionAccountUUID())) {
                seen.add(txn.getRecursionAccountUUID());
                latest.add(txn);
            }
        }
        return latest;
    }

    public int getLatestRecurringUnconfirmedTxnsCount(int months) {
        // Runs the full query and counts one entry per distinct recursionAccountUUID.
        return getLatestRecurringUnconfirmedTxns(months).size();
    }

    private static String getTransactionDBField(String field) {
        // Maps chaining-rule field names to columns of the joined read. Any other name is returned
        // unchanged and used as a column name in the SQL.
        switch (field) {
            case "amount":
                return "walnutTransactions.amount";
            case "date":
                return "txnDate";
            case "sms_time":
                return "walnutSms.date";
            case "pos":
                return "pos";
            case "note":
                return "note";
            case "pan":
                return "walnutAccounts.pan";
            case "transaction_type":
                return "walnutTransactions.type";
        }
        return field;
    }

    /**
     * The newest transaction of the accounts that the chaining criteria select as parent of txn.
     * Date criteria match a window of the criterion's value around txn's; "contains" and "exact"
     * compare a field with txn's value of the child field (or the literal child field).
     */
    public Transaction getLastMatchingTransaction(ArrayList<Account> accounts, ArrayList<ChainingRule.MatchingCriteria> criteriaList,
                                                  Transaction txn) {
        Selection selection = new Selection();
        // A null or empty account list leaves every account in play. The ids are matched exactly,
        // without merged accounts.
        if (accounts != null && !accounts.isEmpty()) {
            int[] ids = new int[accounts.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = accounts.get(i).get_id();
            }
            selection.in("walnutTransactions.accountId", ids);
        }
        // txn itself is always left out, so it can never be chosen as its own parent.
        selection.add("walnutTransactions._id != ?", String.valueOf(txn.get_id()));
        for (ChainingRule.MatchingCriteria criteria : criteriaList) {
            String parentField = criteria.getParentField();
            if (parentField == null) {
                continue;
            }
            String dbField = getTransactionDBField(parentField);
            // When txn has no value for the child field, the child field's text is used as the
            // value to match.
            String childValue = txn.getFieldValue(criteria.getChildField());
            if (childValue == null) {
                childValue = criteria.getChildField();
            }
            if (TextUtils.equals(dbField, "txnDate") || TextUtils.equals(dbField, "walnutSms.date")) {
                // Date fields need a numeric child value, and Long.valueOf throws
                // NumberFormatException otherwise. The window is the value plus or minus
                // getMatchValue. For example, 1,000,000,000 with a match value of 86,400,000 keeps
                // parent dates from 913,600,000 to 1,086,400,000.
                long value = Long.valueOf(childValue);
                selection.add(dbField + " >= ? AND " + dbField + " <= ?",
                        String.valueOf(value - criteria.getMatchValue()), String.valueOf(value + criteria.getMatchValue()));
            } else if (TextUtils.equals(parentField, "deleted")) {
                // For "deleted", filter 3 keeps live rows and filter 2 keeps deleted rows; any
                // other filter adds no test.
                if (criteria.getSelectionFilter() == 3) {
                    selection.add("walnutTransactions.flags & 16 = 0");
                } else if (criteria.getSelectionFilter() == 2) {
                    selection.add("walnutTransactions.flags & 16 != 0");
                }
            } else if (TextUtils.equals(parentField, "pattern_UID")) {
                // Pattern tests need txn's rule, and without one they add nothing. Filter 3
                // excludes txn's pattern, and filter 2 requires it.
                if (txn.getRule() != null) {
                    if (criteria.getSelectionFilter() == 3) {
                        selection.add("walnutSms.patternUID != ?", String.valueOf(txn.getRule().getPatternUID()));
                    } else if (criteria.getSelectionFilter() == 2) {
                        selection.add("walnutSms.patternUID = ?", String.valueOf(txn.getRule().getPatternUID()));
                    }
                }
            } else if (TextUtils.equals(criteria.getMatchType(), "contains")) {
                // "contains" wraps the value in % for LIKE, and "exact" binds it for =. Any other
                // match type adds nothing for this criterion.
                selection.add(dbField + " LIKE ?", "%" + childValue + "%");
            } else if (TextUtils.equals(criteria.getMatchType(), "exact")) {
                selection.add(dbField + " = ?", childValue);
            }
        }
        // Of all matching rows the newest by txnDate wins; returns null when none match.
        return querySingleOrdered(selection);
    }

    private Transaction querySingleOrdered(Selection selection) {
        ArrayList<Transaction> list = queryTransactions(selection.where(), selection.argArray(), "txnDate DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A statement that also reports a payment (its transaction amount) gets that payment as a
     * bill-pay transaction on its account, linked to the statement.
     */
    public Transaction createTransactionForStatement(Statement statement, Account account, Context context) {
        Transaction txn = new Transaction(statement.getNumber(), statement.getBody(), statement.getDate());
        // The statement's payment is stored as type 5 on the account, with the account's display
        // name as both pos and place name. An account of type 3 makes the payment not an expense.
        txn.setTransaction(account.getPan(), statement.getTxnAmount(), statement.getDate(), account.getDisplayName(), 5);
        txn.setPlaceName(account.getDisplayName());
        txn.setNoPos();
        txn.setSmsId(statement.getSmsId());
        txn.setAccountId(account.get_id());
        txn.setIsAccountEnabled(account.isEnabled());
        txn.setTxnCategories(context.getString(R.string.bills));
        if (account.getType() == 3) {
            txn.setIsNotAnExpense();
        } else {
            txn.setIsExpense();
        }
        // The UUID exists only after writeTransactionToDb assigns it, so it is copied to the
        // statement afterwards.
        writeTransactionToDb(txn);
        statement.setTxnUUID(txn.getUUID());
        return txn;
    }

    /**
     * An event with a fare (a taxi ride, a ticket) becomes a spend on the event's account at the
     * event's name.
     */
    public Transaction createTransactionForEvent(Event event, Context context) {
        Transaction txn = new Transaction(event.getNumber(), event.getBody(), event.getDate());
        txn.setTransaction(null, event.getAmount(), event.getDate(), event.getName(), 14);
        txn.setPlaceName(event.getName());
        txn.setSmsId(event.getSmsId());
        txn.setAccountId(event.getAccountId());
        txn.setAccountDisplayName(event.getAccountDisplayName());
        txn.setIsExpense();
        // A negative fare becomes a positive amount marked not an expense. For example, -250 is
        // stored as 250 and left out of spend totals.
        if (event.getAmount() < 0) {
            txn.setAmount(-event.getAmount());
            txn.setIsNotAnExpense();
        }
        writeTransactionToDb(txn);
        return txn;
    }

    // ------------------------------------------------------------------ migrations

    /**
     * Version 22: tags used to hold the category source; source names move out of the tags.
     */
    public void updateTransactionOnlineCategoryToTag(SQLiteDatabase db, String srcAuto, String srcUserOnline) {
        for (String source : new String[]{srcAuto, srcUserOnline}) {
            // Clears tags only when the whole string equals a source name; a list that merely
            // contains one keeps it. This runs on the database passed in.
            db.execSQL("UPDATE walnutTransactions SET tags = NULL WHERE tags = ?", new Object[]{source});
        }
    }

    /**
     * Version 22: a transaction keeps only its first category.
     */
    public void updateTransactionKeepSingleCategories(SQLiteDatabase db, Context context) {
        Cursor cursor = db.query("walnutTransactions", new String[]{"_id", "categories"}, "categories LIKE '%,%'",
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            // Keeps the text before the first comma, trimmed, so "food, travel" becomes "food".
            // Rows without a comma are not read.
            values.put("categories", cursor.getString(1).split(",")[0].trim());
            db.update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Version 26: every transaction starts as an expense.
     */
    public void updateTransactionExpenseFlag(Context context, SQLiteDatabase db) {
        // Clears bit 1 on every row, deleted rows included.
        db.execSQL("UPDATE walnutTransactions SET flags = flags & ~1");
    }

    /**
     * Version 27: balance updates and money in are not expenses.
     */
    public void updateTransactionExpenseFlagForNotExpenseTxnType(Context context, SQLiteDatabase db) {
        // Sets bit 1 on types 12 and 17, which the spends filter then leaves out.
        db.execSQL("UPDATE walnutTransactions SET flags = flags | 1 WHERE type IN (12, 17)");
    }

    /**
     * Version 27: bill payments and EMIs without a category go under bills.
     */
    public void updateTransactionCategoryOfBillTxnType(Context context, SQLiteDatabase db) {
        // Only types 5 and 13 with a NULL or empty category get the bills category; rows that
        // already have a category keep it.
        db.execSQL("UPDATE walnutTransactions SET categories = ? WHERE type IN (5, 13) AND (categories IS NULL OR categories = '')",
                new Object[]{context.getString(R.string.bills)});
    }

    /**
     * Version 35: the pos of each transaction is parsed again from its message with the current
     * rules, so rows stored by older parsers get the same pos as new ones.
     */
    public void parseAllTxnFromWalnutDB(Context context, SQLiteDatabase db) {
        // The inner join skips rows without a message, so transactions entered by hand keep their
        // pos.
        Cursor cursor = db.rawQuery("SELECT walnutTransactions._id, walnutSms.sender, walnutSms.body, walnutSms.date" +
                " FROM walnutTransactions JOIN walnutSms ON walnutTransactions.WalnutSmsId = walnutSms._id", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ArrayList<ShortSms> parsed = ParseSms.Parse(context, cursor.getString(1), cursor.getString(2),
                    new Date(cursor.getLong(3)), false);
            // Each message is parsed again, and the first Transaction in the result supplies the
            // new pos; later results are ignored. A null result leaves the row untouched.
            if (parsed != null) {
                for (ShortSms sms : parsed) {
                    if (sms instanceof Transaction) {
                        ContentValues values = new ContentValues();
                        values.put("pos", ((Transaction) sms).getPos());
                        db.update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                        break;
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    // ------------------------------------------------------------------ backup

    /**
     * With notBackedUp set, the transactions already backed up (modifyCount 0); otherwise those
     * waiting for backup.
     */
    public long getBackupCount(boolean notBackedUp) {
        // modifyCount 0 means backed up, and above 0 means pending. Rows restored by restoreData
        // start at 0.
        return DatabaseUtils.queryNumEntries(getDatabase(), "walnutTransactions",
                notBackedUp ? "modifyCount == 0" : "modifyCount > 0");
    }

    /**
     * At most limit transactions waiting for backup, each with its message and account.
     */
    public ArrayList<WalnutMBackupObject> getBackupData(int limit) {
        ArrayList<WalnutMBackupObject> list = new ArrayList<>();
        // A limit of 0 or less returns an empty list without querying.
        if (limit <= 0) {
            return list;
        }
        // A plain read of every column. No order is given, so SQLite decides which pending rows
        // fill the limit.
        Cursor cursor = getDatabase().query("walnutTransactions", null, "modifyCount > 0", null, null, null, null,
                String.valueOf(limit));
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                JSONObject object = new JSONObject();
                for (String column : cursor.getColumnNames()) {
                    int index = cursor.getColumnIndexOrThrow(column);
                    // Local ids and modifyCount are left out because ids differ between devices;
                    // the account and message travel by their own UUIDs below. NULL columns are
                    // left out too, so on restore they take the table defaults.
                    if (column.equals("_id") || column.equals("WalnutSmsId") || column.equals("accountId")
                            || column.equals("modifyCount") || cursor.isNull(index)) {
                        continue;
                    }
                    // Values keep their SQLite type in the JSON, so restoreData can tell integers
                    // from reals. Each key is walnutTransactions_ plus the column name, passed
                    // through DBHelper.prefix.
                    int type = cursor.getType(index);
                    if (type == Cursor.FIELD_TYPE_INTEGER) {
                        object.put(DBHelper.prefix("walnutTransactions_" + column), cursor.getLong(index));
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        object.put(DBHelper.prefix("walnutTransactions_" + column), cursor.getDouble(index));
                    } else {
                        object.put(DBHelper.prefix("walnutTransactions_" + column), cursor.getString(index));
                    }
                }
                // The transaction's account goes under TxnAccount, and the message and its own
                // account go under SmsAccount; restoreData reads these same groups. WalnutSmsId 0
                // adds no message.
                Account account = dbHelper.getAccountById(cursor.getInt(cursor.getColumnIndexOrThrow("accountId")), true);
                if (account != null) {
                    SmsTable.putAccountBackup(object, "TxnAccount", account);
                }
                long smsId = cursor.getLong(cursor.getColumnIndexOrThrow("WalnutSmsId"));
                if (smsId > 0) {
                    Cursor smsCursor = getDatabase().query("walnutSms", null, "_id = ?", new String[]{String.valueOf(smsId)},
                            null, null, null);
                    if (smsCursor.moveToFirst()) {
                        SmsTable.putSmsBackup(object, smsCursor);
                        Account smsAccount = dbHelper.getAccountById(smsCursor.getInt(smsCursor.getColumnIndexOrThrow("accountId")), true);
                        if (smsAccount != null) {
                            SmsTable.putAccountBackup(object, "SmsAccount", smsAccount);
                        }
                    }
                    smsCursor.close();
                }
                WalnutMBackupObject backupObject = new WalnutMBackupObject();
                backupObject.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
                backupObject.setOtype(Transaction.class.getSimpleName());
                backupObject.setAttrs(object.toString());
                // The count at read time travels with the object, so markBackedUpData subtracts
                // exactly that many.
                backupObject.setModifyCount(cursor.getLong(cursor.getColumnIndexOrThrow("modifyCount")));
                list.add(backupObject);
                cursor.moveToNext();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        return list;
    }

    /**
     * Takes the backed-up count off each transaction; the update fires the trigger, which adds
     * 1, so one more is subtracted.
     */
    public void markBackedUpData(ArrayList<WalnutMBackupObject> objects) {
        SQLiteDatabase db = getDatabase();
        // All rows are marked inside one database transaction.
        db.beginTransaction();
        try {
            for (WalnutMBackupObject object : objects) {
                // count + 1 cancels the +1 the trigger adds for this update. A row read at 3 and
                // unchanged since goes 3 - 4 = -1, then the trigger brings it to 0. A row edited
                // once after the read (now 4) goes 4 - 4 + 1 = 1 and stays pending. A null count
                // leaves the value unchanged.
                long count = object.getModifyCount() != null ? object.getModifyCount() : 0;
                db.execSQL("UPDATE walnutTransactions SET modifyCount = modifyCount - ? WHERE UUID = ?",
                        new Object[]{count + 1, object.getUuid()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds a transaction with its account and message from a getBackupData attrs string.
     * formatCode is the app version that made the backup; every version so far writes this
     * format. Returns the message date (0 without a message or on a bad object).
     */
    public long restoreData(Context context, int formatCode, String attrs) {
        try {
            JSONObject object = new JSONObject(attrs);
            String uuid = object.getString(DBHelper.prefix("walnutTransactions_UUID"));
            // A UUID already stored here means the object is skipped and 0 is returned. A missing
            // UUID key throws JSONException, which is caught below.
            if (getTransactionByUUID(uuid) != null) {
                return 0;
            }
            ContentValues values = new ContentValues();
            String prefix = DBHelper.prefix("walnutTransactions_");
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith(prefix)) {
                    Object value = object.get(key);
                    String column = key.substring(prefix.length());
                    // Every key built from the walnutTransactions_ prefix becomes a column. Double
                    // or Float values go in as double, other numbers as long, and anything else as
                    // its string form.
                    if (value instanceof Number && (value instanceof Double || value instanceof Float)) {
                        values.put(column, ((Number) value).doubleValue());
                    } else if (value instanceof Number) {
                        values.put(column, ((Number) value).longValue());
                    } else {
                        values.put(column, String.valueOf(value));
                    }
                }
            }
            // The restored row counts as backed up, and it stays at 0 because inserts do not fire
            // the update trigger.
            values.put("modifyCount", 0);
            if (object.has(DBHelper.prefix("TxnAccount_UUID"))) {
                // The account is restored, or found by its UUID, and its local id replaces the
                // backed-up one. Without an account group, accountId is 0.
                values.put("accountId", dbHelper.restoreAccount(object.getString(DBHelper.prefix("TxnAccount_UUID")),
                        SmsTable.getAccountRestoreValues(object, "TxnAccount")));
            } else {
                values.put("accountId", 0);
            }
            long smsDate = 0;
            values.put("WalnutSmsId", 0);
            if (object.has(DBHelper.prefix("walnutSms_UUID"))) {
                // The message's account is resolved first, so the message row points at a local
                // account. If restoreSms returns -1, the whole restore stops with 0 and nothing is
                // inserted.
                ContentValues smsValues = SmsTable.getSmsRestoreValues(object);
                if (object.has(DBHelper.prefix("SmsAccount_UUID"))) {
                    smsValues.put("accountId", dbHelper.restoreAccount(object.getString(DBHelper.prefix("SmsAccount_UUID")),
                            SmsTable.getAccountRestoreValues(object, "SmsAccount")));
                }
                long smsId = dbHelper.restoreSms(object.getString(DBHelper.prefix("walnutSms_UUID")), smsValues);
                if (smsId == -1) {
                    return 0;
                }
                values.put("WalnutSmsId", smsId);
                // The message date comes from the prefixed date key of the message group, and it
                // is what the method returns.
                smsDate = object.getLong(DBHelper.prefix("date"));
            }
            getDatabase().insert("walnutTransactions", null, values);
            return smsDate;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
