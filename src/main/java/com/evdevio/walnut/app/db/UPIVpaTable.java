/*
 * Stores UPI virtual payment addresses in the SQLite table walnutUPIVPAs and maps each row to a
 * Vpa object. One shared instance holds the writable database taken from the first DBHelper it is
 * given. onCreate builds the table and an update trigger that adds one to modifiedCount and stamps
 * updatedTime on every row change. Writes go through createOrUpdateVpa (an upsert keyed by virtual
 * address), updatePrimaryVpa and disableUPIVpa. getModifiedUPIVpas and markModifiedUPIVpas work as
 * a pair: rows with a positive count are read, then markModifiedUPIVpas subtracts the count that
 * was read.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.Components.Vpa;

import java.util.ArrayList;

public class UPIVpaTable
{

    /**
     * Shared instance, created once by getInstance and reused by every later call.
     */
    private static UPIVpaTable sInstance = null;
    private static String TAG = UPIVpaTable.class.getSimpleName();
    private SQLiteDatabase database = null;
    /**
     * Columns fetched by every query; cursorToUPIVPA reads them by name, so their order here does
     * not affect the mapping.
     */
    private String[] allColumns = {"_id", "UUID", "virtualAddress","flags","modifiedCount","updatedTime","status","isPrimary","upiResponse","upiResponseCode","upiResponseMsg"};

    private UPIVpaTable()
    {

    }

    /**
     * Only the first call creates the instance and opens the writable database; the DBHelper
     * passed on any later call is ignored.
     */
    public static UPIVpaTable getInstance(DBHelper dbHelper)
    {
        if (sInstance == null)
        {
            sInstance = new UPIVpaTable();
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Drops and recreates the table and its trigger inside one transaction, discarding every
     * stored address.
     */
    public void refreshTable(SQLiteDatabase db)
    {
        db.beginTransaction();
        db.execSQL("drop table if exists walnutUPIVPAs");
        db.execSQL("drop trigger if exists UPIVPAsTriggerModifiedFlag");
        onCreate(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static void onCreate(SQLiteDatabase database)
    {
        String DATABASE_CREATE = "create table if not exists walnutUPIVPAs(_id integer primary key autoincrement, UUID text, virtualAddress text, flags integer default 0, modifiedCount integer default 1,updatedTime integer, status integer default 0,isPrimary integer default 0,upiResponse text,upiResponseCode text,upiResponseMsg text);";
        Log.i(TAG, "Creating Table : " + DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
        // Every row update bumps modifiedCount and stamps updatedTime in epoch millis
        database.execSQL("create trigger if not exists UPIVPAsTriggerModifiedFlag" +
                " After update on walnutUPIVPAs for each row  Begin  Update walnutUPIVPAs" +
                " Set modifiedCount = modifiedCount + 1, updatedTime = CAST((julianday('now') - 2440587.5)*86400000 AS INTEGER)  Where _id =  New._id;" +
                "  End; ");
        // Keeps the trigger's own UPDATE from firing the trigger again, so each row changed by an
        // outside update gains exactly one in modifiedCount.
        database.execSQL("PRAGMA recursive_triggers = false;");
    }

    /**
     * Returns the first row flagged primary whose status is not 1, or null when there is none.
     * With several primary rows, which one comes back depends on the unordered query. A row set to
     * status 2 by disableUPIVpa still qualifies.
     */
    public Vpa getDefaultVpa(){
        Vpa vpa = null;
        Cursor cursor = database.query("walnutUPIVPAs", allColumns, "isPrimary = 1 and status != 1", null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            vpa = cursorToUPIVPA(cursor);
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
        }
        return vpa;
    }

    /**
     * Reads each column by name from the cursor's current row, so the cursor must already be
     * positioned on a row.
     */
    private  Vpa cursorToUPIVPA(Cursor cursor){

        Vpa vpa = new Vpa();
        vpa.setPrimary(cursor.getInt(cursor.getColumnIndexOrThrow("isPrimary")));
        vpa.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        vpa.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        vpa.setUpdatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("updatedTime")));
        vpa.setVirtualAddress(cursor.getString(cursor.getColumnIndexOrThrow("virtualAddress")));
        vpa.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        vpa.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        vpa.setModifyCount(cursor.getInt(cursor.getColumnIndexOrThrow("modifiedCount")));
        vpa.setUpiResponse(cursor.getString(cursor.getColumnIndexOrThrow("upiResponse")));
        vpa.setUpiResponseCode(cursor.getString(cursor.getColumnIndexOrThrow("upiResponseCode")));
        vpa.setUpiResponseMsg(cursor.getString(cursor.getColumnIndexOrThrow("upiResponseMsg")));
        return vpa;
    }

    /**
     * Returns every row regardless of status or primary flag, or an empty list when the table is
     * empty.
     */
    public ArrayList<Vpa> getAllUPIVPAs(){
        ArrayList<Vpa> vpaList = new ArrayList<Vpa>();
        Vpa vpa = null;
        Cursor cursor = database.query("walnutUPIVPAs", allColumns, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                vpa = cursorToUPIVPA(cursor);
                vpaList.add(vpa);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return vpaList;

    }

    /**
     * Only status 0 counts as active, so rows with status 1 or status 2 (as set by disableUPIVpa)
     * are left out.
     */
    public ArrayList<Vpa> getActiveVPAs(){
        ArrayList<Vpa> vpaList = new ArrayList<Vpa>();
        Vpa vpa = null;
        Cursor cursor = database.query("walnutUPIVPAs", allColumns, "status = 0", null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                vpa = cursorToUPIVPA(cursor);
                vpaList.add(vpa);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return vpaList;

    }

    /**
     * Sets status 2 on every row with exactly this address, and the trigger bumps each such row's
     * modifiedCount so the change shows up in getModifiedUPIVpas. The number of changed rows is
     * only logged.
     */
    public void disableUPIVpa(String virtualAddress){
        ContentValues vpaValues = new ContentValues();
        Log.d(TAG,"disabling vpa");
        vpaValues.put("status",2);
        long updateId = database.update("walnutUPIVPAs", vpaValues, "virtualAddress = ? " , new String[]{virtualAddress});
        Log.d(TAG,"Updating disabled Flag for "+virtualAddress+" updateId "+updateId);
    }

    /**
     * Marks rows with the given address as primary and clears the flag on all other rows. A null
     * address changes nothing. An address that matches no row leaves every row non-primary. Each
     * changed row also gets its modifiedCount bumped by the trigger.
     */
    public void updatePrimaryVpa(Vpa vpa){
        String primaryAddress = vpa.getVirtualAddress();
        ContentValues vpaValues = new ContentValues();
        if(primaryAddress != null){
            database.beginTransaction();
            vpaValues.put("isPrimary", 1);
            long updateId = database.update("walnutUPIVPAs", vpaValues, "virtualAddress = ? " , new String[]{primaryAddress});
            Log.d(TAG,"Updating primary Flag for "+primaryAddress+" updateId "+updateId);

            vpaValues.clear();
            vpaValues.put("isPrimary", 0);
            long nonupdateId = database.update("walnutUPIVPAs", vpaValues, "virtualAddress != ? " , new String[]{primaryAddress});
            Log.d(TAG,"Updating primary Flag for other vpas to 0, updateId "+nonupdateId);
            database.setTransactionSuccessful();
            database.endTransaction();
        }

    }

    /**
     * Upserts by virtual address. An existing row keeps its _id and UUID, so the REPLACE
     * overwrites that same row; otherwise a new row is inserted with the caller's UUID. The saved
     * row is read back and returned, so the result carries the database's _id and modifiedCount.
     */
    public Vpa createOrUpdateVpa(Vpa vpa) {
        Vpa existingVpa = null;
        Cursor cursor = database.query("walnutUPIVPAs", allColumns, "virtualAddress =?", new String[] {vpa.getVirtualAddress()}, null, null, null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            existingVpa = cursorToUPIVPA(cursor);
            cursor.close();
            Log.d(TAG,"Found existing Virtual address : "+existingVpa.getVirtualAddress());
        }
        if(cursor != null) cursor.close();

        ContentValues vpaValues = new ContentValues();
        if(existingVpa != null) {
            vpaValues.put("_id", existingVpa.get_id());
            vpaValues.put("UUID", existingVpa.getUUID());
            Log.d(TAG,"Found existing vpa with "+existingVpa.getVirtualAddress()+" UUID : "+existingVpa.getUUID());
        }else{
            Log.d(TAG,"not existing vpa found, so creating one");
            vpaValues.put("UUID", vpa.getUUID());
        }



        // modifiedCount is not set here. REPLACE deletes and reinserts rather than updating, so
        // the column falls back to its default of 1 and the update trigger does not fire.
        vpaValues.put("virtualAddress",vpa.getVirtualAddress() );
        vpaValues.put("flags", vpa.getFlags());
        vpaValues.put("updatedTime",vpa.getUpdatedTime() );
        vpaValues.put("status", vpa.getStatus());
        vpaValues.put("isPrimary",vpa.getPrimary() );
        vpaValues.put("upiResponse",vpa.getUpiResponse() );
        vpaValues.put("upiResponseCode",vpa.getUpiResponseCode() );
        vpaValues.put("upiResponseMsg",vpa.getUpiResponseMsg() );

        database.beginTransaction();
        // Returns the rowid of the written row, which is its _id. On failure it throws before
        // setTransactionSuccessful, so the transaction is not marked successful.
        long vpaId = database.replaceOrThrow("walnutUPIVPAs", null, vpaValues);
        cursor = database.query("walnutUPIVPAs",allColumns, "_id = "+vpaId, null, null, null, null);
        cursor.moveToFirst();
        vpa = cursorToUPIVPA(cursor);
        Log.d(TAG,"After merging final vpa being written as " +vpa);
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        return vpa;
    }

    /**
     * Returns rows whose modifiedCount is above zero: rows that were just inserted or replaced
     * start at 1, and every later update adds 1.
     */
    public ArrayList<Vpa> getModifiedUPIVpas(){
        Cursor cursor = database.query("walnutUPIVPAs", allColumns, "modifiedCount > 0 ", null, null, null, null);
        ArrayList<Vpa> modList = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                modList.add(cursorToUPIVPA(cursor));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return modList;
    }

    /**
     * Returns the first row with this UUID, or null when there is none.
     */
    public Vpa getUPIVpa(String uuid){
        Cursor cursor = database.query("walnutUPIVPAs", allColumns, "UUID = ?", new String[]{uuid},null,null,null);

        Vpa vpa = null;
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            vpa = cursorToUPIVPA(cursor);

        }
        if (cursor != null) cursor.close();
        return vpa;
    }

    /**
     * Subtracts the count seen in vpa plus one, because the trigger adds one back for this very
     * update. Example: a row read with count 3 has 4 subtracted, giving -1, and the trigger adds
     * 1, giving 0. If the row changed again after it was read, the result stays above 0 and is
     * logged as an error. Returns the row's new count, or 0 when no row has this UUID.
     */
    public int markModifiedUPIVpas(Vpa vpa){
        database.beginTransaction();
        database.execSQL("Update walnutUPIVPAs Set modifiedCount = modifiedCount - "+(vpa.getModifyCount()+1)+
                " where UUID = ?", new Object[]{vpa.getUUID()});
        Log.d(TAG,"Reducing modify count by -"+(vpa.getModifyCount()+1));
        database.setTransactionSuccessful();
        database.endTransaction();

        Vpa regVpa = getUPIVpa(vpa.getUUID());
        if(regVpa != null && regVpa.getModifyCount() != 0){
            Log.e(TAG,"After modifying this account's modify count = "+regVpa.getModifyCount());
        }

        return regVpa != null?regVpa.getModifyCount():0;

    }

    /**
     * Counts all rows by reading the size of a full-table cursor; returns 0 when the table is
     * empty.
     */
    public int getVPACount(){
        Cursor cursor = database.query("walnutUPIVPAs", allColumns, null, null, null, null, null);
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
             count = cursor.getCount();
        }
        if (cursor != null) cursor.close();
        return count;
    }

}
