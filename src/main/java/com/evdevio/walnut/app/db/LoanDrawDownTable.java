/*
 * Stores loan drawdown records in a SQLite table and converts rows to and from LoanDrawDown
 * objects. One shared instance holds a writable database opened on the first getInstance call. The
 * static onCreate and onUpgrade build and migrate the schema, plus a trigger that adds one to
 * modifyCount after each row update. createOrUpdateLoanDrawDown merges an incoming drawdown with
 * any stored row that has the same UUID, saves its EMIs through DBHelper and replaces the row
 * inside one transaction. The query methods filter rows by status codes, map each row with
 * cursorToLoanDrawDown and attach EMI lists fetched from DBHelper, and several of them drop
 * drawdowns that have no EMIs.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;

import java.util.ArrayList;
import java.util.Date;

/**
 * A singleton table helper: instance methods use the database field set in getInstance, while the
 * schema methods are static and take the database as a parameter.
 */
public class LoanDrawDownTable {

    /**
     * Tag passed to every log call in this class.
     */
    private static String TAG = "LoanDrawDownTable";

    /**
     * The trigger SQL in onCreate spells out this table name literally, so a rename must change
     * both places.
     */
    private static final String TABLE_LOANDRAWDOWN = "walnutLoanDrawDown";

    public static final String ID = "_id";
    public static final String UUID = "UUID";
    public static final String INITIATIONTIME = "initiationTime";
    public static final String COMPLETIONTIME = "completionTime";
    public static final String AMOUNT = "amount";
    public static final String TENURE = "tenure";
    public static final String NAME = "name";
    public static final String CATEGORY = "category";
    public static final String STATUS = "status";
    public static final String SUBSTATUS = "subStatus";
    public static final String STATUSMSG = "statusMsg";
    public static final String PREPAYMENT_NAME = "prePaymentName";
    public static final String PREPAYMENT_ACCNO = "prePaymentAccNo";
    public static final String PREPAYMENT_ACCTYPE = "prePaymentAccType";
    public static final String PREPAYMENT_BANK = "prePaymentBank";
    public static final String PREPAYMENT_IFSC = "prePaymentIFSC";
    public static final String UPDATETIME = "updateTime";
    public static final String FLAGS = "flags";
    public static final String TENURETYPE = "tenureType";
    /**
     * Private because callers only read it through LoanDrawDown; the column defaults to 1 and the
     * update trigger increments it.
     */
    private static final String MODIFYCOUNT = "modifyCount";

    // Database fields
    private SQLiteDatabase database = null;
    private DBHelper dbHelper;

    /**
     * Projection used by every full-row query; cursorToLoanDrawDown finds columns by name, so the
     * order here does not matter, but any column it reads must be listed here or
     * getColumnIndexOrThrow throws.
     */
    private String[] allColumns = {ID, UUID, INITIATIONTIME, COMPLETIONTIME, AMOUNT,
            TENURE, NAME, CATEGORY, STATUS, SUBSTATUS, STATUSMSG, PREPAYMENT_NAME, PREPAYMENT_ACCNO,
            PREPAYMENT_ACCTYPE, PREPAYMENT_BANK, PREPAYMENT_IFSC, UPDATETIME,
            FLAGS, TENURETYPE, MODIFYCOUNT};

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LoanDrawDownTable sInstance;

    private LoanDrawDownTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Only the first call uses its dbHelper argument and opens the database; later calls return
     * the same instance and ignore the argument passed in.
     */
    public static LoanDrawDownTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new LoanDrawDownTable(dbHelper);
            // Every instance query and update goes through this field, so it must be set before
            // the instance is returned.
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Both statements use "if not exists", so calling this on a database that already has the
     * table and trigger changes nothing; new rows get flags 0 and modifyCount 1 when those values
     * are not supplied.
     */
    public static void onCreate(SQLiteDatabase database) {
        String createQuery = "create table if not exists "
                + TABLE_LOANDRAWDOWN
                + "(" + ID + " integer primary key autoincrement, "
                + UUID + " text, "
                + INITIATIONTIME + " integer, "
                + COMPLETIONTIME + " integer, "
                + AMOUNT + " integer, "
                + TENURE + " integer, "
                + NAME + " text, "
                + CATEGORY + " text, "
                + STATUS + " integer, "
                + SUBSTATUS + " integer, "
                + STATUSMSG + " text, "
                + PREPAYMENT_NAME + " text, "
                + PREPAYMENT_ACCNO + " text, "
                + PREPAYMENT_ACCTYPE + " text, "
                + PREPAYMENT_BANK + " text, "
                + PREPAYMENT_IFSC + " text, "
                + UPDATETIME + " integer, "
                + FLAGS + " integer default " + Integer.toString(0) + ", "
                + TENURETYPE + " text, "
                + MODIFYCOUNT + " integer default " + Integer.toString(1)
                + ");";

        Log.i(TAG, "Creating Table : " + createQuery);
        database.execSQL(createQuery);
        // Bumps modifyCount whenever a row is updated
        database.execSQL("create trigger if not exists LoanDrawDownTriggerModifiedFlag After update on walnutLoanDrawDown for each row  Begin  Update walnutLoanDrawDown Set modifyCount = modifyCount + 1  Where _id =  New._id;  End; ");
    }

    /**
     * The cases fall through on purpose: each starting version runs its own ALTERs and then all
     * later ones until the break under case 87. For example, oldVersion 80 adds prePaymentAccType,
     * then flags and tenureType; oldVersion 73 runs all seven ALTERs. Versions below 73 or above
     * 87 change nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 73: case 74: case 75: case 76:
                Log.i(TAG," Adding column : " + PREPAYMENT_NAME + ", " + PREPAYMENT_ACCNO + ", " + PREPAYMENT_IFSC);
                String upgradeQuery = "ALTER TABLE " + TABLE_LOANDRAWDOWN
                        + " ADD COLUMN " + PREPAYMENT_NAME + " " + "text";
                database.execSQL(upgradeQuery);
                upgradeQuery = "ALTER TABLE " + TABLE_LOANDRAWDOWN
                        + " ADD COLUMN " + PREPAYMENT_ACCNO + " " + "text";
                database.execSQL(upgradeQuery);
                upgradeQuery = "ALTER TABLE " + TABLE_LOANDRAWDOWN
                        + " ADD COLUMN " + PREPAYMENT_IFSC + " " + "text";
                database.execSQL(upgradeQuery);
            // No break above, so databases from versions 73 to 76 also reach this step and get the
            // bank column.
            case 77:
                Log.i(TAG," Adding column : " + PREPAYMENT_BANK);
                upgradeQuery = "ALTER TABLE " + TABLE_LOANDRAWDOWN
                        + " ADD COLUMN " + PREPAYMENT_BANK + " " + "text";
                database.execSQL(upgradeQuery);
            // Versions 78 to 86 share one step because each of them lacks only the account type
            // column.
            case 78: case 79: case 80: case 81: case 82:
            case 83: case 84: case 85: case 86:
                Log.i(TAG," Adding column : " + PREPAYMENT_ACCTYPE);
                upgradeQuery = "ALTER TABLE " + TABLE_LOANDRAWDOWN
                        + " ADD COLUMN " + PREPAYMENT_ACCTYPE + " " + "text";
                database.execSQL(upgradeQuery);
            // Last step for every upgrade path; the break below stops the fall-through here.
            case 87:
                Log.i(TAG," Adding column : " + FLAGS + " " + TENURETYPE);
                upgradeQuery = "ALTER TABLE " + TABLE_LOANDRAWDOWN
                        + " ADD COLUMN " + FLAGS + " " + "integer default " + Integer.toString(0);
                database.execSQL(upgradeQuery);
                upgradeQuery = "ALTER TABLE " + TABLE_LOANDRAWDOWN
                        + " ADD COLUMN " + TENURETYPE + " " + "text";
                database.execSQL(upgradeQuery);
                break;
            default:
                break;
        }
    }

    /**
     * Erases every stored drawdown and rebuilds an empty table and trigger; because the work runs
     * in a transaction, a failure part way through leaves the old table in place. It acts on the
     * database passed in, not on the instance field.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists " + TABLE_LOANDRAWDOWN);
            database.execSQL("drop trigger if exists LoanDrawDownTriggerModifiedFlag");
            // create new ones
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Upsert keyed by UUID. A stored row keeps its _id and UUID, and its tenure and name fill in
     * when the incoming values are zero or empty. All other columns come from the incoming object.
     * EMIs are saved first, the row is replaced, and the stored row is read back and returned. An
     * exception before setTransactionSuccessful makes endTransaction roll back the work done in
     * this transaction.
     */
    public LoanDrawDown createOrUpdateLoanDrawDown(LoanDrawDown loanDrawDown) {
        LoanDrawDown returnLoanDrawDown = null;
        database.beginTransaction();
        try {
            LoanDrawDown dbLoanDrawDown = null;
            // If several rows share the UUID, only the first one returned is used for merging.
            Cursor cursor = database.query(TABLE_LOANDRAWDOWN, allColumns,
                    UUID + " =? ", new String[]{loanDrawDown.getUUID()}
                    , null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    dbLoanDrawDown = cursorToLoanDrawDown(cursor);
                    Log.d(TAG, "found an existing loan DrawDown " + dbLoanDrawDown);
                }
            }

            if(cursor != null) {
                cursor.close();
            }

            // This local helper, taken from the application object, hides the dbHelper field for
            // the rest of the method.
            DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
            ContentValues values = new ContentValues();
            // Putting the stored _id makes the replace below overwrite that row instead of adding
            // a new one. Tenure example: stored 12 and incoming 0 keeps 12, while incoming 6
            // writes 6.
            if (dbLoanDrawDown != null) {
                values.put(ID, dbLoanDrawDown.get_id());
                values.put(UUID, dbLoanDrawDown.getUUID());
                if(loanDrawDown.getTenure() == 0 && dbLoanDrawDown.getTenure() != 0) {
                    values.put(TENURE, dbLoanDrawDown.getTenure());
                } else {
                    values.put(TENURE, loanDrawDown.getTenure());
                }
            } else {
                values.put(UUID, loanDrawDown.getUUID());
                values.put(TENURE, loanDrawDown.getTenure());
            }
            values.put(INITIATIONTIME, loanDrawDown.getInitiationTime());
            values.put(COMPLETIONTIME, loanDrawDown.getCompletionTime());
            values.put(AMOUNT, loanDrawDown.getAmount());

            // An incoming non-empty name wins, otherwise the stored name is kept. If both are
            // empty, NAME is not put, and because replace writes a fresh row the column ends up
            // null.
            if (!TextUtils.isEmpty(loanDrawDown.getName())) {
                values.put(NAME, loanDrawDown.getName());
            } else if (dbLoanDrawDown != null && !TextUtils.isEmpty(dbLoanDrawDown.getName())) {
                values.put(NAME, dbLoanDrawDown.getName());
            }

            values.put(CATEGORY, loanDrawDown.getCategory());
            values.put(STATUS, loanDrawDown.getStatus());
            values.put(SUBSTATUS, loanDrawDown.getSubStatus());
            values.put(STATUSMSG, loanDrawDown.getStatusMsg());
            values.put(PREPAYMENT_NAME, loanDrawDown.getPrePaymentName());
            values.put(PREPAYMENT_ACCNO, loanDrawDown.getPrePaymentAccNo());
            values.put(PREPAYMENT_ACCTYPE, loanDrawDown.getPrePaymentAccType());
            values.put(PREPAYMENT_BANK, loanDrawDown.getPrePaymentBank());
            values.put(PREPAYMENT_IFSC, loanDrawDown.getPrePaymentIFSC());
            values.put(UPDATETIME, loanDrawDown.getUpdateTime());
            values.put(FLAGS, loanDrawDown.getFlags());
            values.put(TENURETYPE, loanDrawDown.getTenureType());
            // The count comes from the incoming object. SQLite REPLACE deletes and inserts instead
            // of updating, so the after-update trigger does not bump this value here.
            values.put(MODIFYCOUNT, loanDrawDown.getModifyCnt());

            // EMIs are written before the drawdown row; a null or empty list skips this step and
            // leaves existing EMIs as they are.
            if (loanDrawDown.getLoanEmiList() != null && loanDrawDown.getLoanEmiList().size() > 0) {
                ArrayList<LoanEMI> loanEMIS = loanDrawDown.getLoanEmiList();
                //Create or update each LoanEMI of this DrawDown
                for (LoanEMI loanEMI : loanEMIS) {
                    dbHelper.createOrUpdateLoanEMI(loanEMI);
                }
            }

            // replaceOrThrow throws on failure instead of returning -1, so insertId is the new
            // row's rowid, which equals _id because _id is an integer primary key.
            long insertId = database.replaceOrThrow(TABLE_LOANDRAWDOWN, null, values);
            Log.d(TAG, "Insert or replaced a DrawDown " + insertId);
            // The row is read back so the caller gets stored values, including _id and any column
            // defaults.
            cursor = database.query(TABLE_LOANDRAWDOWN, allColumns,
                    ID + " = " + insertId, null,
                    null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                returnLoanDrawDown = cursorToLoanDrawDown(cursor);
                cursor.close();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return returnLoanDrawDown;
    }

    /**
     * Reads the row the cursor is on, so the caller must position it first. Android's getInt and
     * getLong return 0 for SQL NULL, so missing numeric columns come back as 0, while text columns
     * come back as null.
     */
    private LoanDrawDown cursorToLoanDrawDown(Cursor cursor) {
        LoanDrawDown loanDrawDown = new LoanDrawDown();

        loanDrawDown.set_id(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
        loanDrawDown.setUUID(cursor.getString(cursor.getColumnIndexOrThrow(UUID)));
        loanDrawDown.setInitiationTime(cursor.getLong(cursor.getColumnIndexOrThrow(INITIATIONTIME)));
        loanDrawDown.setCompletionTime(cursor.getLong(cursor.getColumnIndexOrThrow(COMPLETIONTIME)));
        loanDrawDown.setAmount(cursor.getLong(cursor.getColumnIndexOrThrow(AMOUNT)));
        loanDrawDown.setTenure(cursor.getLong(cursor.getColumnIndexOrThrow(TENURE)));
        loanDrawDown.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME)));
        loanDrawDown.setCategory(cursor.getString(cursor.getColumnIndexOrThrow(CATEGORY)));
        loanDrawDown.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(STATUS)));
        loanDrawDown.setSubStatus(cursor.getInt(cursor.getColumnIndexOrThrow(SUBSTATUS)));
        loanDrawDown.setStatusMsg(cursor.getString(cursor.getColumnIndexOrThrow(STATUSMSG)));
        loanDrawDown.setPrePaymentName(cursor.getString(cursor.getColumnIndexOrThrow(PREPAYMENT_NAME)));
        loanDrawDown.setPrePaymentAccNo(cursor.getString(cursor.getColumnIndexOrThrow(PREPAYMENT_ACCNO)));
        loanDrawDown.setPrePaymentAccType(cursor.getString(cursor.getColumnIndexOrThrow(PREPAYMENT_ACCTYPE)));
        loanDrawDown.setPrePaymentBank(cursor.getString(cursor.getColumnIndexOrThrow(PREPAYMENT_BANK)));
        loanDrawDown.setPrePaymentIFSC(cursor.getString(cursor.getColumnIndexOrThrow(PREPAYMENT_IFSC)));
        loanDrawDown.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow(UPDATETIME)));
        loanDrawDown.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow(FLAGS)));
        loanDrawDown.setTenureType(cursor.getString(cursor.getColumnIndexOrThrow(TENURETYPE)));
        loanDrawDown.setModifyCnt(cursor.getInt(cursor.getColumnIndexOrThrow(MODIFYCOUNT)));
        return loanDrawDown;
    }

    /**
     * Returns the first row with this UUID, with its complete EMI list attached, or null when no
     * row matches.
     */
    public LoanDrawDown getDrawDownByUUID(String uuid) {
        LoanDrawDown loanDrawDown = null;
        Cursor cursor = database.query(TABLE_LOANDRAWDOWN, allColumns,
                UUID + " = ? ", new String[] {uuid},
                null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                loanDrawDown = cursorToLoanDrawDown(cursor);
                loanDrawDown.setLoanEmiList(dbHelper.getLoanEmiByDrawDownUUID(loanDrawDown.getUUID()));
                cursor.moveToNext();
            }
            cursor.close();
        }

        if(cursor != null) {
            cursor.close();
        }
        return loanDrawDown;
    }

    /**
     * Selects statuses 2, 3, 4 and 6 and asks DBHelper for EMIs with no start date, endDate as the
     * end and includeAll false. A drawdown is kept when that list is non-empty, or when its status
     * is 2 even with no EMIs. For example, a status 4 drawdown with no EMIs before endDate is left
     * out.
     */
    public ArrayList<LoanDrawDown> getOnGoingDrawDown(Date endDate) {
        ArrayList<LoanDrawDown> loanDrawDowns = new ArrayList<LoanDrawDown>();
        Cursor cursor = database.query(TABLE_LOANDRAWDOWN, allColumns,
                STATUS + " = 2" +
                        " OR " + STATUS + " = 3" +
                        " OR " + STATUS + " = 4" +
                        " OR " + STATUS + " = 6", null,
                null, null, null);

        LoanDrawDown loanDrawDown;
        ArrayList<LoanEMI> loanEMIS;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                loanDrawDown = cursorToLoanDrawDown(cursor);
                loanEMIS = dbHelper.getOnGoingLoanEmiByDrawDownUUID(loanDrawDown.getUUID(),
                        null, endDate, false);
                // The result of the EMI lookup is used without a null check, so the lookup must
                // return a list, possibly empty.
                if(!loanEMIS.isEmpty()) {
                    loanDrawDown.setLoanEmiList(loanEMIS);
                    loanDrawDowns.add(loanDrawDown);
                } else if(loanDrawDown.getStatus() == 2){
                    //Status 2 drawdowns are added even without ongoing EMIs
                    loanDrawDowns.add(loanDrawDown);
                }
                cursor.moveToNext();
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        return loanDrawDowns;
    }

    /**
     * Only status 3 rows are read, and each drawdown is returned only if the EMI lookup for
     * fromDate to toDate (with includeAll passed through) finds at least one EMI, which is then
     * attached.
     */
    public ArrayList<LoanDrawDown> getSuccessfulDrawDown(Date fromDate, Date toDate, boolean includeAll) {
        ArrayList<LoanDrawDown> loanDrawDowns = new ArrayList<LoanDrawDown>();
        Cursor cursor = database.query(TABLE_LOANDRAWDOWN, allColumns,
                STATUS + " = 3"
                  , null,
                null, null, null);

        LoanDrawDown loanDrawDown;
        ArrayList<LoanEMI> loanEMIS;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                loanDrawDown = cursorToLoanDrawDown(cursor);
                loanEMIS = dbHelper.getOnGoingLoanEmiByDrawDownUUID(loanDrawDown.getUUID(), fromDate, toDate, includeAll);
                if(!loanEMIS.isEmpty()) {
                    loanDrawDown.setLoanEmiList(loanEMIS);
                    loanDrawDowns.add(loanDrawDown);
                }
                cursor.moveToNext();
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        return loanDrawDowns;
    }

    /**
     * Reads every row with no status filter, but a drawdown with no EMIs at all is left out of the
     * result.
     */
    public ArrayList<LoanDrawDown> getAllDrawDowns() {
        ArrayList<LoanDrawDown> loanDrawDowns = new ArrayList<LoanDrawDown>();
        Cursor cursor = database.query(TABLE_LOANDRAWDOWN, allColumns,
                null, null,
                null, null, null);

        LoanDrawDown loanDrawDown;
        ArrayList<LoanEMI> loanEMIS;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                loanDrawDown = cursorToLoanDrawDown(cursor);
                loanEMIS = dbHelper.getLoanEmiByDrawDownUUID(loanDrawDown.getUUID());
                if(!loanEMIS.isEmpty()) {
                    loanDrawDown.setLoanEmiList(loanEMIS);
                    loanDrawDowns.add(loanDrawDown);
                }
                cursor.moveToNext();
            }
        }

        if(cursor != null) {
            cursor.close();
        }
        return loanDrawDowns;
    }

    /**
     * Uses the same status set as getOnGoingDrawDown but applies no EMI check, so it can return
     * UUIDs that getOnGoingDrawDown would drop.
     */
    public ArrayList<String> getOnGoingDrawDownUUIDs() {
        ArrayList<String> uuids = new ArrayList<String>();
        Cursor cursor = database.query(TABLE_LOANDRAWDOWN, new String[]{UUID},
                STATUS + " = 2" +
                        " OR " + STATUS + " = 3" +
                        " OR " + STATUS + " = 4" +
                        " OR " + STATUS + " = 6", null,
                null, null, null);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Only the UUID column was requested, so it is looked up by name instead of
                // through cursorToLoanDrawDown.
                uuids.add(cursor.getString(cursor.getColumnIndexOrThrow(UUID)));
                cursor.moveToNext();
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        return uuids;
    }

    /**
     * Changes only the name of rows matching the UUID; the trigger then adds one to modifyCount
     * for each row changed, and updateId holds the number of rows affected.
     */
    public void updateDrawDownName(LoanDrawDown loanDrawDown) {
        ContentValues values = new ContentValues();
        values.put(NAME, loanDrawDown.getName());

        long updateId = database.update(TABLE_LOANDRAWDOWN,
                values, UUID + " = ? ", new String[]{loanDrawDown.getUUID()});
        Log.d(TAG, "Updating Name LoanDrawDown " + loanDrawDown + " updateId " + updateId);
    }

    /**
     * Changes only the status of rows matching the UUID; as with the name update, the trigger
     * increments modifyCount and updateId is the affected row count.
     */
    public void updateDrawDownStatus(LoanDrawDown loanDrawDown) {
        ContentValues values = new ContentValues();
        values.put(STATUS, loanDrawDown.getStatus());

        long updateId = database.update(TABLE_LOANDRAWDOWN,
                values, UUID + " = ? ", new String[]{loanDrawDown.getUUID()});
        Log.d(TAG, "Updating Status LoanDrawDown " + loanDrawDown + " updateId " + updateId);
    }

    /**
     * A null UUID is ignored. Only drawdown rows are removed here, and EMI rows are not touched.
     */
    public void deleteLoanDrawDown(String loanDrawDownUUID) {
        if(loanDrawDownUUID != null) {
            int count = database.delete(TABLE_LOANDRAWDOWN, UUID + " = ? ", new String[]{loanDrawDownUUID});
            Log.i(TAG, "delete Loan DrawDown " + loanDrawDownUUID + " count : " + count);
        }
    }

    /**
     * Unlike the ongoing queries, this status set includes 5 but not 6, and it attaches the full
     * EMI list with no date filter. Status 2 drawdowns stay in the result even with no EMIs, while
     * the other statuses need at least one EMI.
     */
    public ArrayList<LoanDrawDown> getAllSuccessfulDrawDown() {
        ArrayList<LoanDrawDown> loanDrawDowns = new ArrayList<LoanDrawDown>();
        Cursor cursor = database.query(TABLE_LOANDRAWDOWN, allColumns,
                STATUS + " = 2"
                        + " OR " + STATUS + " = 3"
                        + " OR " + STATUS + " = 4"
                        + " OR " + STATUS + " = 5"
                , null,
                null, null, null);

        LoanDrawDown loanDrawDown;
        ArrayList<LoanEMI> loanEMIS;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                loanDrawDown = cursorToLoanDrawDown(cursor);
                loanEMIS = dbHelper.getLoanEmiByDrawDownUUID(loanDrawDown.getUUID());
                if(!loanEMIS.isEmpty()) {
                    loanDrawDown.setLoanEmiList(loanEMIS);
                    loanDrawDowns.add(loanDrawDown);
                } else if(loanDrawDown.getStatus() == 2) {
                    //Status 2 drawdowns are added even with an empty EMI list
                    loanDrawDowns.add(loanDrawDown);
                }
                cursor.moveToNext();
            }
        }

        if(cursor != null) {
            cursor.close();
        }
        return loanDrawDowns;
    }
}
