/*
 * Stores split-transaction records in the SQLite table walnutSplitTransaction and maps rows to and
 * from SplitTransaction objects. A single shared instance from getInstance holds the writable
 * database that the instance methods use. The static onCreate, onUpgrade and
 * upgradeSplitTransactionOwnerToJson take their database from the caller during schema setup or
 * migration. Writes go through createOrUpdateSplitTransaction, which finds an existing row by UUID
 * and replaces it in place, and reads go through cursorToSplitTransaction. A new column therefore
 * has to be added to the schema, allColumns, the write values and that mapper together. An update
 * trigger raises modifyCount on each row changed by an UPDATE statement.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;

import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.SplitTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SplitTransactionTable {
    private static String TAG = "SplitTransactionTable";
    private DBHelper dbHelper;
    /**
     * The constructor leaves this null and getInstance fills it right after construction, so
     * instance methods rely on the object coming from getInstance.
     */
    private SQLiteDatabase database = null;

    /**
     * Created on the first getInstance call; later calls return it and ignore their DBHelper
     * argument.
     */
    private static SplitTransactionTable sInstance = null;

    /**
     * Column list passed to the single-table queries here; cursorToSplitTransaction looks each
     * column up by name, so every name it reads with getColumnIndexOrThrow must be in this array.
     */
    private String[] allColumns = { "_id", "txnUUID", "groupUUID"
                                ,"owner", "type", "pos", "amount", "txnDate", "date", "flags"
                                ,"categories", "note", "placeId", "placeName", "placeLat", "placeLon"
                                ,"splits", "UUID", "senderBank", "receiver", "receiverBank", "receiverFastFundEnabled", "wpaySettled"
                                ,"modifyCount", "addedBy", "updatedDate",
    };

    private SplitTransactionTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static SplitTransactionTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new SplitTransactionTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Creates the table with its column defaults and the modifyCount trigger; "if not exists" lets
     * both statements run again without error. The defaults matter on read: placeLat and placeLon
     * start at 360, which cursorToSplitTransaction treats as no location, and the date columns
     * start at 0.
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.i(TAG, "Creating Table : create table if not exists walnutSplitTransaction(_id integer primary key autoincrement, txnUUID text, groupUUID text not null, owner text ,type integer default 0,pos text ,amount real default 0,txnDate integer default 0,date integer default 0,flags integer default 0,categories text not null default other,note text,placeId text default null,placeName text default null,placeLat double default 360,placeLon double default 360,splits text,UUID text,senderBank text,receiver text,receiverBank text,receiverFastFundEnabled integer default 0,wpaySettled integer default 0,modifyCount integer default 1,addedBy text,updatedDate integer default 0);");
        database.execSQL("create table if not exists walnutSplitTransaction(_id integer primary key autoincrement, txnUUID text, groupUUID text not null, owner text ,type integer default 0,pos text ,amount real default 0,txnDate integer default 0,date integer default 0,flags integer default 0,categories text not null default other,note text,placeId text default null,placeName text default null,placeLat double default 360,placeLon double default 360,splits text,UUID text,senderBank text,receiver text,receiverBank text,receiverFastFundEnabled integer default 0,wpaySettled integer default 0,modifyCount integer default 1,addedBy text,updatedDate integer default 0);");
        // After each UPDATE of a row, adds one to that row's modifyCount, which starts at 1 from
        // the column default; inserts, including the REPLACE writes below, do not run it.
        database.execSQL("create trigger if not exists SplitTxnTriggerModifiedFlag After update on walnutSplitTransaction for each row  Begin  Update walnutSplitTransaction Set modifyCount = modifyCount + 1  Where _id =  New._id;  End; ");
    }

    /**
     * Brings older schemas up to date by adding the columns that later versions introduced;
     * newVersion is not read.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Cases fall through: an oldVersion from 29 to 41 gets all seven columns, one from 42 to
        // 45 gets only updatedDate and addedBy, and any other version changes nothing. For
        // example, upgrading from 35 runs the five ALTERs of the first group and then the two of
        // the second.
        switch (oldVersion) {
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                Log.i(TAG, " Adding column : "+"senderBank, receiver,receiverBank,receiverFastFundEnabled, wpaySettled");
                database.execSQL("ALTER TABLE walnutSplitTransaction ADD COLUMN senderBank text ");
                database.execSQL("ALTER TABLE walnutSplitTransaction ADD COLUMN receiver text ");
                database.execSQL("ALTER TABLE walnutSplitTransaction ADD COLUMN receiverBank text ");
                database.execSQL("ALTER TABLE walnutSplitTransaction ADD COLUMN receiverFastFundEnabled integer default 0 ");
                database.execSQL("ALTER TABLE walnutSplitTransaction ADD COLUMN wpaySettled integer default 0 ");
            case 42:
            case 43:
            case 44:
            case 45:
                database.execSQL("ALTER TABLE walnutSplitTransaction ADD COLUMN updatedDate integer default 0 ");
                database.execSQL("ALTER TABLE walnutSplitTransaction ADD COLUMN addedBy text ");
                break;
            default:
                break;
        }
    }

    /**
     * Drops and recreates the table and trigger on the database passed in, not on the instance
     * field, inside one transaction, so a failure in onCreate rolls back the drop and leaves the
     * old table in place. All rows are lost on success.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutSplitTransaction");
            database.execSQL("drop trigger if exists SplitTxnTriggerModifiedFlag");
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts the split transaction or overwrites the row that already has its UUID, then returns
     * the row as read back, so SQLite defaults such as modifyCount and the place coordinates
     * appear in the result. Lookup, write and read-back share one transaction; if any step throws,
     * the transaction ends without success and nothing is kept.
     */
    public SplitTransaction createOrUpdateSplitTransaction(SplitTransaction splitTxn) {
        SplitTransaction createdUpdatedSplitTxn = null;

        database.beginTransaction();
        try {
            // Only the first row with this UUID is used; the UUID column has no unique constraint.
            Cursor c = database.query("walnutSplitTransaction", allColumns, "UUID =?", new String[]{splitTxn.getUUID()}, null, null, null);

            SplitTransaction existingSplitTxn = null;
            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    existingSplitTxn = cursorToSplitTransaction(c);
                    Log.d(TAG, "found existing split txn" + existingSplitTxn); // count should be one
                    break;
                }
                c.close();
            }

            if (c != null) c.close();

            ContentValues values = new ContentValues();
            // Copying the existing _id is what makes the replace overwrite that row: the primary
            // key is the only unique column, so without it a second row with a new _id would be
            // added.
            if (existingSplitTxn != null) {
                values.put("_id", existingSplitTxn.get_id());
                // Three type changes are refused and the stored type kept: stored 1 with incoming
                // 7, stored 2 with incoming 9, and stored 3 with incoming 6. For example, a stored
                // type 3 written again as 6 stays 3, while stored 3 with incoming 7 becomes 7.
                // Every other pair, and every new row, takes the incoming type.
                if (existingSplitTxn.getType() == 1 &&
                        splitTxn.getType() == 7) {
                    values.put("type", existingSplitTxn.getType()); //dont update type
                } else if (existingSplitTxn.getType() == 2 &&
                        splitTxn.getType() == 9){
                    values.put("type", existingSplitTxn.getType()); //dont update type
                } else if (existingSplitTxn.getType() == 3 &&
                        splitTxn.getType() == 6){
                    values.put("type", existingSplitTxn.getType()); //dont update type
                } else {
                    values.put("type", splitTxn.getType());
                }
            } else {
                values.put("type", splitTxn.getType());
            }
            values.put("owner", splitTxn.getJsonOwner());
            values.put("addedBy", splitTxn.getJsonAddedBy());
            values.put("pos", splitTxn.getPos());
            values.put("amount", splitTxn.getAmount());

            // Skipped when null; because the replace writes a whole new row, the column then takes
            // its default 0 instead of keeping the old value, and reads back as the epoch.
            // updatedDate below behaves the same way.
            if (splitTxn.getTxnDate() != null) values.put("txnDate", splitTxn.getTxnDate().getTime());

            // Unlike txnDate, this is dereferenced without a null check, so callers must set the
            // date; the read queries sort and filter on it.
            values.put("date", splitTxn.getDate().getTime());

            if (splitTxn.getUpdatedOnDate() != null) values.put("updatedDate", splitTxn.getUpdatedOnDate().getTime());

            values.put("flags", splitTxn.getFlags());

            // A null value leaves the column to its default, the NOT NULL default for categories
            // and null for note.
            if(splitTxn.getCategories() != null) values.put("categories", splitTxn.getCategories());
            if(splitTxn.getNote() != null) values.put("note", splitTxn.getNote());
            // placeName is written even when null, but placeId and the coordinates only when
            // placeId is set; the coordinates also need a location, otherwise they stay 360 and
            // read back as no location.
            values.put("placeName", splitTxn.getPlaceName());
            if(splitTxn.getPlaceId() != null) {
                values.put("placeId", splitTxn.getPlaceId());
                if (splitTxn.getPlaceLocation() != null) {
                    values.put("placeLat", splitTxn.getPlaceLocation().getLatitude());
                    values.put("placeLon", splitTxn.getPlaceLocation().getLongitude());
                }
            }
            values.put("splits", splitTxn.getSplitString());
            values.put("txnUUID", splitTxn.getTxnUUID());
            values.put("groupUUID", splitTxn.getGroupUUID());
            values.put("UUID", splitTxn.getUUID());

            values.put("senderBank", splitTxn.getSenderBank());
            values.put("receiver", splitTxn.getJsonReceiver());
            values.put("receiverBank", splitTxn.getReceiverBank());
            // Booleans are stored as 1 and 0; cursorToSplitTransaction treats only 1 as true.
            values.put("receiverFastFundEnabled", splitTxn.isReceiverFastFundEnabled()? 1:0);
            values.put("wpaySettled", splitTxn.isWPaySettled()? 1:0);

            // REPLACE settles a primary-key clash by deleting the old row and inserting this one,
            // so columns missing from values fall back to their defaults; replaceOrThrow throws on
            // failure instead of returning -1.
            long insertId = database.replaceOrThrow("walnutSplitTransaction", null, values);

            Log.d(TAG, "Insert or replaced a Group "+insertId);
            // get the inserted row
            Cursor cursor = database.query("walnutSplitTransaction", allColumns, "_id = " + insertId, null, null, null, null);
            // Reads the written row back by its rowid so the returned object carries the stored
            // _id and defaults; the result stays null if no row comes back.
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    createdUpdatedSplitTxn = cursorToSplitTransaction(cursor);
                    break;
                }
                cursor.close();
            }

            // Marks the transaction for commit, which happens in endTransaction only when no
            // exception came before this line.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return createdUpdatedSplitTxn;
    }


    /**
     * Returns the group's split transactions with the newest date first. limit becomes the SQL
     * LIMIT clause and null means no limit; when excludeDeletedSplitTxn is true, rows of type 6
     * are left out. No match gives an empty list.
     */
    public ArrayList<SplitTransaction> getSplitTransactionsByGroupUUID(String groupUUID,
                                                                       String limit, boolean excludeDeletedSplitTxn) {
        ArrayList<SplitTransaction> splitTxns = new ArrayList<>();

        String where = "groupUUID =? ";
        if (excludeDeletedSplitTxn) where = where + " AND type != 6";
        Cursor cursor = database.query("walnutSplitTransaction",
                allColumns, where, new String[]{groupUUID}, null, null, "date DESC", limit);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SplitTransaction splitTxn = cursorToSplitTransaction(cursor);
                splitTxns.add(splitTxn);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
        }
        if (cursor != null) cursor.close();

        return splitTxns;
    }

    /**
     * Returns split transactions whose date lies in the given range, newest first, always leaving
     * out type 6; both dates must be non-null.
     */
    public ArrayList<SplitTransaction> getSplitTransactions(Date fromDate, Date toDate) {
        ArrayList<SplitTransaction> splitTxns = new ArrayList<>();
        // Both bounds are inclusive millisecond times bound as strings; the column's integer
        // affinity makes SQLite compare them as numbers.
        String where = "date >=? AND date <= ?";
        where = where + " AND type != 6";
        Cursor cursor = database.query("walnutSplitTransaction",
                allColumns, where, new String[]{String.valueOf(fromDate.getTime()), String.valueOf(toDate.getTime())}, null, null, "date DESC");

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SplitTransaction splitTxn = cursorToSplitTransaction(cursor);
                splitTxns.add(splitTxn);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
        }
        if (cursor != null) cursor.close();
        return splitTxns;
    }

    /**
     * Returns every row of type 7, newest date first; "==" is SQLite's equality operator.
     */
    public ArrayList<SplitTransaction> getIncompleteSplitTransactions() {
        ArrayList<SplitTransaction> splitTxns = new ArrayList<>();
        Cursor cursor = database.query("walnutSplitTransaction",
                allColumns, "type == 7", null, null, null, "date DESC");

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SplitTransaction splitTxn = cursorToSplitTransaction(cursor);
                splitTxns.add(splitTxn);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
        }
        if (cursor != null) cursor.close();
        return splitTxns;
    }

    /**
     * Returns the first row with this UUID, or null when there is none.
     */
    public SplitTransaction getSplitTransactionsBySplitTxnUUID(String splitTxnUUID) {
        SplitTransaction splitTxn = null;
        Cursor cursor = database.query("walnutSplitTransaction", allColumns, "UUID = ? ", new String[]{splitTxnUUID}, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                splitTxn = cursorToSplitTransaction(cursor);
                break;
            }
            // Make sure to close the cursor
            cursor.close();
        }
        if (cursor != null) cursor.close();
        return splitTxn;
    }

    /**
     * Finds the split transaction tied to the walnutTransactions row with this _id by joining the
     * split's txnUUID to that table's UUID. Only the split table's columns are selected, so
     * cursorToSplitTransaction sees its own names without _id and UUID appearing twice. Returns
     * the first match or null.
     */
    public SplitTransaction getSplitTransactionsByTxnId(long id) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("walnutSplitTransaction JOIN walnutTransactions ON walnutSplitTransaction.txnUUID = walnutTransactions.UUID");
        String selection = "walnutTransactions._id = "+id;
        Cursor cursor = qb.query(database, new String[]{"walnutSplitTransaction.*"}, selection, null, null, null, null);
        SplitTransaction splitTxn = null;
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                splitTxn = cursorToSplitTransaction(cursor);
                break;
            }
            // Make sure to close the cursor
            cursor.close();
        }
        if (cursor != null) cursor.close();
        return splitTxn;
    }

    /**
     * Writes only the type of the rows with this UUID; being an UPDATE, it fires the trigger and
     * raises modifyCount by one per matching row. The returned row count is only logged.
     */
    public void updateSplitTxnType(SplitTransaction txn) {
        ContentValues cv = new ContentValues();
        cv.put("type", txn.getType());

        long updateId = database.update("walnutSplitTransaction", cv, "UUID = ? ", new String[]{txn.getUUID()});
        Log.d(TAG, "Updating SplitTxn "+txn+" updateId "+updateId);
    }

    /**
     * Deletes each row with this UUID; status is the number of rows removed.
     */
    public void deleteSplitTransactionByUUID(String uuid) {
        int status = database.delete("walnutSplitTransaction", "UUID = ? ", new String[]{uuid});
        Log.d(TAG, "Deleting Split Transaction "+uuid+" status "+status);
    }

    /**
     * Deletes all split transactions of the group, whatever their type.
     */
    public void deleteSplitTransactionsByGroupUUID(String groupUUID) {
        int status = database.delete("walnutSplitTransaction", "groupUUID = ? ", new String[]{groupUUID});
        Log.d(TAG, "Deleting Split Transaction "+groupUUID+" status "+status);
    }

    /**
     * Builds a SplitTransaction from the cursor's current row; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column it names is missing from the cursor.
     */
    private SplitTransaction cursorToSplitTransaction(Cursor cursor) {
        SplitTransaction splitTxn = new SplitTransaction();

        splitTxn.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        splitTxn.setTxnUUID(cursor.getString(cursor.getColumnIndexOrThrow("txnUUID")));
        splitTxn.setGroupUUID(cursor.getString(cursor.getColumnIndexOrThrow("groupUUID")));
        splitTxn.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        splitTxn.setJsonOwner(cursor.getString(cursor.getColumnIndexOrThrow("owner")));
        splitTxn.setJsonAddedBy(cursor.getString(cursor.getColumnIndexOrThrow("addedBy")));
        splitTxn.setPos(cursor.getString(cursor.getColumnIndexOrThrow("pos")));
        splitTxn.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));

        // One Calendar serves all three dates; getTime returns a new Date each call, so the dates
        // set on splitTxn stay separate. Since the columns default to 0, an unset date reads back
        // as the epoch, not null.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
        splitTxn.setDate(calendar.getTime());
        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("txnDate")));
        splitTxn.setTxnDate(calendar.getTime());
        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("updatedDate")));
        splitTxn.setUpdatedOnDate(calendar.getTime());

        splitTxn.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        splitTxn.setCategories(cursor.getString(cursor.getColumnIndexOrThrow("categories")));
        splitTxn.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
        splitTxn.setPlaceId(cursor.getString(cursor.getColumnIndexOrThrow("placeId")));
        splitTxn.setPlaceName(cursor.getString(cursor.getColumnIndexOrThrow("placeName")));
        // Real latitudes and longitudes never reach 360, so the default cannot match a true
        // position; a location is attached only when both coordinates differ from it.
        double lat = cursor.getDouble(cursor.getColumnIndex("placeLat"));
        double lon = cursor.getDouble(cursor.getColumnIndex("placeLon"));
        // 360 is the column default meaning no location
        if (lat != 360 && lon != 360) {
            Location placeLoc = new Location("walnutloc");
            placeLoc.setLatitude(lat);
            placeLoc.setLongitude(lon);
            splitTxn.setPlaceLocation(placeLoc);
        }
        splitTxn.setSplitString(cursor.getString(cursor.getColumnIndexOrThrow("splits")));
        splitTxn.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));

        splitTxn.setSenderBank(cursor.getString(cursor.getColumnIndexOrThrow("senderBank")));
        // setJsonReceiver is called only for a non-null column, leaving the object's own initial
        // receiver otherwise.
        if (cursor.getString(cursor.getColumnIndexOrThrow("receiver")) != null)
            splitTxn.setJsonReceiver(cursor.getString(cursor.getColumnIndexOrThrow("receiver")));
        splitTxn.setReceiverBank(cursor.getString(cursor.getColumnIndexOrThrow("receiverBank")));
        splitTxn.setReceiverFastFundEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("receiverFastFundEnabled")) == 1);
        splitTxn.setWPaySettled(cursor.getInt(cursor.getColumnIndexOrThrow("wpaySettled")) == 1);

        return splitTxn;
    }

    /**
     * Migration step that rewrites each owner value from the older format into the JSON from
     * getJsonOwner. All rows are collected and the cursor closed before any update runs. Each row
     * is updated by _id, and the method opens no transaction of its own.
     */
    public static void upgradeSplitTransactionOwnerToJson(SQLiteDatabase database) {
        ArrayList<SplitTransaction> splitTransactions = new ArrayList<>();
        Cursor cursor = database.query("walnutSplitTransaction", new String[]{"_id", "owner"}, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SplitTransaction splitTransaction = new SplitTransaction();
                splitTransaction.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                splitTransaction.setOwner(Group.GroupMember.newInstanceOldFormat(cursor.getString(cursor.getColumnIndexOrThrow("owner"))));
                splitTransactions.add(splitTransaction);
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (cursor != null) cursor.close();

        for (SplitTransaction splitTransaction : splitTransactions) {
            ContentValues cv = new ContentValues();
            cv.put("owner", splitTransaction.getJsonOwner());
            database.update("walnutSplitTransaction", cv, "_id = " + splitTransaction.get_id(), null);
        }
    }
}
