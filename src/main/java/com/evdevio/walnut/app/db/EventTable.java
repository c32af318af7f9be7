/*
 * Stores events taken from SMS messages in the walnutEvents SQLite table and handles their
 * creation, schema upgrade, queries, soft deletion, backup and restore. One shared instance from
 * getInstance holds the DBHelper's writable database, while the static onCreate and onUpgrade work
 * on whatever database they are given. Each row carries a UUID and a modifyCount that an AFTER
 * UPDATE trigger raises on every update. getBackupData uploads rows whose count is above zero,
 * markBackedUpData lowers the count once they are saved, and restoreData inserts rows at zero.
 * Reads join walnutSms and turn rows into Event objects through cursorToJoinedEvent or
 * cursorToEvent, and getLastMatchingEvent builds a selection from chaining-rule criteria to find
 * an earlier event.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.evdevio.walnut.app.components.ChainingRule;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the only way to obtain an instance, and every
 * caller shares the same database handle and DBHelper.
 */
public class EventTable {
    private static final String TAG = "EventTable";

    /**
     * Assigned once in getInstance and used by every instance method except refreshTable, which
     * works on the database passed to it.
     */
    private SQLiteDatabase database = null;

    /**
     * Alias given to walnutAccounts in the backup join, so the account columns are addressed as
     * SmsAccount.<column>.
     */
    String smsAccountTable = "SmsAccount";

    /**
     * Result-column aliases for backupColumns, matched by index: entry i here is the alias used at
     * index i there. getBackupData and restoreData pass these names through DBHelper.prefix to
     * build JSON keys, so reordering or renaming an entry changes the keys in the backup format.
     */
    private String[] modifiedColumnName = {
            "walnutEvents_name",
            "walnutEvents_type",
            "walnutEvents_flags",
            "walnutEvents_UUID",
            "walnutSms_UUID",
            smsAccountTable + "_name",
            smsAccountTable + "_displayName",
            smsAccountTable + "_pan",
            smsAccountTable + "_displayPan",
            smsAccountTable + "_type",
            smsAccountTable + "_flags",
            smsAccountTable + "_startDate",
            smsAccountTable + "_endDate",
            smsAccountTable + "_enabled",
            smsAccountTable + "_UUID",
            smsAccountTable + "_MUUID",
            smsAccountTable + "_balance",
            smsAccountTable + "_outstandingBalance",
            smsAccountTable + "_balLastSyncTime",
            smsAccountTable + "_outBalLastSyncTime",
            smsAccountTable + "_updatedTime",
            smsAccountTable + "_accountColor",
            smsAccountTable + "_cardIssuer",
            "walnutEvents_modifyCount",
    };

    /**
     * The join returns name, type, flags, UUID and other columns from more than one table, so each
     * of those is given an alias to let getColumnIndexOrThrow find the intended table's value. The
     * trailing "*" brings in every other column under its plain name, such as pnr, sender, lat or
     * threadId.
     */
    private String[] backupColumns = {
            "walnutEvents.name AS " + modifiedColumnName[0],
            "walnutEvents.type AS " + modifiedColumnName[1],
            "walnutEvents.flags AS " + modifiedColumnName[2],
            "walnutEvents.UUID AS " + modifiedColumnName[3],
            "walnutSms.UUID AS " + modifiedColumnName[4],
            smsAccountTable + ".name AS " + modifiedColumnName[5],
            smsAccountTable + ".displayName AS " + modifiedColumnName[6],
            smsAccountTable + ".pan AS " + modifiedColumnName[7],
            smsAccountTable + ".displayPan AS " + modifiedColumnName[8],
            smsAccountTable + ".type AS " + modifiedColumnName[9],
            smsAccountTable + ".flags AS " + modifiedColumnName[10],
            smsAccountTable + ".startDate AS " + modifiedColumnName[11],
            smsAccountTable + ".endDate AS " + modifiedColumnName[12],
            smsAccountTable + ".enabled AS " + modifiedColumnName[13],
            smsAccountTable + ".UUID AS " + modifiedColumnName[14],
            smsAccountTable + ".MUUID AS " + modifiedColumnName[15],
            smsAccountTable + ".balance AS " + modifiedColumnName[16],
            smsAccountTable + ".outstandingBalance AS " + modifiedColumnName[17],
            smsAccountTable + ".balLastSyncTime AS " + modifiedColumnName[18],
            smsAccountTable + ".outBalLastSyncTime AS " + modifiedColumnName[19],
            smsAccountTable + ".updatedTime AS " + modifiedColumnName[20],
            smsAccountTable + ".accountColor AS " + modifiedColumnName[21],
            smsAccountTable + ".cardIssuer AS " + modifiedColumnName[22],
            "walnutEvents.modifyCount AS " + modifiedColumnName[23],
            "*"
    };

    /**
     * Used to restore the linked SMS and account rows during restore, and to follow the SMS chain
     * in getLastMatchingEvent.
     */
    private DBHelper dbHelper;

    private EventTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    private static EventTable sInstance = null;
    /**
     * Only the first call builds the instance and opens the writable database. Later calls return
     * that same instance and ignore the DBHelper they pass.
     */
    public static EventTable getInstance(DBHelper _dbHelper){
        if(sInstance == null) {
            sInstance = new EventTable(_dbHelper);
            sInstance.database = _dbHelper.getWritableDatabase();
        }
        return sInstance;
    }
    //EVENT TABLE CONSTANTS
    /*
               +---------------+-------------------+--------------------+--------------------------+
               |  column_name  |   data_type       |  constraints       | description              |
               |_id            |    integer        |  primary_key       | row index primary access |
               |name           |    text           |  NOT null          | name of the event        |
               |pnr            |    text           |  NOT null          | number of the event      |
               |dueDate        |    integer        |  NOT null          | due date in millis       |
               |type           |    integer        |  NOT null          | type of the event        |
               |location       |    text           |                    | location string          |
               |info           |    text           |                    | additional info.         |
               +---------------+-------+-----------+--------------------+--------------------------+
    */

    private static final String[] allColumns = {
            "_id",
            "WalnutSmsId",
            "name",
            "pnr",
            "dueDate",
            "type",
            "flags",
            "location",
            "info",
            "contact",
            "UUID",
            "modifyCount",
            "amount",
            "reminderTimeSpan"
    };

    /**
     * The column set that cursorToJoinedEvent expects. sender, date and body come from the joined
     * walnutSms row, and _id and UUID are qualified with walnutEvents so the event's values are
     * read rather than the SMS's.
     */
    private static final String[] joinedColumns = {
            "walnutEvents._id",
            "WalnutSmsId",
            "name",
            "pnr",
            "dueDate",
            "type",
            "flags",
            "location",
            "info",
            "contact",
            "amount",
            "walnutEvents.UUID",
            "reminderTimeSpan",
            //SMS table columns
            "sender",
            "date",
            "body",
    };

    /**
     * Every column is qualified because getLastMatchingEvent joins walnutSms, which also has _id,
     * UUID and modifyCount. Without the prefix those names would be ambiguous.
     */
    private static final String[] chainMatchingColumns = {
            "walnutEvents._id",
            "walnutEvents.WalnutSmsId",
            "walnutEvents.name",
            "walnutEvents.pnr",
            "walnutEvents.dueDate",
            "walnutEvents.type",
            "walnutEvents.flags",
            "walnutEvents.location",
            "walnutEvents.info",
            "walnutEvents.contact",
            "walnutEvents.UUID",
            "walnutEvents.modifyCount",
            "walnutEvents.amount",
            "walnutEvents.reminderTimeSpan"
    };

    //SQL query to create above table
    public static void onCreate(SQLiteDatabase database){
        //Events table
        String sqlQuery =
                "create table if not exists walnutEvents("
                        + "_id integer primary key autoincrement, "
                        + "WalnutSmsId integer not null, "
                        + "name text not null, "
                        + "pnr text not null, "
                        + "dueDate integer not null, "    // time in millis
                        + "type integer not null, "
                        + "flags integer default 0,"
                        + "location text, "
                        + "info text, "
                        + "contact text,"
                        + "UUID text,"
                        + "modifyCount integer default 1,"
                        + "amount real default 0,"
                        + "reminderTimeSpan integer default 1800000"
                        + ");";
        // A new row gets modifyCount 1 from the column default, so it counts as pending backup
        // until markBackedUpData brings it down.
        Log.i(TAG, "Creating Table : " + sqlQuery );
        database.execSQL(sqlQuery);


        //triggers
        sqlQuery = "create trigger if not exists EventsTriggerModifiedFlag After update on walnutEvents " +
                "for each row  " +
                    "Begin " +
                    " Update walnutEvents Set modifyCount = modifyCount + 1 " +
                    " Where _id =  New._id;  " +
                    "End; " ;
        // After each row update the trigger adds one to that row's modifyCount. SQLite keeps
        // recursive triggers off by default, so the trigger's own UPDATE does not fire it again.
        database.execSQL(sqlQuery);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        // The version checks are cumulative and run in order. Upgrading from version 10, for
        // example, runs all four blocks, so each ALTER is applied exactly once per old version.
        if (oldVersion<15){
            Log.i(TAG, " Adding column : flags and contact");
            //Add flags and contact column
            database.execSQL("ALTER TABLE walnutEvents ADD COLUMN flags integer default 0");
            database.execSQL("ALTER TABLE walnutEvents ADD COLUMN contact text");
        }

        // Existing rows have no UUID after the ALTER, so each one gets a random UUID here. New
        // rows get theirs from writeEventToDb.
        if(oldVersion < 24){
            Log.i(TAG, " Adding column : UUID AND modifyCount");
            String selectQuery;
            Cursor cursor;
            //add UUID and modifyCount columns
            database.execSQL("ALTER TABLE walnutEvents ADD COLUMN UUID text ");
            database.execSQL("ALTER TABLE walnutEvents ADD COLUMN modifyCount  integer default 1 ");

            // get highest row id
            selectQuery = "MAX(_id)";
            // MAX(_id) always returns one row. On an empty table that value is NULL, which getInt
            // reads as 0.
            cursor = database.query("walnutEvents", new String[] { selectQuery }, null, null, null, null, null);
            int totalRows = 0;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalRows = cursor.getInt(0);
                cursor.close();
            }
            if ( cursor != null ){ cursor.close(); }
            // Makes the loop bound exclusive. With MAX(_id) = 5, totalRows becomes 6 and ids 1 to
            // 5 are updated. Ids with no row update nothing, and an empty table gives a bound of
            // 1, so the loop does not run.
            totalRows++;

            // Each statement builds a fresh UUID, so every row gets a different one.
            for(int  i = 1; i < totalRows; i++ ){
                database.execSQL("Update walnutEvents Set UUID = '"+ UUID.randomUUID() + "' Where _id = " + i );
            }

            //Triggers
            String sqlQuery = "create trigger if not exists EventsTriggerModifiedFlag After update on walnutEvents " +
                    "for each row  " +
                    "Begin " +
                    " Update walnutEvents Set modifyCount = modifyCount + 1 " +
                    " Where _id =  New._id;  " +
                    "End; " ;
            // Databases created before this version had no trigger. "if not exists" lets this run
            // safely when onCreate has already made one.
            database.execSQL(sqlQuery);
        }

        // The column default fills existing rows, so older events read back with amount 0.
        if (oldVersion < 33) { //adding event amount
            Log.i(TAG, " Adding column : amount");
            database.execSQL("ALTER TABLE walnutEvents ADD COLUMN amount real default 0");
        }

        if (oldVersion < 37) { // adding event reminderTimeSpan
            Log.i(TAG, " Adding column : reminderTimeSpan");
            database.execSQL("ALTER TABLE walnutEvents ADD COLUMN reminderTimeSpan integer default 1800000");
        }
    }


    /**
     * Inserts a new event and returns the new row id, or -1 if SQLiteDatabase.insert fails. A null
     * location, info or contact is left out of the values, so the column stays NULL.
     */
    public long writeEventToDb(Event event) {

        ContentValues values = new ContentValues();

        values.put("WalnutSmsId",event.getSmsId());
        values.put("name", event.getName());
        values.put("pnr", event.getPnr());
        values.put("dueDate",    event.getDueDate().getTime());
        values.put("type", event.getEventType());

        if(event.getEventLocation()!=null) {
            values.put("location", event.getEventLocation());
        }
        if(event.getEventInfo()!=null) {
            values.put("info", event.getEventInfo());
        }
        // A fresh UUID is made on every write, and the event's own UUID field is not used. Backup
        // and restore identify the row by this value.
        values.put( "UUID", UUID.randomUUID().toString());
        values.put( "flags", event.getFlags());
        values.put( "amount", event.getAmount());
        values.put( "reminderTimeSpan", event.getEventReminderTimeSpan());

        if(event.getContact()!=null) {
            values.put("contact", event.getContact());
        }

        return database.insert("walnutEvents", null, values);
    }

    /**
     * Returns true when an event with the same name, pnr and exact dueDate in milliseconds exists
     * whose flags have bit 4 clear. For example, a stored row with flags 5 (4|1) is ignored,
     * because 5 & 4 = 4.
     */
    public boolean isDuplicate( Event e ){
        // look for an event with the same name, due date and pnr
        Cursor cursor = database.query("walnutEvents",new String[]{ "_id"},
                                        "name" + "=?" + " AND " + "dueDate" + "=" + e.getDueDate().getTime() + " AND " + "pnr" + "=?" + " AND " + "flags" + " & 4 =0",
                                        new String[]{e.getName(), e.getPnr()},
                                        null,
                                        null,
                                        null);

        if (cursor!=null && cursor.getCount()>0) {
            Log.i(TAG,"DUPLICATE EVENT!");
            cursor.close();
            return true;
        }
        if(cursor!=null){cursor.close();}
        return false;
    }

    //update the event row matching the event id
    public int updateEvent( Event event , ContentValues values){
        //Update the event
        if(event.get_id()>=0){
            Log.d(TAG, "Updating event : "+values+" Event id:"+event.get_id());
            // The AFTER UPDATE trigger then adds one to this row's modifyCount, so any change made
            // here marks the event for the next backup. Returns the number of rows updated.
            return database.update("walnutEvents",values, "_id = "+ event.get_id(), null);
        } else {
            Log.d(TAG,"Did not update Event : "+values);
            // A negative id means the event was never stored, so nothing is touched and -1 is
            // returned.
            return -1;
        }
    }

    /**
     * Lists events whose flags bit 1 is clear, ordered by dueDate, optionally limited by type and
     * a dueDate range. Events are returned as ShortSms elements, which Event must extend.
     */
    public ArrayList<ShortSms> getEvents(int[] EventType, int[] eventTypes, Date fromDate, Date toDate, boolean asc  ){

        String sortOrder = asc? "dueDate" +" ASC" : "dueDate" +" DESC" ;
        // Bit 1 is the bit deleteEventByEventId sets, so soft-deleted events are excluded.
        String selection = "flags" + " & 1" + " = 0 ";

        ArrayList<String> selectionArgsArray = new ArrayList<>();
        if (eventTypes!=null) {
            // The arguments are appended in the same order as the placeholders. For eventTypes {1,
            // 3} and a fromDate, the selection becomes "flags & 1 = 0 AND walnutEvents.type IN
            // (?,?) AND dueDate >=?" with arguments "1", "3" and the fromDate millis.
            selection = selection.concat(" AND ") + "walnutEvents.type IN (" + makePlaceholders(eventTypes.length) + ")";
            for (int i : eventTypes) {
                selectionArgsArray.add(String.valueOf(i));
            }
        }

        if(fromDate != null){
            selection= selection.concat(" AND ")+"dueDate"+" >=?";
            selectionArgsArray.add(String.valueOf(fromDate.getTime()));
        }

        if(toDate != null){
            selection = selection.concat(" AND ")+"dueDate"+" <=?";
            selectionArgsArray.add(String.valueOf(toDate.getTime()));
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        // List the tables to query, SQL JOIN to read sender, date and body of the sms
        builder.setTables("walnutEvents JOIN walnutSms ON walnutEvents.WalnutSmsId = walnutSms._id");


        // The inner join returns only events whose WalnutSmsId matches an existing walnutSms row,
        // and each row comes with the sender, date and body that cursorToJoinedEvent needs.
        Cursor cursor = builder.query(database,
                joinedColumns,
                selection,
                selectionArgsArray.toArray(new String[0]),
                null,
                null,
                sortOrder);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop does
        // not run and an empty list is returned.
        cursor.moveToFirst();
        ArrayList<ShortSms> events = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Event event = cursorToJoinedEvent(cursor);
            events.add(event);
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    //return len ? placeholders separated by commas
    private String makePlaceholders(int len) {

        // Expects len of at least 1. The capacity is exactly the output length, for example len 3
        // gives "?,?,?" of 5 characters. An empty eventTypes array would ask for capacity -1,
        // which StringBuilder rejects by throwing.
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    //return events table count
    public long getCount(){
        // Counts every row in walnutEvents, including soft-deleted ones.
        return DatabaseUtils.queryNumEntries(database,"walnutEvents");
    }

    /**
     * Soft delete: the row stays and gets bit 1 set in its flags, which hides it from getEvents.
     */
    public int deleteEventByEventId(long eventId) {
        // Because this is an UPDATE, the trigger also raises modifyCount, so the deletion is
        // carried into the next backup.
        String toUpdate = "update walnutEvents set flags = flags | 1 where _id = "+ eventId;
        database.execSQL(toUpdate);
        // Returns 1 whether or not any row had this id.
        return 1;
    }

    /**
     * Raises modifyCount on events whose SMS date falls in the window, so they are uploaded again.
     * Events whose WalnutSmsId matches no walnutSms row are not affected.
     */
    public void updateAllEventsModifyCountFlag(long startTime, long endTime) {
        //IF startTime is 0 and endTime is -1 all events are updated

        StringBuilder builder = new StringBuilder(200);

        // UPDATE table SET modifyCount =  modifyCount + 1
        builder.append("UPDATE walnutEvents");
        // The trigger adds one more for each updated row, so each matching event goes up by two.
        builder.append(" SET modifyCount = modifyCount + 1 ");

        builder.append(" WHERE WalnutSmsId IN ");
        builder.append(" ( SELECT walnutSms._id FROM walnutSms");

        // IF endTime is -1 there is no upper bound (everything from startTime on)
        if ( endTime != -1 || startTime != 0 ){
            // startTime 0 with endTime -1 skips the WHERE clause and selects every SMS. endTime -1
            // with any other start selects date >= startTime. Any other pair selects the half-open
            // range, so start 1000 and end 2000 take dates 1000 to 1999.
            if ( endTime == -1 ){
                builder.append(" WHERE walnutSms.date >= " + startTime);
            }else{
                builder.append(" WHERE walnutSms.date >= " + startTime);
                builder.append(" AND walnutSms.date < " + endTime);
            }
        }
        builder.append(" ) ");

        // The bounds are concatenated straight into the SQL. As longs they add no quotes or other
        // syntax.
        database.execSQL(builder.toString());
    }

    /**
     * Expects a cursor that has the joinedColumns set, including sender, date and body from
     * walnutSms. getColumnIndexOrThrow throws IllegalArgumentException if any column is missing.
     */
    public static Event cursorToJoinedEvent(Cursor cursor) {

        int _index = cursor.getColumnIndexOrThrow("_id");
        int smsIdIndex = cursor.getColumnIndexOrThrow("WalnutSmsId");
        int _nameIndex = cursor.getColumnIndexOrThrow("name");
        int _pnrIndex = cursor.getColumnIndexOrThrow("pnr");
        int _locationIndex = cursor.getColumnIndexOrThrow("location");
        int _infoIndex = cursor.getColumnIndexOrThrow("info");
        // The SMS sender is used both as the Event's sender and as its first category.
        int tagIndex = cursor.getColumnIndexOrThrow("sender");

        Calendar cal1 = Calendar.getInstance();
        int smsDateIndex = cursor.getColumnIndexOrThrow("date");
        // Both timestamps are stored as epoch milliseconds and converted to Date through a
        // Calendar.
        cal1.setTimeInMillis(cursor.getLong(smsDateIndex));
        Date smsDate = cal1.getTime();

        int bodyIndex = cursor.getColumnIndexOrThrow("body");

        Calendar cal2 = Calendar.getInstance();
        int dueDateIndex = cursor.getColumnIndexOrThrow("dueDate");
        cal2.setTimeInMillis(cursor.getLong(dueDateIndex));
        Date dueDate = cal2.getTime();

        int typeIndex = cursor.getColumnIndexOrThrow("type");
        int flagsIndex = cursor.getColumnIndexOrThrow("flags");
        int amountIndex = cursor.getColumnIndexOrThrow("amount");
        int contactIndex = cursor.getColumnIndexOrThrow("contact");
        int reminderTimeSpanIndex = cursor.getColumnIndexOrThrow("reminderTimeSpan");

        int uuidIndex = cursor.getColumnIndexOrThrow("UUID");

        // The constructor receives the SMS sender, body and date. The event's own fields are set
        // afterwards from the walnutEvents columns.
        Event e = new Event(cursor.getString(tagIndex),cursor.getString(bodyIndex),smsDate);
        e.set_id(cursor.getInt(_index));
        e.setSmsId(cursor.getInt(smsIdIndex));
        // Every event read here gets SMS type 5 and the "Events" category, whatever the underlying
        // SMS was.
        e.setSmsType(5);
        e.setCategories(cursor.getString(tagIndex),"Events");
        e.setEvent(cursor.getString(_nameIndex),
                cursor.getString(_pnrIndex),
                dueDate,
                cursor.getInt(typeIndex));
        e.setEventLocation(cursor.getString(_locationIndex));
        e.setEventInfo(cursor.getString(_infoIndex));
        e.setFlags(cursor.getInt(flagsIndex));
        e.setContact(cursor.getString(contactIndex));
        e.setAmount(cursor.getDouble(amountIndex));
        e.setEventReminderTimeSpan(cursor.getLong(reminderTimeSpanIndex));
        e.setEventUUID(cursor.getString(uuidIndex));

        return e;
    }

    /**
     * Same mapping as cursorToJoinedEvent but without SMS columns, so it works on allColumns and
     * chainMatchingColumns cursors. The Event has a null sender, body and SMS date.
     */
    public Event cursorToEvent(Cursor cursor) {

        int _index = cursor.getColumnIndexOrThrow("_id");
        int smsIdIndex = cursor.getColumnIndexOrThrow("WalnutSmsId");
        int _nameIndex = cursor.getColumnIndexOrThrow("name");
        int _pnrIndex = cursor.getColumnIndexOrThrow("pnr");
        int _locationIndex = cursor.getColumnIndexOrThrow("location");
        int _infoIndex = cursor.getColumnIndexOrThrow("info");
        int flagsIndex = cursor.getColumnIndexOrThrow("flags");
        int amountIndex = cursor.getColumnIndexOrThrow("amount");
        int contactIndex = cursor.getColumnIndexOrThrow("contact");
        int reminderTimeSpanIndex = cursor.getColumnIndexOrThrow("reminderTimeSpan");

        int uuidIndex = cursor.getColumnIndexOrThrow("UUID");

        Calendar cal2 = Calendar.getInstance();
        int dueDateIndex = cursor.getColumnIndexOrThrow("dueDate");
        cal2.setTimeInMillis(cursor.getLong(dueDateIndex));
        Date dueDate = cal2.getTime();

        int typeIndex = cursor.getColumnIndexOrThrow("type");

        // With no SMS data available, only the event fields and the SMS id link are filled in.
        Event e = new Event(null,null,null);
        e.set_id(cursor.getInt(_index));
        e.setSmsId(cursor.getInt(smsIdIndex));
        e.setSmsType(5);
        e.setCategories(null,"Events");
        e.setEvent(cursor.getString(_nameIndex), cursor.getString(_pnrIndex), dueDate, cursor.getInt(typeIndex));
        e.setEventLocation(cursor.getString(_locationIndex));
        e.setEventInfo(cursor.getString(_infoIndex));
        e.setFlags(cursor.getInt(flagsIndex));
        e.setContact(cursor.getString(contactIndex));
        e.setAmount(cursor.getDouble(amountIndex));
        e.setEventReminderTimeSpan(cursor.getLong(reminderTimeSpanIndex));
        e.setEventUUID(cursor.getString(uuidIndex));

        return e;
    }


    /**
     * Drops and recreates the table and its trigger in one transaction, so a failure inside leaves
     * both as they were. All stored events are lost on success.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            // The trigger is dropped along with the table so that onCreate's "if not exists"
            // creates a fresh trigger.
            database.execSQL("drop table if exists walnutEvents");
            database.execSQL("drop trigger if exists EventsTriggerModifiedFlag");
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Builds up to numEvents backup objects, one per event with modifyCount above zero, each
     * carrying its event, SMS and account fields as a JSON string. Rows stay pending until
     * markBackedUpData is called with the returned list.
     */
    public ArrayList<WalnutMBackupObject> getBackupData(int numEvents) {

        database.beginTransaction();
        ArrayList<WalnutMBackupObject> jsonObjs = new ArrayList<>();
        try {
            SQLiteQueryBuilder builder1 = new SQLiteQueryBuilder();
            // Outer joins keep events that have no matching SMS or account. The missing side's
            // columns come back NULL and are written to the JSON as nulls or zeros.
            builder1.setTables("walnutEvents"
                    + " LEFT OUTER JOIN walnutSms ON (walnutEvents.WalnutSmsId = walnutSms._id)"
                    + " LEFT OUTER JOIN walnutAccounts AS " + smsAccountTable + " ON (walnutSms.accountId = " + smsAccountTable + "._id)"
            );

            // No sort order is given, so the numEvents rows taken are whichever come first in
            // SQLite's order.
            Cursor cursor = builder1.query(
                    database,
                    backupColumns,
                    "walnutEvents.modifyCount > 0 ",
                    null,
                    null,
                    null,
                    null
            );

            try {
                // Read up to numEvents events
                cursor.moveToFirst();
                int count = 0;
                // With numEvents of 0 or less the loop does not run and an empty list is returned.
                while (!cursor.isAfterLast()
                        && count < numEvents) {
                    JSONObject jobj = new JSONObject();

                    // Each JSON key is the DBHelper.prefix form of a column or alias name.
                    // restoreData reads back the same keys, so the two methods must change
                    // together.
                    jobj.put(DBHelper.prefix(modifiedColumnName[0]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[0])));
                    jobj.put(DBHelper.prefix("pnr"),
                            cursor.getString(cursor.getColumnIndexOrThrow("pnr")));
                    jobj.put(DBHelper.prefix("dueDate"),
                            cursor.getLong(cursor.getColumnIndexOrThrow("dueDate")));
                    jobj.put(DBHelper.prefix(modifiedColumnName[1]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[1])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[2]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[2])));
                    jobj.put(DBHelper.prefix("location"),
                            cursor.getString(cursor.getColumnIndexOrThrow("location")));
                    jobj.put(DBHelper.prefix("info"),
                            cursor.getString(cursor.getColumnIndexOrThrow("info")));
                    jobj.put(DBHelper.prefix("contact"),
                            cursor.getString(cursor.getColumnIndexOrThrow("contact")));
                    jobj.put(DBHelper.prefix("amount"),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
                    jobj.put(DBHelper.prefix("reminderTimeSpan"),
                            cursor.getLong(cursor.getColumnIndexOrThrow("reminderTimeSpan")));


                    // The event's UUID, not the SMS or account UUID, identifies the backup object,
                    // and markBackedUpData later matches rows on it.
                    String uuid = cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[3]));
                    jobj.put(DBHelper.prefix(modifiedColumnName[3]), uuid);

                    jobj.put(DBHelper.prefix("sender"), cursor.getString(cursor.getColumnIndexOrThrow("sender")));
                    jobj.put(DBHelper.prefix("date"), cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    jobj.put(DBHelper.prefix("body"), cursor.getString(cursor.getColumnIndexOrThrow("body")));
                    // lat, long, locAccuracy and the following SMS fields reach the cursor only
                    // through the "*" in backupColumns.
                    jobj.put(DBHelper.prefix("lat"), cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
                    jobj.put(DBHelper.prefix("long"), cursor.getDouble(cursor.getColumnIndexOrThrow("long")));
                    jobj.put(DBHelper.prefix("locAccuracy"), cursor.getDouble(cursor.getColumnIndexOrThrow("locAccuracy")));
                    jobj.put(DBHelper.prefix("tags"), cursor.getString(cursor.getColumnIndexOrThrow("tags")));
                    jobj.put(DBHelper.prefix("parsed"), cursor.getInt(cursor.getColumnIndexOrThrow("parsed")));
                    jobj.put(DBHelper.prefix("smsFlags"), cursor.getInt(cursor.getColumnIndexOrThrow("smsFlags")));
                    jobj.put(DBHelper.prefix("patternUID"), cursor.getInt(cursor.getColumnIndexOrThrow("patternUID")));
                    jobj.put(DBHelper.prefix("previousUUID"), cursor.getString(cursor.getColumnIndexOrThrow("previousUUID")));
                    jobj.put(DBHelper.prefix("probability"), cursor.getInt(cursor.getColumnIndexOrThrow("probability")));
                    jobj.put(DBHelper.prefix("simSubscriptionId"), cursor.getInt(cursor.getColumnIndexOrThrow("simSubscriptionId")));
                    jobj.put(DBHelper.prefix("simSlotId"), cursor.getInt(cursor.getColumnIndexOrThrow("simSlotId")));
                    jobj.put(DBHelper.prefix("threadId"), cursor.getInt(cursor.getColumnIndexOrThrow("threadId")));

                    jobj.put(DBHelper.prefix(modifiedColumnName[4]), cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[4])));

                    //accounts
                    jobj.put(DBHelper.prefix(modifiedColumnName[5]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[5])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[6]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[6])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[7]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[7])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[8]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[8])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[9]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[9])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[10]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[10])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[11]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[11])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[12]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[12])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[13]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[13])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[14]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[14])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[15]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[15])));

                    jobj.put(DBHelper.prefix(modifiedColumnName[16]),
                            cursor.getDouble(cursor.getColumnIndexOrThrow(modifiedColumnName[16])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[17]),
                            cursor.getDouble(cursor.getColumnIndexOrThrow(modifiedColumnName[17])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[18]),
                            cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[18])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[19]),
                            cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[19])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[20]),
                            cursor.getLong(cursor.getColumnIndexOrThrow(modifiedColumnName[20])));

                    jobj.put(DBHelper.prefix(modifiedColumnName[21]),
                            cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[21])));
                    jobj.put(DBHelper.prefix(modifiedColumnName[22]),
                            cursor.getString(cursor.getColumnIndexOrThrow(modifiedColumnName[22])));

                    // otype is the simple class name, here "Event". attrs holds the whole JSON
                    // object as text.
                    WalnutMBackupObject backupObject = new WalnutMBackupObject();
                    backupObject.setUuid(uuid);
                    backupObject.setOtype(Event.class.getSimpleName());
                    backupObject.setAttrs(jobj.toString());
                    // The modifyCount read now is stored so markBackedUpData can take off exactly
                    // the changes that were uploaded.
                    backupObject.setModifyCount((long) cursor.getInt(cursor.getColumnIndexOrThrow(modifiedColumnName[23])));

                    jsonObjs.add(backupObject);
                    count++;
                    cursor.moveToNext();
                }
            } catch (JSONException e) {
                // JSONObject.put throws for a NaN or infinite double. The loop then stops, the
                // objects built so far are returned, and the transaction still commits.
                e.printStackTrace();
            }

            // close the cursor
            cursor.close();

            // The transaction covers only this read, so the rows are read at one point in time.
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return jsonObjs;
    }

    //reduce the modify count of the backed up events
    public void markBackedUpData(ArrayList<WalnutMBackupObject> backupObjects) {
        // All decrements are applied in one transaction: either every listed event is marked or
        // none is.
        database.beginTransaction();
        try {
            for(WalnutMBackupObject bData: backupObjects) {
                // The update fires the trigger, which adds one back, so subtracting count + 1
                // gives a net drop of count. For example, uploaded with count 3 and unchanged
                // since, the row goes 3 to -1 and the trigger brings it to 0. If the event changed
                // twice more after the upload, it goes 5 to 1, so it stays pending.
                String toUpdate = "Update walnutEvents Set modifyCount = modifyCount - "+(bData.getModifyCount() + 1)+" where UUID = ?";
                database.execSQL(toUpdate, new Object[]{bData.getUuid()});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * getString and getInt throw JSONException for a missing key, so a backup without
     * name-independent required fields (pnr, dueDate, type, event UUID, account type, sender,
     * date, body, sms UUID) is skipped with nothing inserted.
     * Returns the sms date if parsing got that far, otherwise 0.
     */
    public long restoreData(String attrs) {
        // Stays 0 if parsing fails before the SMS date is read.
        long smsTime = 0;
        try {
            JSONObject jsonObject = new JSONObject(attrs);

            ContentValues values = new ContentValues();
            // Each optional key is written only when present, so a missing value keeps the
            // column's NULL or default.
            if(jsonObject.has(DBHelper.prefix(modifiedColumnName[0])))
                values.put("name", jsonObject.getString(DBHelper.prefix(modifiedColumnName[0])));
            values.put("pnr", jsonObject.getString(DBHelper.prefix("pnr")));
            values.put("dueDate", jsonObject.getLong(DBHelper.prefix("dueDate")));
            values.put("type", jsonObject.getInt(DBHelper.prefix(modifiedColumnName[1])));
            // optInt gives 0 for a missing flags key.
            values.put("flags", jsonObject.optInt(DBHelper.prefix(modifiedColumnName[2])));
            if(jsonObject.has(DBHelper.prefix("location")))
                values.put("location", jsonObject.getString(DBHelper.prefix("location")));
            if(jsonObject.has(DBHelper.prefix("info")))
                values.put("info", jsonObject.getString(DBHelper.prefix("info")));
            if(jsonObject.has(DBHelper.prefix("contact")))
                values.put("contact", jsonObject.getString(DBHelper.prefix("contact")));
            values.put("amount", jsonObject.optDouble(DBHelper.prefix("amount")));
            if(jsonObject.has(DBHelper.prefix("reminderTimeSpan")))
                values.put("reminderTimeSpan", jsonObject.getLong(DBHelper.prefix("reminderTimeSpan")));
            values.put("UUID", jsonObject.getString(DBHelper.prefix(modifiedColumnName[3])));
            // An insert does not fire the AFTER UPDATE trigger, so a restored row stays at 0 and
            // is not uploaded again by getBackupData. getBackupCount(true) counts it.
            values.put("modifyCount", 0);

            ContentValues accountValues = new ContentValues();
            // optString gives an empty string for a missing key, so the account name, display
            // name, pan and display pan fall back to "".
            accountValues.put("name", jsonObject.optString(DBHelper.prefix(modifiedColumnName[5])));
            accountValues.put("displayName", jsonObject.optString(DBHelper.prefix(modifiedColumnName[6])));
            accountValues.put("pan", jsonObject.optString(DBHelper.prefix(modifiedColumnName[7])));
            accountValues.put("displayPan", jsonObject.optString(DBHelper.prefix(modifiedColumnName[8])));
            // Uses getInt, so a backup without the account type key fails here, before any row is
            // written.
            accountValues.put("type", jsonObject.getInt(DBHelper.prefix(modifiedColumnName[9])));
            accountValues.put("flags", jsonObject.optInt(DBHelper.prefix(modifiedColumnName[10])));
            accountValues.put("startDate", jsonObject.optInt(DBHelper.prefix(modifiedColumnName[11])));
            accountValues.put("endDate", jsonObject.optInt(DBHelper.prefix(modifiedColumnName[12])));
            // enabled defaults to 1 when the key is absent. MUUID and cardIssuer below default to
            // null.
            accountValues.put("enabled", jsonObject.optInt(DBHelper.prefix(modifiedColumnName[13]), 1));
            accountValues.put("UUID", jsonObject.optString(DBHelper.prefix(modifiedColumnName[14])));
            String accountUuid = jsonObject.optString(DBHelper.prefix(modifiedColumnName[14]));
            accountValues.put("MUUID", jsonObject.optString(DBHelper.prefix(modifiedColumnName[15]), null));
            accountValues.put("balance", jsonObject.optDouble(DBHelper.prefix(modifiedColumnName[16])));
            accountValues.put("outstandingBalance", jsonObject.optDouble(DBHelper.prefix(modifiedColumnName[17])));
            accountValues.put("balLastSyncTime", jsonObject.optLong(DBHelper.prefix(modifiedColumnName[18])));
            accountValues.put("outBalLastSyncTime",jsonObject.optLong(DBHelper.prefix(modifiedColumnName[19])));
            accountValues.put("updatedTime",jsonObject.optLong(DBHelper.prefix(modifiedColumnName[20])));
            if(jsonObject.has(DBHelper.prefix(modifiedColumnName[21])))
                accountValues.put("accountColor", jsonObject.getInt(DBHelper.prefix(modifiedColumnName[21])));
            accountValues.put("cardIssuer", jsonObject.optString(DBHelper.prefix(modifiedColumnName[22]), null));
            // The restored account also starts at modifyCount 0, matching the event and SMS rows.
            accountValues.put("modifyCount", 0);

            ContentValues smsValues = new ContentValues();
            // The account is restored first because the sms row needs its id in accountId. An sms
            // that had no account was backed up without the account keys and is restored without.
            if(jsonObject.has(DBHelper.prefix(modifiedColumnName[14])))
                smsValues.put("accountId", dbHelper.restoreAccount(accountUuid, accountValues));
            // Always set to 0 for restored SMS rows.
            smsValues.put("smsId", 0);

            smsValues.put("sender", jsonObject.getString(DBHelper.prefix("sender")));
            smsValues.put("date", jsonObject.getLong(DBHelper.prefix("date")));
            smsTime = jsonObject.getLong(DBHelper.prefix("date"));
            smsValues.put("body", jsonObject.getString(DBHelper.prefix("body")));
            // When the keys are missing, lat and long default to 360, locAccuracy to -1 and tags
            // to "other".
            smsValues.put("lat", jsonObject.optDouble(DBHelper.prefix("lat"), 360));
            smsValues.put("long", jsonObject.optDouble(DBHelper.prefix("long"), 360));
            smsValues.put("locAccuracy", jsonObject.optDouble(DBHelper.prefix("locAccuracy"), -1));
            smsValues.put("tags", jsonObject.optString(DBHelper.prefix("tags"), "other"));
            smsValues.put("parsed", jsonObject.optInt(DBHelper.prefix("parsed")));
            smsValues.put("patternUID", jsonObject.optInt(DBHelper.prefix("patternUID")));
            smsValues.put("previousUUID", jsonObject.optString(DBHelper.prefix("previousUUID")));
            if(jsonObject.has(DBHelper.prefix("smsFlags")))
                smsValues.put("smsFlags", jsonObject.getInt(DBHelper.prefix("smsFlags")));
            // The SMS UUID is required. restoreSms receives it together with the values.
            smsValues.put("UUID", jsonObject.getString(DBHelper.prefix(modifiedColumnName[4])));
            String smsUuid = jsonObject.getString(DBHelper.prefix(modifiedColumnName[4]));
            smsValues.put("modifyCount", 0);
            if(jsonObject.has(DBHelper.prefix("probability")))
                smsValues.put("probability", jsonObject.getInt(DBHelper.prefix("probability")));
            smsValues.put("simSubscriptionId", jsonObject.optInt(DBHelper.prefix("simSubscriptionId")));
            smsValues.put("simSlotId", jsonObject.optInt(DBHelper.prefix("simSlotId")));
            smsValues.put("threadId", jsonObject.optInt(DBHelper.prefix("threadId")));
            smsValues.put("creator", jsonObject.optString(DBHelper.prefix("creator")));

            // The returned id links the event to its SMS. A value of -1 means no SMS id came back.
            long restoreSmsId = dbHelper.restoreSms(smsUuid, smsValues);

            // The event row is inserted only after the SMS has been restored, since WalnutSmsId
            // must point at it. Without an id nothing is inserted for the event.
            if(restoreSmsId != -1) {
                values.put("WalnutSmsId", restoreSmsId);
                database.insert("walnutEvents", null, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return smsTime;
    }

    public long getBackupCount(boolean isSendEvent ) {
        // true counts rows already saved or restored (modifyCount 0), false counts rows still
        // waiting for upload (modifyCount above 0).
        String where =  isSendEvent ? "modifyCount == 0 " : "modifyCount > 0 " ;
        Cursor cursor = database.query(
                "walnutEvents",
                new String[] { "COUNT( _id)"},
                where,
                null,
                null,
                null,
                null
        );
        // COUNT always returns exactly one row, so the value is read from the first row.
        cursor.moveToFirst();
        int count = 0;
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        // close the cursor
        cursor.close();

        return count;
    }

    /**
     * Builds a WHERE clause from the rule's criteria, using values taken from newEvent, and
     * returns the most recently inserted matching event or null. The criteria are joined with AND,
     * and an empty list matches every event joined to an SMS.
     */
    public Event getLastMatchingEvent(ArrayList<ChainingRule.MatchingCriteria> criteriaList, Event newEvent)
    {
        Log.d(TAG,"getLastMatchingEvent");
        StringBuilder sb = new StringBuilder();
        ArrayList<String> selectionArgsArray = new ArrayList<>();
        // Stays 0 unless a "deleted" criterion sets it. A value of 1 enables the walk back along
        // the SMS chain after the query.
        int deletedEventSelectionFilter = 0;

        for(ChainingRule.MatchingCriteria criteria: criteriaList){
            String dbField = getEventDBField(criteria.getParentField());
            String newValue = getEventFieldValue(criteria.getChildField(),newEvent);
            String match = criteria.getMatchType();

            // A time field matches within plus or minus matchValue of the new event's value. For
            // newValue "1000000" and matchValue 60000, the clause is dueDate >= 940000 AND dueDate
            // <= 1060000. newValue must parse as a long, otherwise Long.valueOf throws
            // NumberFormatException.
            if(TextUtils.equals(dbField, "dueDate") || TextUtils.equals(dbField, "date")) {
                if(!TextUtils.isEmpty(sb))
                    sb.append(" AND ");

                long range = criteria.getMatchValue();
                long lowerBound = Long.valueOf(newValue) - range;
                long upperBound = Long.valueOf(newValue) + range;

                sb.append(dbField).append(" >=?");
                sb.append(" AND ");
                sb.append(dbField).append(" <=?");
                selectionArgsArray.add(String.valueOf(lowerBound));
                selectionArgsArray.add(String.valueOf(upperBound));
            } else if(TextUtils.equals(dbField, "deleted")) {
                // Filter 3 keeps only rows with flags bit 4 clear, filter 2 only rows with it set.
                // Any other value adds no clause.
                deletedEventSelectionFilter = criteria.getSelectionFilter();
                if(deletedEventSelectionFilter == 3) {
                    if(!TextUtils.isEmpty(sb))
                        sb.append(" AND ");
                    sb.append("flags & 4 = 0");
                } else if(deletedEventSelectionFilter == 2) {
                    if(!TextUtils.isEmpty(sb))
                        sb.append(" AND ");
                    sb.append("flags & 4 != 0");
                }

            } else if(TextUtils.equals(dbField, "pattern_UID")) {
                // patternUID is not a walnutEvents column, so it comes from the joined walnutSms
                // row. It is compared with the pattern of the rule attached to newEvent.
                int selectionFilter = criteria.getSelectionFilter();
                if(selectionFilter == 3) {
                    // different pattern
                    if(!TextUtils.isEmpty(sb))
                        sb.append(" AND ");
                    sb.append("patternUID").append(" !=?");
                    selectionArgsArray.add(String.valueOf(newEvent.getRule().getPatternUID()));

                } else if(selectionFilter == 2) {
                    // same pattern
                    if(!TextUtils.isEmpty(sb))
                        sb.append(" AND ");
                    sb.append("patternUID").append(" =?");
                    selectionArgsArray.add(String.valueOf(newEvent.getRule().getPatternUID()));
                }

            } else {
                // Only "contains" and "exact" add a clause, so other match types do not narrow the
                // query. "contains" wraps the value in % so LIKE matches it anywhere. For example,
                // "AB12" gives %AB12%.
                if(TextUtils.equals(match, "contains")) {
                    if(!TextUtils.isEmpty(sb))
                        sb.append(" AND ");
                    sb.append(dbField).append(" LIKE ?");
                    selectionArgsArray.add("%" + newValue + "%");

                } else if(TextUtils.equals(match, "exact")) {
                    if(!TextUtils.isEmpty(sb))
                        sb.append(" AND ");
                    sb.append(dbField).append(" =? ");
                    selectionArgsArray.add(newValue);
                }
            }
        }

        Cursor cursor=null;
        Event event = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The join provides walnutSms.date and patternUID for the time and pattern criteria.
        queryBuilder.setTables("walnutEvents JOIN walnutSms ON walnutSms._id = walnutEvents.WalnutSmsId" );
        try {
            // Ordering by _id descending puts the newest inserted match first, and only that first
            // row is used.
            cursor = queryBuilder.query(database,
                    chainMatchingColumns,
                    sb.toString(),
                    selectionArgsArray.toArray( new String[selectionArgsArray.size()] ),
                    null,
                    null,
                    "walnutEvents._id DESC"
            );

        } catch( RuntimeException e ){
            // A query that throws, for example one naming a column that does not exist, is logged
            // and the method returns null.
            Log.i(TAG, e.toString());
        }

        if (cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                event = cursorToEvent(cursor);
                // not deleted, and deleted events should be tried: walk back the sms chain to a deleted event
                if( (event.getFlags() & 1) == 0 && (deletedEventSelectionFilter == 1) ) {
                    // When the newest match has flags bit 1 clear and filter 1 was set, follow
                    // each SMS's previousUUID back through older SMS rows. Each SMS that has an
                    // event replaces the result, stopping at the first event with bit 1 set or
                    // when the chain ends.
                    long smsId = event.getSmsId();
                    ShortSms sms = dbHelper.getSmsById(smsId);
                    // If the chain ends with no such event, the result is the event of the
                    // earliest SMS in the chain that had one.
                    while (sms != null && sms.getSmsPreviousUUID() != null) {
                        sms = dbHelper.getSmsByUUID(sms.getSmsPreviousUUID());
                        if (sms != null) {
                            Event chainedEvent = getEventBySmsID(sms.get_id());
                            if (chainedEvent != null) {
                                event = chainedEvent;
                                if ((event.getFlags() & 1) != 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        if(cursor!=null){cursor.close();}
        // Null when nothing matched or the query failed.
        return event;
    }

    /**
     * Falls back to the field name itself when the event has no value. The clause then compares
     * the column with that literal text, for example "xyz" for an unknown field "xyz".
     */
    private String getEventFieldValue(String field, Event event) {

        String value = event.getFieldValue(field);
        if(value != null)
            return value;
        else
            return field;
    }

    /**
     * Turns a rule field name into a column name: "sms_time" reads the SMS date and "date" reads
     * the event's dueDate.
     */
    private static String getEventDBField(String field) {

        switch (field)
        {
            case "sms_time":
                return "date";
            case "date":
                return "dueDate";
            case "name":
                return "name";
            case "pnr":
                return "pnr";
            case "event_location":
                return "location";
            case "event_info":
                return "info";
            case "contact":
                return "contact";
        }

        // Unmapped names pass through unchanged, which is how "deleted" and "pattern_UID" reach
        // their own branches in getLastMatchingEvent.
        return field;
    }

    //return event matching smsId
    private Event getEventBySmsID(long smsId){
        // Without a sort order, the event returned when one SMS has several is whichever row
        // SQLite gives first.
        Cursor cursor = database.query( "walnutEvents",
                allColumns,
                "WalnutSmsId" + " = " + smsId ,
                null,
                null,
                null,
                null);
        Event ev = null;
        // Null when the SMS has no event row.
        if (cursor!=null && cursor.getCount()>0){
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                ev = cursorToEvent(cursor);
            }
        }
        if(cursor!=null) { cursor.close(); }
        return ev;
    }

    /**
     * Looks up an event by UUID from allColumns and maps it with cursorToEvent, so the result has
     * no SMS sender, body or date.
     */
    public Event getEventByUUID(String uuid) {

        // A null or empty UUID returns null without querying.
        if(TextUtils.isEmpty(uuid))
            return null;

        // The UUID is bound as an argument rather than built into the SQL text.
        Cursor cursor = database.query( "walnutEvents",
                allColumns,
                "UUID =?" ,
                new String[]{uuid},
                null,
                null,
                null);
        Event event = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                event = cursorToEvent(cursor);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return event;
    }
}
