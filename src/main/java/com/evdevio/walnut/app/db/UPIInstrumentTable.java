/*
 * Stores UPI payment instruments (VPAs, bank accounts and phone-number payees) in the single
 * SQLite table walnutUPIInstruments, reached through one shared instance that keeps the writable
 * database of the first DBHelper passed in. onCreate builds the table and an after-update trigger,
 * so each UPDATE statement on a row bumps its modifiedCount; getAllModifiedInstruments reads the
 * rows with a positive count, and markModifiedUPIInstrument subtracts what a caller has handled.
 * addOrUpdateInstrument merges an incoming instrument with a stored row found by bank details, VPA
 * or number. Removal is soft: deleteUPIInstrument sets bit 1 of flags and most reads filter that
 * bit out, while usedCount and lastUsedTime order the recent-instrument lists.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;

import java.util.ArrayList;

public class UPIInstrumentTable {
    /**
     * Created once by getInstance; later calls return it unchanged and ignore their DBHelper
     * argument.
     */
    private static UPIInstrumentTable sInstance;
    private static String TAG = "UPIInstrumentTable";

    private SQLiteDatabase database = null;


    /**
     * Projection used by every query here; cursorToInstrument looks columns up by name, so the
     * order of this array does not matter, but a column missing from it makes that lookup throw.
     */
    private String[] allColumns = {"_id", "UUID",
            "name", "number",
            "vpa", "vpaName",
            "bankAccount", "bankIFSC",
            "flags", "updatedTime",
            "lastUsedTime", "usedCount",
            "bankName", "branchAddress",
            "modifiedCount"};

    /**
     * The database is opened once, on the first call, and the same connection serves every later
     * call.
     */
    public static UPIInstrumentTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new UPIInstrumentTable();
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    private UPIInstrumentTable() {
    }

    /**
     * Both statements use "if not exists", so running this on an existing database leaves the
     * table, its rows and the trigger as they are.
     */
    public static void onCreate(SQLiteDatabase database) {
        String CREATE_UPI_TABLE = "create table if not exists walnutUPIInstruments"
                + "(_id integer primary key autoincrement, "
                + "UUID text, name text, "
                + "number text, "
                + "vpa text, "
                + "vpaName text, "
                + "bankAccount text, "
                + "bankIFSC text, "
                + "flags integer,"
                + "updatedTime integer,"
                + "lastUsedTime integer,"
                + "usedCount integer default 0, "
                + "bankName text , "
                + "branchAddress text,"
                + "modifiedCount integer default 0"
                + ");";
        Log.i(TAG, "Creating Table : " + CREATE_UPI_TABLE);
        database.execSQL(CREATE_UPI_TABLE);

        // Every update bumps modifiedCount and stamps updatedTime with the current time in milliseconds
        String modifiedCntCreateTrigger = "create trigger if not exists UPIInstrumentTriggerModifiedFlag After update on "
                + "walnutUPIInstruments for each row  Begin  Update walnutUPIInstruments Set modifiedCount = "
                + "modifiedCount + 1, updatedTime = CAST((julianday('now') - 2440587.5)*86400000 AS INTEGER)  "
                + "Where _id =  New._id;  End; ";
        database.execSQL(modifiedCntCreateTrigger);

        // The trigger's own UPDATE would otherwise count as another update of the row; with
        // recursive triggers off it does not fire the trigger again.
        final String recursiveTriggers = "PRAGMA recursive_triggers = false;";
        database.execSQL(recursiveTriggers);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
    }

    /**
     * Drops and rebuilds the table on the database passed in rather than the stored field, so
     * every stored instrument is lost.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();
        database.execSQL("drop table if exists walnutUPIInstruments");
        database.execSQL("drop trigger if exists UPIInstrumentTriggerModifiedFlag");
        onCreate(database);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * The stored row is looked up by the first key the instrument has: account number plus IFSC
     * for a bank account, else the VPA, else the phone number; with none of these the method
     * returns null and writes nothing.
     */
    public UPIInstrument addOrUpdateInstrument(UPIInstrument instrument) {
        // An instrument with both bank details and a VPA is reported as a non-fatal exception but
        // still processed, and the bank-account lookup wins.
        if(instrument.isBankAccount() && !TextUtils.isEmpty(instrument.getVpa()))
            Crashlytics.logException(new VPABankCombinedException(instrument.toString()));

        // Every early return below leaves the transaction without setTransactionSuccessful, so the
        // finally block rolls it back; nothing has been written by then anyway.
        database.beginTransaction();
        try {
            UPIInstrument existingVersion = null;
            Cursor cursor = null;
            if(instrument.isBankAccount()) {
                cursor = database.query("walnutUPIInstruments",
                        allColumns, "bankAccount =? AND bankIFSC =? ",
                        new String[]{ instrument.getAccountNumber(), instrument.getAccountIFSC() } , null, null, null);
            } else if(!TextUtils.isEmpty(instrument.getVpa())) {
                cursor = database.query("walnutUPIInstruments",
                        allColumns, "vpa =? " ,
                        new String[]{ instrument.getVpa()}, null, null, null);
            } else if(!TextUtils.isEmpty(instrument.getNumber())) {
                Log.e(TAG, "Instrument without VPA or Bank Details");
                //Get by phone number.
                cursor = database.query("walnutUPIInstruments",
                        allColumns, "number =? " ,
                        new String[]{ instrument.getNumber()}, null, null, null);
            } else {
                return null;
            }
            // When several rows match the key only the first one returned is merged with.
            if ( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                existingVersion = cursorToInstrument(cursor);
                Log.d(TAG, "Found existing instrument " + existingVersion);
                cursor.close();
            }

            if(cursor != null) cursor.close();

            ContentValues values = new ContentValues();

            // Example: stored row with UUID A and updatedTime 2000, incoming UUID B with
            // updatedTime 1500: the stored row is returned untouched. With updatedTime 0, or 2500,
            // the write goes ahead.
            if (existingVersion != null) {
                //Skip the write when the incoming instrument has a different UUID and is older than the stored one
                if(!existingVersion.getUUID().equals(instrument.getUUID())
                        && (instrument.getUpdatedTime() !=0)
                        && (instrument.getUpdatedTime() < existingVersion.getUpdatedTime())) {
                    Log.d(TAG, "Found existing instrument But not writing for " + instrument);
                    return existingVersion;
                }
                
                // Keeps the later of the two times, so a merge never moves updatedTime backwards.
                values.put("updatedTime",
                        existingVersion.getUpdatedTime() > instrument.getUpdatedTime() ?
                                existingVersion.getUpdatedTime() : instrument.getUpdatedTime());
                // Reusing the stored _id makes replaceOrThrow overwrite that row instead of
                // inserting a new one, and keeping the stored UUID keeps the row's identity across
                // merges.
                values.put("_id", existingVersion.get_id());
                values.put("UUID", existingVersion.getUUID());
                // Each of these five properties that the stored row has set is copied onto the
                // incoming instrument before getFlags() is read below; a property the stored row
                // lacks stays as the incoming instrument has it.
                if(existingVersion.isBlocked())
                    instrument.setBlocked(existingVersion.isBlocked());
                if(existingVersion.isMerchant())
                    instrument.setIsMerchant(existingVersion.isMerchant());
                if(existingVersion.isVerifiedMerchant())
                    instrument.setIsVerifiedMerchant(existingVersion.isVerifiedMerchant());
                if(existingVersion.isOfflineMerchant())
                    instrument.setIsOfflineMerchant(existingVersion.isOfflineMerchant());
                if(existingVersion.isConfirmed())
                    instrument.setIsConfirmed(existingVersion.isConfirmed());
            } else {
                // With no _id supplied, the autoincrement key gives the new row a fresh id.
                values.put("UUID", instrument.getUUID());
                values.put("updatedTime",instrument.getUpdatedTime());
            }

            values.put("flags", instrument.getFlags());
            values.put("name", instrument.getName());
            values.put("number", instrument.getNumber());
            values.put("vpa", instrument.getVpa());
            values.put("vpaName", instrument.getVpaName());
            values.put("bankAccount", instrument.getAccountNumber());
            values.put("bankIFSC", instrument.getAccountIFSC());
            values.put("branchAddress", instrument.getBranchAddress());
            values.put("bankName", instrument.getBankName());
            // REPLACE deletes and inserts rather than updating, so the after-update trigger does
            // not run here and modifiedCount is exactly the value carried by the instrument.
            values.put("modifiedCount", instrument.getModifiedCnt());
            values.put("usedCount", instrument.getUsedCount());
            values.put("lastUsedTime", instrument.getLastUsedTime());

            // Throws on a constraint failure; the finally block then ends the transaction without
            // marking it successful, so it is rolled back.
            long replaceId = database.replaceOrThrow("walnutUPIInstruments", null, values);
            UPIInstrument finalWrittenInstrument = null;
            // Reads the row back by its id so the caller receives what the table holds, including
            // the _id and the merged time and flags.
            cursor = database.query("walnutUPIInstruments",
                    allColumns, "_id = " + replaceId,
                    null, null, null, null);
            cursor.moveToFirst();
            finalWrittenInstrument = cursorToInstrument(cursor);
            cursor.close();
            database.setTransactionSuccessful();
            return finalWrittenInstrument;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The cursor must already be on a row; getInt and getLong give 0 for NULL columns, so a NULL
     * updatedTime or lastUsedTime reads as 0.
     */
    private UPIInstrument cursorToInstrument(Cursor cursor) {
        UPIInstrument instrument =  new UPIInstrument();
        instrument.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        instrument.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        instrument.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        instrument.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
        instrument.setVpa(cursor.getString(cursor.getColumnIndexOrThrow("vpa")));
        instrument.setVpaName(cursor.getString(cursor.getColumnIndexOrThrow("vpaName")));
        instrument.setAccountNumber(cursor.getString(cursor.getColumnIndexOrThrow("bankAccount")));
        instrument.setAccountIFSC(cursor.getString(cursor.getColumnIndexOrThrow("bankIFSC")));
        instrument.setBranchAddress(cursor.getString(cursor.getColumnIndexOrThrow("branchAddress")));
        instrument.setBankName(cursor.getString(cursor.getColumnIndexOrThrow("bankName")));
        instrument.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        instrument.setUsedCount(cursor.getInt(cursor.getColumnIndexOrThrow("usedCount")));
        instrument.setLastUsedTime(cursor.getLong(cursor.getColumnIndexOrThrow("lastUsedTime")));
        instrument.setUpdatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("updatedTime")));
        instrument.setModifiedCnt(cursor.getInt(cursor.getColumnIndexOrThrow("modifiedCount")));

        return instrument;
    }

    /**
     * Includes soft-deleted rows, since nothing filters on flags, so a deletion is reported here
     * too.
     */
    public ArrayList<UPIInstrument> getAllModifiedInstruments() {
        ArrayList<UPIInstrument> instruments = new ArrayList<>();

        Cursor cursor = database.query("walnutUPIInstruments",
                allColumns, "modifiedCount > 0 " ,
                null, null, null, null);

        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIInstrument instrument = cursorToInstrument(cursor);
                instruments.add(instrument);
                cursor.moveToNext();
            }
        }
        if(cursor!=null) cursor.close();
        return instruments;
    }

    /**
     * The UPDATE below fires the trigger, which adds 1 back, hence the extra 1. Example: read with
     * modifiedCount 3 and untouched since, 3 - 4 + 1 = 0; if two more updates raised it to 5
     * meanwhile, 5 - 4 + 1 = 2 remains and the row stays in getAllModifiedInstruments.
     */
    public int markModifiedUPIInstrument(UPIInstrument modifiedInstrument) {
        database.beginTransaction();
        database.execSQL("Update walnutUPIInstruments Set modifiedCount = modifiedCount - "
                + (modifiedInstrument.getModifiedCnt() + 1) + " where UUID = ?",
                new Object[]{modifiedInstrument.getUUID()});
        Log.d(TAG, "Reducing modify count by -" + (modifiedInstrument.getModifiedCnt() + 1) );
        database.setTransactionSuccessful();
        database.endTransaction();

        // Returns the remaining count, or 0 when no row has that UUID.
        UPIInstrument instrument2 = getUPIInstrumentByUUID(modifiedInstrument.getUUID());
        if(instrument2!=null && instrument2.getModifiedCnt() != 0) {
            Log.e(TAG, "After modifying this instrument's modify count = " + instrument2.getModifiedCnt());
        }
        return (instrument2!=null) ? instrument2.getModifiedCnt() : 0;
    }

    /**
     * Non-deleted rows with a VPA whose bit 8 is clear; bank rows with a VPA are included.
     */
    public ArrayList<UPIInstrument> getAllVPAs() {
        Cursor cursor = database.query("walnutUPIInstruments", allColumns,
                "flags & 1 = 0 AND vpa IS NOT NULL AND flags & 8 = 0"
                ,null, null, null, null);
        ArrayList<UPIInstrument> instruments = new ArrayList<>();
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIInstrument i = cursorToInstrument(cursor);
                instruments.add(i);
                cursor.moveToNext();
            }
            cursor.close();
        }
        if(cursor!=null) cursor.close();

        return instruments;
    }

    /**
     * A bank account here is a non-empty bankAccount value; rows with bit 8 set are still
     * returned.
     */
    public ArrayList<UPIInstrument> getAllBankAccounts() {
        Cursor cursor = database.query("walnutUPIInstruments", allColumns,
                "flags & 1 = 0 AND bankAccount IS NOT NULL AND bankAccount!= ''" ,
                null, null, null, null);
        ArrayList<UPIInstrument> instruments = new ArrayList<>();
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIInstrument i = cursorToInstrument(cursor);
                instruments.add(i);
                cursor.moveToNext();
            }
            cursor.close();
        }
        if(cursor!=null) cursor.close();
        return instruments;
    }

    /**
     * Fills only the fields a VPA search needs; other ContactInfo fields keep their defaults.
     */
    private ContactInfo cursorToContactInfo(Context context, Cursor cursor) {
        ContactInfo result = new ContactInfo();
        result._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        result.vpa = cursor.getString(cursor.getColumnIndexOrThrow("vpa"));
        result.phoneNo = cursor.getString(cursor.getColumnIndexOrThrow("number"));
        result.displayName = cursor.getString(cursor.getColumnIndexOrThrow("vpaName"));
        result.instrumentUUID = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
        // vpaName, or the vpa when vpaName is null or empty, picks the thumbnail: its length picks
        // the colour, and its first code point picks the emoji.
        String label = !TextUtils.isEmpty(result.displayName) ? result.displayName : result.vpa;
        if (!TextUtils.isEmpty(label)) {
            int color = WalnutResourceFactory.getRandomColor(context, label.length());
            result.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context, color, label.codePointAt(0));
        }
        return result;
    }

    /**
     * The key is wrapped in % on both sides for a substring match against either column, so a % or
     * _ inside the key also acts as a wildcard; SQLite LIKE ignores ASCII case.
     */
    public ArrayList<ContactInfo> getMatchingVPAs(Context context, String key) {
        ArrayList<ContactInfo> result = new ArrayList<>();
        String[] vpa = {"%" + key + "%", "%" + key + "%"};

        // Rows with a bank account, or with any of bits 1, 2, 4, 8 or 32 set, are left out.
        Cursor cursor = database.query("walnutUPIInstruments", allColumns,
                "(vpa LIKE ? OR vpaName LIKE ? ) AND  ( bankAccount IS NULL OR bankAccount = '' ) AND flags & 1 = 0"
                        + " AND flags & 8 = 0 AND flags & 32 = 0 AND flags & 2 = 0 AND flags & 4 = 0", vpa
                , null, null, null);
        // For an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ContactInfo info = cursorToContactInfo(context, cursor);
                result.add(info);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * Matches the key against the holder name or the account number, and excludes only rows with
     * bit 1 set, unlike getMatchingVPAs.
     */
    public ArrayList<ContactInfo> getMatchingBanks(Context context, String key) {
        ArrayList<ContactInfo> result = new ArrayList<>();
        String[] vpa = {"%" + key + "%", "%" + key + "%"};
        
        Cursor cursor = database.query("walnutUPIInstruments", allColumns,
                "(name LIKE ? OR bankAccount LIKE  ? ) AND bankAccount IS NOT NULL AND bankAccount != '' AND flags & 1 = 0 " , vpa
                , null, null, null);
        if ( cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIInstrument instrument = cursorToInstrument(cursor);
                result.add(instrument.toContactInfo(context,true));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * Overwrites the descriptive fields and flags of every row with this UUID; usage counts and
     * UUID are left as stored, and the trigger bumps modifiedCount and restamps updatedTime.
     */
    public void updateUPIInstrument(UPIInstrument instrument) {
        ContentValues values = new ContentValues();
        values.put("name", instrument.getName());
        values.put("number", instrument.getNumber());
        values.put("vpa", instrument.getVpa());
        values.put("vpaName", instrument.getVpaName());
        values.put("bankAccount", instrument.getAccountNumber());
        values.put("bankIFSC", instrument.getAccountIFSC());
        values.put("bankName", instrument.getBankName());
        values.put("branchAddress", instrument.getBranchAddress());
        values.put("flags", instrument.getFlags());

        // update returns the number of rows changed, so updateId is 0 when no row has this UUID.
        long updateId = database.update("walnutUPIInstruments", values,
                "UUID = ? ", new String[]{instrument.getUUID()});
        Log.d(TAG, "Updating Instrument " + instrument + " updateId " + updateId);
    }

    /**
     * Rows are only flagged with bit 1, never removed, so the change can reach
     * getAllModifiedInstruments through the trigger.
     */
    public void deleteUPIInstrument(String uuid) {
        String query;
        if ( !TextUtils.isEmpty(uuid)) {
            query = "update walnutUPIInstruments set flags = flags | 1, updatedTime = "
                    + System.currentTimeMillis() + " where UUID = ?";

            database.execSQL(query, new Object[]{uuid});
        } else {
            query = "update walnutUPIInstruments set flags = flags | 1, updatedTime = "
                    + System.currentTimeMillis();

            database.execSQL(query);
        }
    }

    /**
     * Zeroing usedCount drops the row from both most-recently-used lists, which require usedCount
     * > 0; a null or empty uuid does nothing.
     */
    public void removeUPIInstrumentFromRecent(String uuid) {
        String query;
        if ( !TextUtils.isEmpty(uuid)) {
            query = "update walnutUPIInstruments set lastUsedTime = 0 , usedCount = 0 , updatedTime = "
                    + System.currentTimeMillis() + " where UUID = ?";

            database.execSQL(query, new Object[]{uuid});
        }
    }

    /**
     * No flags filter, so a soft-deleted instrument is still returned; with duplicate UUIDs only
     * the first row is used.
     */
    public UPIInstrument getUPIInstrumentByUUID(String uuid) {
        UPIInstrument result = null;

        Cursor cursor = database.query("walnutUPIInstruments",
                allColumns, "UUID = ? " ,
                new String[]{uuid}, null, null, null);
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursorToInstrument(cursor);
                cursor.moveToNext();
            }
        }

        if(cursor!=null) cursor.close();
        return result;
    }

    /**
     * When several live rows share the number, the one used most recently wins.
     */
    public UPIInstrument getUPIInstrumentByPhoneNumber(String mobile) {
        UPIInstrument result = null;

        Cursor cursor = database.query("walnutUPIInstruments",
                allColumns, "number = ? AND flags & 1 = 0 "
                ,new String[]{mobile}, null, null,
                "lastUsedTime desc");
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursorToInstrument(cursor);
                cursor.moveToNext();
            }
        }

        if(cursor!=null) cursor.close();
        return result;
    }

    /**
     * Like getUPIInstrumentByPhoneNumber but limited to rows whose bankAccount is NULL; a row
     * holding an empty string there is not matched.
     */
    public UPIInstrument getUPIVPAInstrumentByPhoneNumber(String mobile) {
        UPIInstrument result = null;

        Cursor cursor = database.query("walnutUPIInstruments",
                allColumns, "number = ? AND flags & 1 = 0 AND bankAccount IS NULL "
                ,new String[]{mobile}, null, null,
                "lastUsedTime desc");
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursorToInstrument(cursor);
                cursor.moveToNext();
            }
        }

        if(cursor!=null) cursor.close();
        return result;
    }

    /**
     * COLLATE NOCASE makes the VPA comparison ignore case, so "Shop@UPI" finds "shop@upi".
     */
    public UPIInstrument getUPIInstrumentByPayeeVPA(String payeeVPA) {
        UPIInstrument result = null;

        Cursor cursor = database.query("walnutUPIInstruments",
                allColumns, "vpa = ? COLLATE NOCASE AND flags & 1 = 0 "
                ,new String[]{payeeVPA}, null , null,
                "lastUsedTime desc");
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursorToInstrument(cursor);
                cursor.moveToNext();
            }
        }
        if(cursor!=null) cursor.close();

        return result;
    }

    /**
     * The live VPA rows that getAllVPAs leaves out: those with bit 8 set.
     */
    public ArrayList<UPIInstrument> getAllBlockedUPIInstrument() {
        ArrayList<UPIInstrument> result = new ArrayList<>();
        Cursor cursor = database.query("walnutUPIInstruments", allColumns,
                "flags & 1 = 0 AND flags & 8 != 0 AND vpa IS NOT NULL"
                ,null, null, null, null);
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIInstrument i = cursorToInstrument(cursor);
                result.add(i);
                cursor.moveToNext();
            }
        }
        if(cursor!=null) cursor.close();
        return result;
    }

    /**
     * Stamps the time of use and counts it, which moves the row to the front of the recent lists;
     * the trigger also marks it modified.
     */
    public void updateUPIInstrumentUsed(UPIInstrument instrument) {
        database.beginTransaction();
        database.execSQL("Update walnutUPIInstruments Set lastUsedTime = " + System.currentTimeMillis()
                + ", usedCount = usedCount + 1  where UUID = ?", new Object[]{instrument.getUUID()});
        database.setTransactionSuccessful();
        database.endTransaction();
        Log.d(TAG, "Updating Instrument Last Used Time >>> " + instrument);
    }

    /**
     * Writes the instrument's whole flags value, replacing every bit stored for that UUID.
     */
    public void updateUPIInstrumentFlags(UPIInstrument instrument) {
        database.beginTransaction();
        database.execSQL("Update walnutUPIInstruments Set flags = " + instrument.getFlags() + " where UUID = ?",
                new Object[]{instrument.getUUID()});
        database.setTransactionSuccessful();
        database.endTransaction();
        Log.d(TAG, "Updating Instrument " + instrument);
    }

    /**
     * limit is passed as the SQL LIMIT clause, for example "5"; null returns every match.
     */
    public ArrayList<UPIInstrument> getMostRecentlyUsedInstrumentsForSendMoney(String limit) {
        ArrayList<UPIInstrument> result = new ArrayList<>();

        Cursor cursor = database.query("walnutUPIInstruments", allColumns,
                "flags & 1 = 0 AND flags & 8 = 0 AND flags & 32 = 0 AND flags & 2 = 0 AND flags & 4 = 0"
                        + " AND usedCount > 0 " , null, null, null, "lastUsedTime DESC", limit);
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIInstrument i = cursorToInstrument(cursor);
                result.add(i);
                cursor.moveToNext();
            }
        }
        if(cursor!=null) cursor.close();

        return result;
    }

    public ArrayList<UPIInstrument> getMostRecentlyUsedInstrumentsForRequestMoney(String limit) {
        ArrayList<UPIInstrument> result = new ArrayList<>();

        // Unlike the send-money list, rows with a bank account or IFSC are excluded, leaving VPA
        // and number payees.
        Cursor cursor = database.query("walnutUPIInstruments", allColumns,
                "flags & 1 = 0 AND flags & 8 = 0 AND flags & 32 = 0 AND flags & 2 = 0 AND flags & 4 = 0"
                        + " AND bankIFSC is null AND bankAccount is null AND usedCount > 0 " , null, null, null,
                "lastUsedTime DESC", limit);
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIInstrument i = cursorToInstrument(cursor);
                result.add(i);
                cursor.moveToNext();
            }
        }
        if(cursor!=null) cursor.close();

        return result;
    }

    /**
     * Carries the instrument's text as its message and is only built to be logged to Crashlytics,
     * never thrown.
     */
    private class VPABankCombinedException extends Exception {
        public VPABankCombinedException(String message) {
            super(message);
        }
    }
}
