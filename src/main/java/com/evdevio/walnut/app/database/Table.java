/*
 * Holds the writable SQLiteDatabase that a table wrapper runs its raw queries and updates on;
 * subclasses pass it in.
 */
package com.evdevio.walnut.app.database;

import android.database.sqlite.SQLiteDatabase;

/** One of the program's tables as the other versions reach it: the open database it lives in. */
public class Table {
    public final SQLiteDatabase db;

    Table(SQLiteDatabase db) {
        this.db = db;
    }
}
