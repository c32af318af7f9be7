/*
 * Gives tests an SMS content provider backed by an in-memory SQLite table. install registers it
 * under the Sms authority, and receive stores an inbox message through insert. query, update and
 * delete turn the URI into a WHERE clause through where, which reads the box with box and joins
 * the parts with and. Before writing a row, insert fills in the type, date, sub_id and thread_id
 * the caller left out.
 */
package com.evdevio.walnut.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Stand-in for the device's SMS provider (authority "sms"), which Robolectric doesn't have: the
 * messages live in an in-memory SQLite table with the provider's columns, so the app's queries
 * (projections with expressions, selections, sort orders) run as they do on a phone. Paths: all
 * messages, "inbox" (type 1), "sent" (type 2), each with an optional "/id".
 */
public class DeviceSmsProvider extends ContentProvider {

    /**
     * Created in onCreate and kept for the provider's life; a null path makes SQLite open an
     * in-memory database, so each install starts empty.
     */
    private SQLiteDatabase mDb;

    /** Registers a new, empty SMS provider for this test's device and returns it. */
    public static DeviceSmsProvider install() {
        return Robolectric.buildContentProvider(DeviceSmsProvider.class).create(Telephony.Sms.CONTENT_URI.getAuthority()).get();
    }

    /** An SMS that reached the phone, as the telephony stack stores it in the inbox. */
    public Uri receive(String from, String body, long time) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", time);
        // date_sent is set equal to date; the inbox URI makes insert set the type to inbox.
        values.put("date_sent", time);
        return insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // The columns and defaults follow the platform's SMS table, so app projections that name
        // any of them resolve; AUTOINCREMENT never reuses the ids of deleted rows.
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0,"
                + " address TEXT, person INTEGER, date INTEGER DEFAULT 0, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, creator TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("sms");
        // SQLiteQueryBuilder ANDs the appended clause with the caller's selection: for example,
        // sms/inbox/5 with selection read = 0 filters on type = 1, _id = 5 and read = 0.
        String where = where(uri);
        if (where != null) {
            builder.appendWhere(where);
        }
        return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the defaults added below don't change the caller's ContentValues.
        ContentValues row = new ContentValues(values);
        int type = box(uri);
        if (!row.containsKey("type")) {
            // An explicit type wins; otherwise the inbox and sent URIs give 1 and 2, and the bare
            // sms URI falls back to inbox.
            row.put("type", type == 0 ? Telephony.Sms.MESSAGE_TYPE_INBOX : type);
        }
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        // Callers may pass subscription_id, but the table's column is sub_id, so the value is
        // moved before the insert.
        if (row.containsKey("subscription_id")) {
            row.put("sub_id", row.getAsInteger("subscription_id"));
            row.remove("subscription_id");
        }
        if (!row.containsKey("thread_id")) {
            // Runs before the insert, so threadOf sees only earlier rows.
            row.put("thread_id", threadOf(row.getAsString("address")));
        }
        long id = mDb.insert("sms", null, row);
        // The returned URI is always under the bare sms path, whichever box was used;
        // SQLiteDatabase.insert gives -1 when the row can't be written.
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The URI restriction and the selection are joined by and; a bare URI with no selection
        // passes null and so affects every row.
        return mDb.update("sms", values, and(where(uri), selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("sms", and(where(uri), selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** One thread per address, as the provider keeps a conversation per sender. */
    private long threadOf(String address) {
        try (Cursor c = mDb.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1", new String[] {address})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        // A new address gets one more than the highest thread so far: 1 on an empty table, or 3
        // when threads 1 and 2 exist.
        try (Cursor c = mDb.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Maps the first path segment to a message type: inbox gives 1, sent gives 2, and anything
     * else gives 0, which means no type filter.
     */
    private static int box(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty() && path.get(0).equals("inbox")) {
            return Telephony.Sms.MESSAGE_TYPE_INBOX;
        }
        if (!path.isEmpty() && path.get(0).equals("sent")) {
            return Telephony.Sms.MESSAGE_TYPE_SENT;
        }
        return 0;
    }

    private static String where(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only an all-digit last segment counts as an id, so sms/inbox adds no id filter while
        // sms/inbox/7 adds _id = 7.
        String id = path.isEmpty() ? null : path.get(path.size() - 1);
        String byId = id != null && TextUtils.isDigitsOnly(id) ? "_id = " + id : null;
        int type = box(uri);
        return and(type == 0 ? null : "type = " + type, byId);
    }

    /**
     * Null and empty parts count as absent, and both sides are parenthesised so an OR inside
     * either keeps its meaning; when both are absent the result is null.
     */
    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }
}
