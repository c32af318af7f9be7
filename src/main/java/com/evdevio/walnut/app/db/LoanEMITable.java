/*
 * Stores loan EMI records in the SQLite table walnutLoanEMI and maps rows to and from LoanEMI
 * objects. onCreate and onUpgrade are static schema hooks that act on the database handed to them.
 * The read and write methods use the writable database cached on the single shared instance, so
 * getInstance must be called before any of them. Writes go through createOrUpdateLoanEMI, which
 * matches on UUID plus drawDownUUID and replaces the matching row, and every read funnels through
 * cursorToLoanEMI.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.loc.components.LoanEMI;

import java.util.ArrayList;
import java.util.Date;

public class LoanEMITable
{
    private static String TAG = "LoanEMITable";
    private DBHelper dbHelper;
    private SQLiteDatabase database = null;
    private static LoanEMITable sInstance = null;
    /**
     * Projection used by every query. cursorToLoanEMI reads each of these by name and throws if
     * one is absent, so this list and that method must stay in step.
     */
    private String[] allColumns =
            {
                    "_id",
                    "UUID",
                    "drawDownUUID",
                    "dueDate",
                    "paymentDate",
                    "amount",
                    "stmtUUID",
                    "txnUUID",
                    "status",
                    "repayType",
                    "paymentMessage",
                    "paymentLink",
                    "paymentMethodExpected",
                    "modifyCount"
            };

    private LoanEMITable(DBHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    /**
     * Lazily builds the one shared instance and caches its writable database. The helper from the
     * first call is kept, and any helper passed later is ignored.
     */
    public static LoanEMITable getInstance(DBHelper dbHelper)
    {
        if(sInstance == null)
        {
            sInstance = new LoanEMITable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    public static void onCreate(SQLiteDatabase database)
    {
        Log.i(TAG, "Creating Table : " +
                "create table if not exists walnutLoanEMI(" +
                "_id integer primary key autoincrement, " +
                "UUID text, drawDownUUID text, dueDate integer, paymentDate integer, amount real, " +
                "stmtUUID text, txnUUID text, status integer, paymentMessage text, paymentLink text, " +
                "paymentMethodExpected text, repayType integer default 0, modifyCount integer default 1);");

        // repayType and modifyCount carry defaults, so rows inserted without them start at 0 and
        // 1. dueDate is an integer column that getOnGoingLoanEmiByDrawDownUUID compares against
        // epoch milliseconds.
        database.execSQL("create table if not exists walnutLoanEMI(" +
                "_id integer primary key autoincrement, " +
                "UUID text, drawDownUUID text, dueDate integer, paymentDate integer, amount real, " +
                "stmtUUID text, txnUUID text, status integer, paymentMessage text, paymentLink text, " +
                "paymentMethodExpected text, repayType integer default 0, modifyCount integer default 1);");

        // Adds one to a row's modifyCount after each UPDATE of that row. Rows written by
        // replaceOrThrow are inserts rather than updates, so they do not fire it.
        database.execSQL ( "create trigger if not exists LoanEMITriggerModifiedFlag After update on walnutLoanEMI for each row " +
                " Begin  Update walnutLoanEMI Set modifyCount = modifyCount + 1" +
                "  Where _id =  New._id;  End; " );
    }

    /**
     * Discards every stored EMI and rebuilds the table and trigger on the database passed in, not
     * the cached one. The transaction makes the drop and re-create land together, so a failure
     * inside onCreate leaves the old table in place.
     */
    public void refreshTable(SQLiteDatabase database)
    {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutLoanEMI");
            database.execSQL("drop trigger if exists LoanEMITriggerModifiedFlag");
            onCreate(database);
            database.setTransactionSuccessful();
        }finally{
            database.endTransaction();
        }
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Cases fall through so older versions get every later column too
        switch (oldVersion) {
            // Example: oldVersion 75 adds repayType, then falls into the three text columns;
            // oldVersion 80 adds only the text columns; versions below 73 or above 92 match no
            // case and change nothing.
            case 73:
            case 74:
            case 75:
            case 76:
                Log.i(TAG, " Adding column : walnutLoanEMI, repayType");
                database.execSQL("ALTER TABLE walnutLoanEMI ADD COLUMN repayType integer default 0");
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                Log.i(TAG, " Adding column : walnutLoanEMI, paymentMessage, paymentLink, paymentMethodExpected");
                database.execSQL("ALTER TABLE walnutLoanEMI ADD COLUMN paymentMessage text");
                database.execSQL("ALTER TABLE walnutLoanEMI ADD COLUMN paymentLink text");
                database.execSQL("ALTER TABLE walnutLoanEMI ADD COLUMN paymentMethodExpected text");
        }
    }

    /**
     * Upserts keyed on the pair UUID and drawDownUUID. Returns the row as it was stored, including
     * its _id, or null if the final query yields no cursor.
     */
    public LoanEMI createOrUpdateLoanEMI(LoanEMI loanEMI)
    {
        Cursor cursor = database.query("walnutLoanEMI", allColumns,
                "UUID =? AND drawDownUUID =?",
                new String[] {loanEMI.getUUID(), loanEMI.getDrawDownUUID()}, null, null, null);

        LoanEMI existingLoanEMI = null;
        // Only the first matching row is used, because the loop breaks after one read; any further
        // duplicates are left untouched.
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                existingLoanEMI = cursorToLoanEMI(cursor);
                Log.d(TAG , "found an existing loan EMI " + existingLoanEMI);

                break;
            }
        }

        if (cursor != null)
            cursor.close();

        ContentValues contentValues = new ContentValues();

        if(existingLoanEMI == null)
            contentValues.put("UUID", loanEMI.getUUID());
        else {
            // Putting the existing _id makes replaceOrThrow collide on the primary key. SQLite
            // then deletes the old row and inserts this one under the same _id instead of adding a
            // second row.
            contentValues.put("_id", existingLoanEMI.get_id());
            contentValues.put("UUID", existingLoanEMI.getUUID());
        }
        contentValues.put("drawDownUUID", loanEMI.getDrawDownUUID());
        contentValues.put("dueDate", loanEMI.getDueDate());
        contentValues.put("paymentDate", loanEMI.getPaymentDate());
        contentValues.put("amount", loanEMI.getAmount());
        contentValues.put("stmtUUID", loanEMI.getStmtUUID());
        contentValues.put("txnUUID", loanEMI.getTxnUUID());
        contentValues.put("status", loanEMI.getStatus());
        contentValues.put("paymentMessage", loanEMI.getPaymentMessage());
        contentValues.put("paymentLink", loanEMI.getPaymentLink());
        contentValues.put("paymentMethodExpected", loanEMI.getPaymentMethodExpected());
        contentValues.put("repayType", loanEMI.getRepayType());
        // modifyCount is taken from the caller's object, because the replace is an insert and the
        // update trigger does not add to it.
        contentValues.put("modifyCount", loanEMI.getModifyCnt());

        // Returns the rowid of the written row, and throws on an SQL error instead of returning
        // -1.
        long inserted_id = database.replaceOrThrow("walnutLoanEMI", null, contentValues);

        Log.d(TAG , "Insert or replaced a Loan EMI " + inserted_id );

        // Re-reads by _id so the caller gets the stored row, including the _id assigned on a fresh
        // insert.
        cursor = database.query("walnutLoanEMI", allColumns, "_id = " + inserted_id, null, null, null, null);
        LoanEMI insertedLoanEMI = null;
        if (cursor != null) {
            cursor.moveToFirst();
            insertedLoanEMI = cursorToLoanEMI(cursor);
            cursor.close();
        }

        return insertedLoanEMI;
    }

    /**
     * Builds a LoanEMI from the cursor's current row. The caller must already have positioned the
     * cursor on a row; it is neither moved nor closed here.
     */
    private LoanEMI cursorToLoanEMI(Cursor cursor) {
        LoanEMI loanEMI = new LoanEMI();
        loanEMI.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        loanEMI.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        loanEMI.setDrawDownUUID(cursor.getString(cursor.getColumnIndexOrThrow("drawDownUUID")));
        loanEMI.setDueDate(cursor.getLong(cursor.getColumnIndexOrThrow("dueDate")));
        loanEMI.setPaymentDate(cursor.getLong(cursor.getColumnIndexOrThrow("paymentDate")));
        loanEMI.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
        loanEMI.setStmtUUID(cursor.getString(cursor.getColumnIndexOrThrow("stmtUUID")));
        loanEMI.setTxnUUID(cursor.getString(cursor.getColumnIndexOrThrow("txnUUID")));
        loanEMI.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        loanEMI.setRepayType(cursor.getInt(cursor.getColumnIndexOrThrow("repayType")));
        loanEMI.setModifyCnt(cursor.getInt(cursor.getColumnIndexOrThrow("modifyCount")));
        loanEMI.setPaymentMessage(cursor.getString(cursor.getColumnIndexOrThrow("paymentMessage")));
        loanEMI.setPaymentLink(cursor.getString(cursor.getColumnIndexOrThrow("paymentLink")));
        loanEMI.setPaymentMethodExpected(cursor.getString(cursor.getColumnIndexOrThrow("paymentMethodExpected")));

        return loanEMI;
    }

    public LoanEMI getLoanEmiByUUID( String emiUUID)
    {
        // Returns the first row with this UUID in whatever order SQLite yields it, or null when
        // none matches.
        Cursor cursor = database.query("walnutLoanEMI", allColumns, "UUID = ? ", new String[]{emiUUID}, null, null, null);
        LoanEMI loanEmi = null;
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                loanEmi = cursorToLoanEMI(cursor);
                cursor.moveToNext();
                break;
            }
            cursor.close();
        }
        if (cursor != null)
            cursor.close();

        return loanEmi;
    }

    public ArrayList<LoanEMI> getOnGoingLoanEmiByDrawDownUUID(String loanAccUUID, Date fromDate, Date toDate, boolean ascending)
    {
        ArrayList<LoanEMI> loanEmis = new ArrayList<>();

        // Rows with status 1 come back whatever their due date, and the optional date bounds only
        // narrow rows with status 0. The inner parentheses opened here are closed after the bounds
        // are appended.
        String selection = "drawDownUUID = ? AND (status = 1 OR ( status = 0";
        ArrayList<String> selectionArgs = new ArrayList<>();

        selectionArgs.add(loanAccUUID);

        // Placeholders and arguments are appended in the same order, which binding relies on.
        // Example: fromDate alone gives "drawDownUUID = ? AND (status = 1 OR ( status = 0 AND
        // dueDate>= ? ))" with arguments [loanAccUUID, fromDate millis]. Both dates null leave "(
        // status = 0 ))", so every status 0 row matches.
        if(fromDate != null) {
            selection = selection.concat(" AND dueDate>= ?");
            selectionArgs.add(String.valueOf(fromDate.getTime()));
        }
        if(toDate != null) {
            selection = selection.concat(" AND dueDate<= ?");
            selectionArgs.add(String.valueOf(toDate.getTime()));
        }
        selection = selection.concat(" ))");

        // Rows with equal dueDate come back in no fixed order.
        String orderby = "dueDate" + (ascending ? " ASC" : " DESC");
        Cursor cursor = database.query("walnutLoanEMI", allColumns, selection, selectionArgs.toArray(new String[0]), null, null, orderby);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LoanEMI loanEmi = cursorToLoanEMI(cursor);
                loanEmis.add(loanEmi);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        return loanEmis;

    }

    /**
     * Returns all EMIs of the draw-down, whatever their status, latest due date first, or an empty
     * list when there are none.
     */
    public ArrayList<LoanEMI> getLoanEmiByDrawDownUUID( String loanAccUUID)
    {
        ArrayList<LoanEMI> loanEmis = new ArrayList<>();

        Cursor cursor = database.query("walnutLoanEMI", allColumns, "drawDownUUID = ? ", new String[]{loanAccUUID}, null, null, "dueDate DESC");
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                LoanEMI loanEmi = cursorToLoanEMI(cursor);
                loanEmis.add(loanEmi);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();

        return loanEmis;
    }

    /**
     * Returns the earliest-due EMI of the draw-down regardless of status, or null if it has none.
     */
    public LoanEMI getFirstLoanEmiByDrawDownUUID( String loanAccUUID)
    {
        Cursor cursor = database.query("walnutLoanEMI", allColumns, "drawDownUUID = ? ", new String[]{loanAccUUID}, null, null, "dueDate ASC");
        LoanEMI loanEmi = null;
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                loanEmi = cursorToLoanEMI(cursor);
                cursor.moveToNext();
                break;
            }
        }
        if (cursor != null)
            cursor.close();

        return loanEmi;
    }
}
