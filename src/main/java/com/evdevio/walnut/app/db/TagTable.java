/*
 * Keeps the tag list in the SQLite table walnutTags, one row per unique tag text with the time it
 * was last used, and turns rows into Tag objects. The singleton from getInstance serves reads and
 * writes on its own writable database. onCreate and refreshTable seed the table with the default
 * tags from app resources. getBackupData exports the tag text as a JSON array, and restoreData
 * takes back one JSON object per call, both keyed by DBHelper.prefix("tag").
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagTable {
    private static String TAG = "TagTable";
    private DBHelper dbHelper;
    private SQLiteDatabase database = null;

    private static TagTable sInstance = null;

    private String[] allColumns = {"_id", "tag", "lastUsedTime"};

    private TagTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Creates the singleton on the first call; later calls return it and ignore their DBHelper.
     */
    public static TagTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new TagTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * The tag column is unique and not null. Each default tag is inserted with the current time,
     * and insert reports a duplicate through its -1 return instead of throwing, so seeding goes on
     * past it.
     */
    public static void onCreate(SQLiteDatabase database, Context context) {
        Log.i(TAG, "Creating Table : create table if not exists walnutTags(_id integer primary key autoincrement, tag text not null unique, lastUsedTime integer default 0);");
        database.execSQL("create table if not exists walnutTags(_id integer primary key autoincrement, tag text not null unique, lastUsedTime integer default 0);");
        String[] defaultTags = context.getResources().getStringArray(R.array.default_tags_array);
        for (String tagString : defaultTags) {
            ContentValues cv = new ContentValues();
            long currentTimeMillis = System.currentTimeMillis();
            cv.put("tag", tagString);
            cv.put("lastUsedTime", currentTimeMillis);
            database.insert("walnutTags", null, cv);
        }
    }

    /**
     * Does nothing for any version change.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Drops and recreates the table in one transaction, so only the resource defaults remain and
     * user-added tags are lost; a failure rolls back to the old table.
     */
    public void refreshTable(SQLiteDatabase database, Context context) {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutTags");
            onCreate(database, context);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the stored row unchanged when the text already exists, without refreshing
     * lastUsedTime; otherwise inserts it with the current time and reads the new row back by its
     * rowid.
     */
    public Tag addTag(String tagString) {
        Tag newTag=null;
        Cursor cursor = database.query("walnutTags", allColumns, "tag=?", new String[]{tagString}, null,null, null);
        if(cursor!=null && cursor.getCount()>0){
            cursor.moveToFirst();
            newTag = cursorToTag(cursor);
            cursor.close();
            return newTag;
        }
        if(cursor!=null){
            cursor.close();
            cursor=null;
        }
        ContentValues cv = new ContentValues();
        long currentTimeMillis = System.currentTimeMillis();
        cv.put("tag", tagString);
        cv.put("lastUsedTime", currentTimeMillis);
        long insertId = database.insert("walnutTags", null, cv);
        cursor = database.query("walnutTags", allColumns, "_id = "+insertId, null, null,null, null);
        cursor.moveToFirst();
        newTag = cursorToTag(cursor);
        cursor.close();

        return newTag;
    }

    /**
     * Sets lastUsedTime to now for the tag with this text, moving it to the front of getAllTags.
     * Returns null when no such tag exists, because the read-back cursor is then empty.
     */
    public Tag updateTag(String tagString) {
        Tag tag=null;
        ContentValues cv = new ContentValues();
        long currentTimeMillis = System.currentTimeMillis();
        cv.put("tag", tagString);
        cv.put("lastUsedTime", currentTimeMillis);
        database.update("walnutTags", cv, "tag=?", new String[]{tagString});

        // update() returns a row count, so read the row back by its tag
        Cursor cursor = database.query("walnutTags", allColumns, "tag=?", new String[]{tagString},null,null,null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tag = cursorToTag(cursor);
            break;
        }
        cursor.close();

        return tag;
    }

    /**
     * Returns tags most recently used first, dropping any whose text is empty after trimming; the
     * NOT NULL column keeps getTag() from being null.
     */
    public ArrayList<Tag> getAllTags() {
        ArrayList<Tag> tags = new ArrayList<Tag>();

        Cursor cursor = database.query("walnutTags", allColumns, null,null, null,null, "lastUsedTime DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Tag tag = cursorToTag(cursor);
            if(!TextUtils.isEmpty(tag.getTag().trim()))tags.add(tag);
            cursor.moveToNext();
        }

        cursor.close();
        return tags;
    }

    public void deleteTag(String tag) {
        database.delete("walnutTags", "tag=?", new String[]{tag});
    }

    private Tag cursorToTag(Cursor cursor) {
        Tag tag = new Tag();
        tag.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        tag.setTag(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
        tag.setLastUsedTime(cursor.getLong(cursor.getColumnIndexOrThrow("lastUsedTime")));
        return tag;
    }

    /**
     * Exports only the tag text, not _id or lastUsedTime; an empty table gives "[]". A
     * JSONException ends the loop, but the entries collected so far are still returned.
     */
    public String getBackupData() {
        Cursor cursor = database.query("walnutTags", allColumns, null, null,null,null,null);
        JSONArray jsonArray = new JSONArray();
        if (cursor != null) {
            cursor.moveToFirst();
            String tag;
            try {
                while (!cursor.isAfterLast()) {
                    JSONObject jsonObject = new JSONObject();
                    tag = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
                    jsonObject.put(DBHelper.prefix("tag"), tag);
                    jsonArray.put(jsonObject);
                    cursor.moveToNext();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        return jsonArray.toString();
    }

    /**
     * Expects a single JSON object, one element of the array from getBackupData, not the whole
     * array. A missing key throws JSONException, which is caught and printed, and an empty value
     * is skipped. On a clash with an existing tag, REPLACE deletes that row and inserts a new one,
     * which gets a new _id and lastUsedTime 0 and so sorts last in getAllTags.
     */
    public void restoreData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String tagValue = jsonObject.getString(DBHelper.prefix("tag"));
            if (!TextUtils.isEmpty(tagValue)) {
                ContentValues cv = new ContentValues();
                cv.put("tag", tagValue);
                database.insertWithOnConflict("walnutTags", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
