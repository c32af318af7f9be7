/*
 * Stores accounts in the walnutAccounts SQLite table and turns rows into Account objects and back.
 * One shared instance opens the database lazily through DBHelper, and reads funnel through
 * queryAccounts and cursorToAccount, so any new query feeding them must select every column
 * cursorToAccount reads. Writes go through updateAccount or raw SQL, and each row update fires a
 * trigger that raises modifyCount; getBackupData reads rows with a positive count, and
 * markBackedUpData takes that count back off. The hierarchical id methods return comma-joined id
 * lists that callers splice into IN (...) clauses, as updateAccountsEnableState and
 * updateAccountsExpenseState do here.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccount;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Statement;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The walnutAccounts table. An account merged into another keeps its rows and points at the other
 * through MUUID; the hierarchical queries below follow these links, so a parent account shows the
 * transactions and statements of the accounts merged into it. Deleting an account sets flags bit
 * 1, and the live-row queries filter on it.
 */
public class AccountTable {
    private static final String TAG = AccountTable.class.getSimpleName();

    private static AccountTable sInstance;

    /**
     * Every column cursorToAccount reads. A query that feeds it must select all of them, since
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
     */
    private static String allColumns[] = {"_id", "name", "displayName", "pan", "displayPan", "type",
            "flags", "startDate", "endDate", "enabled", "UUID", "MUUID", "balance",
            "outstandingBalance", "balLastSyncTime", "outBalLastSyncTime", "updatedTime",
            "accountColor", "cardIssuer", "accBillType", "recursionFlag", "modifyCount"};

    private DBHelper dbHelper;
    /**
     * Null until getDatabase first runs; after that the same writable handle is reused for the
     * life of the instance.
     */
    private SQLiteDatabase database = null;

    private AccountTable(DBHelper dbh) {
        dbHelper = dbh;
    }

    /**
     * The DBHelper of the first call is kept. The database is opened on first use, not here,
     * because DBHelper builds this table before the database may be created.
     */
    public static AccountTable getInstance(DBHelper dbh) {
        if (sInstance == null) {
            sInstance = new AccountTable(dbh);
        }
        return sInstance;
    }

    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public static void onCreate(SQLiteDatabase database) {
        // balance and outstandingBalance stay NULL until an SMS gives them. modifyCount starts at
        // 1, so a new account is pending backup.
        String tableCreateString = "create table if not exists walnutAccounts(" +
                "_id integer primary key autoincrement, " +
                "name text not null, " +
                "displayName text, " +
                "pan text, " +
                "displayPan text, " +
                "type integer not null, " +
                "flags integer default 0, " +
                "startDate integer default 0, " +
                "endDate integer default 0, " +
                "enabled integer default 1, " +
                "UUID text, " +
                "MUUID text, " +
                "balance real, " +
                "outstandingBalance real, " +
                "balLastSyncTime integer, " +
                "outBalLastSyncTime integer, " +
                "updatedTime integer, " +
                "accountColor integer default 0, " +
                "cardIssuer text, " +
                "accBillType integer default 0, " +
                "recursionFlag integer default 0, " +
                "modifyCount integer default 1" +
                ");";
        Log.i(TAG, "Creating Table : " + tableCreateString);
        // The if-not-exists forms make a repeated call harmless when the table or trigger is
        // already there.
        database.execSQL(tableCreateString);

        // Every update of a row raises modifyCount by 1, which queues it for backup.
        database.execSQL("create trigger if not exists AccountTriggerModifiedFlag After update on walnutAccounts " +
                "for each row " +
                " Begin " +
                " Update walnutAccounts Set modifyCount = modifyCount + 1 " +
                " Where _id = New._id; " +
                " End; ");
    }

    /**
     * Empty: raising the database version changes nothing in this table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Recreates the table inside one transaction, so every account row is lost. If onCreate
     * throws, endTransaction runs without setTransactionSuccessful, which rolls back and leaves
     * the old table in place.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutAccounts");
            database.execSQL("drop trigger if exists AccountTriggerModifiedFlag");
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Counts every row, deleted ones included; getParentAccount uses it to bound the chain length.
     */
    public long getCount() {
        return DatabaseUtils.queryNumEntries(getDatabase(), "walnutAccounts");
    }

    /**
     * Reads the current row by column name, so column order in the query does not matter. enabled
     * becomes true only for exactly 1.
     */
    public static Account cursorToAccount(Cursor cursor) {
        Account account = new Account(cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("pan")),
                cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        account.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        account.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("displayName")));
        account.setDisplayPan(cursor.getString(cursor.getColumnIndexOrThrow("displayPan")));
        account.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        account.setStartDate(cursor.getInt(cursor.getColumnIndexOrThrow("startDate")));
        account.setEndDate(cursor.getInt(cursor.getColumnIndexOrThrow("endDate")));
        account.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1);
        account.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        account.setMUUID(cursor.getString(cursor.getColumnIndexOrThrow("MUUID")));
        account.setUpdatedDate(cursor.getLong(cursor.getColumnIndexOrThrow("updatedTime")));
        account.setColorIndex(cursor.getInt(cursor.getColumnIndexOrThrow("accountColor")));
        account.setCardIssuer(cursor.getString(cursor.getColumnIndexOrThrow("cardIssuer")));
        account.setBillType(cursor.getInt(cursor.getColumnIndexOrThrow("accBillType")));
        account.setRecursionFlag(cursor.getInt(cursor.getColumnIndexOrThrow("recursionFlag")));

        // NULL balance columns leave the AccountBalance fields as constructed. A sync time of 0 or
        // less is treated like NULL, so no Date at the epoch is made.
        AccountBalance balance = new AccountBalance();
        int index = cursor.getColumnIndexOrThrow("balance");
        if (!cursor.isNull(index)) {
            balance.setBalance(cursor.getDouble(index));
        }
        index = cursor.getColumnIndexOrThrow("outstandingBalance");
        if (!cursor.isNull(index)) {
            balance.setOutstandingBalance(cursor.getDouble(index));
        }
        index = cursor.getColumnIndexOrThrow("balLastSyncTime");
        if (!cursor.isNull(index) && cursor.getLong(index) > 0) {
            balance.setBalSyncDate(new Date(cursor.getLong(index)));
        }
        index = cursor.getColumnIndexOrThrow("outBalLastSyncTime");
        if (!cursor.isNull(index) && cursor.getLong(index) > 0) {
            balance.setOutbalSyncdate(new Date(cursor.getLong(index)));
        }
        account.setBalanceInfo(balance);
        return account;
    }

    /**
     * On an empty result moveToFirst leaves the cursor after the last row, so the loop never runs
     * and the list is empty.
     */
    private ArrayList<Account> queryAccounts(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<Account> accounts = new ArrayList<>();
        Cursor cursor = getDatabase().query("walnutAccounts", allColumns, selection, selectionArgs, null, null, orderBy);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            accounts.add(cursorToAccount(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return accounts;
    }

    /**
     * The first row, or null when none matches. With no ORDER BY, SQLite decides which row comes
     * first when several match.
     */
    private Account queryAccount(String selection, String[] selectionArgs) {
        ArrayList<Account> accounts = queryAccounts(selection, selectionArgs, null);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Live accounts (flags bit 1 clear), enabled or not.
     */
    public ArrayList<Account> getAllAccounts() {
        return queryAccounts("flags & 1 = 0", null, "_id ASC");
    }

    public ArrayList<Account> getEnabledAccounts() {
        return queryAccounts("flags & 1 = 0 AND enabled = 1", null, "_id ASC");
    }

    public ArrayList<Account> getAccountByType(int type) {
        return queryAccounts("flags & 1 = 0 AND type = ?", new String[]{String.valueOf(type)}, "_id ASC");
    }

    /**
     * Builds one placeholder per type so the values go in as bound arguments; types {1, 2} give
     * type IN (?,?) with args "1" and "2".
     */
    public ArrayList<Account> getAccountByTypes(int[] types) {
        StringBuilder placeholders = new StringBuilder();
        String[] args = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(types[i]);
        }
        return queryAccounts("flags & 1 = 0 AND type IN (" + placeholders + ")", args, "_id ASC");
    }

    /**
     * An exact, case-sensitive match on the stored name, which createAccount trims.
     */
    public ArrayList<Account> getAccountsByName(String accountName) {
        return queryAccounts("flags & 1 = 0 AND name = ?", new String[]{accountName}, "_id ASC");
    }

    public Account getAccountById(int id) {
        return getAccountById(id, false);
    }

    /**
     * With showDeleted false a deleted account gives null.
     */
    public Account getAccountById(int id, boolean showDeleted) {
        return queryAccount("_id = ?" + (showDeleted ? "" : " AND flags & 1 = 0"), new String[]{String.valueOf(id)});
    }

    /**
     * A null UUID returns null before any query runs. As with getAccountById, deleted rows are
     * matched only when showDeleted is set.
     */
    public Account getAccountByUUID(String uuid, boolean showDeleted) {
        if (uuid == null) {
            return null;
        }
        return queryAccount("UUID = ?" + (showDeleted ? "" : " AND flags & 1 = 0"), new String[]{uuid});
    }

    /**
     * Deleted accounts are looked up too, so a deleted account still gives its UUID; an unknown id
     * gives null.
     */
    public String getAccountUUID(int id) {
        Account account = getAccountById(id, true);
        return account != null ? account.getUuid() : null;
    }

    /**
     * The top of the chain of accounts this one is merged into, or null when it is not merged.
     */
    public Account getParentAccount(long id) {
        // The long id is cast to int for the lookup, and deleted accounts are followed as well.
        Account account = getAccountById((int) id, true);
        Account parent = null;
        // the number of accounts bounds the chain, so a loop in the links cannot hang this
        long guard = getCount();
        // Example: A points at B and B at C, which has no MUUID; the loop moves from A to B to C
        // and returns C. If a MUUID names no stored account, the last account found is returned,
        // or null when the first link already dangles.
        while (account != null && !TextUtils.isEmpty(account.getMUUID()) && guard-- > 0) {
            Account next = getAccountByUUID(account.getMUUID(), true);
            if (next == null) {
                break;
            }
            parent = next;
            account = next;
        }
        return parent;
    }

    /**
     * Live accounts merged directly into this one.
     */
    public ArrayList<Account> getLinkedAccount(long id) {
        // Children are found by MUUID equal to this account's UUID, so a missing account or one
        // without a UUID has none.
        Account account = getAccountById((int) id, true);
        if (account == null || account.getUuid() == null) {
            return new ArrayList<>();
        }
        return queryAccounts("flags & 1 = 0 AND MUUID = ?", new String[]{account.getUuid()}, "_id ASC");
    }

    /**
     * The ids of the start accounts and of every account merged into them, directly or through
     * others, as a list for an IN (...) clause, e.g. "3,7,12". Deleted accounts are left out
     * unless bDeleted is set. With no account found the list is "-1", which matches nothing.
     */
    public String getHierarchicalChildAccountIdQuery(int[] startAccountIds, boolean bDeleted) {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> uuids = new ArrayList<>();
        if (startAccountIds != null) {
            for (int id : startAccountIds) {
                // The start accounts obey bDeleted too, so with bDeleted false a deleted start id
                // is dropped together with everything merged into it.
                Account account = getAccountById(id, bDeleted);
                if (account != null && !ids.contains(account.get_id())) {
                    ids.add(account.get_id());
                    uuids.add(account.getUuid());
                }
            }
        }
        // uuids grows while it is read, which makes this a breadth-first walk down the merge
        // links. ids.contains keeps any account from being added twice, so the walk ends even when
        // links form a loop. Example: start {3}; 7 and 12 point at 3's UUID and 20 points at 7's,
        // giving "3,7,12,20".
        for (int i = 0; i < uuids.size(); i++) {
            // An account without a UUID cannot be named by any MUUID, so it has no children to
            // walk.
            if (uuids.get(i) == null) {
                continue;
            }
            ArrayList<Account> children = queryAccounts("MUUID = ?" + (bDeleted ? "" : " AND flags & 1 = 0"),
                    new String[]{uuids.get(i)}, null);
            for (Account child : children) {
                if (!ids.contains(child.get_id())) {
                    ids.add(child.get_id());
                    uuids.add(child.getUuid());
                }
            }
        }
        return ids.isEmpty() ? "-1" : TextUtils.join(",", ids);
    }

    /**
     * The id of this account and of every account above it in the merge chain, as a list for an
     * IN (...) clause.
     */
    public String getHierarchicalParentAccountIdQuery(long accountId) {
        // Example: 12 points at 7 and 7 at 3, so the result is "12,7,3". Deleted accounts are
        // followed. The walk stops at a dangling MUUID or at an account already listed, which ends
        // any loop in the links.
        ArrayList<Integer> ids = new ArrayList<>();
        Account account = getAccountById((int) accountId, true);
        if (account == null) {
            // An unknown id still returns itself, so the caller's IN clause matches just that id.
            return String.valueOf(accountId);
        }
        ids.add(account.get_id());
        while (!TextUtils.isEmpty(account.getMUUID())) {
            account = getAccountByUUID(account.getMUUID(), true);
            if (account == null || ids.contains(account.get_id())) {
                break;
            }
            ids.add(account.get_id());
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Matches deleted rows as well as live ones. A null pan needs IS NULL, because pan = NULL is
     * never true in SQL and would miss the stored account.
     */
    private Account findAccount(String name, String pan, int type) {
        String selection = "name = ? AND type = ? AND " + (pan == null ? "pan IS NULL" : "pan = ?");
        String[] args = pan == null ? new String[]{name, String.valueOf(type)}
                : new String[]{name, String.valueOf(type), pan};
        return queryAccount(selection, args);
    }

    /**
     * Changes values in place: a random UUID is added unless one was given, and updatedTime is set
     * to now. If insert fails it returns -1, and the lookup of that id finds nothing, so null
     * comes back. newlyAdded is set only here, which lets callers tell a fresh row from one that
     * was found.
     */
    private Account insertAccount(ContentValues values) {
        if (!values.containsKey("UUID")) {
            values.put("UUID", UUID.randomUUID().toString());
        }
        values.put("updatedTime", System.currentTimeMillis());
        long id = getDatabase().insert("walnutAccounts", null, values);
        Account account = getAccountById((int) id, true);
        if (account != null) {
            account.newlyAdded = true;
        }
        return account;
    }

    /**
     * Returns the account with this name, pan and type, creating it if there is none. The name is
     * trimmed, so "HDFC " and "HDFC" are one account.
     */
    public Account createAccount(String name, String pan, int type) {
        return createAccount(name, pan, type, true, null, null);
    }

    public Account createAccount(String name, String pan, int type, String displayName) {
        return createAccount(name, pan, type, true, displayName, null);
    }

    /**
     * As above; a new account is marked as not an expense account when isExpense is false and
     * gets displayName (when given) and the card issuer.
     */
    public Account createAccount(String name, String pan, int type, boolean isExpense, String displayName, String cardIssuer) {
        // A null name is stored as "", since the column is not null. The trimmed name is used both
        // for the lookup and for the stored value.
        name = name != null ? name.trim() : "";
        Account account = findAccount(name, pan, type);
        if (account != null) {
            return account;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        // displayName falls back to the trimmed name, and displayPan always starts as a copy of
        // pan.
        values.put("displayName", !TextUtils.isEmpty(displayName) ? displayName : name);
        values.put("pan", pan);
        values.put("displayPan", pan);
        values.put("type", type);
        // 0x10 is the same bit that updateAccountsExpenseState sets and clears.
        values.put("flags", isExpense ? 0 : 0x10);
        values.put("enabled", 1);
        if (cardIssuer != null) {
            values.put("cardIssuer", cardIssuer);
        }
        Log.i(TAG, "New account " + name + " " + pan + " " + type);
        return insertAccount(values);
    }

    /**
     * Stores an account built in memory (a reminder), or returns the stored one with the same
     * name, pan and type, whatever its state.
     */
    public Account createAccount(Account toBeAdded) {
        String name = toBeAdded.getName() != null ? toBeAdded.getName().trim() : "";
        Account account = findAccount(name, toBeAdded.getPan(), toBeAdded.getType());
        if (account != null) {
            return account;
        }
        // The object's own flags and enabled state go in as they are, unlike the other
        // createAccount, which always stores enabled and derives flags from isExpense.
        ContentValues values = getAccountValues(toBeAdded);
        values.put("name", name);
        if (!TextUtils.isEmpty(toBeAdded.getUuid())) {
            values.put("UUID", toBeAdded.getUuid());
        }
        return insertAccount(values);
    }

    /**
     * UUID, MUUID, balances, sync times, cardIssuer and updatedTime are left out, so an update
     * built from these values keeps whatever the row already holds in those columns.
     */
    private ContentValues getAccountValues(Account account) {
        ContentValues values = new ContentValues();
        values.put("name", account.getName());
        values.put("displayName", account.getDisplayName());
        values.put("pan", account.getPan());
        values.put("displayPan", account.getDisplayPan());
        values.put("type", account.getType());
        values.put("flags", account.getFlags());
        values.put("startDate", account.getStartDate());
        values.put("endDate", account.getEndDate());
        values.put("enabled", account.isEnabled() ? 1 : 0);
        values.put("accountColor", account.getColorIndex());
        values.put("accBillType", account.getBillType());
        values.put("recursionFlag", account.getRecursionFlag());
        return values;
    }

    /**
     * The same name goes in as displayName, and only the stored name is trimmed; the displayName
     * keeps the name as given.
     */
    public Account createAccountFromUPIAccountIfNotExists(String name, String pan, int type) {
        return createAccount(name, pan, type, true, name, null);
    }

    /**
     * A bank account or card of the UPI bank whose pan ends with the given last digits.
     */
    public Account getAccountMatchingUPIAccount(String bankName, String lastDigits) {
        if (TextUtils.isEmpty(bankName) || TextUtils.isEmpty(lastDigits)) {
            return null;
        }
        // Example: bankName "BANK" and lastDigits "1234" give name LIKE 'BANK%' and pan LIKE
        // '%1234'. SQLite's LIKE ignores ASCII case by default, and when several accounts match,
        // the first row returned wins.
        return queryAccount("flags & 1 = 0 AND type IN (1, 2) AND name LIKE ? AND pan LIKE ?",
                new String[]{bankName + "%", "%" + lastDigits});
    }

    /**
     * The SMS sender whose messages made this account (given by UUID or by name), from its most
     * recent message; null when it has none.
     */
    public String getSmsSenderFromAccount(String account) {
        if (account == null) {
            return null;
        }
        // The argument is tried as a UUID and as a name in one query. Deleted accounts count too,
        // and the newest message by date gives the sender.
        Cursor cursor = getDatabase().rawQuery("SELECT walnutSms.sender FROM walnutSms JOIN walnutAccounts" +
                " ON walnutSms.accountId = walnutAccounts._id" +
                " WHERE walnutAccounts.UUID = ? OR walnutAccounts.name = ?" +
                " ORDER BY walnutSms.date DESC LIMIT 1", new String[]{account, account});
        String sender = null;
        if (cursor.moveToFirst()) {
            sender = cursor.getString(0);
        }
        cursor.close();
        return sender;
    }

    /**
     * Updates by the object's _id and returns the number of rows changed, 0 when no row has that
     * id. Each changed row fires the trigger, and SQLite leaves recursive triggers off by default,
     * so the trigger's own update does not fire it again.
     */
    public int updateAccount(Account account, ContentValues values) {
        return getDatabase().update("walnutAccounts", values, "_id = ?", new String[]{String.valueOf(account.get_id())});
    }

    public void updateAccountFlags(Account account) {
        ContentValues values = new ContentValues();
        values.put("flags", account.getFlags());
        values.put("enabled", account.isEnabled() ? 1 : 0);
        updateAccount(account, values);
    }

    public void updateAccountDisplayNameAndFlags(Account account) {
        ContentValues values = new ContentValues();
        values.put("displayName", account.getDisplayName());
        values.put("flags", account.getFlags());
        updateAccount(account, values);
    }

    public void updateAccountDisplayNameAndPan(Account account) {
        ContentValues values = new ContentValues();
        values.put("displayName", account.getDisplayName());
        values.put("displayPan", account.getDisplayPan());
        updateAccount(account, values);
    }

    /**
     * Enables or disables every account whose id is in accountIdQuery (an id list or subquery
     * from getHierarchicalChildAccountIdQuery).
     */
    public void updateAccountsEnableState(String accountIdQuery, boolean isEnabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", isEnabled ? 1 : 0);
        // accountIdQuery is pasted into the SQL as it is, so it must be a valid id list or
        // subquery; the "-1" from an empty hierarchy updates nothing.
        getDatabase().update("walnutAccounts", values, "_id IN (" + accountIdQuery + ")", null);
    }

    /**
     * Sets or clears flags bit 0x10 (not an expense account) on the accounts in accountIdQuery.
     */
    public void updateAccountsExpenseState(String accountIdQuery, boolean isExpense) {
        // The update is bitwise, so other flag bits survive: flags 0x11 with isExpense true
        // becomes 0x01, and flags 0 with isExpense false becomes 0x10.
        getDatabase().execSQL("UPDATE walnutAccounts SET flags = "
                + (isExpense ? "flags & ~16" : "flags | 16") + " WHERE _id IN (" + accountIdQuery + ")");
    }

    /**
     * Matches by id alone, so a deleted account can be recoloured too; returns the rows changed.
     */
    public int updateAccountSetColor(long id, int colorIndex) {
        ContentValues values = new ContentValues();
        values.put("accountColor", colorIndex);
        return getDatabase().update("walnutAccounts", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Writes a reminder account as edited.
     */
    public int updateReminderAccount(Account account) {
        // Overwrites every column getAccountValues maps, so fields left at their defaults on the
        // object replace the stored values.
        ContentValues values = getAccountValues(account);
        values.put("updatedTime", System.currentTimeMillis());
        return updateAccount(account, values);
    }

    /**
     * Writes the account, and moves its statements to the type the account now has.
     */
    public int updateAccountAndStatements(Account account) {
        // The result counts only account rows. Statements are updated through dbHelper after the
        // account row is written.
        int count = updateReminderAccount(account);
        dbHelper.updateStatementType(account);
        return count;
    }

    /**
     * Soft delete: sets flags bit 1. Returns the number of rows changed.
     */
    public int deleteAccount(long id) {
        // The flags | 1 form keeps the other bits. The count that follows is 1 when the row exists
        // with the bit set afterwards, including one deleted earlier, and 0 for an unknown id.
        getDatabase().execSQL("UPDATE walnutAccounts SET flags = flags | 1 WHERE _id = ?", new Object[]{id});
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), "walnutAccounts", "_id = ? AND flags & 1 != 0",
                new String[]{String.valueOf(id)});
    }

    public void setTxnRecursionFlag(String uuid, int flag) {
        ContentValues values = new ContentValues();
        values.put("recursionFlag", flag);
        // Matches by UUID with deleted rows included, and fires the trigger for each row changed.
        getDatabase().update("walnutAccounts", values, "UUID = ?", new String[]{uuid});
    }

    /**
     * -1 when no account has this UUID.
     */
    public int getRecursionFlag(String uuid) {
        if (uuid == null) {
            return -1;
        }
        // Deleted accounts are included, so only an unknown UUID gives -1.
        Account account = getAccountByUUID(uuid, true);
        return account != null ? account.getRecursionFlag() : -1;
    }

    /**
     * Writes the sides of the balance that the SMS gave (a value other than Double.MIN_VALUE),
     * each with its sync time. Nothing is put for a side that is missing.
     */
    public static void putBalance(ContentValues values, AccountBalance balance) {
        if (balance == null) {
            return;
        }
        // Double.MIN_VALUE marks a side as unset. A sync time is written only together with its
        // value, so a side with no value keeps both its stored value and its stored time.
        if (balance.getBalance() != Double.MIN_VALUE) {
            values.put("balance", balance.getBalance());
            if (balance.getBalSyncDate() != null) {
                values.put("balLastSyncTime", balance.getBalSyncDate().getTime());
            }
        }
        if (balance.getOutstandingBalance() != Double.MIN_VALUE) {
            values.put("outstandingBalance", balance.getOutstandingBalance());
            if (balance.getOutbalSyncdate() != null) {
                values.put("outBalLastSyncTime", balance.getOutbalSyncdate().getTime());
            }
        }
    }

    /**
     * mergeFrom now points at mergeTo, which takes the balance already copied onto its object.
     */
    public void mergeAccountTable(Account mergeFrom, Account mergeTo, long mergeTimeStamp) {
        // Both rows get mergeTimeStamp as updatedTime. Once mergeFrom's MUUID names mergeTo, the
        // child-id query on mergeTo also returns mergeFrom and everything merged into it.
        ContentValues fromValues = new ContentValues();
        fromValues.put("MUUID", mergeTo.getUuid());
        fromValues.put("updatedTime", mergeTimeStamp);
        updateAccount(mergeFrom, fromValues);
        // Keeps the caller's object in step with the row, so later code using mergeFrom sees the
        // link without reloading it.
        mergeFrom.setMUUID(mergeTo.getUuid());

        ContentValues toValues = new ContentValues();
        putBalance(toValues, mergeTo.getBalanceInfo());
        toValues.put("updatedTime", mergeTimeStamp);
        updateAccount(mergeTo, toValues);
    }

    public void unmergeAccounts(Account account, long mergeTimeStamp) {
        ContentValues values = new ContentValues();
        // Clearing MUUID drops this account, and everything merged into it, out of its former
        // parent's hierarchy.
        values.putNull("MUUID");
        values.put("updatedTime", mergeTimeStamp);
        updateAccount(account, values);
        account.setMUUID(null);
        account.setMerged(false);
    }

    /**
     * The ids of disabled accounts, for the one-time migration of their transactions.
     */
    public ArrayList<String> getDisabledAccountIds(SQLiteDatabase db) {
        // Reads through the db passed in rather than getDatabase. With no flags filter, deleted
        // accounts are counted too.
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = db.query("walnutAccounts", new String[]{"_id"}, "enabled = 0", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(String.valueOf(cursor.getInt(0)));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    /**
     * Migration: the app once kept cash spends under several cash accounts; the transactions of
     * every other cash account move to the first one, and the others are deleted.
     */
    public void updateCashPaymentsAccToCashSpends(SQLiteDatabase db, Context context) {
        // Keeps the live type-7 account with the lowest _id. Example: ids 4, 9 and 15;
        // transactions of 9 and 15 move to 4, then 9 and 15 get flags bit 1. With one such account
        // or none, nothing changes.
        Cursor cursor = db.query("walnutAccounts", new String[]{"_id"}, "type = 7 AND flags & 1 = 0", null, null, null, "_id ASC");
        ArrayList<Long> ids = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getLong(0));
            cursor.moveToNext();
        }
        cursor.close();
        for (int i = 1; i < ids.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("accountId", ids.get(0));
            db.update("walnutTransactions", values, "accountId = ?", new String[]{String.valueOf(ids.get(i))});
            db.execSQL("UPDATE walnutAccounts SET flags = flags | 1 WHERE _id = ?", new Object[]{ids.get(i)});
        }
    }

    /**
     * Queues every account for backup again.
     */
    public void updateModifiedCount(SQLiteDatabase db) {
        // Touches every row, deleted ones too. The trigger then adds 1 more per row, so each count
        // rises by 2, and any positive count is pending.
        db.execSQL("UPDATE walnutAccounts SET modifyCount = modifyCount + 1");
    }

    /**
     * The disabled accounts' UUIDs joined with commas, kept with the backup so a restore can
     * disable them again.
     */
    public String getDisabledAccountUUIDsForBackup() {
        // Includes deleted accounts. With none disabled the result is the empty string, which
        // setDisabledAccountsByUUID ignores.
        ArrayList<String> uuids = new ArrayList<>();
        Cursor cursor = getDatabase().query("walnutAccounts", new String[]{"UUID"}, "enabled = 0 AND UUID IS NOT NULL",
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            uuids.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return TextUtils.join(",", uuids);
    }

    /**
     * Disables the accounts listed (UUIDs joined with commas) together with their transactions.
     */
    public void setDisabledAccountsByUUID(String disabledAccountUUIDs) {
        if (TextUtils.isEmpty(disabledAccountUUIDs)) {
            return;
        }
        // Each piece is trimmed, so "a, b" works. UUIDs with no stored account, deleted or not,
        // are skipped. The account row is written before its transactions are updated through
        // dbHelper.
        for (String uuid : disabledAccountUUIDs.split(",")) {
            Account account = getAccountByUUID(uuid.trim(), true);
            if (account != null) {
                account.setEnabled(false);
                updateAccountFlags(account);
                dbHelper.updateTransactionAccountEnabled(String.valueOf(account.get_id()), false);
            }
        }
    }

    /**
     * Restore: the account with this UUID when it is already there, else a new row from the
     * backed-up values. Returns its id.
     */
    public long restoreAccount(String uuid, ContentValues values) {
        // An existing UUID wins, even that of a deleted account, and values is then ignored.
        // Otherwise values is changed in place to carry the UUID, and the insert's id, or -1 on
        // failure, is returned.
        Account account = getAccountByUUID(uuid, true);
        if (account != null) {
            return account.get_id();
        }
        values.put("UUID", uuid);
        return getDatabase().insert("walnutAccounts", null, values);
    }

    /**
     * Restore over a known row: writes the backed-up values and UUID into account id.
     */
    public long restoreAndUpdateAccount(String uuid, ContentValues values, long id) {
        values.put("UUID", uuid);
        // Returns id whether or not a row was changed. The trigger raises modifyCount on the row
        // it updates.
        getDatabase().update("walnutAccounts", values, "_id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    /**
     * A bill found by name: an unpaid, live statement of a live account of this
     * name (any case) and bill type, within 1 of the amount and due within 15 days of date.
     */
    public Statement getStatementByName(String name, double amount, Date date, int billType) {
        if (TextUtils.isEmpty(name) || date == null) {
            return null;
        }
        // 15 days in milliseconds: 15 × 24 × 60 × 60 × 1000 = 1,296,000,000. For a date t, the due
        // date must lie from t - window to t + window, both ends included.
        long window = 15L * 24 * 60 * 60 * 1000;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("walnutStatements JOIN walnutAccounts ON walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON walnutStatements.WalnutSmsId = walnutSms._id");
        String[] columns = {"walnutStatements._id", "amount", "minDueAmount", "dueDate", "paymentDate",
                "walnutStatements.type", "status", "walnutStatements.accountId", "walnutStatements.UUID", "walnutStatements.billType",
                "txnUUID", "sender", "date", "body", "name", "displayName", "pan", "displayPan", "accountColor"};
        // The left join keeps statements that have no SMS, with the SMS columns NULL. abs(amount -
        // ?) < 1 is strict, so for 1000 an amount of 999.5 matches and 1001 does not. The earliest
        // due date comes first.
        Cursor cursor = queryBuilder.query(getDatabase(), columns,
                "walnutAccounts.name = ? COLLATE NOCASE AND walnutStatements.billType = ?" +
                        " AND status & 3 = 0 AND walnutAccounts.flags & 1 = 0" +
                        " AND abs(amount - ?) < 1 AND dueDate >= ? AND dueDate <= ?",
                new String[]{name.trim(), String.valueOf(billType), String.valueOf(amount),
                        String.valueOf(date.getTime() - window), String.valueOf(date.getTime() + window)},
                null, null, "dueDate ASC");
        Statement statement = null;
        if (cursor.moveToFirst()) {
            statement = StatementTable.cursorToJoinedStatement(cursor);
        }
        cursor.close();
        return statement;
    }

    /**
     * Accounts waiting for backup (modifyCount > 0), at most limit of them.
     */
    public ArrayList<WalnutMUserAccount> getBackupData(int limit) {
        ArrayList<WalnutMUserAccount> list = new ArrayList<>();
        // In SQLite a negative LIMIT means no limit, so this check keeps a limit of -1 from
        // returning every pending row.
        if (limit <= 0) {
            return list;
        }
        // Deleted accounts are included, so a delete reaches the backup as a change of flags. Row
        // order is not specified.
        Cursor cursor = getDatabase().query("walnutAccounts", allColumns, "modifyCount > 0", null, null, null, null,
                String.valueOf(limit));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Account account = cursorToAccount(cursor);
            WalnutMUserAccount userAccount = new WalnutMUserAccount();
            userAccount.setUuid(account.getUuid());
            userAccount.setName(account.getName());
            userAccount.setDisplayName(account.getDisplayName());
            userAccount.setPan(account.getPan());
            userAccount.setDisplayPan(account.getDisplayPan());
            userAccount.setAcctType((long) account.getType());
            userAccount.setFlags((long) account.getFlags());
            userAccount.setStartDate((long) account.getStartDate());
            userAccount.setEndDate((long) account.getEndDate());
            userAccount.setEnabled(account.isEnabled());
            userAccount.setMergeUuid(account.getMUUID());
            userAccount.setUpdatedTime(account.getUpdatedDate());
            userAccount.setAccountColor((long) account.getColorIndex());
            userAccount.setCardIssuer(account.getCardIssuer());
            userAccount.setRecursionFlag((long) account.getRecursionFlag());
            AccountBalance balance = account.getBalanceInfo();
            // A balance side that is unset, or a missing sync time, stays unset on the backup
            // object instead of being sent as a sentinel.
            if (balance.getBalance() != Double.MIN_VALUE) {
                userAccount.setBalance(balance.getBalance());
            }
            if (balance.getOutstandingBalance() != Double.MIN_VALUE) {
                userAccount.setOutstandingBalance(balance.getOutstandingBalance());
            }
            if (balance.getBalSyncDate() != null) {
                userAccount.setBalLastSyncTime(balance.getBalSyncDate().getTime());
            }
            if (balance.getOutbalSyncdate() != null) {
                userAccount.setObalLastSyncTime(balance.getOutbalSyncdate().getTime());
            }
            // The count sent is the one read now. markBackedUpData subtracts exactly this count,
            // so changes made after the read stay pending.
            userAccount.setModifyCount(cursor.getLong(cursor.getColumnIndexOrThrow("modifyCount")));
            list.add(userAccount);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Takes the backed-up count off each account. The update fires the trigger, which adds 1,
     * so one more is subtracted.
     */
    public void markBackedUpData(ArrayList<WalnutMUserAccount> accounts) {
        SQLiteDatabase db = getDatabase();
        // One transaction covers all rows, so a failure part way through leaves every count as it
        // was.
        db.beginTransaction();
        try {
            for (WalnutMUserAccount account : accounts) {
                // Example: count 3 stored and backed up gives 3 - 4 = -1, then the trigger adds 1,
                // giving 0. If the row changed once more before this call it holds 4: 4 - 4 = 0,
                // then 1, so it is still pending. A null count leaves the stored count unchanged.
                long count = account.getModifyCount() != null ? account.getModifyCount() : 0;
                db.execSQL("UPDATE walnutAccounts SET modifyCount = modifyCount - ? WHERE UUID = ?",
                        new Object[]{count + 1, account.getUuid()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
