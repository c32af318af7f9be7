/*
 * Keeps bill statements in the walnutStatements SQLite table and turns its rows back into
 * Statement objects, usually joined with walnutAccounts and walnutSms so that account names, PANs
 * and the source SMS come along. One instance, created by getInstance, holds the writable database
 * that every instance method uses, while the static onCreate and onUpgrade build and migrate the
 * table and a trigger that raises modifyCount on every row update. Deleting is soft: bit 2 of
 * status is set and most reads filter those rows out. modifyCount drives backup: getBackupData
 * exports rows whose count is positive, markBackedUpData takes the exported count back off, and
 * restoreData rebuilds rows, with their accounts and SMS, from the exported JSON.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ChainingRule;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StatementTable {

    /**
     * The single shared instance, set on the first getInstance call and never replaced.
     */
    private static StatementTable sInstance;
    private final static String TAG = StatementTable.class.getSimpleName();
    /**
     * Every column of walnutStatements in table order, used for the single-table queries whose
     * rows go through cursorToStatement; getStatementBackupCount counts on allColumns[0], which is
     * "_id".
     */
    private static String allColumns[] = {"_id",
            "WalnutSmsId",
            "amount",
            "minDueAmount",
            "dueDate",
            "type",
            "status",
            "accountId",
            "UUID",
            "modifyCount",
            "paymentDate",
            "billType",
            "txnUUID"};

    /**
     * Projection for the statement/account/SMS join. Names that exist in more than one table are
     * qualified with walnutStatements, and the rest are left bare. cursorToJoinedStatement reads
     * exactly these names, so the two must change together.
     */
    private static String joinedColumns[] = {"walnutStatements._id",
            "amount",
            "minDueAmount",
            "dueDate",
            "paymentDate",
            "walnutStatements.type",
            "status",
            "walnutStatements.accountId",  //Account Id of Statement Table
            "walnutStatements.UUID",
            "billType",
            "txnUUID",
            "sender",
            "date",
            "body",
            "name",
            "displayName",
            "pan",
            "displayPan",
            "accountColor"};

    /**
     * Projection for getLastMatchingStatement: every statement column qualified, so the joined
     * tables cannot make them ambiguous, plus the account's pan, which is read separately after
     * cursorToStatement.
     */
    private static String chainMatchingColumns[] = {"walnutStatements._id",
            "walnutStatements.WalnutSmsId",
            "walnutStatements.amount",
            "walnutStatements.minDueAmount",
            "walnutStatements.dueDate",
            "walnutStatements.type",
            "walnutStatements.status",
            "walnutStatements.accountId",
            "walnutStatements.UUID",
            "walnutStatements.modifyCount",
            "walnutStatements.paymentDate",
            "walnutStatements.billType",
            "walnutStatements.txnUUID",
            "pan"};


    /**
     * Assigned only inside getInstance; it stays null on an instance until then.
     */
    private SQLiteDatabase database = null;
    private DBHelper dbHelper;
    /**
     * Alias for walnutAccounts when it is joined as the SMS's account in getBackupData.
     */
    String smsAccountTable = "SmsAccount";
    /**
     * Alias for walnutAccounts when it is joined as the statement's own account in getBackupData.
     */
    String stmtAccountTable = "StmtAccount";
    /**
     * Result-column aliases for the backup join, also used as JSON keys (through DBHelper.prefix)
     * by getBackupData and restoreData. Their indexes are shared by all three: 0–2 are statement
     * columns, 3–20 the statement account, 21 the SMS UUID, 22–39 the SMS account and 40
     * modifyCount. Reordering or inserting an entry shifts every key that follows it.
     */
    private String[] modifiedColumnName = new String[] {"walnutStatements_type","walnutStatements_status","walnutStatements_UUID",stmtAccountTable+"_name",stmtAccountTable+"_displayName",stmtAccountTable+"_pan",stmtAccountTable+"_displayPan",
            stmtAccountTable+"_type",stmtAccountTable+"_flags",stmtAccountTable+"_startDate",stmtAccountTable+"_endDate",stmtAccountTable+"_enabled",stmtAccountTable+"_UUID", stmtAccountTable+"_MUUID",
            stmtAccountTable+"_balance",stmtAccountTable+"_outstandingBalance",stmtAccountTable+"_balLastSyncTime",stmtAccountTable+"_outBalLastSyncTime",stmtAccountTable+"_updatedTime",
            stmtAccountTable+"_accountColor",stmtAccountTable+"_cardIssuer",
            "walnutSms_UUID",
            smsAccountTable+"_name",smsAccountTable+"_displayName",smsAccountTable+"_pan",smsAccountTable+"_displayPan",smsAccountTable+"_type",smsAccountTable+"_flags",
            smsAccountTable+"_startDate",smsAccountTable+"_endDate",smsAccountTable+"_enabled",smsAccountTable+"_UUID",smsAccountTable+"_MUUID",
            smsAccountTable+"_balance",smsAccountTable+"_outstandingBalance",smsAccountTable+"_balLastSyncTime",smsAccountTable+"_outBalLastSyncTime",smsAccountTable+"_updatedTime",
            smsAccountTable+"_accountColor",smsAccountTable+"_cardIssuer",
            "walnutStatements_modifyCount"};


    /**
     * Each entry aliases a joined column to the modifiedColumnName entry with the same index,
     * because walnutAccounts appears twice and names like name or UUID would otherwise collide.
     * The trailing "*" keeps every other column (amount, sender, lat and so on) readable under its
     * plain name.
     */
    private String[] backupColumns = new String[] {"walnutStatements.type AS "+modifiedColumnName[0],"walnutStatements.status AS "+modifiedColumnName[1],"walnutStatements.UUID AS "+modifiedColumnName[2],
            stmtAccountTable+".name AS "+modifiedColumnName[3],stmtAccountTable+".displayName AS "+modifiedColumnName[4],stmtAccountTable+".pan AS "+modifiedColumnName[5],
            stmtAccountTable+".displayPan AS "+modifiedColumnName[6],stmtAccountTable+".type AS "+modifiedColumnName[7],stmtAccountTable+".flags AS "+modifiedColumnName[8],
            stmtAccountTable+".startDate AS "+modifiedColumnName[9],stmtAccountTable+".endDate AS "+modifiedColumnName[10],stmtAccountTable+".enabled AS "+modifiedColumnName[11],
            stmtAccountTable+".UUID AS "+modifiedColumnName[12], stmtAccountTable+".MUUID AS "+modifiedColumnName[13],
            stmtAccountTable+".balance AS "+modifiedColumnName[14],stmtAccountTable+".outstandingBalance AS "+modifiedColumnName[15],stmtAccountTable+".balLastSyncTime AS "+modifiedColumnName[16],
            stmtAccountTable+".outBalLastSyncTime AS "+modifiedColumnName[17],stmtAccountTable+".updatedTime AS "+modifiedColumnName[18],
            stmtAccountTable+".accountColor AS "+modifiedColumnName[19],stmtAccountTable+".cardIssuer AS "+modifiedColumnName[20],
            "walnutSms.UUID AS "+modifiedColumnName[21],
            smsAccountTable+".name AS "+modifiedColumnName[22],smsAccountTable+".displayName AS "+modifiedColumnName[23],smsAccountTable+".pan AS "+modifiedColumnName[24],
            smsAccountTable+".displayPan AS "+modifiedColumnName[25],smsAccountTable+".type AS "+modifiedColumnName[26],smsAccountTable+".flags AS "+modifiedColumnName[27],
            smsAccountTable+".startDate AS "+modifiedColumnName[28],smsAccountTable+".endDate AS "+modifiedColumnName[29],smsAccountTable+".enabled AS "+modifiedColumnName[30],
            smsAccountTable+".UUID AS "+modifiedColumnName[31], smsAccountTable+".MUUID AS "+modifiedColumnName[32],
            smsAccountTable+".balance AS "+modifiedColumnName[33],smsAccountTable+".outstandingBalance AS "+modifiedColumnName[34],smsAccountTable+".balLastSyncTime AS "+modifiedColumnName[35],
            smsAccountTable+".outBalLastSyncTime AS "+modifiedColumnName[36],smsAccountTable+".updatedTime AS "+modifiedColumnName[37],smsAccountTable+".accountColor AS "+modifiedColumnName[38],
            smsAccountTable+".cardIssuer AS "+modifiedColumnName[39],"walnutStatements.modifyCount AS "+modifiedColumnName[40],
            "*"};

    /**
     * Private, so instances come only from getInstance, which also opens the database.
     */
    private StatementTable(DBHelper dbh) {
        dbHelper = dbh;
    }

    /**
     * The first call builds the instance and opens the writable database from the DBHelper it is
     * given. Later calls return that same instance and ignore their argument.
     */
    public static StatementTable getInstance(DBHelper dbh) {
        if (sInstance == null) {
            sInstance = new StatementTable(dbh);
            sInstance.database = dbh.getWritableDatabase();
        }

        return sInstance;
    }

    // Database creation sql statement
    public static void onCreate(SQLiteDatabase database) {

        // New rows start with minDueAmount -1, status 0 and modifyCount 1, so a fresh insert
        // already counts as one change waiting for backup.
        String tableCreateString = "create table if not exists walnutStatements(" +
                "_id integer primary key autoincrement, " +
                "WalnutSmsId integer not null, " +
                "amount real not null, " +
                "minDueAmount real default -1, " +
                "dueDate integer not null, " +
                "type integer not null, " +
                "status integer default 0, " +
                "accountId integer not null," +
                "UUID text," +
                "modifyCount integer default 1, " +
                "paymentDate integer, " +
                "billType integer," +
                "txnUUID text" +
                ");";

        Log.i(TAG, "Creating Table : " + tableCreateString);

        database.execSQL(tableCreateString);

        // After any update to a row, this adds 1 to that row's modifyCount. An update that also
        // sets modifyCount itself ends up one higher: for example,
        // updateAllStatementsModifyCountFlag turns 1 into 3.
        String modifyTriggerCreateString = "create trigger if not exists StmtTriggerModifiedFlag After update on walnutStatements "+
                "for each row "+
                " Begin "+
                " Update walnutStatements Set modifyCount = modifyCount + 1 "+
                " Where _id =  New._id; "+
                " End; ";
        database.execSQL(modifyTriggerCreateString);
    }

    /**
     * The version checks add up. An upgrade from version 20 runs all five blocks in order, while
     * one from 49 adds only minDueAmount and txnUUID. newVersion is not read.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        String migrateUUIDTable, migrate_payment_Date, migrateMinDueAmount,
                migrateBillType, migrateTxnUUID;

        // Before 24 the table had neither a UUID nor modifyCount. Existing rows get modifyCount 1
        // from the column default and then a UUID each.
        if (oldVersion < 24) {
            Log.i(TAG, " Adding column : UUID AND modifyCount");
            migrateUUIDTable = "ALTER TABLE walnutStatements ADD COLUMN UUID text ";
            String migrateModifyTable = "ALTER TABLE walnutStatements ADD COLUMN modifyCount  integer default 1 ";

            database.execSQL(migrateUUIDTable);
            database.execSQL(migrateModifyTable);

            int maxRows = 0;
            // MAX(_id) gives the upper bound for the UUID backfill loop below.
            Cursor cursor = database.query("walnutStatements", new String[]{"MAX(_id)"}, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                maxRows = cursor.getInt(0);
                cursor.close();
            }
            if (cursor != null) cursor.close();

            // Each id from 1 up to the maximum gets its own random UUID. Ids left empty by deleted
            // rows simply update nothing.
            for(int rowcount = 1; rowcount <= maxRows; rowcount++) {
                UUID randomUUID = UUID.randomUUID();
                database.execSQL("Update walnutStatements Set UUID = '" + randomUUID + "' Where _id = " + rowcount);
            }

            // The trigger is created only after the backfill, so the backfill updates do not raise
            // modifyCount above its default of 1.
            String modifyTriggerCreateString = "create trigger if not exists StmtTriggerModifiedFlag After update on walnutStatements "+
                    "for each row "+
                    " Begin "+
                    " Update walnutStatements Set modifyCount = modifyCount + 1 "+
                    " Where _id =  New._id; "+
                    " End; ";
            database.execSQL(modifyTriggerCreateString);

        }

        // The columns added from here on are new, so existing rows get null, except minDueAmount,
        // which takes its default of -1.
        if (oldVersion < 25) {
            Log.i(TAG, " Adding column : paymentDate");
            migrate_payment_Date = "ALTER TABLE walnutStatements ADD COLUMN paymentDate integer";
            database.execSQL(migrate_payment_Date);

        }

        if (oldVersion < 45) {
            Log.i(TAG, " Adding column : billType");
            migrateBillType = "ALTER TABLE walnutStatements ADD COLUMN billType integer";
            database.execSQL(migrateBillType);

        }

        if (oldVersion < 50) {
            Log.i(TAG, " Adding column : minDueAmount");
            migrateMinDueAmount = "ALTER TABLE walnutStatements ADD COLUMN minDueAmount real default -1";
            database.execSQL(migrateMinDueAmount);

        }

        if (oldVersion < 54) {
            Log.i(TAG, " Adding column : txnUUID");
            migrateTxnUUID = "ALTER TABLE walnutStatements ADD COLUMN txnUUID text";
            database.execSQL(migrateTxnUUID);
        }

    }

    /**
     * Inserts one new row and returns its row id, or -1 if SQLite rejects it. It does no duplicate
     * check; isDuplicate(Statement, Account) is the check this class provides. modifyCount and any
     * column not put here take their schema defaults.
     */
    public long writeStatementToDb(Statement statement) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("WalnutSmsId", statement.getSmsId());
        initialValues.put("amount", statement.getAmount());
        initialValues.put("minDueAmount", statement.getMinDueAmount());
        initialValues.put("dueDate", statement.getDueDate().getTime());
        // A null payment date leaves paymentDate null in the row.
        if (statement.getPaymentDate() != null) {
            initialValues.put("paymentDate", statement.getPaymentDate().getTime());
        }
        initialValues.put("type", statement.getStmtType());
        initialValues.put("accountId", statement.getAccountId());
        initialValues.put("status", statement.getFlags());
        // A new random UUID is always generated and written back into the statement, replacing any
        // UUID it already carried.
        statement.setUUID(UUID.randomUUID().toString());
        initialValues.put("UUID", statement.getUUID());
        initialValues.put("billType",statement.getBillType());
        // A null or empty txnUUID leaves the column null.
        if(!TextUtils.isEmpty(statement.getTxnUUID())) {
            initialValues.put("txnUUID", statement.getTxnUUID());
        }
        return database.insert("walnutStatements", null, initialValues);
    }

    /**
     * Rewrites the linked transaction UUID and the payment date of one row, found by _id. A null
     * payment date is stored as an empty string rather than null. Putting _id into the values
     * leaves the id unchanged, since it equals the where clause. The trigger raises modifyCount.
     */
    public void updateStatementLinkedTxnUUID(Statement currentStatement){
        ContentValues statementValues = new ContentValues();
        statementValues.put("_id", currentStatement.get_id());
        if (currentStatement.getPaymentDate() != null) {
            statementValues.put("paymentDate", currentStatement.getPaymentDate().getTime());
        }else {
            statementValues.put("paymentDate", "");
        }
        statementValues.put("txnUUID", currentStatement.getTxnUUID());
        database.update("walnutStatements", statementValues, "_id" + " = " + currentStatement.get_id(), null);
    }

    /**
     * Sets txnUUID to -1 and paymentDate to the current time on the row with this _id; the trigger
     * then raises modifyCount.
     */
    public void undoTxnFromStatement(Statement statement){
        ContentValues statementValues = new ContentValues();
        statementValues.put("_id", statement.get_id());
        statementValues.put("txnUUID", -1);
        statementValues.put("paymentDate", System.currentTimeMillis());

        database.update("walnutStatements", statementValues, "_id" + " = " + statement.get_id(), null);
    }

    /**
     * Applies the caller's values to the row with this statement's _id. It returns -1 without
     * touching the database when the statement's _id or accountId is negative; otherwise it
     * returns the updated row count, 0 or 1. That keeps a skipped update apart from an id that
     * matched nothing.
     */
    public int updateStatement(Statement statement , ContentValues statementValues) {
        if((statement.get_id() >= 0) && (statement.getAccountId() >= 0))
            return database.update("walnutStatements", statementValues, "_id" + " = " + statement.get_id(), null);
        else {
            Log.d(TAG, "Did not update Statement : "+statementValues);
            return -1;
        }
    }

    /**
     * Updates every statement of the account. accountId is rewritten to the same value, billType
     * is copied from the account, and type changes only for account types 11 and 12. For example,
     * an account of type 11 turns all its rows into type 5, while an account of type 3 keeps its
     * statement types.
     */
    public void updateStatementType(Account account) {
        ContentValues values = new ContentValues();
        values.put("accountId", account.get_id());
        if(account.getType() == 11){
            values.put("type", 5);
        }else if(account.getType() == 12){
            values.put("type", 6);
        }
        values.put("billType", account.getBillType());
        String where = "accountId = "+account.get_id();
        database.update("walnutStatements", values, where, null);
    }

    /**
     * Overwrites only the amount of the row with this statement's _id.
     */
    public void updateStatementAmount(Statement statement) {
        ContentValues values = new ContentValues();
        values.put("amount", statement.getAmount());
        String where = "_id = "+statement.get_id();
        database.update("walnutStatements", values, where, null);
    }

    /**
     * Marks statements for re-export in two passes. The first raises rows whose SMS date falls in
     * the window, where fromSmsDate is inclusive and toSmsDate exclusive. The second raises every
     * row of type 5, 6 or 7 whatever its date. A type 5 row whose SMS is in the window is raised
     * by both passes, and the trigger adds 1 more for each pass.
     */
    public void updateAllStatementsModifyCountFlag(long fromSmsDate, long toSmsDate) {

        StringBuilder builder = new StringBuilder(200);
        builder.append("UPDATE ").append("walnutStatements");
        builder.append(" SET modifyCount = modifyCount + 1 ");
        builder.append(" WHERE WalnutSmsId IN ");
        builder.append(" ( SELECT walnutSms._id FROM walnutSms");

        // No date filter when toSmsDate is -1 and fromSmsDate is 0
        if ((toSmsDate != -1) || (fromSmsDate != 0)) {

            // toSmsDate -1 leaves the window open-ended: from 1000 and to -1 gives "WHERE
            // walnutSms.date >= 1000".
            if (toSmsDate == -1)
                builder.append(" WHERE walnutSms.date >= "+fromSmsDate);
            else {
                builder.append(" WHERE walnutSms.date >= "+fromSmsDate);
                builder.append(" AND walnutSms.date < "+toSmsDate);
            }
        }

        builder.append(" ) ");

        database.execSQL(builder.toString());

        // The builder is reused for the second, date-independent pass.
        builder.setLength(0);

        builder.append("UPDATE ").append("walnutStatements");
        builder.append(" SET modifyCount = modifyCount + 1 ");
        builder.append(" WHERE type = 6");
        builder.append(" OR type = 5");
        builder.append(" OR type = 7");

        database.execSQL(builder.toString());
    }

    /**
     * Soft-deletes every statement of the account by OR-ing bit 2 into status. The rows stay, and
     * the trigger raises their modifyCount so getBackupData exports the new status. It always
     * returns 1, however many rows changed.
     */
    public int deleteStatementByAccount(long accountId) {
        Log.d(TAG, "Deleting Statements by Account id " + accountId);
        String SQLqueryStr = "update walnutStatements set status = status | 2 where accountId = " + accountId;
        database.execSQL(SQLqueryStr);

        return 1;
    }

    /**
     * Same soft delete for a single row; it returns 1 even when no row has this id.
     */
    public int deleteStatementByStatementId(long statementId) {
        Log.d(TAG, "Deleting Statements by Statement id " + statementId);
        String SQLqueryStr = "update walnutStatements set status = status | 2 where _id = " + statementId;
        database.execSQL(SQLqueryStr);

        return 1;
    }


    /**
     * True when a statement that is not deleted exists with exactly the same dueDate, an amount
     * differing by less than 1, and an account id from the list that
     * dbHelper.getHierarchicalParentAccountIdQuery builds for this statement's account. For
     * example, 1500.00 against 1500.75 is a duplicate, but 1500 against 1501 is not.
     */
    private boolean isDuplicate(Statement statement)
    {
        String selection;
        int accountId;
        Cursor c;

        accountId = statement.getAccountId();
        selection = "accountId IN ("+
                dbHelper.getHierarchicalParentAccountIdQuery(accountId)+")" +
                " AND dueDate='"+statement.getDueDate().getTime()+"'" +
                " AND walnutStatements.status & 2 = 0 ";

        c = database.query("walnutStatements",allColumns , selection, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            // Stops at the first close amount; the order of the rows does not matter for a yes/no
            // answer.
            while(!c.isAfterLast()) {
                Statement tempStatement;

                tempStatement = cursorToStatement(c);
                if (Math.abs(tempStatement.getAmount() - statement.getAmount()) < 1) {
                    Log.i(TAG, "DUPLICATE BILL!");
                    c.close();
                    return true;
                }
                c.moveToNext();
            }
        }
        
        if (c!= null)  c.close();
        return false;
    }

    // Checks for duplicates for cards which are cc but the statements contributed by sms only.
    public boolean isDuplicate(Statement statement, Account account)
    {
        // Runs the account-hierarchy check first, then a name-based check across walnutAccounts
        // that compares due date and amount, using the same rule of an exact date and a difference
        // under 1.
        String selection;
        Cursor c;

        // A match in the account hierarchy ends the check; the name search below is skipped.
        if(isDuplicate(statement)){
            return true;
        }

        // For an account of type 6, any close match on an account of type 3 or 6 that has the same
        // name counts as a duplicate.
        if (account.getType() == 6) {
            selection = "Select walnutStatements.* " +
                    "from walnutStatements, walnutAccounts Where " +
                    "walnutStatements.accountId = walnutAccounts._id AND " +
                    "dueDate=" + statement.getDueDate().getTime() +
                    " AND walnutStatements.status & 2 = 0 " +
                    " AND (walnutAccounts.type = 3" +
                    " OR walnutAccounts.type = 6)" +
                    " AND walnutAccounts.name=? ";

            Log.d(TAG, "Query " + selection);

            c = database.rawQuery(selection, new String[]{account.getName()});

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    Statement tempStatement;

                    tempStatement = cursorToStatement(c);
                    if (Math.abs(tempStatement.getAmount() - statement.getAmount()) < 1) {
                        Log.i(TAG, "DUPLICATE BILL! Ignoring");
                        c.close();
                        return true;
                    }
                    c.moveToNext();
                }
                c.close();
            }
            if (c != null) c.close();
        }else {

            // For any other account type, the matched row's account type, aliased accType, decides
            // the outcome. A match on a type 6 account is soft-deleted and false is returned, so
            // the caller may store the new statement in its place. A match on a type 3 account is
            // a duplicate. Only the first close match is looked at.
            selection = "Select walnutStatements.*,walnutAccounts.type as accType from walnutStatements, " +
                    "walnutAccounts Where " +
                    "walnutStatements.accountId = walnutAccounts._id AND " +
                    "dueDate=" + statement.getDueDate().getTime() +
                    " AND walnutStatements.status & 2 = 0 " +
                    " AND (walnutAccounts.type = 3" +
                    " OR walnutAccounts.type = 6)" +
                    " AND walnutAccounts.name=? ";

            Log.d(TAG, "Query " + selection);

            c = database.rawQuery(selection, new String[]{account.getName()});

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    Statement tempStatement;

                    tempStatement = cursorToStatement(c);
                    if (Math.abs(tempStatement.getAmount() - statement.getAmount()) < 1) {

                        int accType = c.getInt(c.getColumnIndexOrThrow("accType"));
                        if (accType == 6) {
                            Log.i(TAG, "Older bill of type Place holder found hence removing older bill and added new one.");
                            deleteStatementByStatementId(tempStatement.get_id());
                            c.close();
                            return false;
                        }
                        Log.i(TAG, "DUPLICATE BILL!, Older bill of type credit card hence keeping it as it is.");
                        c.close();
                        return true;
                    }
                    c.moveToNext();
                }
                c.close();
            }

            if (c != null) c.close();
        }


        // No close match in either check.
        return false;
    }

    /**
     * @param sort true for ascending due date, false for descending due date
     * @return list of bills
     */
    public ArrayList<ShortSms> getStatements(int[] accountIds, int[] stmtTypes,
                                             Date fromDate, Date toDate, boolean sort,
                                             boolean deleted) {
        // The WHERE clause is built piece by piece. usedAnd records whether a clause already
        // exists, so that " AND " goes only between clauses. With one account, deleted true and no
        // other filters, the selection starts directly with the account clause.
        long todaysDate;
        String sortValue,selection;
        boolean usedAnd = false;
        SQLiteQueryBuilder queryBuilder;
        ArrayList<String> selectionArgs;
        Cursor cursor;

        sortValue = sort ? "dueDate ASC" : "dueDate DESC";

        selection = "";

        // The enabled-account filter applies only when accountIds is null or holds more than one
        // id. Asking for a single account returns its statements even if that account is disabled.
        if(((accountIds == null) || (accountIds.length > 1))) {

            selection = "walnutAccounts.enabled = 1";
            usedAnd = true;
        }
        // Without deleted, soft-deleted statements and accounts with flags bit 1 set are hidden.
        // With deleted, no status filter is applied, so live and deleted rows both come back.
        if (!deleted) {
            selection = selection.concat(usedAnd ? " AND " : "");
            selection = selection + "status & 2 = 0 ";
            selection = selection.concat(" AND walnutAccounts.flags & 1 = 0");
            usedAnd = true;
        }
        // The bind arguments must follow the order of the ? marks: statement types first, then
        // fromDate, then toDate. Account ids are placed in the SQL text and take no arguments.
        selectionArgs = new ArrayList<String>();

        if (stmtTypes != null) {
            selection = selection.concat(usedAnd ? " AND " : "");
            selection = selection+"walnutStatements.type IN ("+makePlaceholders(stmtTypes.length)+")";
            // Each type becomes one string argument, so {5, 6} binds "5" and "6" to "?,?".
            for(int type : stmtTypes) selectionArgs.add(String.valueOf(type));
            usedAnd = true;
        }

        if(accountIds != null) {
            selection = selection.concat(usedAnd? " AND " : "");
            // The child-account subquery from dbHelper widens the filter to the accounts below
            // each given id.
            selection = selection.concat("walnutStatements.accountId" +
                    " IN (" + dbHelper.getHierarchicalChildAccountIdQuery(accountIds, false) + ")");
            usedAnd = true;
        }
        // Both date bounds are inclusive and compare against dueDate in epoch milliseconds.
        // todaysDate is only a holder for the bound being added.
        if(fromDate != null) {
            selection = selection.concat(usedAnd? " AND " : "");
            selection = selection + "dueDate >=?";
            todaysDate = fromDate.getTime();
            selectionArgs.add(String.valueOf(todaysDate));
            usedAnd = true;
        }
        if(toDate != null) {
            selection = selection.concat(usedAnd? " AND " : "");
            selection = selection + "dueDate <=?";
            todaysDate = toDate.getTime();
            selectionArgs.add(String.valueOf(todaysDate));
        }

        queryBuilder = new SQLiteQueryBuilder();
        // The inner join drops statements whose account row is missing. The left join keeps
        // statements that have no SMS, such as restored rows with WalnutSmsId 0, whose SMS columns
        // then come back null.
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON " +
                "walnutStatements.WalnutSmsId = walnutSms._id";

        queryBuilder.setTables(join);

        // The cursor is used without a null check and is read from start to end in dueDate order.
        cursor = queryBuilder.query(database, joinedColumns, selection, selectionArgs.toArray(new String[0]), null, null, sortValue);
        cursor.moveToFirst();

        ArrayList<ShortSms> bills = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            ShortSms bill = cursorToJoinedStatement(cursor);
            bills.add(bill);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return bills;
    }

    /**
     * Lists statements whose status bits 1 and 2 are both clear, from enabled accounts with flags
     * bit 1 clear, earliest due date first.
     */
    public ArrayList<ShortSms> getUnpaidStatements()
    {
        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;

        queryBuilder = new SQLiteQueryBuilder();
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON " +
                "walnutStatements.WalnutSmsId = walnutSms._id";

        queryBuilder.setTables(join);

        cursor = queryBuilder.query(database,joinedColumns,
                        "status & 2 = 0 "
                        + " AND status & 1 = 0 "
                        + " AND walnutAccounts.enabled = 1"
                        + " AND walnutAccounts.flags & 1 = 0",
                null, null, null, "dueDate ASC");

        cursor.moveToFirst();

        ArrayList<ShortSms> bills = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            ShortSms bill = cursorToJoinedStatement(cursor);
            bills.add(bill);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return bills;
    }

    /**
     * Finds every statement of the accounts involved with a POS or place name. The innermost query
     * picks transactions whose pos or placeName equals posNo. The middle query takes the accounts
     * of type 7 statements linked to those transactions by txnUUID. The outer query returns all
     * statements of those accounts, of any type and including deleted ones, in no set order. The
     * same value is bound twice, once for pos and once for placeName.
     */
    public ArrayList<ShortSms> getStatementsByTxnPosLink(String posNo){
        Statement statement = null;
        String query = "SELECT walnutStatements._id" +
                ",amount" +
                ",dueDate" +
                ",walnutStatements.type" +
                ",walnutStatements.UUID" +
                ",name" +
                ",displayName" +
                ",walnutStatements.accountId" +
                ",walnutStatements.status" +
                " FROM walnutStatements JOIN walnutAccounts" +
                " ON walnutStatements.accountId = walnutAccounts._id" +
                " WHERE walnutStatements.accountId IN ( " +
                "SELECT walnutAccounts._id" +
                " FROM walnutStatements JOIN walnutAccounts" +
                " ON walnutStatements.accountId = walnutAccounts._id" +
                " WHERE walnutStatements.txnUUID IN ( " +
                "SELECT walnutTransactions.UUID" +
                " FROM walnutTransactions" +
                " WHERE pos = ? " +
                "OR placeName = ? " +
                " ) " +
                " AND walnutStatements.type = 7" +
                " ) ";
        Cursor cursor = database.rawQuery(query, new String[] {posNo, posNo});
        ArrayList<ShortSms> bills = new ArrayList<>();
        if((cursor != null) && (cursor.getCount() > 0)){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int statementId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                int accountId = cursor.getInt(cursor.getColumnIndexOrThrow("accountId"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("dueDate")));
                Date gtime = calendar.getTime();
                String statementUUID = cursor.getString(cursor.getColumnIndex("UUID"));
                int statementType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                int flags = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                // Rows carry no SMS here, so sender and body are null, the due date doubles as the
                // message date and the PAN is set to an empty string; paymentDate is not set.
                statement = new Statement(null, null, gtime);
                statement.set_id(statementId);
                statement.setAccountId(accountId);
                statement.setAccountDisplayName(displayName);
                statement.setDisplayPan("");
                statement.setFlags(flags);
                statement.setSmsType(7);
                String category = "Bills";
                statement.setCategories(name, category);
                statement.setAccountName(name);
                statement.setStatement("", amount, gtime, statementType);
                statement.setUUID(statementUUID);
                // Statement objects can go into the ShortSms list because Statement is a ShortSms
                // type.
                bills.add(statement);
                cursor.moveToNext();
            }
        } if (cursor!= null)  cursor.close();
        return bills;
    }

    /**
     * Loads one statement by row id through the three-table join. It returns null when the id is
     * missing or its account row is gone, since the account join is an inner join.
     */
    public Statement getStatement(long statementId) {
        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;

        queryBuilder = new SQLiteQueryBuilder();
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON " +
                "walnutStatements.WalnutSmsId = walnutSms._id";

        queryBuilder.setTables(join);
        cursor = queryBuilder.query(database,joinedColumns,
                "walnutStatements._id="+statementId,null,null,null,null);
        
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            Statement stmt = cursorToJoinedStatement(cursor);
            cursor.close();
            return stmt;
        }
        else
        {
            if (cursor != null) cursor.close();
            return null;
        }

    }

    /**
     * Loads a statement by its own UUID. A null or empty UUID returns null without querying.
     */
    public Statement getStatementByUUID(String stmtUUID) {
        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;

        if(TextUtils.isEmpty(stmtUUID))
            return null;

        queryBuilder = new SQLiteQueryBuilder();
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON " +
                "walnutStatements.WalnutSmsId = walnutSms._id";

        queryBuilder.setTables(join);
        cursor = queryBuilder.query(database,joinedColumns,
                "walnutStatements.UUID= ? ",new String[]{stmtUUID},null,null,null);

        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            Statement stmt = cursorToJoinedStatement(cursor);
            cursor.close();
            return stmt;
        }
        else
        {
            if (cursor != null) cursor.close();
            return null;
        }

    }

    /**
     * Loads a statement whose txnUUID equals the argument. When several rows share it, the first
     * row the query yields is returned; there is no ORDER BY.
     */
    public Statement getStatementByLinkedTxnUUID(String txnUUID) {
        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;

        queryBuilder = new SQLiteQueryBuilder();
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON " +
                "walnutStatements.WalnutSmsId = walnutSms._id";

        queryBuilder.setTables(join);
        cursor = queryBuilder.query(database,joinedColumns,
                "walnutStatements.txnUUID= ? ",new String[]{txnUUID},null,null,null);

        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            Statement stmt = cursorToJoinedStatement(cursor);
            cursor.close();
            return stmt;
        }
        else
        {
            if (cursor != null) cursor.close();
            return null;
        }

    }
    /**
     * Builds the bind-marker list for an IN clause: 3 gives "?,?,?". The capacity len*2-1 is
     * exactly the output length, so len must be at least 1; 0 asks for a negative capacity, which
     * StringBuilder rejects with an exception.
     */
    private String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Counts every row, soft-deleted ones included.
     */
    public long getCount () { return DatabaseUtils.queryNumEntries(database, "walnutStatements"); }

    /**
     * Counts only rows without bit 2 in status.
     */
    public long getStatementCount() {
        return DatabaseUtils.queryNumEntries(database, "walnutStatements",
                "status & 2 = 0 ");
    }

    /**
     * Reads the row the cursor is on. The cursor must come from a query using joinedColumns or a
     * superset of it. SQLite reports qualified projections such as walnutStatements._id under
     * their bare names, which is why "_id", "type", "accountId" and "UUID" are looked up without a
     * table prefix.
     */
    public static Statement cursorToJoinedStatement(Cursor cursor) {

        int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));

        Calendar calendar1 = Calendar.getInstance();
        // The message date comes from the joined SMS row. When the statement has no SMS the column
        // is null.
        calendar1.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
        Date date = calendar1.getTime();

        String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
        double minDueAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("minDueAmount"));
        String txnUUID = cursor.getString(cursor.getColumnIndexOrThrow("txnUUID"));

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("dueDate")));
        Date gtime = calendar2.getTime();

        // A payment Date object is always set on the result, so the object alone does not show
        // whether the row stored a payment date.
        Calendar paymentDate = Calendar.getInstance();
        paymentDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("paymentDate")));
        Date paymentTime = paymentDate.getTime();

        String statementUUID = cursor.getString(cursor.getColumnIndex("UUID"));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

        int accId = cursor.getInt(cursor.getColumnIndexOrThrow("accountId"));
        String pan = cursor.getString(cursor.getColumnIndex("pan"));
        String displayPan = cursor.getString(cursor.getColumnIndex("displayPan"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        int accountColorIndex = cursor.getInt(cursor.getColumnIndexOrThrow("accountColor"));
        int flags = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int billType = cursor.getInt(cursor.getColumnIndexOrThrow("billType"));

        Statement statement = new Statement(sender, body, date);
        statement.set_id(_id);
        statement.setAccountId(accId);
        statement.setAccountDisplayName(displayName);
        statement.setDisplayPan(displayPan);
        statement.setFlags(flags);
        // Every statement is tagged with SMS type 7 and the "Bills" category, whatever its stored
        // type.
        statement.setSmsType(7);
        String category = "Bills";
        statement.setCategories(name, category);
        statement.setAccountName(name);
        statement.setStatement(pan, amount, gtime, type);
        statement.setPaymentDate(paymentTime);
        statement.setAccountColorIndex(accountColorIndex);
        statement.setUUID(statementUUID);
        statement.setBillType(billType);
        statement.setMinDueAmount(minDueAmount);
        statement.setTxnUUID(txnUUID);

        return statement;
    }

    /**
     * Reads a single-table row, one projected with allColumns or chainMatchingColumns. There is no
     * sender, body, message date, PAN or account name here, only the statement's own columns and
     * its SMS id.
     */
    private Statement cursorToStatement(Cursor cursor) {

        int status;
        String UUID;
        String txnUUID;

        int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        int smsId = cursor.getInt(cursor.getColumnIndexOrThrow("WalnutSmsId"));
        double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
        double minDueAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("minDueAmount"));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("dueDate")));
        Date gtime = calendar.getTime();

        Calendar paymentDate = Calendar.getInstance();
        paymentDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("paymentDate")));
        Date paymentTime = paymentDate.getTime();

        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        int accId = cursor.getInt(cursor.getColumnIndexOrThrow("accountId"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        UUID = cursor.getString(cursor.getColumnIndex("UUID"));
        int billType = cursor.getInt(cursor.getColumnIndexOrThrow("billType"));
        txnUUID = cursor.getString(cursor.getColumnIndexOrThrow("txnUUID"));

        Statement statement = new Statement(null, null, null);
        statement.set_id(_id);
        statement.setSmsId(smsId);
        statement.setAccountId(accId);
        statement.setFlags(status);
        statement.setSmsType(7);
        String category = "Bills";
        statement.setCategories(null, category);
        statement.setStatement(null, amount, gtime, type);
        statement.setPaymentDate(paymentTime);
        statement.setUUID(UUID);
        statement.setBillType(billType);
        statement.setMinDueAmount(minDueAmount);
        statement.setTxnUUID(txnUUID);

        return statement;
    }

    /**
     * Drops and recreates the table and its trigger inside one transaction on the given database,
     * which removes all statements. If any step throws, the transaction ends without being marked
     * successful and is rolled back.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();

        try {
            database.execSQL("drop table if exists walnutStatements");
            database.execSQL("drop trigger if exists StmtTriggerModifiedFlag");
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Exports up to limit statements whose modifyCount is positive. Each row becomes a JSON object
     * keyed by DBHelper.prefix names, holding the statement, its account, its SMS and the SMS's
     * account. All joins are left joins, so a missing account or SMS gives null or zero fields
     * instead of dropping the row. The query has no ORDER BY, so when more rows qualify than limit
     * allows, which ones are exported is not fixed.
     */
    public ArrayList<WalnutMBackupObject> getBackupData(int limit) {

        ArrayList<WalnutMBackupObject> MBackupList = new ArrayList<>();
        database.beginTransaction();
        try {
            SQLiteQueryBuilder queryBuilder;
            Cursor cursor;


            queryBuilder = new SQLiteQueryBuilder();
            // walnutAccounts is joined twice under two aliases: once through the statement's
            // accountId and once through the SMS's accountId.
            String join = "walnutStatements LEFT OUTER JOIN walnutAccounts AS " + stmtAccountTable + " ON (walnutStatements.accountId = " + stmtAccountTable + "._id)" +
                    " LEFT OUTER JOIN walnutSms ON (walnutStatements.WalnutSmsId = walnutSms._id)" +
                    " LEFT OUTER JOIN walnutAccounts AS " + smsAccountTable + " ON (walnutSms.accountId = " + smsAccountTable + "._id)";

            queryBuilder.setTables(join);

            cursor = queryBuilder.query(database, backupColumns,
                    "walnutStatements.modifyCount > 0 ", null, null, null, null);

            cursor.moveToFirst();
            JSONObject mObject;

            int cursorCount = 0;
            try {
                while (!cursor.isAfterLast()) {
                    // limit is enforced while reading, not in SQL. A limit of 0 returns an empty
                    // list.
                    if (cursorCount >= limit)
                        break;
                    cursorCount++;
                    mObject = new JSONObject();

                    // Plain statement columns are read through the "*" in backupColumns.
                    mObject.put(DBHelper.prefix("amount"), cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
                    mObject.put(DBHelper.prefix("minDueAmount"), cursor.getDouble(cursor.getColumnIndexOrThrow("minDueAmount")));
                    mObject.put(DBHelper.prefix("dueDate"), cursor.getLong(cursor.getColumnIndexOrThrow("dueDate")));
                    mObject.put(DBHelper.prefix("paymentDate"), cursor.getLong(cursor.getColumnIndexOrThrow("paymentDate")));
                    mObject.put(DBHelper.prefix("billType"), cursor.getInt(cursor.getColumnIndexOrThrow("billType")));
                    mObject.put(DBHelper.prefix("txnUUID"), cursor.getString(cursor.getColumnIndexOrThrow("txnUUID")));

                    // Aliased columns are read and written under the same modifiedColumnName
                    // entry, so restoreData can find them again by index.
                    mObject.put(DBHelper.prefix(modifiedColumnName[0]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[0])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[1]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[1])));
                    // The statement UUID is kept aside because it also identifies the backup
                    // object.
                    String stmtUUID = cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[2]));
                    mObject.put(DBHelper.prefix(modifiedColumnName[2]), stmtUUID);


                    mObject.put(DBHelper.prefix(modifiedColumnName[3]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[3])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[4]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[4])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[5]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[5])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[6]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[6])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[7]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[7])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[8]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[8])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[9]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[9])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[10]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[10])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[11]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[11])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[12]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[12])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[13]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[13])));

                    mObject.put(DBHelper.prefix(modifiedColumnName[14]), cursor.getDouble(cursor.getColumnIndexOrThrow(modifiedColumnName[14])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[15]), cursor.getDouble(cursor.getColumnIndexOrThrow(modifiedColumnName[15])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[16]), cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[16])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[17]), cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[17])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[18]), cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[18])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[19]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[19])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[20]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[20])));

                    //SMS table
                    mObject.put(DBHelper.prefix("sender"), cursor.getString(cursor.getColumnIndexOrThrow("sender")));
                    mObject.put(DBHelper.prefix("date"), cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    mObject.put(DBHelper.prefix("body"), cursor.getString(cursor.getColumnIndexOrThrow("body")));
                    mObject.put(DBHelper.prefix("lat"), cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
                    mObject.put(DBHelper.prefix("long"), cursor.getDouble(cursor.getColumnIndexOrThrow("long")));
                    mObject.put(DBHelper.prefix("locAccuracy"), cursor.getDouble(cursor.getColumnIndexOrThrow("locAccuracy")));
                    mObject.put(DBHelper.prefix("tags"), cursor.getString(cursor.getColumnIndexOrThrow("tags")));
                    mObject.put(DBHelper.prefix("parsed"), cursor.getInt(cursor.getColumnIndexOrThrow("parsed")));
                    mObject.put(DBHelper.prefix("smsFlags"), cursor.getInt(cursor.getColumnIndexOrThrow("smsFlags")));
                    mObject.put(DBHelper.prefix("patternUID"), cursor.getInt(cursor.getColumnIndexOrThrow("patternUID")));
                    mObject.put(DBHelper.prefix("previousUUID"), cursor.getString(cursor.getColumnIndexOrThrow("previousUUID")));
                    mObject.put(DBHelper.prefix("probability"), cursor.getInt(cursor.getColumnIndexOrThrow("probability")));
                    mObject.put(DBHelper.prefix("simSubscriptionId"), cursor.getInt(cursor.getColumnIndexOrThrow("simSubscriptionId")));
                    mObject.put(DBHelper.prefix("simSlotId"), cursor.getInt(cursor.getColumnIndexOrThrow("simSlotId")));
                    mObject.put(DBHelper.prefix("threadId"), cursor.getInt(cursor.getColumnIndexOrThrow("threadId")));

                    mObject.put(DBHelper.prefix(modifiedColumnName[21]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[21])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[22]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[22])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[23]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[23])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[24]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[24])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[25]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[25])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[26]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[26])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[27]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[27])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[28]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[28])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[29]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[29])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[30]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[30])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[31]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[31])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[32]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[32])));

                    mObject.put(DBHelper.prefix(modifiedColumnName[33]), cursor.getDouble(cursor.getColumnIndexOrThrow(modifiedColumnName[33])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[34]), cursor.getDouble(cursor.getColumnIndexOrThrow(modifiedColumnName[34])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[35]), cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[35])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[36]), cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[36])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[37]), cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[37])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[38]), cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[38])));
                    mObject.put(DBHelper.prefix(modifiedColumnName[39]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[39])));

                    WalnutMBackupObject walnutMBackupObject = new WalnutMBackupObject();
                    // Each object carries the statement UUID, the otype "Statement" and the JSON
                    // text of the row.
                    walnutMBackupObject.setUuid(stmtUUID);
                    walnutMBackupObject.setOtype(Statement.class.getSimpleName());
                    walnutMBackupObject.setAttrs(mObject.toString());
                    // The count recorded at export is what markBackedUpData later subtracts, so
                    // edits made after export survive the subtraction.
                    walnutMBackupObject.setModifyCount((long)cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[40])));

                    MBackupList.add(walnutMBackupObject);
                    cursor.moveToNext();
                }
            } catch (JSONException e) {
                // A JSONException ends the loop, and the objects built before it are still
                // returned.
                e.printStackTrace();
            }
            cursor.close();
            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
        }
        return MBackupList;
    }

    /**
     * Subtracts each exported count plus 1 from the row with the matching UUID, all in one
     * transaction. The trigger then adds the 1 back. Exported at 3 and still 3: 3-4 = -1, then 0,
     * so the row is no longer exported. Edited twice since export, at 5: 5-4 = 1, then 2, so the
     * row goes out again.
     */
    public void markBackedUpData(ArrayList<WalnutMBackupObject> walnutMBackupObjectArrayList) {

        database.beginTransaction();
        try {
            for (WalnutMBackupObject walnutMBackupObject : walnutMBackupObjectArrayList) {
                database.execSQL("Update walnutStatements Set modifyCount = modifyCount - " + (walnutMBackupObject.getModifyCount()+1)+" " +
                        "where UUID = ?", new Object[]{walnutMBackupObject.getUuid()});
            }
            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
        }
    }
    
    /**
     * Rebuilds one statement from the JSON that getBackupData produced. It restores the
     * statement's account first, then, for types other than 5, 6 and 7, the SMS's account and the
     * SMS, and finally inserts the statement with modifyCount 0. A missing required key throws a
     * JSONException, which is caught and printed, and nothing is inserted. It returns the SMS date
     * when one was restored, and 0 otherwise.
     */
    public long restoreData(String attrs) {


        long startDate = 0;
        try {
        	JSONObject obj = new JSONObject(attrs);
            //Statement Table Restore Attributes

            ContentValues values = new ContentValues();

            values.put("amount", obj.getDouble(DBHelper.prefix("amount")));
            // Without the key, the column default of -1 applies.
            if(obj.has(DBHelper.prefix("minDueAmount"))) {
                values.put("minDueAmount", obj.optDouble(DBHelper.prefix("minDueAmount")));
            }
            values.put("dueDate", obj.getLong(DBHelper.prefix("dueDate")));
            // A missing paymentDate is stored as 0, not null.
            values.put("paymentDate", obj.optLong(DBHelper.prefix("paymentDate")));

            values.put("type", obj.getInt(DBHelper.prefix(modifiedColumnName[0])));
            // accType holds the value read from walnutStatements_type, the same value just stored
            // as the statement's type. It decides below whether an SMS is restored.
            int accType = obj.getInt(DBHelper.prefix(modifiedColumnName[0]));

            values.put("status", obj.optInt(DBHelper.prefix(modifiedColumnName[1])));
            values.put("billType", obj.optInt(DBHelper.prefix("billType")));
            values.put("UUID", obj.getString(DBHelper.prefix(modifiedColumnName[2])));
            if(obj.has(DBHelper.prefix("txnUUID"))) {
                values.put("txnUUID", obj.getString(DBHelper.prefix("txnUUID")));
            }
            // Restored rows start at 0, so getBackupData does not export them again; an insert
            // does not fire the update trigger.
            values.put("modifyCount", 0);

            ContentValues stmtAcvalues = new ContentValues();

            stmtAcvalues.put("name", obj.getString(DBHelper.prefix(modifiedColumnName[3])));
            stmtAcvalues.put("displayName", obj.optString(DBHelper.prefix(modifiedColumnName[4])));
            stmtAcvalues.put("pan", obj.getString(DBHelper.prefix(modifiedColumnName[5])));
            stmtAcvalues.put("displayPan", obj.getString(DBHelper.prefix(modifiedColumnName[6])));
            stmtAcvalues.put("type", obj.getInt(DBHelper.prefix(modifiedColumnName[7])));
            stmtAcvalues.put("flags", obj.optInt(DBHelper.prefix(modifiedColumnName[8])));
            stmtAcvalues.put("startDate", obj.optInt(DBHelper.prefix(modifiedColumnName[9])));
            stmtAcvalues.put("endDate", obj.optInt(DBHelper.prefix(modifiedColumnName[10])));
            // enabled defaults to 1 when the backup lacks it, while MUUID and cardIssuer default
            // to null.
            stmtAcvalues.put("enabled", obj.optInt(DBHelper.prefix(modifiedColumnName[11]),1));
            stmtAcvalues.put("UUID", obj.getString(DBHelper.prefix(modifiedColumnName[12])));
            String acUUID = obj.getString(DBHelper.prefix(modifiedColumnName[12]));
            stmtAcvalues.put("MUUID", obj.optString(DBHelper.prefix(modifiedColumnName[13]), null));

            stmtAcvalues.put("balance", obj.optDouble(DBHelper.prefix(modifiedColumnName[14])));
            stmtAcvalues.put("outstandingBalance", obj.optDouble(DBHelper.prefix(modifiedColumnName[15])));
            stmtAcvalues.put("balLastSyncTime", obj.optLong(DBHelper.prefix(modifiedColumnName[16])));
            stmtAcvalues.put("outBalLastSyncTime", obj.optLong(DBHelper.prefix(modifiedColumnName[17])));
            stmtAcvalues.put("updatedTime", obj.optLong(DBHelper.prefix(modifiedColumnName[18])));

            if(obj.has(DBHelper.prefix(modifiedColumnName[19]))) {
                stmtAcvalues.put("accountColor", obj.optInt(DBHelper.prefix(modifiedColumnName[19])));
            }
            stmtAcvalues.put("cardIssuer", obj.optString(DBHelper.prefix(modifiedColumnName[20]), null));

            stmtAcvalues.put("modifyCount", 0);

            // The id returned for the restored account becomes the statement's accountId.
            long stmtAccountId = dbHelper.restoreAccount(acUUID, stmtAcvalues);
            values.put("accountId", stmtAccountId);

            if (!(accType == 5 || accType == 6 || accType == 7)) {
                // The same ContentValues is cleared and refilled for the SMS's account, so nothing
                // from the statement account carries over.
                stmtAcvalues.clear();
                ContentValues smsValues = new ContentValues();

                stmtAcvalues.put("name", obj.getString(DBHelper.prefix(modifiedColumnName[22])));
                stmtAcvalues.put("displayName", obj.optString(DBHelper.prefix(modifiedColumnName[23])));
                stmtAcvalues.put("pan", obj.getString(DBHelper.prefix(modifiedColumnName[24])));
                stmtAcvalues.put("displayPan", obj.getString(DBHelper.prefix(modifiedColumnName[25])));
                stmtAcvalues.put("type", obj.getInt(DBHelper.prefix(modifiedColumnName[26])));
                stmtAcvalues.put("flags", obj.optInt(DBHelper.prefix(modifiedColumnName[27])));
                stmtAcvalues.put("startDate", obj.optInt(DBHelper.prefix(modifiedColumnName[28])));
                stmtAcvalues.put("endDate", obj.optInt(DBHelper.prefix(modifiedColumnName[29])));
                stmtAcvalues.put("enabled", obj.optInt(DBHelper.prefix(modifiedColumnName[30]),1));
                stmtAcvalues.put("UUID", obj.getString(DBHelper.prefix(modifiedColumnName[31])));
                String smsAcUUID = obj.getString(DBHelper.prefix(modifiedColumnName[31]));
                stmtAcvalues.put("MUUID", obj.optString(DBHelper.prefix(modifiedColumnName[32]), null));

                stmtAcvalues.put("balance", obj.optDouble(DBHelper.prefix(modifiedColumnName[33])));
                stmtAcvalues.put("outstandingBalance", obj.optDouble(DBHelper.prefix(modifiedColumnName[34])));
                stmtAcvalues.put("balLastSyncTime", obj.optLong(DBHelper.prefix(modifiedColumnName[35])));
                stmtAcvalues.put("outBalLastSyncTime", obj.optLong(DBHelper.prefix(modifiedColumnName[36])));
                stmtAcvalues.put("updatedTime", obj.optLong(DBHelper.prefix(modifiedColumnName[37])));

                if(obj.has(DBHelper.prefix(modifiedColumnName[38]))) {
                    stmtAcvalues.put("accountColor", obj.getInt(DBHelper.prefix(modifiedColumnName[38])));
                }
                stmtAcvalues.put("cardIssuer", obj.optString(DBHelper.prefix(modifiedColumnName[39]), null));

                stmtAcvalues.put("modifyCount", 0);

                long smsAccountId = dbHelper.restoreAccount(smsAcUUID, stmtAcvalues);
                smsValues.put("accountId", smsAccountId);
                // The SMS is inserted with smsId 0. Location and tag defaults apply when keys are
                // missing: 360 for lat and long, -1 for locAccuracy and "other" for tags.
                smsValues.put("smsId", 0);
                smsValues.put("sender", obj.getString(DBHelper.prefix("sender")));
                smsValues.put("date", obj.getLong(DBHelper.prefix("date")));
                // The SMS date is kept to be returned once the method finishes.
                startDate = obj.getLong(DBHelper.prefix("date"));
                smsValues.put("body", obj.getString(DBHelper.prefix("body")));
                smsValues.put("lat", obj.optDouble(DBHelper.prefix("lat"), 360));
                smsValues.put("long", obj.optDouble(DBHelper.prefix("long"), 360));
                smsValues.put("locAccuracy", obj.optDouble(DBHelper.prefix("locAccuracy"), -1));
                smsValues.put("tags", obj.optString(DBHelper.prefix("tags"), "other"));
                smsValues.put("parsed", obj.optInt(DBHelper.prefix("parsed")));

                smsValues.put("patternUID", obj.optInt(DBHelper.prefix("patternUID")));
                smsValues.put("previousUUID", obj.optString(DBHelper.prefix("previousUUID")));
                if(obj.has(DBHelper.prefix("smsFlags"))) {
                    smsValues.put("smsFlags", obj.getInt(DBHelper.prefix("smsFlags")));
                }
                smsValues.put("UUID", obj.getString(DBHelper.prefix(modifiedColumnName[21])));
                String smsUUID = obj.getString(DBHelper.prefix(modifiedColumnName[21]));
                smsValues.put("modifyCount", 0);

                if(obj.has(DBHelper.prefix("probability"))) {
                    smsValues.put("probability", obj.getInt(DBHelper.prefix("probability")));
                }

                smsValues.put("simSubscriptionId", obj.optInt(DBHelper.prefix("simSubscriptionId")));
                smsValues.put("simSlotId", obj.optInt(DBHelper.prefix("simSlotId")));
                smsValues.put("threadId", obj.optInt(DBHelper.prefix("threadId")));
                smsValues.put("creator", obj.optString(DBHelper.prefix("creator")));

                // A result of -1 from restoreSms skips the statement insert altogether, so the
                // statement is not restored.
                long smsId = dbHelper.restoreSms(smsUUID, smsValues);
                if (smsId != -1) {
                    values.put("WalnutSmsId", smsId);
                    database.insert("walnutStatements", null, values);
                }
            } else {
                // Types 5, 6 and 7 are restored without an SMS, pointing at WalnutSmsId 0.
                values.put("WalnutSmsId", 0);
                database.insert("walnutStatements", null, values);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return startDate;
    }

    /**
     * With notBackedUp true this counts rows whose modifyCount is exactly 0; with false it counts
     * rows with a positive count, the rows getBackupData would export. Rows with a negative count
     * fall in neither.
     */
    public long getStatementBackupCount(boolean notBackedUp) {

        String upZero = notBackedUp ? "modifyCount == 0 " : "modifyCount > 0 ";

        Cursor cursor = database.query("walnutStatements", new String[]{"COUNT( "+allColumns[0]+")"},
                upZero, null, null, null, null);
        cursor.moveToFirst();

        int count = 0;
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * For each statement of oldAcc, deleted or not, this looks for a statement of newAcc with the
     * same dueDate and an amount within 1, in any status. Each old statement that finds one is
     * soft-deleted. Old statements with no match keep their accountId; nothing is moved to newAcc
     * here.
     */
    public void mergeAccounts(Account oldAcc, Account newAcc) {

        Cursor cursor1 = database.query("walnutStatements",
                allColumns,  "accountId =" + oldAcc.get_id(), null, null, null, null);
        Cursor cursor2;

        Statement stmt;

        if(cursor1 != null && cursor1.getCount() > 0){
            cursor1.moveToFirst();
            while(!cursor1.isAfterLast()){
                stmt = cursorToStatement(cursor1);
                // One query per old statement, each closed before moving on. The first close
                // amount is enough.
                cursor2 = database.query("walnutStatements",
                        allColumns,  "accountId =" + newAcc.get_id() +" AND "+
                        "dueDate =" + stmt.getDueDate().getTime(), null, null, null, null);

                if(cursor2 != null && cursor2.getCount() > 0) {
                    cursor2.moveToFirst();
                    while(!cursor2.isAfterLast()){
                        if(Math.abs(cursorToStatement(cursor2).getAmount() - stmt.getAmount()) < 1) {
                            deleteStatementByStatementId(stmt.get_id());
                            break;
                        }
                        cursor2.moveToNext();
                    }
                    cursor2.close();
                }
                cursor1.moveToNext();
            }
            cursor1.close();
        } if(cursor1 != null)
            cursor1.close();
    }


    /**
     * Sets accountId on one row of the account to the value it already has. There is no ORDER BY,
     * so which row is picked is not fixed. The value does not change, but the trigger raises that
     * row's modifyCount. An account with no statements updates nothing. It runs on the given db,
     * not on the instance's database.
     */
    public void updateTopStatement(SQLiteDatabase db, Account account) {
        String selection = "update walnutStatements set accountId="+account.get_id();
        String where = " WHERE _id= " +
                "(SELECT _id FROM walnutStatements" +
                " WHERE accountId=" + account.get_id() + " LIMIT 1)";
        db.execSQL(selection + where);

    }

    public Statement getLastMatchingStatement(ArrayList<ChainingRule.MatchingCriteria> criteriaList,
                                              Statement statement) {
        // Returns the newest (highest _id) statement of the same account that meets every chaining
        // criterion, or null. The inner join with walnutSms means statements without an SMS never
        // match.
        Statement stmt = null;

        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;
        StringBuilder selection;
        ArrayList<String> selectionArgs = new ArrayList<>();
        String statementDBField, statementFieldValue, matchType;
        long matchValue;
        int deletedFilter = 0;

        Log.d(TAG, "getLastMatchingStatement");
        selection = new StringBuilder();

        // The account clause makes selection non-empty, so every later criterion is joined to it
        // with AND.
        selection.append("walnutStatements.accountId = "+statement.getAccountId());

        for (ChainingRule.MatchingCriteria matchCriteria : criteriaList)
        {
            // The parent field names the column to filter on, and the child field names the value
            // taken from the incoming statement.
            statementDBField = getStatementDBField(matchCriteria.getParentField());
            statementFieldValue = getStatementFieldValue(matchCriteria.getChildField(), statement);
            matchType = matchCriteria.getMatchType();

            Log.d(TAG, statementDBField+" "+statementFieldValue+" "+matchType);
            // Dates are matched within a range of +/- the match value
            if (TextUtils.equals(statementDBField, "dueDate")
                    || TextUtils.equals(statementDBField, "date")) {

                if (!TextUtils.isEmpty(selection)) selection.append(" AND ");

                matchValue = matchCriteria.getMatchValue();
                // The statement value must parse as a long. The window is inclusive on both ends:
                // a value of 5000 with matchValue 100 matches 4900 to 5100.
                long start = Long.valueOf(statementFieldValue)-matchValue;
                long end =  Long.valueOf(statementFieldValue)+matchValue;

                selection.append(statementDBField);
                selection.append(" >=? AND ");
                selection.append(statementDBField);
                selection.append(" <=?");
                selectionArgs.add(String.valueOf(start));
                selectionArgs.add(String.valueOf(end));

            }else if(TextUtils.equals(statementDBField, "deleted")){
                // Filter 3 keeps only live rows and 2 only soft-deleted rows. Any other value,
                // such as 1, adds no clause but is remembered for the chain walk after the query.
                deletedFilter = matchCriteria.getSelectionFilter();
                if(deletedFilter == 3){
                    if (!TextUtils.isEmpty(selection)) selection.append(" AND ");
                    selection.append("walnutStatements.");
                    selection.append("status & 2 = 0");
                }else if(deletedFilter == 2){
                    if (!TextUtils.isEmpty(selection)) selection.append(" AND ");
                    selection.append("walnutStatements.");
                    selection.append("status & 2 != 0");
                }
            }else if(TextUtils.equals(statementDBField, "pattern_UID")){
                // Filter 3 excludes and 2 requires the incoming statement's rule patternUID. Other
                // values add nothing.
                int patternUID_selectionFilter = matchCriteria.getSelectionFilter();
                if(patternUID_selectionFilter == 3){

                    if (!TextUtils.isEmpty(selection)) selection.append(" AND ");
                    selection.append("patternUID");
                    selection.append(" !=?");
                    selectionArgs.add(String.valueOf(statement.getRule().getPatternUID()));

                }else if(patternUID_selectionFilter == 2){
                    if (!TextUtils.isEmpty(selection)) selection.append(" AND ");
                    selection.append("patternUID");
                    selection.append(" =?");
                    selectionArgs.add(String.valueOf(statement.getRule().getPatternUID()));

                }
            }else if (TextUtils.equals(matchType, "contains"))
            {
                if (!TextUtils.isEmpty(selection)) selection.append(" AND ");

                // "contains" wraps the value in % for a substring LIKE. A match type other than
                // "contains" or "exact" adds no clause.
                selection.append(statementDBField);
                selection.append(" LIKE ?");
                selectionArgs.add("%" + statementFieldValue + "%");
            }
            else if (TextUtils.equals(matchType, "exact"))
            {
                if (!TextUtils.isEmpty(selection)) selection.append(" AND ");

                selection.append(statementDBField);
                selection.append(" =? ");
                selectionArgs.add(statementFieldValue);
            }
        }


        queryBuilder = new SQLiteQueryBuilder();
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " JOIN walnutSms ON " +
                "walnutSms._id = walnutStatements.WalnutSmsId";

        queryBuilder.setTables(join);

        // A criterion naming a column the join does not have makes the query throw; that is caught
        // and logged, and the method returns null.
        try{
            cursor = queryBuilder.query(database,chainMatchingColumns,
                    selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null, null, "walnutStatements._id DESC");
        } catch (RuntimeException e){
            Log.i(TAG, e.toString());
            cursor = null;
        }


        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                stmt = cursorToStatement(cursor);
                stmt.setPanNo(cursor.getString(cursor.getColumnIndexOrThrow("pan")));
                // With filter 1 and a live match, follows the SMS previousUUID chain back and
                // stops at the first earlier statement that is deleted. If none is found, stmt is
                // the statement of the last SMS reached that has one.
                if(((stmt.getFlags()&2) == 0) && (deletedFilter == 1)){
                    long prevSmsId = stmt.getSmsId();
                    ShortSms shortSms = dbHelper.getSmsById(prevSmsId);
                    while(shortSms != null && shortSms.getSmsPreviousUUID() != null) {
                        shortSms = dbHelper.getSmsByUUID(shortSms.getSmsPreviousUUID());
                        if(shortSms != null) {
                            Statement prevStmt = getStatementBySmsID(shortSms.get_id());
                            // An SMS in the chain that has no statement is skipped, and the walk
                            // goes on from that SMS to its previous one.
                            if (prevStmt == null) continue;
                            stmt = prevStmt;
                            if ((stmt.getFlags() & 2) != 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (cursor!= null)  cursor.close();

        return stmt;
    }
    /**
     * Returns the first statement pointing at this SMS id, in any status, or null when there is
     * none.
     */
    private Statement getStatementBySmsID(long smsId){
        Cursor cursor;
        Statement stmt = null;

        cursor = database.query("walnutStatements",
                allColumns, "WalnutSmsId = "+smsId,
                null, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                stmt = cursorToStatement(cursor);
            }
        }

        if (cursor!= null)  cursor.close();

        return stmt;
    }


    /**
     * Maps a chaining parent field to a column: "date" means the statement's dueDate and
     * "sms_time" the SMS date column. Any other name, "amount" and "pan" included, is used
     * unchanged.
     */
    private String getStatementDBField(String parentFieldName)
    {
        switch(parentFieldName)
        {
            case "amount":
                return "amount";

            case "date":
                return "dueDate";

            case "sms_time":
                return "date";
            case "pan":
                return "pan";

            default:
                return parentFieldName;
        }
    }

    /**
     * Asks the statement for the named field. When it has no value, the name itself is used as the
     * value to match.
     */
    private String getStatementFieldValue(String childFieldName, Statement statement)
    {
        String fieldValue;

        fieldValue = statement.getFieldValue(childFieldName);
        return (fieldValue != null) ? fieldValue : childFieldName;
    }

    /**
     * Finds a statement of the account whose amount lies between Min and Max inclusive, with the
     * given type and status bit 1 clear. Deleted rows are not excluded. With no ORDER BY, the
     * first row yielded is returned, or null.
     */
    public Statement getStatementByAccountID(long accountID, double Min, double Max, int stmtType) {
        String selection = null;

        selection = "walnutStatements.accountId =? AND amount <= ? AND amount>=? AND "+
                "walnutStatements.type =? AND status&1=0";
        // Max is bound before Min because "amount <= ?" comes first in the selection.
        String selectionArgs[] = new String[] { String.valueOf(accountID), String.valueOf(Max), String.valueOf(Min), String.valueOf(stmtType) };

        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;

        queryBuilder = new SQLiteQueryBuilder();
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON " +
                "walnutStatements.WalnutSmsId = walnutSms._id";

        queryBuilder.setTables(join);
        cursor = queryBuilder.query(database,joinedColumns,
                selection,selectionArgs,null,null,null);

        Statement stmt = null;

        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                stmt = cursorToJoinedStatement(cursor);
        }

        if (cursor!= null)  cursor.close();
        return stmt;
    }

    /**
     * Returns the account's statement with the latest dueDate, limited to one row. Deleted rows
     * are included.
     */
    public Statement getMostRecentStatementByAccID(int accountID) {
        String selection = null;

        selection = "walnutStatements.accountId =?";
        String selectionArgs[] = new String[] { String.valueOf(accountID) };

        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;

        queryBuilder = new SQLiteQueryBuilder();
        String join = "walnutStatements JOIN walnutAccounts ON " +
                "walnutStatements.accountId = walnutAccounts._id" +
                " LEFT OUTER JOIN walnutSms ON " +
                "walnutStatements.WalnutSmsId = walnutSms._id";

        queryBuilder.setTables(join);
        cursor = queryBuilder.query(database,joinedColumns,
                selection,selectionArgs,null,null, "dueDate DESC","1");

        Statement stmt = null;

        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                stmt = cursorToJoinedStatement(cursor);
        }

        if (cursor!= null)  cursor.close();
        return stmt;
    }

}
