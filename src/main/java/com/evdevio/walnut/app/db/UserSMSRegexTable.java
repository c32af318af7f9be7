/*
 * Keeps per-sender SMS regex patterns, each with a probability, in the SQLite table
 * walnutUserSMSRegex. One shared instance holds the writable database taken from the first
 * DBHelper passed to getInstance. Rows are matched by sender, compared case-insensitively,
 * together with the exact regex. createOrUpdateUserSmsRegex upserts on that pair and reads the
 * stored row back, and getUserSmsRegexBySenderAndRegex looks a row up the same way.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.prioritysms.components.UserSmsRegex;

public class UserSMSRegexTable {
    private static UserSMSRegexTable sInstance = null;
    private static String TAG = UserSMSRegexTable.class.getSimpleName();
    private SQLiteDatabase database = null;
    private DBHelper dbHelper;
    private String[] allColumns = {"_id", "sender", "regex", "userProbability", "senderUUID", "UUID"};

    private UserSMSRegexTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Only the first call stores the helper and opens the database; the argument on any later call
     * is ignored.
     */
    public static UserSMSRegexTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new UserSMSRegexTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    public static void onCreate(SQLiteDatabase database) {
        String DATABASE_CREATE = "create table if not exists walnutUserSMSRegex(_id integer primary key autoincrement, sender text, regex text, userProbability real, senderUUID text, UUID text);";
        Log.i(TAG, "Creating Table : " + DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Drops and recreates the table in one transaction. The finally block ends the transaction
     * even if a statement throws, and in that case the drop is rolled back.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutUserSMSRegex");
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Looks up a row by lower-cased sender and exact regex. A match keeps its _id, UUID and
     * senderUUID, so the REPLACE overwrites it; otherwise the caller's UUIDs go into a new row.
     * Regex, sender (in its original case) and probability always come from the argument. Returns
     * the stored row read back by rowid. sender must not be null because toLowerCase is called on
     * it.
     */
    public UserSmsRegex createOrUpdateUserSmsRegex(UserSmsRegex userSmsRegex) {
        Log.d(TAG, "createOrUpdateUserSmsRegex " + userSmsRegex.toString());
        UserSmsRegex existingUserSMSRegex = null;
        UserSmsRegex savedUserSmsRegex = null;
        String whereClause = "(lower( sender) =?) AND regex =?";
        Cursor cursor = database.query("walnutUserSMSRegex", allColumns, whereClause,
                new String[]{userSmsRegex.sender.toLowerCase(), userSmsRegex.regex}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                existingUserSMSRegex = cursorToUserSmsRegex(cursor);
                Log.d(TAG, "found an existing regex " + existingUserSMSRegex.toString());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        ContentValues userSmsRegexValues = new ContentValues();
        if (existingUserSMSRegex != null) {
            userSmsRegexValues.put("_id", existingUserSMSRegex._id);
            userSmsRegexValues.put("UUID", existingUserSMSRegex.uuid);
            userSmsRegexValues.put("senderUUID", existingUserSMSRegex.senderUUID);
        } else {
            userSmsRegexValues.put("UUID", userSmsRegex.uuid);
            userSmsRegexValues.put("senderUUID", userSmsRegex.senderUUID);
        }
        userSmsRegexValues.put("regex", userSmsRegex.regex);
        userSmsRegexValues.put("sender", userSmsRegex.sender);
        userSmsRegexValues.put("userProbability", userSmsRegex.probability);
        // Throws SQLException on failure instead of returning -1, so the later lookup by id only
        // runs after a successful write.
        long id = database.replaceOrThrow("walnutUserSMSRegex", null, userSmsRegexValues);
        Log.d(TAG, "Insert or replaced a Regex " + id);
        Cursor cursor2 = database.query("walnutUserSMSRegex", allColumns, "_id = " + id, null, null, null, null);
        if (cursor2 != null) {
            cursor2.moveToFirst();
            savedUserSmsRegex = cursorToUserSmsRegex(cursor2);
            cursor2.close();
        }
        return savedUserSmsRegex;
    }

    private UserSmsRegex cursorToUserSmsRegex(Cursor cursor) {
        UserSmsRegex userSmsRegex = new UserSmsRegex();
        userSmsRegex._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        userSmsRegex.uuid = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
        userSmsRegex.regex = cursor.getString(cursor.getColumnIndexOrThrow("regex"));
        userSmsRegex.sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
        userSmsRegex.senderUUID = cursor.getString(cursor.getColumnIndexOrThrow("senderUUID"));
        // The userProbability column is mapped to the probability field.
        userSmsRegex.probability = cursor.getDouble(cursor.getColumnIndexOrThrow("userProbability"));
        return userSmsRegex;
    }

    /**
     * Returns the first row whose lower-cased sender and exact regex match, or null when there is
     * none; sender must not be null.
     */
    public UserSmsRegex getUserSmsRegexBySenderAndRegex(String sender, String regex) {
        UserSmsRegex userSmsRegex = null;
        Cursor cursor = database.query("walnutUserSMSRegex", allColumns, "(lower(sender) = ?) AND regex = ?",
                new String[]{sender.toLowerCase(), regex}, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                userSmsRegex = cursorToUserSmsRegex(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        return userSmsRegex;
    }
}
