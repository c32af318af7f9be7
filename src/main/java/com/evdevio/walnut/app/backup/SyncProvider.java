/*
 * Gives the sync authority a content provider that holds no data. Queries, type lookups and
 * inserts return null, and deletes and updates report zero affected rows.
 */
package com.evdevio.walnut.app.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider of the sync authority (package name + ".provider"). The sync framework
 * needs one for the authority; the sync adapter reads the app's data from its own database, so
 * this provider serves no data.
 */
public class SyncProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as successfully loaded; there is nothing to open or
        // prepare.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
