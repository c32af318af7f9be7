/*
 * Records failed API calls in a SQLite table, with their error, request and response text,
 * transaction id and time, and tracks which rows still need handling through a modifyCnt counter.
 * Rows start with modifyCnt 1, and a trigger adds 1 after every update of a row.
 * getModifiedApiErrors hands out every row whose count is above 0, and markModifiedApiError brings
 * a row back to 0 once it is handled, provided it was not updated again in between. As with the
 * error map table, one shared instance holds the database taken on the first getInstance call.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.Components.ApiError;

import java.util.ArrayList;

public class UPIErrorTable {
    private static String TAG = "UPIErrorTable";


    private static UPIErrorTable sInstance;
    private static final String TableName = "walnutUPIError";
    private SQLiteDatabase database = null;

    /**
     * cursorToApiError reads these by name, so their order does not matter.
     */
    private String[] allColumns = { "_id",
                                    "apiName",
                                    "errorCode",
                                    "errorMsg",
                                    "requestResponse",
                                    "txnUUID",
                                    "modifyCnt",
                                    "addedOnTime"};

    private UPIErrorTable()
    {
        //constructor intentionally made private
    }

    /**
     * Only the first call opens the database; later calls reuse it and ignore their argument.
     */
    public static UPIErrorTable getInstance(DBHelper dbHelper)
    {
        if(sInstance == null)
        {
            sInstance = new UPIErrorTable();
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Drops the trigger along with the table so onCreate can recreate both, all in one transaction
     * on the given database.
     */
    public void refreshTable(SQLiteDatabase database)
    {
        database.beginTransaction();
        database.execSQL("drop table if exists "+TableName);
        database.execSQL("drop trigger if exists "+"UPIErrorTriggerModifiedFlag");
        onCreate(database);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public static void onCreate(SQLiteDatabase database)
    {
        String createTable =  "create table if not exists " + TableName
                + "(" + "_id" + " integer primary key autoincrement, "
                + "apiName" + " text, "
                + "errorCode" + " text, "
                + "errorMsg" + " text, "
                + "requestResponse" + " text, "
                + "txnUUID" + " text, "
                + "addedOnTime" + " integer, "
                + "modifyCnt"
                + " integer default 1"
                + ");";
        Log.i(TAG, "Creating Table : "+createTable);
        database.execSQL(createTable);

        // After each update of a row, adds 1 to that row's modifyCnt, so any change marks the row
        // as modified again. With recursive triggers off, the trigger's own Update does not fire
        // it a second time.
        String triggerTable = "create trigger if not exists "+ "UPIErrorTriggerModifiedFlag"+
                " After update on "+TableName+" for each row "+
                " Begin "+
                " Update "+TableName+" Set "+"modifyCnt"+" = "+"modifyCnt"+" + 1 "+
                " Where "+"_id"+" =  New."+"_id"+"; "+
                " End; ";

        database.execSQL(triggerTable);
        database.execSQL("PRAGMA recursive_triggers = false;");

    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    }

    /**
     * Inserts a new row and reads it back by id in the same transaction, so the result carries the
     * assigned _id and the default modifyCnt of 1. insertOrThrow throws SQLException when the
     * insert fails.
     */
    public ApiError addApiError(ApiError apiError)
    {
        ContentValues values = new ContentValues();
        values.put("apiName", apiError.getApiName());
        values.put("errorCode", apiError.getErrorCode());
        values.put("errorMsg", apiError.getErrorMsg());
        values.put("requestResponse", apiError.getRequestResponse());
        values.put("addedOnTime", apiError.getAddedOnTime());
        values.put("txnUUID", apiError.getTxnUUID());

        database.beginTransaction();
        long insertID = database.insertOrThrow(TableName, null, values);
        Cursor cursor = database.query(TableName,
                allColumns,
                "_id"+" = "+insertID,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        ApiError apiErrorRet = cursorToApiError(cursor);
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        return apiErrorRet;
    }

    private ApiError cursorToApiError(Cursor cursor)
    {
        ApiError apiError = new ApiError();
        apiError.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        apiError.setApiName(cursor.getString(cursor.getColumnIndexOrThrow("apiName")));
        apiError.setErrorCode(cursor.getString(cursor.getColumnIndexOrThrow("errorCode")));
        apiError.setErrorMsg(cursor.getString(cursor.getColumnIndexOrThrow("errorMsg")));
        apiError.setRequestResponse(cursor.getString(cursor.getColumnIndexOrThrow("requestResponse")));
        apiError.setTxnUUID(cursor.getString(cursor.getColumnIndexOrThrow("txnUUID")));
        apiError.setAddedOnTime(cursor.getLong(cursor.getColumnIndexOrThrow("addedOnTime")));
        apiError.setModifyCnt(cursor.getInt(cursor.getColumnIndexOrThrow("modifyCnt")));
        return apiError;
    }

    /**
     * Returns every row with modifyCnt above 0, in no set order, or an empty list when none match.
     */
    public ArrayList<ApiError> getModifiedApiErrors()
    {
        Cursor cursor = database.query(TableName,
                allColumns,
                "modifyCnt" + " > 0 ",
                null,
                null,
                null,
                null);
        ArrayList<ApiError> apiErrors = new ArrayList<>();
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                ApiError apiError = cursorToApiError(cursor);
                apiErrors.add(apiError);
                cursor.moveToNext();
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }

        return apiErrors;
    }

    /**
     * Returns the row with that id, or null when there is none.
     */
    public ApiError getApiErrorById(long apiErrorId)
    {
        ApiError apiError = null;
        Cursor cursor = database.query(TableName,
                allColumns,
                "_id" + " = "+apiErrorId,
                null,
                null,
                null,
                null);
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if(!cursor.isAfterLast())
            {
                apiError = cursorToApiError(cursor);
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return apiError;
    }

    /**
     * Subtracts modifyCnt + 1, using the count held in the argument; the extra 1 offsets the
     * trigger, which adds 1 back for this very update. For example, read with modifyCnt 3, the row
     * becomes 3 - 4 = -1 and the trigger lifts it to 0. If the row was updated after it was read,
     * say to 4, it ends at 1 and stays in getModifiedApiErrors. Returns the count read back
     * afterwards, or 0 when the row is gone.
     */
    public int markModifiedApiError(ApiError apiError)
    {
        database.beginTransaction();
        database.execSQL("Update "+TableName+" Set "+ "modifyCnt"+" = "+"modifyCnt"+" - "+(apiError.getModifyCnt()+1)+ " where "+"_id"+" = "+apiError.get_id());
        Log.d(TAG, "Reducing modify count by -"+(apiError.getModifyCnt()+1));
        database.setTransactionSuccessful();
        database.endTransaction();
        ApiError dbApiError = getApiErrorById(apiError.get_id());
        // Only logs; the row keeps its nonzero count, so getModifiedApiErrors returns it again.
        if(dbApiError != null && dbApiError.getModifyCnt() != 0)
        {
            //something wrong with trigger
            Log.e(TAG, "After modifying this Api Error's modify count = "+dbApiError.getModifyCnt());
        }
        return dbApiError != null ? dbApiError.getModifyCnt() : 0;
    }
}
