/*
 * Wraps DBHelper for statement updates. The base Table gets the helper's writable database, and
 * update passes the statement and the chosen column values to DBHelper, returning its int result.
 */
package com.evdevio.walnut.app.database;

import android.content.ContentValues;

import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.db.DBHelper;

/** walnutStatements: writes the given columns of a statement. */
public class StatementTable extends Table {
    private final DBHelper helper;

    StatementTable(DBHelper helper) {
        super(helper.getWritableDatabase());
        this.helper = helper;
    }

    public int update(Statement statement, ContentValues values) {
        return helper.updateStatement(statement, values);
    }
}
