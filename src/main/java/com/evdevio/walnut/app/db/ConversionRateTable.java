/*
 * Caches currency conversion rates in the SQLite table walnutConversionRate, one row per
 * upper-cased currency symbol with its rate and update time. One shared instance keeps the
 * writable database from DBHelper. addOrUpdateConversionRate writes a WalnutMConversionRate and
 * reads the stored row back. getConversionRateForCurrency looks a symbol up and returns null when
 * no row matches.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMConversionRate;
import com.evdevio.walnut.app.components.ConversionRate;
import com.evdevio.walnut.app.components.Log;

public class ConversionRateTable {
    private static String TAG = ConversionRateTable.class.getSimpleName();

    private static com.evdevio.walnut.app.db.ConversionRateTable sInstance = null;
    private SQLiteDatabase database = null;

    private String[] allColumns = { "_id",
            "currencySymbol", "conversionRate", "lastUpdatedTime" };

    private ConversionRateTable(DBHelper dbHelper) {

    }

    /**
     * Only the first DBHelper passed in supplies the database; later calls reuse the stored
     * instance and ignore their argument.
     */
    public static com.evdevio.walnut.app.db.ConversionRateTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new com.evdevio.walnut.app.db.ConversionRateTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }

        return sInstance;
    }

    public static void onCreate(SQLiteDatabase db) {
        String createString = "create table if not exists walnutConversionRate(_id"
                + " integer primary key autoincrement, currencySymbol text not null, "+
                "conversionRate real not null, "+
                "lastUpdatedTime integer not null);";

        Log.i(TAG, "Creating Table : " + createString);

        db.execSQL(createString);
    }

    /**
     * Drop and recreate run in one transaction; without setTransactionSuccessful, endTransaction
     * rolls back and the old table is kept.
     */
    public void refreshTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("drop table if exists walnutConversionRate");
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ConversionRate addOrUpdateConversionRate(WalnutMConversionRate walnutMConversionRate) {
        ConversionRate oldConversionRate = null;
        // The currency is upper-cased for the lookup and again when stored, so "usd" and "USD"
        // update the same row.
        Cursor cursor = database.query("walnutConversionRate", allColumns, "currencySymbol =? ", new String[] {walnutMConversionRate.getCurrency().toUpperCase()}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                oldConversionRate = cursorToConversionRate(cursor);
                Log.d(TAG,"found an existing currency " + oldConversionRate.getCurrencySymbol());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        // Reusing the existing _id makes the replace overwrite that currency's row rather than add
        // a duplicate symbol.
        if ( oldConversionRate != null) {
            values.put("_id", oldConversionRate.get_id());
        }
        values.put("currencySymbol", walnutMConversionRate.getCurrency().toUpperCase());
        values.put("conversionRate", walnutMConversionRate.getRate());
        values.put("lastUpdatedTime", System.currentTimeMillis());

        // INSERT OR REPLACE keyed on _id; it throws SQLException on failure and returns the rowid
        // of the written row.
        long insertID = database.replaceOrThrow("walnutConversionRate", null, values);

        Log.d(TAG, "Insert or replace a currency "+ insertID + " " + walnutMConversionRate.getCurrency().toUpperCase() + " " + walnutMConversionRate.getRate());
        ConversionRate conversionRate = null;
        cursor = database.query("walnutConversionRate", allColumns, "_id = " + insertID, null, null, null, null);
        if (cursor != null) {
            // If the read-back finds no row, null is returned rather than a partly filled
            // ConversionRate.
            if ( cursor.getCount() > 0) {
                cursor.moveToFirst();
                conversionRate = cursorToConversionRate(cursor);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return conversionRate;
    }

    /**
     * Maps _id, symbol and rate only; lastUpdatedTime stays in the table and is not copied.
     */
    private ConversionRate cursorToConversionRate(Cursor cursor) {
        ConversionRate conversionRate = new ConversionRate ();
        conversionRate.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        conversionRate.setCurrencySymbol(cursor.getString(cursor.getColumnIndexOrThrow("currencySymbol")));
        conversionRate.setConversionRate((cursor.getDouble(cursor.getColumnIndexOrThrow("conversionRate"))));
        return conversionRate;
    }

    public ConversionRate getConversionRateForCurrency(String currencySymbol) {
        ConversionRate oldConversionRate = null;
        Log.d(TAG,"getConversionRateForCurrency " + currencySymbol);

        // The symbol is matched exactly as given, with no upper-casing, so callers must pass the
        // upper-case form that addOrUpdateConversionRate stores ("USD", not "usd").
        Cursor cursor = database.query("walnutConversionRate", allColumns, "currencySymbol =?" , new String[] {currencySymbol}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                oldConversionRate = cursorToConversionRate(cursor);
                Log.d(TAG,"found an existing currency " + oldConversionRate);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return oldConversionRate;
    }
}
