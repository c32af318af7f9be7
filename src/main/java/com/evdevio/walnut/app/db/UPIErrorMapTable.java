/*
 * Keeps a SQLite lookup table that maps an api name and error code pair to a user message, a
 * priority and flags. One shared instance holds the writable database taken from the DBHelper on
 * the first getInstance call, so that call must come before any instance method. onCreate and
 * refreshTable build the schema. addOrUpdateError keeps one row per pair by reusing the id of any
 * row already stored for it. getErrorCodeEntry resolves a pair through a chain of fallback rows
 * and ends in a built-in default when none match.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.Components.ErrorMapEntry;

public class UPIErrorMapTable {

    private static String TAG = "UPIErrorMapTable";


    private static UPIErrorMapTable sInstance;
    private static final String TableName = "walnutUPIErrorMap";
    private SQLiteDatabase database = null;

    /**
     * cursorToErrorCode looks these columns up by name, so their order here does not matter.
     */
    private String[] allColumns = { "_id",
                                    "apiName",
                                    "errorCode",
                                    "priority",
                                    "flags",
                                    "userMsg" };


    private UPIErrorMapTable()
    {
        //constructor intentionally made private
    }

    /**
     * Only the first call creates the instance and opens the database; later calls return that
     * same instance and ignore their argument.
     */
    public static UPIErrorMapTable getInstance(DBHelper dbHelper)
    {
        if(sInstance == null)
        {
            sInstance = new UPIErrorMapTable();
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Drops and recreates the table in one transaction on the given database, not the stored one,
     * so all stored mappings are lost.
     */
    public void refreshTable(SQLiteDatabase database)
    {
        database.beginTransaction();
        database.execSQL("drop table if exists "+TableName);
        onCreate(database);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * The if not exists clause makes repeated calls harmless. Nothing in the schema makes the
     * apiName and errorCode pair unique; only addOrUpdateError keeps one row per pair.
     */
    public static void onCreate(SQLiteDatabase database)
    {
        String createTable =  "create table if not exists " + TableName
                + "(" + "_id" + " integer primary key autoincrement, "
                + "apiName" + " text, "
                + "errorCode" + " text, "
                + "priority" + " integer, "
                + "flags" + " integer"
                + " default 0,"
                + "userMsg" + " text "
                + ");";
        Log.i(TAG, "Creating Table : "+createTable);
        database.execSQL(createTable);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }

    /**
     * Upserts the mapping for the entry's api name and error code and returns the row as stored,
     * with its _id. The lookup runs before the transaction opens, and the written row is read back
     * by its id before the commit.
     */
    public ErrorMapEntry.ErrorCodeEntry addOrUpdateError(ErrorMapEntry.ErrorCodeEntry errorCodeEntry)
    {
        //Check if already existing two unique columns
        Cursor cursor = database.query(TableName,
                allColumns,
                "apiName" + " =? AND " +
                        "errorCode" + " =? ",
                new String[] { errorCodeEntry.getApiName(), errorCodeEntry.getErrorCode() },
                null,
                null,
                null);
        ErrorMapEntry.ErrorCodeEntry errorCodeRet = null;

        if(cursor != null )
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                errorCodeRet = cursorToErrorCode(cursor);
                Log.d(TAG, "Found existing Error Code "+errorCodeRet);
                cursor.close();
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        // Putting the existing _id makes the replace below overwrite that row instead of adding a
        // second one for the pair; with no match the column is left out and SQLite assigns a new
        // id.
        if(errorCodeRet != null)
        {
            values.put("_id", errorCodeRet.get_id());
            values.put("apiName", errorCodeRet.getApiName());
            values.put("errorCode", errorCodeRet.getErrorCode());
        }
        else
        {
            values.put("apiName", errorCodeEntry.getApiName());
            values.put("errorCode", errorCodeEntry.getErrorCode());
        }

        // These three always come from the argument, so an update overwrites the stored priority,
        // flags and message.
        values.put("flags", errorCodeEntry.getFlags());
        values.put("priority", errorCodeEntry.getPriority());
        values.put("userMsg", errorCodeEntry.getErrorMsg());

        database.beginTransaction();
        // replaceOrThrow deletes any row whose _id conflicts, inserts the values and returns the
        // new row id; it throws SQLException on failure.
        long insertID = database.replaceOrThrow(TableName, null, values);
        cursor = database.query(TableName,
                allColumns,
                "_id"+" = "+insertID,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        errorCodeRet = cursorToErrorCode(cursor);
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        return errorCodeRet;
    }

    /**
     * Removes every row matching the pair, not just one, and returns how many went, 0 when nothing
     * matched.
     */
    public int deleteErrorCodeEntry(ErrorMapEntry.ErrorCodeEntry errorCodeEntry)
    {
        Log.d(TAG, "Deleting ErrorCodeMap row "+errorCodeEntry);
        int deleteCnt = database.delete(TableName,
                "apiName" + " =? AND " +
                        "errorCode" + " =? ",
                new String[] { errorCodeEntry.getApiName(), errorCodeEntry.getErrorCode() });
        return deleteCnt;
    }

    /**
     * The cursor must already sit on a row; a missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    private ErrorMapEntry.ErrorCodeEntry cursorToErrorCode(Cursor cursor)
    {
        ErrorMapEntry.ErrorCodeEntry errorCode = new ErrorMapEntry.ErrorCodeEntry();
        errorCode.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        errorCode.setApiName(cursor.getString(cursor.getColumnIndexOrThrow("apiName")));
        errorCode.setErrorCode(cursor.getString(cursor.getColumnIndexOrThrow("errorCode")));
        errorCode.setPriority(cursor.getLong(cursor.getColumnIndexOrThrow("priority")));
        errorCode.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        errorCode.setErrorMsg(cursor.getString(cursor.getColumnIndexOrThrow("userMsg")));
        return errorCode;
    }

    /**
     * Returns the first match from a chain of lookups, each run only while the earlier ones found
     * nothing: with onBoarding set, the onboarding- prefixed api name with the given code, then
     * that prefixed name with code W999; then the plain api name with the code, the plain name
     * with W999, and last the walnut api name with the code. For example apiName X, code E1,
     * onBoarding false tries (X, E1), (X, W999), then (walnut, E1). A null apiName skips every
     * step but the walnut one.
     */
    public  ErrorMapEntry.ErrorCodeEntry getErrorCodeEntry(String apiName, String errorCode, boolean onBoarding)
    {
        ErrorMapEntry.ErrorCodeEntry errorCodeRet = null;
        Cursor cursor = null;
        if(onBoarding && apiName != null && errorCode != null) {
            cursor = database.query(TableName,
                    allColumns,
                    "apiName" + " =? AND " +
                            "errorCode" + " =? ",
                    new String[]{"onboarding-" + apiName, errorCode},
                    null,
                    null,
                    null);
        }
        // Needs only the api name, so it also runs when errorCode is null.
        if(onBoarding && apiName != null && (cursor == null || cursor.getCount() == 0)) {
            cursor = database.query(TableName,
                    allColumns,
                    "apiName" + " =? AND " +
                            "errorCode" + " =? ",
                    new String[]{"onboarding-" + apiName, "W999"},
                    null,
                    null,
                    null);
        }
        if((cursor == null || cursor.getCount() == 0) && apiName != null && errorCode != null) {
            cursor = database.query(TableName,
                    allColumns,
                    "apiName" + " =? AND " +
                            "errorCode" + " =? ",
                    new String[]{apiName, errorCode},
                    null,
                    null,
                    null);
        }

        if((cursor == null || cursor.getCount() == 0) && apiName != null) {
            cursor = database.query(TableName,
                    allColumns,
                    "apiName" + " =? AND " +
                            "errorCode" + " =? ",
                    new String[]{apiName, "W999"},
                    null,
                    null,
                    null);
        }

        if((cursor == null || cursor.getCount() == 0) && errorCode != null) {
            cursor = database.query(TableName,
                    allColumns,
                    "apiName" + " =? AND " +
                            "errorCode" + " =? ",
                    new String[]{"walnut", errorCode},
                    null,
                    null,
                    null);
        }
        if(cursor != null )
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                errorCodeRet = cursorToErrorCode(cursor);
                Log.d(TAG, "Found existing Error Code "+errorCodeRet);
                cursor.close();
            }
        }
        // When no row matched, or both arguments were null so no query ran, a default entry is
        // built with no _id; it is not written to the table.
        if(errorCodeRet == null)
        {
            errorCodeRet = new ErrorMapEntry.ErrorCodeEntry();
            errorCodeRet.setApiName(apiName);
            errorCodeRet.setErrorCode(errorCode);
            errorCodeRet.setErrorMsg("Something went wrong");
            errorCodeRet.setPriority(2L); //make it 2 for default/unknown mappings
        }

        if(cursor != null) {
            cursor.close();
        }
        return errorCodeRet;
    }
}
