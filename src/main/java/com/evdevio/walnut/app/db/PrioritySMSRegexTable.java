/*
 * Stores text-replacement regex rules in the walnutPrioritySMSRegex SQLite table, each with a UUID
 * and an integer type. A single shared instance from getInstance holds the writable database used
 * by the upsert and the by-type query. createOrUpdatePrioritySmsRegex looks a rule up by UUID,
 * writes it with INSERT OR REPLACE, then reads the stored row back. getAllPrioritySmsRegexesByType
 * returns one type's rules sorted by wordOrder. onCreate and refreshTable act on whatever database
 * they are handed, so the helper can call them while building or rebuilding the schema.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.prioritysms.components.PrioritySmsRegex;

import java.util.ArrayList;

public class PrioritySMSRegexTable
{
    private static PrioritySMSRegexTable sInstance;
    private static String TAG = PrioritySMSRegexTable.class.getSimpleName();
    private DBHelper dbHelper;

    private SQLiteDatabase database = null;
    /**
     * Projection for every query here; cursorToPrioritySmsRegex looks columns up by name, so each
     * column it reads must appear in this list.
     */
    private String[] allColumns = {"_id", "UUID", "regex", "replaceWith", "wordOrder", "type"};

    private PrioritySMSRegexTable(DBHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    /**
     * Creates the instance and opens the writable database on the first call only; the DBHelper
     * passed on later calls is ignored.
     */
    public static PrioritySMSRegexTable getInstance(DBHelper dbHelper)
    {
        if (sInstance == null)
        {
            sInstance = new PrioritySMSRegexTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Because of if not exists, running onCreate on a database that already has the table changes
     * nothing.
     */
    private static String DATABASE_CREATE = "create table if not exists walnutPrioritySMSRegex(_id integer primary key autoincrement, " +
            "UUID text, " +
            "regex text, " +
            "replaceWith text, " +
            "wordOrder integer, " +
            "type integer );";

    public static void onCreate(SQLiteDatabase database)
    {
        Log.i(TAG, "Creating Table : " + DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }

    /**
     * Drops and recreates the table, deleting every row. If either statement throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back, so the old table and its
     * rows remain.
     */
    public void refreshTable(SQLiteDatabase database)
    {
        database.beginTransaction();

        try
        {
            String DROP_TABLE = "drop table if exists walnutPrioritySMSRegex";
            database.execSQL(DROP_TABLE);
            onCreate(database);

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    public PrioritySmsRegex createOrUpdatePrioritySmsRegex (PrioritySmsRegex regex)
    {
        Cursor cursor = database.query("walnutPrioritySMSRegex",
                allColumns, "UUID =? ", new String[] {regex.uuid},
                        null, null, null);

        PrioritySmsRegex foundMatch = null;
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if(!cursor.isAfterLast())
            {
                foundMatch = cursorToPrioritySmsRegex(cursor);
                Log.d(TAG, "found an existing regex " + foundMatch);
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }


        ContentValues updatedValues = new ContentValues();
        // Reusing the found row's _id makes the replace below hit the primary key and overwrite
        // that row in place; without it SQLite inserts a new row with a fresh autoincrement id.
        // UUID has no unique constraint, so when several rows share it only the first one returned
        // is replaced.
        if (foundMatch != null)
        {
            updatedValues.put("_id", foundMatch._id);
            updatedValues.put("UUID", foundMatch.uuid);
        } else
        {
            updatedValues.put("UUID", regex.uuid);
        }
        updatedValues.put("regex", regex.regex);
        updatedValues.put("replaceWith", regex.replaceWith);
        updatedValues.put("wordOrder", regex.order);
        updatedValues.put("type", regex.type);

        // replaceOrThrow throws SQLException on failure instead of returning -1, so id is the row
        // id of the inserted or replaced row.
        long id = database.replaceOrThrow("walnutPrioritySMSRegex", null, updatedValues);
        Log.d(TAG, "Insert or replaced a Regex " + id);


        // Read the stored regex back from the DB
        cursor = database.query("walnutPrioritySMSRegex",
                allColumns, "_id = " + id, null,
                null, null, null);

        PrioritySmsRegex cursorResult = null;
        if(cursor != null)
        {
            cursor.moveToFirst();
            cursorResult = cursorToPrioritySmsRegex(cursor);
            cursor.close();
        }

        return cursorResult;
    }

    private PrioritySmsRegex cursorToPrioritySmsRegex(Cursor cursor)
    {
        PrioritySmsRegex prioritySmsRegex = new PrioritySmsRegex();

        // Values are read by column name, so the projection's order does not matter; a column
        // absent from the cursor makes getColumnIndexOrThrow throw IllegalArgumentException.
        prioritySmsRegex._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        prioritySmsRegex.uuid = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
        prioritySmsRegex.regex = cursor.getString(cursor.getColumnIndexOrThrow("regex"));
        prioritySmsRegex.replaceWith = cursor.getString(cursor.getColumnIndexOrThrow("replaceWith"));
        prioritySmsRegex.order = cursor.getInt(cursor.getColumnIndexOrThrow("wordOrder"));
        prioritySmsRegex.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

        return prioritySmsRegex;
    }

    public ArrayList<PrioritySmsRegex> getAllPrioritySmsRegexesByType(int type)
    {
        ArrayList<PrioritySmsRegex> prioritySMSRegexList = new ArrayList<>();

        // Rows come back in ascending wordOrder, with no defined order among rows sharing a
        // wordOrder. When no row has this type the result is an empty list, not null.
        Cursor cursor = database.query("walnutPrioritySMSRegex",
                allColumns, "type = " + type, null,
                null, null, "wordOrder ASC");

        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                PrioritySmsRegex prioritySmsRegex = cursorToPrioritySmsRegex(cursor);
                prioritySMSRegexList.add(prioritySmsRegex);
                cursor.moveToNext();
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }

        return prioritySMSRegexList;
    }
}
