/*
 * Keeps shared expense groups in the SQLite table walnutGroup: name, type, owner and members as
 * JSON text, flags, running money totals, member balances, UUID, sync time and color. One shared
 * instance holds the writable database from DBHelper. createOrUpdateGroup matches on UUID and
 * merges new values over the stored row, while updateGroup, updateGroupFlags and updateGroupColor
 * update columns in place. Lookups map rows back through cursorToGroup, and getGroupByTxnID joins
 * through the split and transaction tables to find a transaction's group. The static onCreate,
 * onUpgrade and upgradeGroupMembersToJson work on a database passed in.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;

import java.util.ArrayList;

public class GroupTable {
    private static String TAG = GroupTable.class.getSimpleName();

    private static com.evdevio.walnut.app.db.GroupTable sInstance = null;
    private SQLiteDatabase database = null;

    /**
     * Projection for every single-table query; cursorToGroup reads each of these columns by name
     * and throws if one is missing.
     */
    private String[] allColumns = { "_id",
            "name", "type", "owner", "members",
            "flags", "total_spends", "your_share",
            "your_contribution", "settled", "received",
            "owe", "member_contributions",
            "member_settlements", "UUID", "last_sync_time",
            "color"};

    private DBHelper dbHelper;

    private GroupTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The first DBHelper passed in supplies both the stored helper and the database; later calls
     * ignore their argument.
     */
    public static com.evdevio.walnut.app.db.GroupTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new com.evdevio.walnut.app.db.GroupTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }

        return sInstance;
    }

    /**
     * Money columns and flags default to 0 and last_sync_time defaults to 0, so a row inserted
     * without them still reads back as numbers.
     */
    public static void onCreate(SQLiteDatabase db) {
        String createString = "create table if not exists walnutGroup(_id"
                + " integer primary key autoincrement, name text not null, "+
                "type integer, owner text ,members text," +
                "flags integer default 0, total_spends real default 0," +
                "your_share real default 0,your_contribution real default 0," +
                "settled real default 0,received real default 0," +
                "owe real default 0,member_contributions text ," +
                "member_settlements text ," +
                "UUID text,last_sync_time integer default 0," +
                "color integer);";

        Log.i(TAG, "Creating Table : " + createString);

        db.execSQL(createString);

    }

    /**
     * Falling through cases 29 to 37 adds the color column for any of those old versions; other
     * versions change nothing here.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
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
                String addColumnQuery = "ALTER TABLE walnutGroup ADD COLUMN color integer" ;
                Log.i(TAG, " Adding column : color");
                db.execSQL(addColumnQuery);
                break;

        }
    }

    /**
     * Drop and recreate are atomic: endTransaction commits only after setTransactionSuccessful,
     * otherwise the old table is restored.
     */
    public void refreshTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("drop table if exists walnutGroup");
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Group createOrUpdateGroup(Group group) {
        Group oldGroup = null;
        // The UUID, not _id, identifies a group across updates.
        Cursor cursor = database.query("walnutGroup", allColumns, "UUID =? ",
                new String[] {group.getUUID()}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                oldGroup = cursorToGroup(cursor);
                Log.d(TAG,"found an existing group " + oldGroup);
            }
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        // REPLACE deletes and reinserts the row, so any column not put would fall back to its
        // default; copying the stored totals, balances, flags, color and sync time keeps them
        // unless the incoming group overrides them below.
        if ( oldGroup != null) {
            values.put("_id", oldGroup.get_id());
            /**
             * An existing group of type 2 keeps its type; otherwise the new type is taken.
             */
            Log.d(TAG, "As updating group last sync time" + oldGroup.getLastSyncTime());
            values.put("last_sync_time", oldGroup.getLastSyncTime());
            values.put("total_spends", oldGroup.getTotalSpends());
            values.put("your_share", oldGroup.getYourShare());
            values.put("your_contribution", oldGroup.getYourContribution());
            values.put("settled", oldGroup.getYouSettled());
            values.put("received", oldGroup.getYouReceived());
            values.put("owe", oldGroup.getYouOwe());
            values.put("member_settlements", oldGroup.getMemberBalancesJson());
            values.put("flags", oldGroup.getFlags());
            values.put("color",oldGroup.getColorIndex());
            if(oldGroup.getType() == Group.Type.MULTI_USER)
                values.put("type", oldGroup.getType());
            else
                values.put("type", group.getType());
        }
        else {
            // For a new group, type, sync time and flags come from the incoming object, and the
            // money columns keep their table defaults of 0 unless set below.
            values.put("type", group.getType());
            values.put("last_sync_time", group.getLastSyncTime());
            values.put("flags", group.getFlags());
        }
        // Name, owner, members, member contributions and UUID are always taken from the incoming
        // group, even when a stored row exists.
        values.put("name", group.getName());
        values.put("owner", group.getJsonOwner());
        values.put("members", group.getJsonMembers());
        // Each total overrides the stored value only when the incoming group has a non-null value,
        // so null means keep the previous figure.
        if ( group.getTotalSpends() != null)
            values.put("total_spends", group.getTotalSpends());
        if ( group.getYourShare() != null)
            values.put("your_share", group.getYourShare());
        if ( group.getYourContribution() != null)
            values.put("your_contribution", group.getYourContribution());
        if ( group.getYouSettled() != null)
        values.put("settled", group.getYouSettled());
        if ( group.getYouReceived() != null)
        values.put("received", group.getYouReceived());
        if ( group.getYouOwe() != null)
        values.put("owe", group.getYouOwe());
        if ( group.getMemberBalancesJson() != null)
            values.put("member_settlements", group.getMemberBalancesJson());
        // A color index of 0 is treated as unset: the stored color is kept, or for a new group the
        // column stays null.
        if ( group.getColorIndex() != 0)
            values.put("color", group.getColorIndex());
        values.put("member_contributions", group.getMemberContributionJson());
        values.put("UUID", group.getUUID());

        // With the old _id present this overwrites the same row; without it a new _id is assigned.
        // A failure throws SQLException.
        long insertId = database.replaceOrThrow("walnutGroup", null, values);
        Log.d(TAG, "Insert or replaced a Group "+ insertId);
        Group newGroup = null;
        // Reading back by the returned rowid gives the caller the stored _id and merged values;
        // null is returned if no row comes back.
        cursor = database.query("walnutGroup", allColumns, "_id = " + insertId, null, null, null, null);
        if (cursor != null ) {
            if (cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                newGroup = cursorToGroup(cursor);
                cursor.close();
            }
        }

        return newGroup;
    }

    /**
     * Unlike createOrUpdateGroup, every column is written straight from the object with no merge,
     * so a null total is stored as null.
     */
    public void updateGroup(Group group) {
        ContentValues values = new ContentValues();

        values.put("name", group.getName());

        values.put("type", group.getType());

        values.put("owner", group.getJsonOwner());
        values.put("members", group.getJsonMembers());
        values.put("flags", group.getFlags());
        values.put("total_spends", group.getTotalSpends());
        values.put("your_share", group.getYourShare());
        values.put("your_contribution", group.getYourContribution());
        values.put("settled", group.getYouSettled());
        values.put("received", group.getYouReceived());
        values.put("owe", group.getYouOwe());
        values.put("member_settlements", group.getMemberBalancesJson());
        values.put("member_contributions", group.getMemberContributionJson());
        values.put("last_sync_time", group.getLastSyncTime());
        values.put("color",group.getColorIndex());

        // LIKE matching in SQLite ignores case for ASCII letters and treats % and _ in the UUID as
        // wildcards; update returns the number of rows changed, logged here as updateId.
        long updateId = database.update("walnutGroup", values,
                "UUID LIKE ?",
                new String[] {group.getUUID()});

        Log.d(TAG, "Updating group " + group.getUUID() + " updateId " + updateId);
    }

    /**
     * Writes only the flags column, leaving totals and members as stored.
     */
    public void updateGroupFlags(Group group) {
        ContentValues values = new ContentValues();
        values.put("flags", group.getFlags());

        long updateId = database.update("walnutGroup", values,
                "UUID LIKE ?",
                new String[] {group.getUUID()});

        Log.d(TAG, "Updating group " + group.getUUID() + " updateId " + updateId);
    }

    /**
     * Selects the row by _id rather than UUID, and changes only its color.
     */
    public void updateGroupColor(long group_id, int colorValue){
        ContentValues values = new ContentValues();
        values.put("color",colorValue);
        String whereClause = "_id = "+ group_id;
        long updatedRows = database.update("walnutGroup",values,whereClause,null);
        Log.d(TAG, "Updating group " + group_id + " updateId " + updatedRows);
    }

    /**
     * Returns every row in table order with no sorting; an empty table gives an empty list.
     */
    public ArrayList<Group> getGroups(){
        ArrayList<Group> allGroups = new ArrayList<Group>();
        Cursor cursor = database.query("walnutGroup", allColumns, null, null, null, null, null);

        if ( cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                Group group = cursorToGroup(cursor);
                // Copies the stored sync time into updatedTime on each group returned from this
                // method.
                group.updatedTime = group.getLastSyncTime();
                allGroups.add(group);
                cursor.moveToNext();
            }
            cursor.close();
        }

        if (cursor != null) {
            cursor.close();
        }

        return allGroups;
    }

    /**
     * Returns the row with this _id, or null when none exists.
     */
    public Group getGroupById(long id){
        Group group = null;
        String whereClause = "_id= " + id;
        Cursor cursor = database.query("walnutGroup", allColumns, whereClause, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                group = cursorToGroup(cursor);
            }
            cursor.close();
        }

        if (cursor != null) {
            cursor.close();
        }

        return group;
    }

    /**
     * Exact, case-sensitive UUID match through a bound argument; returns null when no row has that
     * UUID.
     */
    public Group getGroupByUUID(String uuid){
        Group group = null;
        Cursor cursor = database.query("walnutGroup", allColumns, "UUID= ? ", new String[] {uuid}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                group = cursorToGroup(cursor);
            }
            cursor.close();
        }

        if (cursor != null) {
            cursor.close();
        }

        return group;
    }

    /**
     * Logs the number of rows removed, 0 when the id does not exist.
     */
    public void deleteGroupById(long id) {
        String whereClause = "_id = " + id;
        int result = database.delete("walnutGroup", whereClause, null);
        Log.d(TAG, "Deleting Group " + id + " status " + result);
    }

    /**
     * Returns the number of rows deleted, so 0 means no group had that UUID.
     */
    public int deleteGroupByUUID(String uuid) {
        return database.delete("walnutGroup", "UUID = ? ", new String[] {uuid});
    }

    /**
     * Follows transaction _id to its split row by txnUUID and then to the group by groupUUID;
     * returns null if any link is missing.
     */
    public Group getGroupByTxnID(long txnid) {
        Group group = null;
        Log.d(TAG, "Txn Id " + txnid);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String tableNames = "walnutSplitTransaction JOIN walnutTransactions ON walnutSplitTransaction.txnUUID = walnutTransactions.UUID"
                + " JOIN walnutGroup ON walnutSplitTransaction.groupUUID = walnutGroup.UUID";
        builder.setTables(tableNames);
        // Selecting walnutGroup.* keeps the group's unqualified column names, so cursorToGroup can
        // read the joined row; only the first matching group is returned.
        String where = "walnutTransactions._id = "+txnid;
        Cursor cursor = builder.query(
                database,
                new String[] {"walnutGroup.*"} ,
                where,
                null,
                null,
                null,
                null
        );
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                group = cursorToGroup(cursor);
                Log.d(TAG, "Group found to be"+group);
            }
            cursor.close();
        }

        if (cursor != null) {
            cursor.close();
        }

        return group;
    }

    /**
     * Builds a Group from the name and type, then copies every projected column by name; the
     * cursor must already be on a row.
     */
    private Group cursorToGroup(Cursor cursor) {
        Group group = new Group(cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        group.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        group.setOwner(cursor.getString(cursor.getColumnIndexOrThrow("owner")));
        group.setMembers(cursor.getString(cursor.getColumnIndexOrThrow("members")));
        group.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        group.setTotalSpends(cursor.getDouble(cursor.getColumnIndexOrThrow("total_spends")));
        group.setYourShare(cursor.getDouble(cursor.getColumnIndexOrThrow("your_share")));
        group.setYourContribution(cursor.getDouble(cursor.getColumnIndexOrThrow("your_contribution")));
        group.setYouSettled(cursor.getDouble(cursor.getColumnIndexOrThrow("settled")));
        group.setYouReceived(cursor.getDouble(cursor.getColumnIndexOrThrow("received")));
        group.setYouOwe(cursor.getDouble(cursor.getColumnIndexOrThrow("owe")));
        group.setMemberBalancesJson(cursor.getString(cursor.getColumnIndexOrThrow("member_settlements")));
        group.setMemberContributionJson(cursor.getString(cursor.getColumnIndexOrThrow("member_contributions")));
        group.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        group.setLastSyncTime(cursor.getLong(cursor.getColumnIndexOrThrow("last_sync_time")));
        group.setColorIndex(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
        return group;
    }

    /**
     * Migrates owner and members from the old plain format to JSON for every row of the database
     * passed in. Rows are read into memory first and updated only after the cursor is closed.
     */
    public static void upgradeGroupMembersToJson(SQLiteDatabase db) {
        ArrayList<Group> allGroups = new ArrayList<Group>();
        String[] columns = { "_id",
                "owner" , "members"};
        Cursor cursor = db.query("walnutGroup", columns, null, null, null, null, null);

        if ( cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // Only the _id, owner and members of this placeholder are filled; the other
                // columns are not touched by the later update.
                Group group = new Group(null, 0);
                group.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                String person = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
                Group.GroupMember groupMember = Group.GroupMember.newInstanceOldFormat(person);
                group.setOwner(groupMember);
                person = cursor.getString(cursor.getColumnIndexOrThrow("members"));
                // Old-format members are one comma-separated string, so "a,b" yields two entries,
                // each parsed separately.
                String[] members  = person.split(",");
                ArrayList<Group.GroupMember> groupMembers = null;
                for(String member : members) {
                    if (groupMembers == null) {
                        groupMembers = new ArrayList<Group.GroupMember>();
                    }
                    groupMember = Group.GroupMember.newInstanceOldFormat(member);
                    // Entries the parser returns null for are skipped, so a blank entry between
                    // commas adds no member.
                    if (groupMember != null)
                        groupMembers.add(groupMember);
                }
                group.setMembers(groupMembers);
                allGroups.add(group);
                cursor.moveToNext();
            }
            cursor.close();
        }

        if (cursor != null) {
            cursor.close();
        }

        // Each group is rewritten by _id with only the owner and members columns, now in JSON
        // form.
        for (Group group : allGroups) {
            ContentValues values = new ContentValues();
            values.put("owner", group.getJsonOwner());
            values.put("members", group.getJsonMembers());
            String where = "_id = " + group.get_id();
            db.update("walnutGroup", values,where, null);
        }
    }
}
