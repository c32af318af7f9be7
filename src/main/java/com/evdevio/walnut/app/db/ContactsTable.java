/*
 * Stores recently used contacts in the SQLite table walnutRecentContacts: one row per phone number
 * with a name, an optional instrument UUID and the time of last use. A single shared instance
 * holds the writable database taken from DBHelper on first use. The static onCreate and onUpgrade
 * take the database as a parameter, so they can run while the schema is being built.
 * addOrUpdateRecentContact finds a row by phone number and rewrites it, and getAllRecentContacts
 * returns rows newest first.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Log;

import java.util.ArrayList;

public class ContactsTable {
    private static String TAG = ContactsTable.class.getSimpleName();

    private static ContactsTable sInstance = null;
    private SQLiteDatabase database = null;

    /**
     * Projection used by every query in the class; cursorToContactInfo looks columns up by name,
     * so their order does not matter, and lastUsedTime is fetched only for ordering and never
     * copied into ContactInfo.
     */
    private String[] allColumns = { "_id",
            "phoneNumber", "name", "instrumentUUID", "lastUsedTime" };


    private ContactsTable(DBHelper dbHelper) {

    }

    /**
     * The database is taken from the first DBHelper passed in; later calls return the same
     * instance and ignore their argument.
     */
    public static ContactsTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new ContactsTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }

        return sInstance;
    }

    public static void onCreate(SQLiteDatabase db) {
        String createString = "create table if not exists walnutRecentContacts(_id"
                + " integer primary key autoincrement, phoneNumber text, "+
                "name text, instrumentUUID text, lastUsedTime"
                + " integer default 0);";

        Log.i(TAG, "Creating Table : " + createString);

        db.execSQL(createString);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
        // Cases fall through, so upgrading from any version 53 to 61 adds the instrumentUUID
        // column once; any other old version leaves the table unchanged.
        switch (oldVersion) {
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                String addImageColumnString = "ALTER TABLE walnutRecentContacts ADD COLUMN instrumentUUID text ";
                Log.i(TAG, " Adding column : instrumentUUID");
                db.execSQL(addImageColumnString);
                break;
        }
    }

    /**
     * Drops and recreates the table in one transaction; endTransaction in finally commits only if
     * setTransactionSuccessful was reached, so a failure rolls back and the old table stays.
     */
    public void refreshTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("drop table if exists walnutRecentContacts");
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ContactInfo addOrUpdateRecentContact(ContactInfo contactInfo) {
        ContactInfo oldContactInfo = null;
        // Finds an earlier row for the same phone number by exact string match, so its _id can be
        // reused.
        Cursor cursor = database.query("walnutRecentContacts", allColumns, "phoneNumber =? ", new String[] {contactInfo.phoneNo}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                oldContactInfo = cursorToContactInfo(cursor);
                Log.d(TAG,"found an existing contact " + oldContactInfo);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        // Putting the old _id makes the replace below overwrite that row instead of adding a
        // second row for the number; with no match, the autoincrement key assigns a new _id.
        if ( oldContactInfo != null) {
            values.put("_id", oldContactInfo._id);
        }
        values.put("phoneNumber", contactInfo.phoneNo);
        values.put("name", contactInfo.displayName);
        // Stamped with the current time, so this contact sorts first in getAllRecentContacts.
        values.put("lastUsedTime", System.currentTimeMillis());

        // An empty UUID leaves the column out; because REPLACE deletes and reinserts the row, the
        // rewritten row then takes the column default rather than an earlier value.
        if ( !TextUtils.isEmpty(contactInfo.instrumentUUID))
            values.put("instrumentUUID", contactInfo.instrumentUUID);

        // Returns the rowid of the written row, which equals _id for an integer primary key; a
        // failure throws SQLException instead of returning -1.
        long insertID = database.replaceOrThrow("walnutRecentContacts", null, values);

        Log.d(TAG, "Insert or replaced a contact "+ insertID);

        ContactInfo newContactInfo = null;
        // Reads the stored row back by that rowid, so the caller gets the _id the database
        // assigned.
        cursor = database.query("walnutRecentContacts", allColumns, "_id = " + insertID, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            newContactInfo = cursorToContactInfo(cursor);
            cursor.close();
        }

        return newContactInfo;
    }

    private ContactInfo cursorToContactInfo(Cursor cursor) {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        contactInfo.phoneNo = cursor.getString(cursor.getColumnIndexOrThrow("phoneNumber"));
        contactInfo.displayName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        contactInfo.instrumentUUID = cursor.getString(cursor.getColumnIndexOrThrow("instrumentUUID"));
        return contactInfo;
    }

    public ArrayList<ContactInfo> getAllRecentContacts(int limit){
        ArrayList<ContactInfo> allContacts = new ArrayList<ContactInfo>();
        // A negative limit passes null and returns all rows; otherwise the number becomes the
        // LIMIT text, so limit 5 returns the five most recently used contacts and limit 0 returns
        // none.
        Cursor cursor = database.query("walnutRecentContacts", allColumns, null, null, null, null,"lastUsedTime DESC", limit < 0 ? null : ""+limit);

        if ( cursor != null) {
            cursor.moveToFirst();
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            while(!cursor.isAfterLast()){
                ContactInfo contactInfo = cursorToContactInfo(cursor);
                allContacts.add(contactInfo);
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return allContacts;
    }
}
