/*
 * Keeps a mapping from a sender id to a display name and URL in the walnutSenderMap SQLite table.
 * One shared instance holds a writable database. addOrUpdateSender upserts a row keyed by senderId
 * and returns the row as stored, and getSenderMapForSenderId looks one up. Both go through
 * cursorToSenderMap, which reads columns by name from the allColumns projection.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.SenderMap;

public class SenderMapTable
{
    private static SenderMapTable sInstance;
    private static String TAG = SenderMapTable.class.getSimpleName();
    private SQLiteDatabase database = null;

    private String[] allColumns = { "_id", "senderId", "senderName", "senderUrl" };

    private SenderMapTable(DBHelper dbHelper)
    {
    }

    /**
     * The first call builds the instance and opens the writable database; later calls return that
     * instance, whatever DBHelper they pass.
     */
    public static SenderMapTable getInstance(DBHelper dbHelper)
    {
        if (sInstance == null)
        {
            sInstance = new SenderMapTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * All three data columns are not null, so saving a SenderMap with a null id, name or URL makes
     * replaceOrThrow throw SQLException.
     */
    private static String DATABASE_CREATE = "create table if not exists walnutSenderMap(_id integer primary key autoincrement, " +
            "senderId text not null, " +
            "senderName text not null, " +
            "senderUrl text not null);";

    public static void onCreate(SQLiteDatabase database)
    {
        Log.i(TAG, "Creating Table : " + DATABASE_CREATE);

        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    }

    /**
     * Deletes every mapping by dropping and recreating the table in one transaction; a failure in
     * either step rolls both back.
     */
    public void refreshTable(SQLiteDatabase database)
    {
        database.beginTransaction();
        try
        {
            String DROP_TABLE = "drop table if exists walnutSenderMap";
            database.execSQL(DROP_TABLE);
            onCreate(database);

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    public SenderMap addOrUpdateSender (SenderMap senderMap)
    {
        Cursor cursor = database.query("walnutSenderMap",
                allColumns, "senderId =? ", new String[] {senderMap.getSenderId()},
                        null, null, null);

        SenderMap foundMatch = null;
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if(!cursor.isAfterLast())
            {
                foundMatch = cursorToSenderMap(cursor);
                Log.d(TAG, "found an existing sender " + foundMatch.getSenderId());
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }


        ContentValues updatedValues = new ContentValues();
        // Carrying over the existing _id makes the replace overwrite that row and keep its id;
        // with no match SQLite assigns a new autoincrement id. senderId is not unique in the
        // schema, so when duplicates exist only the first row found is replaced.
        if (foundMatch != null)
        {
            updatedValues.put("_id", (long) foundMatch.get_id());
        }
        updatedValues.put("senderId", senderMap.getSenderId());
        updatedValues.put("senderName", senderMap.getSenderName());
        updatedValues.put("senderUrl", senderMap.getSenderUrl());

        long id = database.replaceOrThrow("walnutSenderMap", null, updatedValues);
        Log.d(TAG, "Insert or replace a sender " + id + " ID:" + senderMap.getSenderId() + " Name:" + senderMap.getSenderName());


        // Read the stored sender back from the DB
        cursor = database.query("walnutSenderMap",
                allColumns, "_id = " + id, null,
                null, null, null);

        SenderMap cursorResult = null;
        // Returns null if the row read back by id is not found.
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            cursorResult = cursorToSenderMap(cursor);
        }
        if(cursor != null)
        {
            cursor.close();
        }

        return cursorResult;
    }

    /**
     * Copies one cursor row into a new SenderMap; the cursor must already be positioned on a row.
     */
    private SenderMap cursorToSenderMap(Cursor cursor)
    {
        SenderMap sender = new SenderMap();

        sender.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        sender.setSenderId(cursor.getString(cursor.getColumnIndexOrThrow("senderId")));
        sender.setSenderName(cursor.getString(cursor.getColumnIndexOrThrow("senderName")));
        sender.setSenderUrl(cursor.getString(cursor.getColumnIndexOrThrow("senderUrl")));

        return sender;
    }

    /**
     * Returns the first row whose senderId matches, or null when none does.
     */
    public SenderMap getSenderMapForSenderId(String senderId)
    {
        SenderMap sender = null;

        Cursor cursor = database.query("walnutSenderMap", allColumns,
                "senderId =?", new String[] {senderId},
                null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if(!cursor.isAfterLast())
            {
                sender = cursorToSenderMap(cursor);
                Log.d(TAG, "found an existing sender map " + sender);
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }

        return sender;
    }
}
