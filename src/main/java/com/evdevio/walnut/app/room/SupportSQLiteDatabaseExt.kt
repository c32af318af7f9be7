/*
 * Adds a helper that runs several SQL statements on a database in sequence.
 */
package com.evdevio.walnut.app.room

import androidx.sqlite.db.SupportSQLiteDatabase

/** Runs the statements in order (a migration's steps). */
fun SupportSQLiteDatabase.execAll(vararg statements: String) {
    for (statement in statements) execSQL(statement)
}
