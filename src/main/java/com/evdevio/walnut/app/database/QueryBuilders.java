/*
 * Creates SQLiteQueryBuilder instances already pointed at a table name or join clause, so callers
 * only add the projection, selection and ordering.
 */
package com.evdevio.walnut.app.database;

import android.database.sqlite.SQLiteQueryBuilder;

public final class QueryBuilders {
    private QueryBuilders() {
    }

    /** A query builder over the given tables or join. */
    public static SQLiteQueryBuilder forTables(String tables) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);
        return builder;
    }
}
