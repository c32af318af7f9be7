/*
 * Stores UPI account providers in a SQLite table, keeping one row per provider name, and turns
 * rows into UPIAccountProvider objects. One shared instance is built from a DBHelper and keeps
 * that helper's writable database. onCreate builds the table, and refreshTable drops and rebuilds
 * it inside one transaction. Writes go through createOrUpdateAccountProvider, which finds any row
 * with the same provider name, keeps that row's _id and UUID, replaces the row and reads it back.
 * Every read converts rows with cursorToAccountProvider, which also attaches an icon resource id.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIUtil;

import java.util.ArrayList;

public class UPIAccountProviderTable {

    private SQLiteDatabase database = null;
    private static UPIAccountProviderTable sInstance = null;
    private static String TAG = "UPIAccountProviderTable";

    private UPIAccountProviderTable() {
        // Empty Constructor
    }

    /**
     * The DBHelper is used only on the first call. Later calls return the same instance and ignore
     * the argument.
     */
    public static UPIAccountProviderTable getInstance(DBHelper dbHelper) {
        if(sInstance == null) {
            sInstance = new UPIAccountProviderTable();
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Every query here selects these columns. cursorToAccountProvider looks each column up by
     * name, so the order of this list does not affect the mapping.
     */
    private String[] allColumns = {
            "_id", "accountProvider", "accountProviderId", "IIN"
            , "mobFormat", "UUID", "IFSC"
            , "walnutAccName", "updatedTime"
    };

    /**
     * Works on the passed database, not the stored field. Every provider row is deleted, and the
     * drop and re-create are committed together.
     */
    public void refreshTable(SQLiteDatabase database) {

        database.beginTransaction();
        database.execSQL("drop table if exists walnutUPIAccountsProvider");
        onCreate(database);
        database.setTransactionSuccessful();
        database.endTransaction();

    }

    /**
     * Because it is static, it needs no instance. Thanks to "if not exists", calling it again does
     * nothing. The table puts no unique constraint on accountProvider, so rows stay unique by name
     * only through the lookup in createOrUpdateAccountProvider.
     */
    public static void onCreate(SQLiteDatabase database) {
        String query = "create table if not exists walnutUPIAccountsProvider(_id integer primary key autoincrement, UUID text, accountProvider text, accountProviderId text, IIN text, mobFormat text, IFSC text, walnutAccName text, updatedTime integer);";
        Log.i(TAG, "Creating Table : " + query);
        database.execSQL(query);


    }

    /**
     * Empty: a version change leaves this table untouched.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public UPIAccountProvider createOrUpdateAccountProvider(UPIAccountProvider passedAccountProvider) {


        // Matches the provider name exactly. If more than one row matches, only the first is used.
        Cursor cursor = database.query("walnutUPIAccountsProvider", allColumns, "accountProvider =? ", new String[]{passedAccountProvider.getAccountProvider()}, null, null, null);
        UPIAccountProvider existingAccountProvider = null;
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
                existingAccountProvider = cursorToAccountProvider(cursor);
                cursor.close();

            Log.d(TAG, "Found existing AccountProvider : " + existingAccountProvider.getAccountProvider() + " : " + existingAccountProvider.getId());
        }

        if(cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        // Putting the existing _id in the values makes replaceOrThrow swap out that row while
        // keeping its id. The stored UUID wins over the passed one. Example: a stored row has _id
        // 5 and UUID "a". Passing the same name with UUID "b" keeps 5 and "a" and overwrites every
        // other column.
        if (existingAccountProvider != null) {
            values.put("_id", existingAccountProvider.get_id());
            values.put("UUID", existingAccountProvider.getUUID());
        }
        else{

            // No _id is given here, so autoincrement assigns a new one.
            values.put("UUID", passedAccountProvider.getUUID());
        }

        values.put("accountProvider", passedAccountProvider.getAccountProvider());
        values.put("accountProviderId", passedAccountProvider.getId());
        values.put("IIN", passedAccountProvider.getIin());
        values.put("mobFormat", passedAccountProvider.getRegMobFormat());
        values.put("updatedTime", passedAccountProvider.getUpdatedTime());
        values.put("IFSC", passedAccountProvider.getIFSC());
        values.put("walnutAccName", passedAccountProvider.getWalnutAccountName());

        database.beginTransaction();
        // Returns the row id, and throws SQLException on failure instead of returning -1.
        long insertId = database.replaceOrThrow("walnutUPIAccountsProvider", null, values);
        // Reads the written row back, so the returned object holds the stored values, including
        // the _id and the derived icon.
        Cursor cursor2 = database.query("walnutUPIAccountsProvider", allColumns, "_id = " + insertId, null, null, null, null);
        cursor2.moveToFirst();
        UPIAccountProvider newUPIAccountProvider = cursorToAccountProvider(cursor2);
        cursor2.close();

        database.setTransactionSuccessful();
        database.endTransaction();

        return newUPIAccountProvider;
    }


    /**
     * Maps the row the cursor currently points at, so callers must position it first. A missing
     * column throws IllegalArgumentException.
     */
    private UPIAccountProvider cursorToAccountProvider(Cursor cursor) {

        UPIAccountProvider accountProvider = new UPIAccountProvider();
        accountProvider.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        accountProvider.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        accountProvider.setAccountProvider(cursor.getString(cursor.getColumnIndexOrThrow("accountProvider")));
        accountProvider.setId(cursor.getString(cursor.getColumnIndexOrThrow("accountProviderId")));
        accountProvider.setIin(cursor.getString(cursor.getColumnIndexOrThrow("IIN")));
        accountProvider.setRegMobFormat(cursor.getString(cursor.getColumnIndexOrThrow("mobFormat")));
        accountProvider.setIFSC(cursor.getString(cursor.getColumnIndexOrThrow("IFSC")));
        accountProvider.setWalnutAccountName(cursor.getString(cursor.getColumnIndexOrThrow("walnutAccName")));
        accountProvider.setUpdatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("updatedTime")));

        // resId is not stored in the table. It is worked out again on every read.
        accountProvider.resId=UPIUtil.getUPIBankIconFromNameifPresent(accountProvider);

        return accountProvider;
    }


    public ArrayList<UPIAccountProvider> getAllAccountProviders() {

        ArrayList<UPIAccountProvider> list = new ArrayList<>();

        // Ordered by provider name, ascending. On an empty table moveToFirst leaves isAfterLast
        // true, so the loop is skipped and an empty list is returned.
        Cursor cursor = database.query("walnutUPIAccountsProvider", allColumns, null, null, null, null, "accountProvider ASC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            UPIAccountProvider upiAccountProvider = cursorToAccountProvider(cursor);
            list.add(upiAccountProvider);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        return list;
    }

    public ArrayList<UPIAccountProvider> searchUPIAccountProviders(String query) {

        ArrayList<UPIAccountProvider> list = new ArrayList<>();
        String where  = "accountProvider like ?" ;

        Cursor cursor = database.query("walnutUPIAccountsProvider",
                allColumns,
                where,
                new String[]{"%" + query + "%"},
                null,
                null,
                null
        );

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            UPIAccountProvider upiAccountProvider = cursorToAccountProvider(cursor);
            list.add(upiAccountProvider);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        return list;
    }

    /**
     * Returns null when no row has this exact name. If several do, the first is used.
     */
    public UPIAccountProvider getAccountProviderByProvider(String AccountProvider) {

        Cursor cursor = database.query("walnutUPIAccountsProvider", allColumns, "accountProvider = ? ", new String[]{AccountProvider}, null, null, null);
        UPIAccountProvider existing = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();


            existing = cursorToAccountProvider(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        return existing;

    }


    /**
     * Runs the same query as getAccountProviderByProvider and gives the same result.
     */
    public UPIAccountProvider getWalnutAccountByProvider(String AccountProvider) {

        Cursor cursor = database.query("walnutUPIAccountsProvider", allColumns, "accountProvider = ? ", new String[]{AccountProvider}, null, null, null);
        UPIAccountProvider existing = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();


            existing = cursorToAccountProvider(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        return existing;

    }
}
