/*
 * Gathers the program's database access behind one lazily created singleton. Most methods pass
 * straight through to the shared DBHelper, and several of them reach the same DBHelper call under
 * different names. A few operations write their own SQL on walnutTransactions through
 * transactionTable.db and set only the columns they name. The missed-transaction records live in a
 * table this class creates and reads itself. Duplicate and same-amount searches find a row id with
 * a narrow query, then load the full Transaction through getTransaction. The first getInstance
 * call opens the writable database and runs the create statement.
 */
package com.evdevio.walnut.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMConversionRate;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.apimodels.ApiPfmMConversionRate;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.MissedTxn;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;

import java.io.File;
import com.evdevio.walnut.app.components.CategoryInfoBase;
import com.evdevio.walnut.app.repository.DebitCategoryRepository;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The other versions' name for the program's database: each call goes to db.DBHelper (one
 * process-wide helper), under the name the callers use. The missed-transaction records, which
 * DBHelper has no table for, are kept in walnutMissedTxns beside its tables.
 */
public class WalnutDatabase {
    /**
     * Set once under the class lock in getInstance, then kept for the life of the process.
     */
    private static WalnutDatabase sInstance;

    private final Context context;
    private final DBHelper dbHelper;

    public final TransactionTable transactionTable;
    public final TransactionDao transactionDao;
    /**
     * txnDao and txnHelper are the same object as transactionDao, not separate instances.
     */
    public final TransactionDao txnDao;
    public final TransactionDao txnHelper;
    public final StatementTable statementTable;
    public final Table accountTable;
    /**
     * The same object as accountTable.
     */
    public final Table helper;

    private WalnutDatabase(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to whichever activity created it.
        this.context = context.getApplicationContext();
        dbHelper = DBHelper.getInstance(this.context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        transactionTable = new TransactionTable(dbHelper);
        transactionDao = new TransactionDao(dbHelper);
        txnDao = transactionDao;
        txnHelper = transactionDao;
        statementTable = new StatementTable(dbHelper);
        // A bare Table over the same database. Here it serves only as the handle for
        // walnutMissedTxns.
        accountTable = new Table(db);
        helper = accountTable;
        // Runs on every construction. "if not exists" makes it a no-op once the table is there, so
        // an existing table keeps its old columns. readMissedTxns reads these columns by position
        // 0 to 10 in exactly this order.
        db.execSQL("create table if not exists walnutMissedTxns(UUID text primary key, type integer, "
                + "accountUUID text, amount real, baseTxnUUID text, currentTxnUUID text, "
                + "txnValidStatus integer, showNotification integer, isNotificationShown integer, "
                + "isTxnAdded integer, txnTime integer)");
    }

    /**
     * synchronized makes the null check and the creation one step, so threads racing at first use
     * still share one instance. After that, the context passed in is ignored.
     */
    public static synchronized WalnutDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WalnutDatabase(context);
        }
        return sInstance;
    }

    // Accounts

    public ArrayList<Account> getAccounts(int type) {
        // The two int[] overloads, getAccounts and getAccountsByType, reach the same DBHelper
        // call.
        return dbHelper.getAccountByType(type);
    }

    public ArrayList<Account> getAccounts(int[] types) {
        return dbHelper.getAccountByTypes(types);
    }

    public ArrayList<Account> getAccountsByType(int[] types) {
        return dbHelper.getAccountByTypes(types);
    }

    public Account getAccount(int id) {
        return dbHelper.getAccountById(id);
    }

    public Account getAccount(String uuid, boolean showDeleted) {
        return dbHelper.getAccountByUUID(uuid, showDeleted);
    }

    public Account getAccountById(int id) {
        return dbHelper.getAccountById(id);
    }

    public Account getAccountById(int id, boolean showDeleted) {
        return dbHelper.getAccountById(id, showDeleted);
    }

    public Account getAccountByUUID(String uuid, boolean showDeleted) {
        return dbHelper.getAccountByUUID(uuid, showDeleted);
    }

    public Account readAccount(int id) {
        return dbHelper.getAccountById(id);
    }

    public ArrayList<Account> getAllAccounts() {
        return dbHelper.getAllAccounts();
    }

    public ArrayList<Account> getLinkedAccounts(long id) {
        return dbHelper.getLinkedAccounts(id);
    }

    /** The cash account (type 7), created as the home screen creates it when there is none. */
    public Account getDefaultAccount() {
        // With several type 7 accounts, the first one DBHelper returns is used.
        ArrayList<Account> cash = dbHelper.getAccountByType(7);
        if (cash != null && !cash.isEmpty()) {
            return cash.get(0);
        }
        // Reached only when the lookup returns null or an empty list.
        return dbHelper.createAccount(context.getString(R.string.cash), context.getString(R.string.walnutpay), 7, false, null);
    }

    public void updateAccount(Account account) {
        dbHelper.updateAccountFlags(account);
    }

    public void mergeAccounts(Account mergeFrom, Account mergeTo) {
        dbHelper.mergeAccounts(mergeFrom, mergeTo);
    }

    public ArrayList<ShortSms> getLatestRecurringUnconfirmedTxns(int months) {
        return dbHelper.getLatestRecurringUnconfirmedTxns(months);
    }

    public void updateRecursionFlag(int flag, String uuid) {
        // The argument order flips: this method takes the flag first, while DBHelper takes the
        // UUID first. updateRecurringState below makes the same call.
        dbHelper.setRecursionFlag(uuid, flag);
    }

    public void updateRecurringState(int flag, String uuid) {
        dbHelper.setRecursionFlag(uuid, flag);
    }

    // Transactions

    public Transaction getTransaction(long id) {
        // Id lookups go straight to DBHelper, and getTransactionById is the same call.
        return dbHelper.getTransaction(id);
    }

    public Transaction getTransaction(String uuid) {
        // UUID lookups go through transactionDao, which returns null for a null UUID without
        // querying.
        return transactionDao.getTransactionByUUID(uuid);
    }

    public Transaction getTransactionById(long id) {
        return dbHelper.getTransaction(id);
    }

    public Transaction getTransactionByUUID(String uuid) {
        return transactionDao.getTransactionByUUID(uuid);
    }

    public Transaction getTransactionByUuid(String uuid) {
        return transactionDao.getTransactionByUUID(uuid);
    }

    public Transaction getTxnByUUID(String uuid) {
        return transactionDao.getTransactionByUUID(uuid);
    }

    public void updateTransaction(Transaction txn) {
        dbHelper.updateTransactionDetails(txn);
    }

    public void updateTxnFlags(Transaction txn) {
        dbHelper.updateTransactionFlag(txn);
    }

    public void updateIncomeFlags(Transaction txn) {
        dbHelper.updateTransactionFlag(txn);
    }

    public void updateTxnCategories(Transaction txn) {
        // Writes by row id, not UUID, so the transaction must already be stored with its _id set.
        dbHelper.getTransactionTable().updateTransactionCategory(txn.getTxnCategories(), txn.get_id());
    }

    public void updateTransactionCategory(Transaction txn) {
        dbHelper.getTransactionTable().updateTransactionCategory(txn.getTxnCategories(), txn.get_id());
    }

    public void updateTxnPos(Transaction txn) {
        dbHelper.updateTransactionMerchant(txn);
    }

    /** Writes the duplicate mark and the transaction it repeats. */
    public void updateDuplicate(Transaction txn) {
        ContentValues values = new ContentValues();
        // Both columns go in one UPDATE keyed on _id, so the row never gets one without the other.
        values.put("flags", txn.getFlags());
        values.put("duplicateOfTxnUUID", txn.getDuplicateOfTxnUUID());
        updateTxn(txn, values);
    }

    /** Writes the balance worked out for the transaction and whether it holds. */
    public void updateDerivedBalance(Transaction txn) {
        ContentValues values = new ContentValues();
        values.put("flags", txn.getFlags());
        // The flags and the balance are written in a single UPDATE keyed on _id.
        values.put("derivedBalance", txn.getDerivedBalance());
        updateTxn(txn, values);
    }

    /** Writes the link to the other transaction, with the category and flags the link decides. */
    public void updateLinkedTxn(Transaction txn) {
        ContentValues values = new ContentValues();
        // All three columns change together in one UPDATE, keyed on the row id.
        values.put("linkedTxnUUID", txn.getLinkedTxnUUID());
        values.put("categories", txn.getTxnCategories());
        values.put("flags", txn.getFlags());
        updateTxn(txn, values);
    }

    /** Writes who categorised the credit. */
    public void updateCategorisedBy(Transaction txn) {
        ContentValues values = new ContentValues();
        values.put("categorisedBy", txn.getCreditTxnCategorisedBy());
        updateTxn(txn, values);
    }

    /** Moves the credits (type 17) of category from to category to. */
    public void replaceCreditCategory(String from, String to) {
        ContentValues values = new ContentValues();
        values.put("categories", to);
        // Only rows whose whole categories value equals from are moved; SQLite's default text
        // comparison is case-sensitive. Example: from "food" moves type 17 rows whose categories
        // is exactly "food".
        transactionTable.db.update("walnutTransactions", values, "categories = ? AND type = 17", new String[]{from});
    }

    /** Moves the spends (every type but 17) of category from to category to. */
    public void replaceDebitCategory(String from, String to) {
        ContentValues values = new ContentValues();
        values.put("categories", to);
        // type != 17 also skips rows whose type is NULL, because a comparison with NULL is never
        // true.
        transactionTable.db.update("walnutTransactions", values, "categories = ? AND type != 17", new String[]{from});
    }

    /** The live transaction marked as a duplicate of the one with this UUID; null when none is. */
    public Transaction getDuplicateTxn(String uuid) {
        // Rows with bit 16 of flags set are skipped. When several rows match, firstTxn returns the
        // one with the earliest txnDate.
        return uuid == null ? null : firstTxn("duplicateOfTxnUUID = ? AND flags & 16 = 0", new String[]{uuid});
    }

    /** The UUID of the transaction the one with this UUID duplicates; null when it repeats none. */
    public String getParentTxnUUID(String uuid) {
        // A missing transaction and one that repeats nothing both give null.
        Transaction txn = getTransactionByUUID(uuid);
        return txn != null ? txn.getDuplicateOfTxnUUID() : null;
    }

    /**
     * A live credit marked duplicate, of the same amount and account within five minutes of this
     * one; of any account when sameAccount is false. accountUUID is not used to narrow it further.
     */
    public Transaction findDuplicateCreditTxn(Transaction txn, String accountUUID, boolean sameAccount) {
        return findDuplicate(txn, sameAccount);
    }

    /** A live spend of the same type, amount and account within five minutes, marked duplicate. */
    public Transaction findDuplicateDebitTxn(Transaction txn) {
        return findDuplicate(txn, true);
    }

    /**
     * The duplicates the program marks when it stores a transaction (db.TransactionTable's rule):
     * same type and amount, within five minutes, on the same account unless sameAccount is false.
     */
    private Transaction findDuplicate(Transaction txn, boolean sameAccount) {
        // Without a date there is no window to search, so no duplicate is reported.
        if (txn.getTxnDate() == null) return null;
        long time = txn.getTxnDate().getTime();
        ArrayList<String> args = new ArrayList<>();
        // _id != ? stops the transaction from matching itself. A matching row must have bit 65536
        // of flags set and bit 16 clear.
        StringBuilder selection = new StringBuilder("_id != ? AND type = ? AND amount = ? AND flags & 65536 != 0"
                + " AND flags & 16 = 0 AND txnDate >= ? AND txnDate <= ?");
        args.add(String.valueOf(txn.get_id()));
        args.add(String.valueOf(txn.getTxnType()));
        // The amount is matched exactly, so 250.0 and 250.01 do not match each other.
        args.add(String.valueOf(txn.getAmount()));
        // The window is 300000 ms on each side, inclusive. Example: time 1000000 matches txnDate
        // from 700000 to 1300000.
        args.add(String.valueOf(time - 5 * 60 * 1000));
        args.add(String.valueOf(time + 5 * 60 * 1000));
        // When sameAccount is false, the same search runs across every account.
        if (sameAccount) {
            selection.append(" AND accountId = ?");
            args.add(String.valueOf(txn.getAccountId()));
        }
        return firstTxn(selection.toString(), args.toArray(new String[0]));
    }

    private Transaction firstTxn(String selection, String[] args) {
        // Only _id is read, sorted by txnDate ascending with limit 1. The earliest match is then
        // loaded in full by a second lookup through DBHelper, and try-with-resources closes the
        // cursor.
        try (Cursor c = transactionTable.db.query("walnutTransactions", new String[]{"_id"}, selection, args,
                null, null, "txnDate", "1")) {
            return c.moveToFirst() ? getTransaction(c.getLong(0)) : null;
        }
    }

    private void updateTxn(Transaction txn, ContentValues values) {
        // Updates whatever columns values holds. An _id with no row changes nothing.
        transactionTable.db.update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(txn.get_id())});
    }

    public void setTxnSplit(String txnUUID, boolean isSplit) {
        dbHelper.updateTransactionSetSplitByUUID(txnUUID, isSplit);
    }

    /** Removes the transaction and its photo file. */
    public void deleteTransaction(String photoPath, long id) {
        // A null or empty path skips the file step, and only the row is removed.
        deletePhotoFile(photoPath);
        dbHelper.deleteTransaction(id);
    }

    /** Removes the photo file and clears the transaction's photo. */
    public void deletePhoto(String photoPath, long txnId) {
        deletePhotoFile(photoPath);
        ContentValues values = new ContentValues();
        // Both photo columns are set to NULL in one update, and every other column keeps its
        // value.
        values.putNull("photo");
        values.putNull("photoServerPath");
        transactionTable.db.update("walnutTransactions", values, "_id = ?", new String[]{String.valueOf(txnId)});
    }

    private static void deletePhotoFile(String photoPath) {
        if (photoPath != null && !photoPath.isEmpty()) {
            // File.delete returns false instead of throwing when the file is absent. That result
            // is ignored, so a missing file does not stop the row work that follows.
            new File(photoPath).delete();
        }
    }

    public Calendar getFirstTransactionDate() {
        return dbHelper.getFirstTransactionDate();
    }

    /** The spend categories, the app's and the user's own, in their order. */
    public List<CategoryInfoBase> getAllCategories() {
        // A new list is built from the map's values, so callers can change it without touching the
        // repository's map.
        return new ArrayList<>(DebitCategoryRepository.INSTANCE.loadAllDebitCategories(context).values());
    }

    public void insertConversionRate(ApiPfmMConversionRate rate) {
        // Only the currency and the rate are copied into the backend model before DBHelper adds or
        // replaces the stored rate.
        dbHelper.addOrUpdateConversionRate(new WalnutMConversionRate().setCurrency(rate.getCurrency()).setRate(rate.getRate()));
    }

    // Totals

    public double getTotalSpend(Date fromDate, Date toDate) {
        // The date-only forms, getTotalSpend, getExpenseTotal and getSpendBetween, all give the
        // same DBHelper total.
        return dbHelper.getTotalSpends(fromDate, toDate);
    }

    public double getTotalSpend(int[] accountIds, int[] txnTypes, Date fromDate, Date toDate) {
        // The account-and-type forms, getExpenseTotal and getSpendAmount, reach
        // getTransactionsTotal with the same arguments.
        return dbHelper.getTransactionsTotal(accountIds, txnTypes, fromDate, toDate);
    }

    public double getExpenseTotal(Date fromDate, Date toDate) {
        return dbHelper.getTotalSpends(fromDate, toDate);
    }

    public double getExpenseTotal(int[] accountIds, int[] txnTypes, Date fromDate, Date toDate) {
        return dbHelper.getTransactionsTotal(accountIds, txnTypes, fromDate, toDate);
    }

    public double getSpendBetween(Date fromDate, Date toDate) {
        return dbHelper.getTotalSpends(fromDate, toDate);
    }

    public double[] getDailySpends(Calendar start, Calendar end) {
        return dbHelper.calculateDaySpendsForNoOfDays(start, end);
    }

    public double getSpendAmount(int[] accountIds, int[] txnTypes, Date fromDate, Date toDate, boolean hasAccount) {
        return dbHelper.getTransactionsTotal(accountIds, txnTypes, fromDate, toDate);
    }

    /** Spends of the given types (all spend types when null) in the categories and tags given. */
    public double getFilteredSpendAmount(int[] accountIds, int[] txnTypes, Date fromDate, Date toDate,
                                         List<?> categories, List<?> tags, boolean hasAccount) {
        // Null category or tag lists stay null for DBHelper. Deleted rows are left out, because
        // the last argument is false.
        return dbHelper.getTotalSpends(accountIds, txnTypes != null ? txnTypes : Transaction.getAllSpendsTypes(),
                names(categories), names(tags), fromDate, toDate, false);
    }

    /** Money in (type 17) on the account (all accounts when it is -1), by category and tag. */
    public double getIncomeAmount(int accountId, long fromMillis, long toMillis, List<?> categories, List<?> tags,
                                  boolean hasAccount, boolean includeDeleted, boolean includeSplit) {
        // Example: accountId -1 becomes a null account list, and 42 becomes {42}.
        return dbHelper.getTotalSpends(accountId != -1 ? new int[]{accountId} : null, new int[]{17},
                names(categories), names(tags), new Date(fromMillis), new Date(toMillis), includeDeleted);
    }

    private static String[] names(List<?> list) {
        if (list == null) return null;
        String[] names = new String[list.size()];
        // Each element contributes its String.valueOf form, so a null element becomes the text
        // "null".
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(list.get(i));
        return names;
    }

    // Statements

    public ArrayList<ShortSms> getStatements(int[] accountIds, int[] stmtTypes, Date fromDate, Date toDate, boolean bDeleted) {
        return dbHelper.getStatements(accountIds, stmtTypes, fromDate, toDate, bDeleted);
    }

    /**
     * The line of credit's drawdowns with EMIs still running at toDate: what the summary's EMI
     * card lists.
     */
    public ArrayList<LoanDrawDown> getOffers(Date fromDate, Date toDate) {
        return dbHelper.getOnGoingDrawDown(toDate);
    }

    public Statement getStatementById(long id) {
        return dbHelper.getStatement(id);
    }

    public Statement getStatementByTxnUUID(String txnUUID) {
        return dbHelper.getStatementByLinkedTxnUUID(txnUUID);
    }

    public Statement getBillStatementByTxnUUID(String txnUUID) {
        return dbHelper.getStatementByLinkedTxnUUID(txnUUID);
    }

    public void updateStatement(Statement statement) {
        // updateStatement and saveStatement reach the same DBHelper call. The same holds for the
        // status and paid forms, the two amount forms and the two payment forms below.
        dbHelper.updateStatementPaymentDateTxnAmountAndFlags(statement);
    }

    public void saveStatement(Statement statement) {
        dbHelper.updateStatementPaymentDateTxnAmountAndFlags(statement);
    }

    public void updateStatementStatus(Statement statement) {
        dbHelper.updateStatementFlags(statement);
    }

    public void markStatementPaid(Statement statement) {
        dbHelper.updateStatementFlags(statement);
    }

    public void markStatementPaidManually(Statement statement) {
        dbHelper.updateStatementFlags(statement);
    }

    public void updateStatementAmount(Statement statement) {
        dbHelper.updateStatementAmount(statement);
    }

    public void zeroStatementAmount(Statement statement) {
        dbHelper.updateStatementAmount(statement);
    }

    public void updateStatementPayment(Statement statement) {
        dbHelper.updateStatementPaymentDateTxnAndFlags(statement);
    }

    public void clearStatementLinks(Statement statement) {
        dbHelper.updateStatementPaymentDateTxnAndFlags(statement);
    }

    // Messages

    public ShortSms getSmsById(long id) {
        return dbHelper.getSmsById(id);
    }

    public ShortSms getShortSms(long id) {
        return dbHelper.getSmsById(id);
    }

    public ShortSms getSmsByUUID(String uuid) {
        // A null UUID returns null before DBHelper is asked. getPreviousSms reads the same record
        // by the UUID it is given.
        return uuid == null ? null : dbHelper.getSmsByUUID(uuid);
    }

    public ShortSms getPreviousSms(String uuid) {
        return getSmsByUUID(uuid);
    }

    // Tags

    public ArrayList<Tag> getAllTags() {
        return dbHelper.getAllTags();
    }

    public Tag addTag(String tag) {
        return dbHelper.addTag(tag);
    }

    public Tag createTag(String tag) {
        return dbHelper.addTag(tag);
    }

    public Tag saveTag(Tag tag) {
        // addTag and createTag share one DBHelper call, while saveTag goes through DBHelper's
        // update.
        return dbHelper.updateTag(tag);
    }

    public void deleteTag(String tag) {
        dbHelper.deleteTag(tag);
    }

    // Groups and splits

    public Group getGroup(long id) {
        return dbHelper.getGroupById(id);
    }

    public Group getGroupById(long id) {
        return dbHelper.getGroupById(id);
    }

    public Group getGroupByUUID(String uuid) {
        return dbHelper.getGroupByUUID(uuid);
    }

    public Group getSplitGroup(long txnId) {
        return dbHelper.getGroupByTxnId(txnId);
    }

    public Group addOrUpdateGroup(Group group) {
        return dbHelper.createOrUpdateGroup(group);
    }

    public void updateGroup(Group group) {
        dbHelper.updateGroup(group);
    }

    public void updateGroupUnfetched(Group group) {
        dbHelper.updateGroupFlags(group);
    }

    public void deleteGroupById(long id) {
        dbHelper.deleteGroupById(id);
    }

    public SplitTransaction getSplitTransaction(String uuid) {
        return dbHelper.getSplitTransactionsBySplitTxnUUID(uuid);
    }

    public SplitTransaction getSplitTransactionByUuid(String uuid) {
        return dbHelper.getSplitTransactionsBySplitTxnUUID(uuid);
    }

    public ArrayList<SplitTransaction> getSplitTransactionsForGroup(String groupUUID) {
        return dbHelper.getSplitTransactionsByGroupUUID(groupUUID);
    }

    public SplitTransaction addOrUpdateSplitTransaction(SplitTransaction splitTransaction) {
        return dbHelper.createOrUpdateSplitTransaction(splitTransaction);
    }

    public SplitTransaction saveSplitTransaction(SplitTransaction splitTransaction) {
        return dbHelper.createOrUpdateSplitTransaction(splitTransaction);
    }

    public void deleteSplitTransactionByUUID(String uuid) {
        dbHelper.deleteSplitTransactionByUUID(uuid);
    }

    /** The split made of this transaction, if it was split into a group. */
    public SplitTransaction getSplitTransactionByTxnId(long txnId) {
        return dbHelper.getSplitTransactionsByTxnID(txnId);
    }

    public void deleteSplitTransactionsForGroup(String groupUUID) {
        dbHelper.deleteSplitTransactionsByGroupUUID(groupUUID);
    }

    // Missed transactions

    public ArrayList<MissedTxn> getAllMissedTxns() {
        // A null selection reads every row, ordered by txnTime.
        return readMissedTxns(null, null);
    }

    public MissedTxn getMissedTxn(String uuid) {
        // UUID is the primary key, so at most one row matches.
        ArrayList<MissedTxn> found = readMissedTxns("UUID = ?", new String[]{uuid});
        return found.isEmpty() ? null : found.get(0);
    }

    public void updateMissedTxn(MissedTxn txn) {
        ContentValues values = new ContentValues();
        values.put("UUID", txn.getUUID());
        values.put("type", txn.getType());
        values.put("accountUUID", txn.getAccountUUID());
        values.put("amount", txn.getAmount());
        values.put("baseTxnUUID", txn.getBaseTxnUUID());
        values.put("currentTxnUUID", txn.getCurrentTxnUUID());
        values.put("txnValidStatus", txn.getTxnValidStatus());
        values.put("showNotification", txn.getShowNotification() ? 1 : 0);
        values.put("isNotificationShown", txn.isNotificationShown() ? 1 : 0);
        values.put("isTxnAdded", txn.isTxnAdded() ? 1 : 0);
        values.put("txnTime", txn.getTxnTime());
        // CONFLICT_REPLACE removes any row with the same UUID and inserts this one. So this call
        // both creates new records and fully overwrites existing ones.
        accountTable.db.insertWithOnConflict("walnutMissedTxns", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ArrayList<MissedTxn> readMissedTxns(String selection, String[] args) {
        ArrayList<MissedTxn> txns = new ArrayList<>();
        // A null projection selects every column in table order, which the index-based reads below
        // depend on.
        try (Cursor c = accountTable.db.query("walnutMissedTxns", null, selection, args, null, null, "txnTime")) {
            while (c.moveToNext()) {
                // The three flags are stored as 1 or 0, and any other value reads as false. A NULL
                // txnTime stays null rather than becoming 0.
                txns.add(new MissedTxn(c.getString(0), c.getInt(1), c.getString(2), c.getDouble(3), c.getString(4),
                        c.getString(5), c.getInt(6), c.getInt(7) == 1, c.getInt(8) == 1, c.getInt(9) == 1,
                        c.isNull(10) ? null : c.getLong(10)));
            }
        }
        return txns;
    }

    /**
     * A transaction of these types and this amount on these accounts, other than the missed
     * transaction's base and current ones; null when there is none.
     */
    public Transaction getSameAmountTxn(int[] accountIds, int[] txnTypes, double amount, String baseTxnUUID, String currentTxnUUID) {
        // Rows with bit 16 of flags set are never returned.
        StringBuilder selection = new StringBuilder("amount = ? AND flags & 16 = 0");
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(amount));
        if (baseTxnUUID != null) {
            // IS NOT, unlike !=, keeps rows whose UUID is NULL, so only the named transaction is
            // excluded.
            selection.append(" AND UUID IS NOT ?");
            args.add(baseTxnUUID);
        }
        if (currentTxnUUID != null) {
            selection.append(" AND UUID IS NOT ?");
            args.add(currentTxnUUID);
        }
        // A null or empty array adds no condition, so that column is not filtered. Example:
        // accountIds {3,5} adds " AND accountId IN (?,?)" with args "3" and "5".
        appendIn(selection, "accountId", accountIds, args);
        appendIn(selection, "type", txnTypes, args);
        // No order is given, so when several rows qualify, SQLite decides which one comes back.
        try (Cursor c = transactionTable.db.query("walnutTransactions", new String[]{"_id"}, selection.toString(),
                args.toArray(new String[0]), null, null, null, "1")) {
            return c.moveToFirst() ? getTransaction(c.getLong(0)) : null;
        }
    }

    private static void appendIn(StringBuilder selection, String column, int[] values, List<String> args) {
        if (values == null || values.length == 0) return;
        selection.append(" AND ").append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            // Each value gets its own placeholder and is bound as an argument rather than written
            // into the SQL text.
            selection.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(values[i]));
        }
        selection.append(')');
    }
}
