/*
 * Stores, queries, backs up and restores the app's SMS messages in the walnutSms SQLite table,
 * through one shared instance that opens the database on first use. Every list and single-row
 * query ends in cursorToSms, which turns a row into a ShortSms. The priority, spam and unread
 * views filter rows by comparing the probability column with thresholds from ShortSms and by
 * testing smsFlags bits, and the sender views join walnutAccounts and resolve accounts through
 * DBHelper. An update trigger raises modifyCount on every changed row, which makes the row pending
 * for backup. getBackupData exports pending rows as JSON, markBackedUpData brings them back to 0,
 * and restoreData rebuilds rows from that JSON.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.prioritysms.components.PriorityList;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The walnutSms table: every message the app keeps, parsed or not. Transactions, statements and
 * events point at their message through WalnutSmsId. The smsFlags bits are ShortSms's; a NULL
 * probability means the message was never scored.
 */
public class SmsTable {
    private static final String TAG = SmsTable.class.getSimpleName();

    /**
     * The single instance; it also holds the open database handle, so every caller shares one
     * connection.
     */
    private static SmsTable sInstance;

    /**
     * cursorToSms and putSmsBackup read columns by name, so this order only sets the column order
     * of results; groupBySender builds its qualified aliases from this list, so a column added to
     * the table must be added here to be read or exported.
     */
    private static String allColumns[] = {"_id", "smsId", "sender", "date", "body", "lat", "long",
            "locAccuracy", "tags", "accountId", "parsed", "smsFlags", "patternUID", "previousUUID",
            "UUID", "modifyCount", "probability", "simSubscriptionId", "simSlotId", "threadId",
            "creator", "uri"};

    // smsFlags bits, as ShortSms keeps them
    private static final int FLAG_UNREAD = 0x2;
    private static final int FLAG_OUTGOING = 0x4;
    private static final int FLAG_SENDING = 0x10;
    private static final int FLAG_PERSONAL = 0x20;
    private static final int FLAG_PRIORITIZED_BY_USER = 0x80;
    /**
     * Tested on its own for the OTP lists and counts, and required to be clear where OTP messages
     * are hidden.
     */
    private static final int FLAG_BLACKLISTED = 0x400;

    private DBHelper dbHelper;
    /**
     * Null until getDatabase first runs; after that the same handle is reused and is never closed
     * here.
     */
    private SQLiteDatabase database = null;

    private SmsTable(DBHelper dbh) {
        dbHelper = dbh;
    }

    /**
     * The DBHelper of the first call is kept. The database is opened on first use.
     */
    public static SmsTable getInstance(DBHelper dbh) {
        if (sInstance == null) {
            sInstance = new SmsTable(dbh);
        }
        return sInstance;
    }

    /**
     * Opens the writable database only when first needed, so creating the instance does no disk
     * work; every query and write in this class goes through here.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public static void onCreate(SQLiteDatabase database) {
        // lat and long of 360 and locAccuracy of -1 mean no location.
        String tableCreateString = "create table if not exists walnutSms(" +
                "_id integer primary key autoincrement, " +
                "smsId integer default 0, " +
                "sender text not null, " +
                "date integer not null, " +
                "body text, " +
                "lat real default 360, " +
                "long real default 360, " +
                "locAccuracy real default -1, " +
                "tags text, " +
                "accountId integer, " +
                "parsed integer default 0, " +
                "smsFlags integer default 0, " +
                "patternUID integer default 0, " +
                "previousUUID text, " +
                "UUID text, " +
                "modifyCount integer default 1, " +
                "probability real, " +
                "simSubscriptionId integer default -1, " +
                "simSlotId integer default -1, " +
                "threadId integer default 0, " +
                "creator text, " +
                "uri text" +
                ");";
        Log.i(TAG, "Creating Table : " + tableCreateString);
        database.execSQL(tableCreateString);

        // Every UPDATE of a row, whatever columns it changes, adds 1 to that row's modifyCount, so
        // flag changes, probability rewrites and body edits all make the row pending for backup
        // again. Inserts don't fire it, so a new row starts from the column default of 1 and a
        // restored row from the 0 it is given.
        database.execSQL("create trigger if not exists SmsTriggerModifiedFlag After update on walnutSms " +
                "for each row " +
                " Begin " +
                " Update walnutSms Set modifyCount = modifyCount + 1 " +
                " Where _id = New._id; " +
                " End; ");
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void refreshTable(SQLiteDatabase database) {
        // The drop and the recreate run in one transaction; if any step throws, endTransaction
        // runs without the success mark and the old table and trigger are kept.
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutSms");
            database.execSQL("drop trigger if exists SmsTriggerModifiedFlag");
            onCreate(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A plain message (sms type 99) from a row holding the walnutSms columns.
     */
    public static ShortSms cursorToSms(Cursor cursor) {
        // Every column is read by name with getColumnIndexOrThrow, so the cursor must carry all of
        // them under their plain names (groupBySender aliases its joined columns for this reason);
        // a missing column throws IllegalArgumentException.
        ShortSms sms = new ShortSms(cursor.getString(cursor.getColumnIndexOrThrow("sender")),
                cursor.getString(cursor.getColumnIndexOrThrow("body")),
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
        sms.set_id(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        sms.setSmsId(cursor.getLong(cursor.getColumnIndexOrThrow("smsId")));
        sms.setAccountId(cursor.getInt(cursor.getColumnIndexOrThrow("accountId")));
        sms.setParsed(cursor.getInt(cursor.getColumnIndexOrThrow("parsed")) != 0);
        sms.setSmsUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        sms.setSmsPreviousUUID(cursor.getString(cursor.getColumnIndexOrThrow("previousUUID")));
        // A NULL probability is left unset on the object, which keeps ShortSms's own value instead
        // of reading 0.0.
        int index = cursor.getColumnIndexOrThrow("probability");
        if (!cursor.isNull(index)) {
            sms.setProbability(cursor.getDouble(index));
        }
        // set after the probability, which clears the "prioritized by" bits
        sms.setSmsFlag(cursor.getInt(cursor.getColumnIndexOrThrow("smsFlags")));
        sms.setSimSubscriptionId(cursor.getInt(cursor.getColumnIndexOrThrow("simSubscriptionId")));
        sms.setSimSlotId(cursor.getInt(cursor.getColumnIndexOrThrow("simSlotId")));
        sms.setThreadId(cursor.getInt(cursor.getColumnIndexOrThrow("threadId")));
        sms.setCreator(cursor.getString(cursor.getColumnIndexOrThrow("creator")));
        sms.setUri(cursor.getString(cursor.getColumnIndexOrThrow("uri")));
        // 360 in a coordinate is the no-location default from onCreate; a Location is built only
        // when both coordinates differ from it, and its accuracy is the column as read, -1 when
        // never set.
        double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("long"));
        if (lat != 360 && lon != 360) {
            Location location = new Location("walnutSms");
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy((float) cursor.getDouble(cursor.getColumnIndexOrThrow("locAccuracy")));
            sms.setLocation(location);
        }
        sms.setSmsType(99);
        return sms;
    }

    /**
     * Queries all columns and turns each row into a ShortSms in cursor order. On an empty result
     * moveToFirst leaves the cursor after the last row, so the loop never runs and an empty list
     * is returned. A null selection, orderBy or limit means no filter, no order or no limit.
     */
    private ArrayList<ShortSms> querySms(String selection, String[] selectionArgs, String orderBy, String limit) {
        ArrayList<ShortSms> list = new ArrayList<>();
        Cursor cursor = getDatabase().query("walnutSms", allColumns, selection, selectionArgs, null, null, orderBy, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursorToSms(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    private ShortSms querySingleSms(String selection, String[] selectionArgs) {
        // Ordering by _id descending with limit 1 picks the most recently inserted matching row,
        // so when several rows match, the lookups built on this one get the latest insert, not the
        // latest date.
        ArrayList<ShortSms> list = querySms(selection, selectionArgs, "_id DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private int count(String selection, String[] selectionArgs) {
        // Counts with SELECT COUNT(*) under the same selection and arguments, cast to int.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), "walnutSms", selection, selectionArgs);
    }

    /**
     * Stores a message under its account and gives it a UUID; returns the row id. An unscored
     * message (probability 0) keeps a NULL probability. isNew marks a message that arrived just
     * now, which starts unread.
     */
    public long writeSmsToDb(Context context, Account account, ShortSms sms, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("smsId", sms.getSmsId());
        // sender is NOT NULL in the table, so a missing number is stored as an empty string
        // instead of failing the insert; a missing date falls back to the current time.
        values.put("sender", sms.getNumber() != null ? sms.getNumber() : "");
        values.put("date", sms.getDate() != null ? sms.getDate().getTime() : System.currentTimeMillis());
        values.put("body", sms.getBody());
        // Without a location, lat, long and locAccuracy take their defaults 360, 360 and -1, which
        // cursorToSms reads back as no location.
        if (sms.getLocation() != null) {
            values.put("lat", sms.getLocation().getLatitude());
            values.put("long", sms.getLocation().getLongitude());
            values.put("locAccuracy", sms.getLocation().getAccuracy());
        }
        // A given account overrides the accountId already on the message and is written back onto
        // the object, so the caller's ShortSms shows the account it was stored under.
        if (account != null) {
            values.put("accountId", account.get_id());
            sms.setAccountId(account.get_id());
        } else {
            values.put("accountId", sms.getAccountId());
        }
        values.put("parsed", sms.isParsed() ? 1 : 0);
        // The unread bit must be set on the object before smsFlags is read below, or the new row
        // would be stored as read.
        if (isNew) {
            sms.setUnread(true);
        }
        values.put("smsFlags", sms.getSmsFlag());
        if (sms.getRule() != null) {
            values.put("patternUID", sms.getRule().getPatternUID());
        }
        values.put("previousUUID", sms.getSmsPreviousUUID());
        // Every insert gets a fresh random UUID that replaces any UUID the object carried, while
        // previousUUID is stored as given; backup and restore match rows by this UUID.
        sms.setSmsUUID(UUID.randomUUID().toString());
        values.put("UUID", sms.getSmsUUID());
        // With the key left out the column stays NULL, so getSmsWithoutProbabilitySet will return
        // the message for scoring.
        if (sms.getProbability() != 0) {
            values.put("probability", sms.getProbability());
        }
        values.put("simSubscriptionId", sms.getSimSubscriptionId());
        values.put("simSlotId", sms.getSimSlotId());
        values.put("threadId", sms.getThreadId());
        values.put("creator", sms.getCreator());
        values.put("uri", sms.getUri());
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is set
        // on the object as its _id as well as returned. A new row gets modifyCount 1 from the
        // column default, so it is pending for backup.
        long id = getDatabase().insert("walnutSms", null, values);
        sms.set_id(id);
        return id;
    }

    /**
     * smsId is matched against the _id column, the row id from writeSmsToDb. Returns the number of
     * rows changed, 0 when no row has that id, and each changed row gets its modifyCount raised by
     * the trigger.
     */
    public int updateMessage(long smsId, ContentValues values) {
        return getDatabase().update("walnutSms", values, "_id = ?", new String[]{String.valueOf(smsId)});
    }

    /**
     * Matches the _id column; rows in other tables that point at this message through WalnutSmsId
     * are not touched here.
     */
    public int deleteMessage(long smsId) {
        return getDatabase().delete("walnutSms", "_id = ?", new String[]{String.valueOf(smsId)});
    }

    public ShortSms getSmsById(long id) {
        return querySingleSms("_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * An empty or null UUID returns null without a query, so rows stored with no UUID are never
     * found this way.
     */
    public ShortSms getSmsByUUID(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        return querySingleSms("UUID = ?", new String[]{uuid});
    }

    public String getSmsUUID(long smsId) {
        ShortSms sms = getSmsById(smsId);
        return sms != null ? sms.getSmsUUID() : null;
    }

    /**
     * Every message, or with parsed set only the parsed ones.
     */
    public Cursor getMessagesCursor(boolean parsed) {
        // The cursor is returned open, in insertion order, and the caller must close it; its rows
        // carry every column cursorToSms needs.
        return getDatabase().query("walnutSms", allColumns, parsed ? "parsed = 1" : null, null, null, null, "_id ASC");
    }

    /**
     * The messages a raw query on walnutSms returns. The query is the caller's own SQL text.
     */
    public ArrayList<ShortSms> getMessagesWithQuery(String query) {
        ArrayList<ShortSms> list = new ArrayList<>();
        // The text runs as given with no bound arguments. Its result must hold every walnutSms
        // column under its plain name, because cursorToSms reads them all, and _id is tested first
        // on each row.
        Cursor cursor = getDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // an aggregate over no rows gives one row of NULLs
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("_id"))) {
                list.add(cursorToSms(cursor));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Messages in date order: only the ones no rule has parsed yet (an incremental reparse), or
     * all of them (a full reparse, after the parsed tables were emptied).
     */
    public ArrayList<ShortSms> getAllSms(boolean unparsedOnly) {
        // Ordered by date ascending, not by insertion, so messages are handed on in the order they
        // were received.
        return querySms(unparsedOnly ? "parsed = 0" : null, null, "date ASC", null);
    }

    public long getCount() {
        // Counts every row: parsed or not, outgoing and OTP included.
        return DatabaseUtils.queryNumEntries(getDatabase(), "walnutSms");
    }

    public long getParsedCount() {
        return count("parsed = 1", null);
    }

    /**
     * Messages of an account and of the accounts merged into it, newest first, with probability
     * from fromProbability (inclusive) to toProbability (exclusive); a null bound is open.
     * withOutgoing keeps the user's sent messages, which carry no probability, whatever the lower
     * bound (a conversation); toShowSpam keeps OTP (blacklisted) messages, which are left out
     * otherwise; toShowDeleted also lists messages of deleted accounts in the hierarchy.
     */
    public ArrayList<ShortSms> getAllMessagesOfAccountWithProbability(Account account, Float fromProbability, Float toProbability,
                                                                      boolean withOutgoing, boolean toShowSpam, boolean toShowDeleted) {
        ArrayList<String> args = new ArrayList<>();
        // dbHelper supplies the account and the accounts under it as SQL text inside IN (...), so
        // one query covers the whole hierarchy. The conditions below are appended with AND, and
        // each adds its value to args in the same order as its ? mark.
        StringBuilder selection = new StringBuilder("accountId IN (")
                .append(dbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()}, toShowDeleted)).append(")");
        if (fromProbability != null) {
            // A NULL probability fails probability >= ?, so unscored incoming messages drop out
            // once a lower bound is given, while the OR lets any row with the outgoing bit
            // through. Example with fromProbability 0.5: an outgoing row with NULL probability is
            // kept, and an incoming row at 0.4 is not.
            selection.append(withOutgoing ? " AND (probability >= ? OR smsFlags & " + FLAG_OUTGOING + " != 0)"
                    : " AND probability >= ?");
            args.add(String.valueOf(fromProbability));
        }
        if (toProbability != null) {
            // NULL is let through on purpose here, so unscored messages stay in when only the
            // upper bound is given.
            selection.append(" AND (probability IS NULL OR probability < ?)");
            args.add(String.valueOf(toProbability));
        }
        if (!toShowSpam) {
            selection.append(" AND smsFlags & ").append(FLAG_BLACKLISTED).append(" = 0");
        }
        return querySms(selection.toString(), args.toArray(new String[0]), "date DESC", null);
    }

    /**
     * Messages whose body contains the text, newest first. searchFlag picks what is searched:
     * 1 transactions, 4 events, 8 plain messages; bits may be combined. With an account only its
     * messages are searched.
     */
    public ArrayList<ShortSms> searchMessagesForQuery(String query, int searchFlag, Account account) {
        ArrayList<ShortSms> result = new ArrayList<>();
        // The % on both sides make body LIKE match the text anywhere; a % or _ inside query acts
        // as a LIKE wildcard as well, and SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + query + "%";
        if ((searchFlag & 1) != 0) {
            // Transactions are searched by TransactionTable, which gets -1 for the account when
            // none is given.
            result.addAll(TransactionTable.getInstance(dbHelper).searchTransactions(query,
                    account != null ? account.get_id() : -1));
        }
        if ((searchFlag & 4) != 0) {
            // Events are fetched, only those of the account when one is given, and filtered here
            // in memory, matching case-insensitively against body or category.
            for (ShortSms sms : dbHelper.getEvents(account != null ? new int[]{account.get_id()} : null, null, null, null, false)) {
                if ((sms.getBody() != null && sms.getBody().toLowerCase().contains(query.toLowerCase()))
                        || (sms.getCategory() != null && sms.getCategory().toLowerCase().contains(query.toLowerCase()))) {
                    result.add(sms);
                }
            }
        }
        if ((searchFlag & 8) != 0) {
            // This step searches only rows with parsed 0, and with an account it matches that
            // account id alone, not the accounts under it.
            String selection = "parsed = 0 AND body LIKE ?";
            String[] args = {like};
            if (account != null) {
                selection += " AND accountId = ?";
                args = new String[]{like, String.valueOf(account.get_id())};
            }
            result.addAll(querySms(selection, args, "date DESC", null));
        }
        // Results are appended group by group (transactions, then events, then plain messages), so
        // the list as a whole is not sorted by date.
        return result;
    }

    /**
     * Whether this message (same sender and body) is stored already: at the same time, or with a
     * window other than 0, at a time within that many milliseconds of it.
     */
    public boolean isDuplicate(String sender, String body, Date date, long window) {
        // Both ends are inclusive: a date of 1,000,000 ms with window 5,000 matches stored dates
        // from 995,000 to 1,005,000, and window 0 needs the exact millisecond.
        long time = date.getTime();
        return count("sender = ? AND body = ? AND date >= ? AND date <= ?", new String[]{sender, body,
                String.valueOf(time - window), String.valueOf(time + window)}) > 0;
    }

    /**
     * A personal message is known by its provider uri and body.
     */
    public boolean isDuplicatePersonalReceived(String uri, String body) {
        // Direction is not tested, so a sent copy with the same uri and body counts too.
        return count("uri = ? AND body = ?", new String[]{uri, body}) > 0;
    }

    public boolean isDuplicateSent(String uri, String body) {
        // The same match as isDuplicatePersonalReceived, limited to rows with the outgoing bit
        // set.
        return count("uri = ? AND body = ? AND smsFlags & " + FLAG_OUTGOING + " != 0", new String[]{uri, body}) > 0;
    }

    /**
     * Whether a message with this body is stored with a time in the range.
     */
    public boolean isDuplicateForMissingSms(String body, long dateAfter, long dateBefore) {
        // Both ends are inclusive and the sender is not compared, so the same text from any sender
        // in the range counts.
        return count("body = ? AND date >= ? AND date <= ?",
                new String[]{body, String.valueOf(dateAfter), String.valueOf(dateBefore)}) > 0;
    }

    /**
     * The stored OTP message from this sender at this time, or null.
     */
    public ShortSms isDuplicateOTPReceived(String sender, long timestamp) {
        // Matches sender and the exact millisecond only; smsFlags is not tested, and when several
        // rows match, the last inserted one is returned.
        return querySingleSms("sender = ? AND date = ?", new String[]{sender, String.valueOf(timestamp)});
    }

    public ShortSms isDuplicateReceived(String body, long timestamp) {
        // The last inserted row with this body at exactly this time, or null; the sender is not
        // compared.
        return querySingleSms("body = ? AND date = ?", new String[]{body, String.valueOf(timestamp)});
    }

    /**
     * Marks the stored copy of a personal message (by provider uri and body) unread.
     */
    public void markSMSUnreadPersonalReceived(String uri, String body) {
        // OR-ing the bit leaves the other flags as they are. Every matching row is changed, and
        // each change fires the modifyCount trigger.
        getDatabase().execSQL("UPDATE walnutSms SET smsFlags = smsFlags | " + FLAG_UNREAD + " WHERE uri = ? AND body = ?",
                new Object[]{uri, body});
    }

    public void updateSmsMarkAsRead(ShortSms sms) {
        // The object is changed first and then its whole smsFlags value is written, so any other
        // flag change made on the object since it was read is stored as well.
        sms.setUnread(false);
        ContentValues values = new ContentValues();
        values.put("smsFlags", sms.getSmsFlag());
        updateMessage(sms.get_id(), values);
    }

    public void updateSmsMarkAsReported(ShortSms sms) {
        // Sets bit 0x1 on the object, then writes the whole flags value, as updateSmsMarkAsRead
        // does.
        sms.setSmsFlag(sms.getSmsFlag() | 1);
        ContentValues values = new ContentValues();
        values.put("smsFlags", sms.getSmsFlag());
        updateMessage(sms.get_id(), values);
    }

    public void updateSmsFlagAndProbability(ShortSms sms) {
        ContentValues values = new ContentValues();
        values.put("smsFlags", sms.getSmsFlag());
        // Unlike writeSmsToDb, a probability of 0 is written as 0 and not left NULL, so after this
        // call the message no longer counts as unscored.
        values.put("probability", sms.getProbability());
        updateMessage(sms.get_id(), values);
    }

    public void updateSmsBody(ShortSms sms) {
        ContentValues values = new ContentValues();
        values.put("body", sms.getBody());
        updateMessage(sms.get_id(), values);
    }

    public void updateSmsUriThreadIdAndFlags(ShortSms sms) {
        ContentValues values = new ContentValues();
        values.put("uri", sms.getUri());
        values.put("threadId", sms.getThreadId());
        values.put("smsFlags", sms.getSmsFlag());
        updateMessage(sms.get_id(), values);
    }

    public void updateSmsUriDateAndFlags(ShortSms sms) {
        ContentValues values = new ContentValues();
        values.put("uri", sms.getUri());
        // getDate() must be set here and in updateSmsProbabilityUriDateAndFlags, or getTime()
        // throws NullPointerException.
        values.put("date", sms.getDate().getTime());
        values.put("smsFlags", sms.getSmsFlag());
        updateMessage(sms.get_id(), values);
    }

    public void updateSmsProbabilityUriDateAndFlags(ShortSms sms) {
        ContentValues values = new ContentValues();
        values.put("probability", sms.getProbability());
        values.put("uri", sms.getUri());
        values.put("date", sms.getDate().getTime());
        values.put("smsFlags", sms.getSmsFlag());
        updateMessage(sms.get_id(), values);
    }

    /**
     * Gives every message of the account the probability, leaving those the user prioritized.
     * With isSpam false, messages in the spam band keep theirs.
     */
    public void updatePrioritySmsProbabilityOfAccount(Context context, int accountId, double probability, boolean isSpam) {
        // Only rows stored under this account id are changed, not the accounts merged into it; the
        // bit test leaves rows the user prioritized by hand.
        String selection = "accountId = ? AND smsFlags & " + FLAG_PRIORITIZED_BY_USER + " = 0";
        String[] args = {String.valueOf(accountId)};
        if (!isSpam) {
            // Example with a spam threshold of 0.2: a row at 0.1 keeps its value, while rows at
            // 0.6 or with NULL take the new probability. With isSpam true, every row of the
            // account not prioritized by the user is overwritten, and each changed row becomes
            // pending for backup through the trigger.
            selection += " AND (probability IS NULL OR probability >= ?)";
            args = new String[]{String.valueOf(accountId), String.valueOf(ShortSms.getSpamThreshold(context))};
        }
        ContentValues values = new ContentValues();
        values.put("probability", probability);
        getDatabase().update("walnutSms", values, selection, args);
    }

    public int getSentMsgCountOfAccount(int accountId) {
        // Counts only rows stored under this account id with the outgoing bit set.
        return count("accountId = ? AND smsFlags & " + FLAG_OUTGOING + " != 0", new String[]{String.valueOf(accountId)});
    }

    /**
     * Forgets every score, so the messages are scored again.
     */
    public void clearProbability() {
        // Every row is updated, so the trigger also makes every message pending for backup again.
        ContentValues values = new ContentValues();
        values.putNull("probability");
        getDatabase().update("walnutSms", values, null, null);
    }

    public ArrayList<ShortSms> getSmsWithoutProbabilitySet() {
        // Oldest first by date; the same rows getProbabilityNotSetCount counts.
        return querySms("probability IS NULL", null, "date ASC", null);
    }

    public int getProbabilityNotSetCount() {
        return count("probability IS NULL", null);
    }

    /**
     * Messages scored exactly 0, which no dictionary word moved.
     */
    public int getProbabilityNullSetCount() {
        return count("probability = 0", null);
    }

    public String getSenderForThreadId(int threadId) {
        // The sender of the last inserted row in the thread, or null when no row has that thread.
        ShortSms sms = querySingleSms("threadId = ?", new String[]{String.valueOf(threadId)});
        return sms != null ? sms.getNumber() : null;
    }

    /**
     * The thread of the newest message from this sender, 0 when there is none.
     */
    public int getThreadIdForSender(String sender) {
        // threadId 0 is the column default, so > 0 skips rows never given a thread; the row is the
        // last inserted, not the latest by date.
        ShortSms sms = querySingleSms("sender = ? AND threadId > 0", new String[]{sender});
        return sms != null ? sms.getThreadId() : 0;
    }

    public ArrayList<ShortSms> getAllOTPSmsOlderThan(long timestamp) {
        // OTP rows are those with the blacklisted bit; the cutoff is exclusive and the list is
        // newest first.
        return querySms("smsFlags & " + FLAG_BLACKLISTED + " != 0 AND date < ?", new String[]{String.valueOf(timestamp)}, "date DESC", null);
    }

    public int getOTPCount() {
        return count("smsFlags & " + FLAG_BLACKLISTED + " != 0", null);
    }

    public ArrayList<ShortSms> getAllSendingSms() {
        // Rows with the sending bit, oldest first.
        return querySms("smsFlags & " + FLAG_SENDING + " != 0", null, "date ASC", null);
    }

    /**
     * Counts unread (or, with unread false, all) messages whose probability lies from
     * fromProbability (inclusive) to toProbability (exclusive), in the date range; null bounds are
     * open.
     */
    public int getUnreadCnt(Float fromProbability, Float toProbability, boolean unread, Date startDate, Date endDate) {
        // Outgoing messages are never counted. A NULL probability fails both >= and <, so once
        // either bound is given, unscored messages are not counted.
        StringBuilder selection = new StringBuilder("smsFlags & ").append(FLAG_OUTGOING).append(" = 0");
        ArrayList<String> args = new ArrayList<>();
        if (fromProbability != null) {
            selection.append(" AND probability >= ?");
            args.add(String.valueOf(fromProbability));
        }
        if (toProbability != null) {
            selection.append(" AND probability < ?");
            args.add(String.valueOf(toProbability));
        }
        if (unread) {
            selection.append(" AND smsFlags & ").append(FLAG_UNREAD).append(" != 0");
        }
        appendDateRange(selection, args, startDate, endDate);
        return count(selection.toString(), args.toArray(new String[0]));
    }

    /**
     * The start is inclusive and the end exclusive, so ranges such as 0 to 1,000 and 1,000 to
     * 2,000 never both count a message dated 1,000. Each bound appends its ? and its value
     * together, so args stays in step with the marks.
     */
    private static void appendDateRange(StringBuilder selection, ArrayList<String> args, Date startDate, Date endDate) {
        if (startDate != null) {
            selection.append(" AND date >= ?");
            args.add(String.valueOf(startDate.getTime()));
        }
        if (endDate != null) {
            selection.append(" AND date < ?");
            args.add(String.valueOf(endDate.getTime()));
        }
    }

    /**
     * Incoming messages grouped by their account, newest first within each group and groups in
     * the order of their newest message.
     */
    private ArrayList<PriorityList> groupBySender(String selection, String[] args) {
        LinkedHashMap<Integer, PriorityList> map = new LinkedHashMap<>();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // An inner join, so a message whose accountId has no row in walnutAccounts is dropped, as
        // are messages of accounts with bit 1 set in walnutAccounts.flags; outgoing messages are
        // always left out.
        builder.setTables("walnutSms JOIN walnutAccounts ON walnutSms.accountId = walnutAccounts._id");
        // Each column is qualified with walnutSms. and aliased back to its plain name, because
        // walnutAccounts has columns of the same name (_id at least) and cursorToSms looks them up
        // unqualified.
        String[] columns = new String[allColumns.length];
        for (int i = 0; i < allColumns.length; i++) {
            columns[i] = "walnutSms." + allColumns[i] + " AS " + allColumns[i];
        }
        // The caller's selection goes inside parentheses so an OR in it can't bypass the fixed
        // conditions, and it must name its columns as walnutSms.x for the same reason the aliases
        // exist.
        Cursor cursor = builder.query(getDatabase(), columns,
                "walnutAccounts.flags & 1 = 0 AND walnutSms.smsFlags & " + FLAG_OUTGOING + " = 0 AND (" + selection + ")",
                args, null, null, "walnutSms.date DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ShortSms sms = cursorToSms(cursor);
            // Rows arrive newest first, so the row that opens a group becomes mostRecent, and the
            // LinkedHashMap keeps groups in the order their first row was seen. Each account is
            // looked up once, when its group is made.
            PriorityList list = map.get(sms.getAccountId());
            if (list == null) {
                list = new PriorityList();
                list.account = dbHelper.getAccountById(sms.getAccountId(), true);
                list.mostRecent = sms;
                list.sms = new ArrayList<>();
                // The sender number is used as the name when no account comes back for the id.
                list.accountRefName = list.account != null ? list.account.getName() : sms.getNumber();
                map.put(sms.getAccountId(), list);
            }
            list.sms.add(sms);
            if (sms.isUnread()) {
                list.unreadCnt++;
            }
            cursor.moveToNext();
        }
        cursor.close();
        ArrayList<PriorityList> result = new ArrayList<>();
        // Groups whose account lookup returned null are dropped here, after their rows were read.
        for (PriorityList list : map.values()) {
            if (list.account != null) {
                result.add(list);
            }
        }
        return result;
    }

    private static String priorityOrPersonal(boolean withPersonal) {
        // With withPersonal, personal messages are kept whatever their probability, NULL included;
        // without it, personal ones are removed and only scored rows at or above the threshold
        // remain.
        return withPersonal ? "(walnutSms.probability >= ? OR walnutSms.smsFlags & " + FLAG_PERSONAL + " != 0)"
                : "(walnutSms.probability >= ? AND walnutSms.smsFlags & " + FLAG_PERSONAL + " = 0)";
    }

    /**
     * Senders with important messages (at or above the priority threshold) or, unless
     * excludePersonal is set, personal ones. accountId -1 means every account, since 0 means
     * any time; unreadValue keeps unread messages only, and spamValue leaves OTP messages out.
     */
    public ArrayList<PriorityList> getPriorityAndPersonalSenders(Context context, int accountId, long since,
                                                                 boolean unreadValue, boolean spamValue, boolean excludePersonal) {
        StringBuilder selection = new StringBuilder(priorityOrPersonal(!excludePersonal));
        ArrayList<String> args = new ArrayList<>();
        // The threshold must be the first argument, because the selection from priorityOrPersonal
        // holds the first ?; the later conditions add their values in order after it.
        args.add(String.valueOf(ShortSms.getPriorityThreshold(context)));
        if (accountId != -1) {
            selection.append(" AND walnutSms.accountId = ?");
            args.add(String.valueOf(accountId));
        }
        // A since of 0 or less adds no date condition.
        if (since > 0) {
            selection.append(" AND walnutSms.date >= ?");
            args.add(String.valueOf(since));
        }
        if (unreadValue) {
            selection.append(" AND walnutSms.smsFlags & ").append(FLAG_UNREAD).append(" != 0");
        }
        if (spamValue) {
            selection.append(" AND walnutSms.smsFlags & ").append(FLAG_BLACKLISTED).append(" = 0");
        }
        return groupBySender(selection.toString(), args.toArray(new String[0]));
    }

    /**
     * Senders of every message that is not spam (at or above the spam threshold), with or without
     * the personal ones. accountId -1 means every account.
     */
    public ArrayList<PriorityList> getPriorityLowPriorityAndPersonalSenders(Context context, int accountId, boolean excludePersonal) {
        // The same form as priorityOrPersonal but bound to the spam threshold, so messages scored
        // between the spam and the priority thresholds are included too.
        StringBuilder selection = new StringBuilder(excludePersonal
                ? "walnutSms.probability >= ? AND walnutSms.smsFlags & " + FLAG_PERSONAL + " = 0"
                : "(walnutSms.probability >= ? OR walnutSms.smsFlags & " + FLAG_PERSONAL + " != 0)");
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(ShortSms.getSpamThreshold(context)));
        if (accountId != -1) {
            selection.append(" AND walnutSms.accountId = ?");
            args.add(String.valueOf(accountId));
        }
        return groupBySender(selection.toString(), args.toArray(new String[0]));
    }

    private String spamSelection() {
        // A NULL probability never passes probability < ?, so only messages scored below the
        // threshold count as spam.
        return "walnutSms.probability < ? AND walnutSms.smsFlags & " + FLAG_PERSONAL + " = 0";
    }

    /**
     * Spam senders (messages below the spam threshold, not personal) in the date range, only
     * those whose body matches the regex when one is given. Without showRead only unread
     * messages count.
     */
    public ArrayList<PriorityList> getSpam(Context context, Date startDate, Date endDate, String regex, boolean showRead) {
        StringBuilder selection = new StringBuilder(spamSelection());
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(ShortSms.getSpamThreshold(context)));
        if (!showRead) {
            selection.append(" AND walnutSms.smsFlags & ").append(FLAG_UNREAD).append(" != 0");
        }
        if (startDate != null) {
            selection.append(" AND walnutSms.date >= ?");
            args.add(String.valueOf(startDate.getTime()));
        }
        if (endDate != null) {
            selection.append(" AND walnutSms.date < ?");
            args.add(String.valueOf(endDate.getTime()));
        }
        ArrayList<PriorityList> senders = groupBySender(selection.toString(), args.toArray(new String[0]));
        // A null or empty regex returns the groups unfiltered.
        if (TextUtils.isEmpty(regex)) {
            return senders;
        }
        // Pattern.compile throws PatternSyntaxException for an invalid regex, and matches() needs
        // the whole body to match, not a part of it: \d+ keeps only bodies made entirely of
        // digits.
        Pattern pattern = Pattern.compile(regex);
        ArrayList<PriorityList> matching = new ArrayList<>();
        for (PriorityList list : senders) {
            ArrayList<ShortSms> matched = new ArrayList<>();
            for (ShortSms sms : list.sms) {
                if (sms.getBody() != null && pattern.matcher(sms.getBody()).matches()) {
                    matched.add(sms);
                }
            }
            // Groups with no match are dropped; kept groups get their list and mostRecent replaced
            // in place, and mostRecent is the first match, the newest, since the lists are date
            // descending.
            if (!matched.isEmpty()) {
                list.sms = matched;
                list.mostRecent = matched.get(0);
                matching.add(list);
            }
        }
        return matching;
    }

    public int getSpamCount(Context context, Date startDate, Date endDate, boolean isUnread) {
        // The spam test of spamSelection on unqualified columns, which also excludes outgoing
        // rows; the dates go through appendDateRange, so the end is exclusive.
        StringBuilder selection = new StringBuilder("probability < ? AND smsFlags & " + FLAG_PERSONAL + " = 0"
                + " AND smsFlags & " + FLAG_OUTGOING + " = 0");
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(ShortSms.getSpamThreshold(context)));
        if (isUnread) {
            selection.append(" AND smsFlags & ").append(FLAG_UNREAD).append(" != 0");
        }
        appendDateRange(selection, args, startDate, endDate);
        return count(selection.toString(), args.toArray(new String[0]));
    }

    private ArrayList<ShortSms> unread(String selection, String[] args) {
        // Always limited to unread incoming rows, newest first; the caller's selection is in
        // parentheses so its OR cannot bypass those tests.
        return querySms("smsFlags & " + FLAG_UNREAD + " != 0 AND smsFlags & " + FLAG_OUTGOING + " = 0 AND (" + selection + ")",
                args, "date DESC", null);
    }

    public ArrayList<ShortSms> getSpamUnreadSms(Context context) {
        return unread("probability < ? AND smsFlags & " + FLAG_PERSONAL + " = 0",
                new String[]{String.valueOf(ShortSms.getSpamThreshold(context))});
    }

    public ArrayList<ShortSms> getPriorityAndPersonalUnreadSms(Context context) {
        return unread("probability >= ? OR smsFlags & " + FLAG_PERSONAL + " != 0",
                new String[]{String.valueOf(ShortSms.getPriorityThreshold(context))});
    }

    public ArrayList<ShortSms> getPriorityLowPriorityAndPersonalUnreadSms(Context context) {
        // The spam threshold here, not the priority one, widens the set to every message scored at
        // or above spam, plus the personal ones.
        return unread("probability >= ? OR smsFlags & " + FLAG_PERSONAL + " != 0",
                new String[]{String.valueOf(ShortSms.getSpamThreshold(context))});
    }

    /**
     * Queues the messages of a date range for backup again. toSmsDate -1 leaves the range open
     * at the end; 0 and -1 together mean every message.
     */
    public void updateAllShortSmsModifyCountFlag(long fromSmsDate, long toSmsDate) {
        // Each UPDATE adds 1 and also fires the trigger, which adds 1 more, so a matched row rises
        // by 2; for backup only being above 0 matters. Example: fromSmsDate 0 with toSmsDate 5,000
        // takes the last branch and matches dates from 0 below 5,000.
        if (toSmsDate == -1 && fromSmsDate == 0) {
            getDatabase().execSQL("UPDATE walnutSms SET modifyCount = modifyCount + 1");
        } else if (toSmsDate == -1) {
            getDatabase().execSQL("UPDATE walnutSms SET modifyCount = modifyCount + 1 WHERE date >= ?", new Object[]{fromSmsDate});
        } else {
            getDatabase().execSQL("UPDATE walnutSms SET modifyCount = modifyCount + 1 WHERE date >= ? AND date < ?",
                    new Object[]{fromSmsDate, toSmsDate});
        }
    }

    // Messages that no transaction, statement or event carries: those are backed up on their own.
    private static final String OWN_BACKUP_SELECTION = "_id NOT IN (SELECT WalnutSmsId FROM walnutTransactions)" +
            " AND _id NOT IN (SELECT WalnutSmsId FROM walnutStatements)" +
            " AND _id NOT IN (SELECT WalnutSmsId FROM walnutEvents)";

    /**
     * With notBackedUp set, the messages already backed up (modifyCount 0); otherwise those
     * waiting for backup.
     */
    public long getBackupCount(boolean notBackedUp) {
        // modifyCount == 0 is SQLite equality. Both branches apply OWN_BACKUP_SELECTION, so
        // messages carried by other records are in neither count.
        return count((notBackedUp ? "modifyCount == 0" : "modifyCount > 0") + " AND " + OWN_BACKUP_SELECTION, null);
    }

    /**
     * At most limit messages waiting for backup, each with its account, as "ShortSms" objects.
     */
    public ArrayList<WalnutMBackupObject> getBackupData(int limit) {
        ArrayList<WalnutMBackupObject> list = new ArrayList<>();
        // A limit of 0 or less returns an empty list without a query.
        if (limit <= 0) {
            return list;
        }
        // No order is given, so SQLite decides which rows fill the limit; once markBackedUpData
        // brings them to 0 they leave the selection and the next call gets others.
        Cursor cursor = getDatabase().query("walnutSms", allColumns, "modifyCount > 0 AND " + OWN_BACKUP_SELECTION,
                null, null, null, null, String.valueOf(limit));
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                JSONObject object = new JSONObject();
                putSmsBackup(object, cursor);
                // The account is looked up for each row; when none comes back the object has no
                // SmsAccount keys and restoreData leaves accountId unset.
                Account account = dbHelper.getAccountById(cursor.getInt(cursor.getColumnIndexOrThrow("accountId")), true);
                if (account != null) {
                    putAccountBackup(object, "SmsAccount", account);
                }
                WalnutMBackupObject backupObject = new WalnutMBackupObject();
                backupObject.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
                backupObject.setOtype(ShortSms.class.getSimpleName());
                backupObject.setAttrs(object.toString());
                // The modifyCount seen now travels with the object so markBackedUpData can
                // subtract exactly it; a row changed again in the meantime stays above 0.
                backupObject.setModifyCount(cursor.getLong(cursor.getColumnIndexOrThrow("modifyCount")));
                list.add(backupObject);
                cursor.moveToNext();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        return list;
    }

    /**
     * The message columns of a row under their backup keys ("W_" + column).
     */
    static void putSmsBackup(JSONObject object, Cursor cursor) throws JSONException {
        // _id, smsId, uri and accountId are not exported; the account goes in separately through
        // putAccountBackup.
        object.put(DBHelper.prefix("sender"), cursor.getString(cursor.getColumnIndexOrThrow("sender")));
        object.put(DBHelper.prefix("date"), cursor.getLong(cursor.getColumnIndexOrThrow("date")));
        object.put(DBHelper.prefix("body"), cursor.getString(cursor.getColumnIndexOrThrow("body")));
        object.put(DBHelper.prefix("lat"), cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
        object.put(DBHelper.prefix("long"), cursor.getDouble(cursor.getColumnIndexOrThrow("long")));
        object.put(DBHelper.prefix("locAccuracy"), cursor.getDouble(cursor.getColumnIndexOrThrow("locAccuracy")));
        object.put(DBHelper.prefix("tags"), cursor.getString(cursor.getColumnIndexOrThrow("tags")));
        object.put(DBHelper.prefix("parsed"), cursor.getInt(cursor.getColumnIndexOrThrow("parsed")));
        object.put(DBHelper.prefix("smsFlags"), cursor.getInt(cursor.getColumnIndexOrThrow("smsFlags")));
        object.put(DBHelper.prefix("patternUID"), cursor.getInt(cursor.getColumnIndexOrThrow("patternUID")));
        object.put(DBHelper.prefix("previousUUID"), cursor.getString(cursor.getColumnIndexOrThrow("previousUUID")));
        // Written only when set, so restore can keep an unscored message NULL instead of 0.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("probability"))) {
            object.put(DBHelper.prefix("probability"), cursor.getDouble(cursor.getColumnIndexOrThrow("probability")));
        }
        object.put(DBHelper.prefix("simSubscriptionId"), cursor.getInt(cursor.getColumnIndexOrThrow("simSubscriptionId")));
        object.put(DBHelper.prefix("simSlotId"), cursor.getInt(cursor.getColumnIndexOrThrow("simSlotId")));
        object.put(DBHelper.prefix("threadId"), cursor.getInt(cursor.getColumnIndexOrThrow("threadId")));
        object.put(DBHelper.prefix("creator"), cursor.getString(cursor.getColumnIndexOrThrow("creator")));
        // The row's UUID goes under walnutSms_UUID; restoreData uses it to find or create the row.
        object.put(DBHelper.prefix("walnutSms_UUID"), cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
    }

    /**
     * An account under its backup keys, "W_" + alias + "_" + column, the form the statement and
     * event backups use.
     */
    static void putAccountBackup(JSONObject object, String alias, Account account) throws JSONException {
        // These keys must match the ones getAccountRestoreValues reads, alias for alias, or the
        // field is lost on restore.
        object.put(DBHelper.prefix(alias + "_name"), account.getName());
        object.put(DBHelper.prefix(alias + "_displayName"), account.getDisplayName());
        object.put(DBHelper.prefix(alias + "_pan"), account.getPan());
        object.put(DBHelper.prefix(alias + "_displayPan"), account.getDisplayPan());
        object.put(DBHelper.prefix(alias + "_type"), account.getType());
        object.put(DBHelper.prefix(alias + "_flags"), account.getFlags());
        object.put(DBHelper.prefix(alias + "_startDate"), account.getStartDate());
        object.put(DBHelper.prefix(alias + "_endDate"), account.getEndDate());
        object.put(DBHelper.prefix(alias + "_enabled"), account.isEnabled() ? 1 : 0);
        object.put(DBHelper.prefix(alias + "_UUID"), account.getUuid());
        object.put(DBHelper.prefix(alias + "_MUUID"), account.getMUUID());
        if (account.getBalanceInfo() != null) {
            // A balance equal to Double.MIN_VALUE is left out, so getAccountRestoreValues finds no
            // key and puts no balance.
            if (account.getBalanceInfo().getBalance() != Double.MIN_VALUE) {
                object.put(DBHelper.prefix(alias + "_balance"), account.getBalanceInfo().getBalance());
            }
            if (account.getBalanceInfo().getOutstandingBalance() != Double.MIN_VALUE) {
                object.put(DBHelper.prefix(alias + "_outstandingBalance"), account.getBalanceInfo().getOutstandingBalance());
            }
            if (account.getBalanceInfo().getBalSyncDate() != null) {
                object.put(DBHelper.prefix(alias + "_balLastSyncTime"), account.getBalanceInfo().getBalSyncDate().getTime());
            }
            if (account.getBalanceInfo().getOutbalSyncdate() != null) {
                object.put(DBHelper.prefix(alias + "_outBalLastSyncTime"), account.getBalanceInfo().getOutbalSyncdate().getTime());
            }
        }
        object.put(DBHelper.prefix(alias + "_updatedTime"), account.getUpdatedDate());
        object.put(DBHelper.prefix(alias + "_accountColor"), account.getColorIndex());
        object.put(DBHelper.prefix(alias + "_cardIssuer"), account.getCardIssuer());
    }

    /**
     * The account values a backup object holds under the alias, for restoreAccount.
     */
    static ContentValues getAccountRestoreValues(JSONObject object, String alias) throws JSONException {
        ContentValues values = new ContentValues();
        // name and type use getString and getInt, which throw JSONException when the key is
        // missing, so the whole restore of that object fails. The other fields are optional:
        // enabled defaults to 1, MUUID and cardIssuer to null.
        values.put("name", object.getString(DBHelper.prefix(alias + "_name")));
        values.put("displayName", object.optString(DBHelper.prefix(alias + "_displayName")));
        values.put("pan", object.optString(DBHelper.prefix(alias + "_pan")));
        values.put("displayPan", object.optString(DBHelper.prefix(alias + "_displayPan")));
        values.put("type", object.getInt(DBHelper.prefix(alias + "_type")));
        values.put("flags", object.optInt(DBHelper.prefix(alias + "_flags")));
        values.put("startDate", object.optInt(DBHelper.prefix(alias + "_startDate")));
        values.put("endDate", object.optInt(DBHelper.prefix(alias + "_endDate")));
        values.put("enabled", object.optInt(DBHelper.prefix(alias + "_enabled"), 1));
        values.put("MUUID", object.optString(DBHelper.prefix(alias + "_MUUID"), null));
        if (object.has(DBHelper.prefix(alias + "_balance"))) {
            values.put("balance", object.optDouble(DBHelper.prefix(alias + "_balance")));
        }
        if (object.has(DBHelper.prefix(alias + "_outstandingBalance"))) {
            values.put("outstandingBalance", object.optDouble(DBHelper.prefix(alias + "_outstandingBalance")));
        }
        values.put("balLastSyncTime", object.optLong(DBHelper.prefix(alias + "_balLastSyncTime")));
        values.put("outBalLastSyncTime", object.optLong(DBHelper.prefix(alias + "_outBalLastSyncTime")));
        values.put("updatedTime", object.optLong(DBHelper.prefix(alias + "_updatedTime")));
        values.put("accountColor", object.optInt(DBHelper.prefix(alias + "_accountColor")));
        values.put("cardIssuer", object.optString(DBHelper.prefix(alias + "_cardIssuer"), null));
        // Restored accounts start at 0 so that restoring doesn't queue them for backup again.
        values.put("modifyCount", 0);
        return values;
    }

    /**
     * The message values a backup object holds, for restoreSms; accountId is the caller's.
     */
    static ContentValues getSmsRestoreValues(JSONObject object) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("smsId", 0);
        // sender and date are required and throw when missing; the rest are optional, with lat and
        // long defaulting to 360 and locAccuracy to -1, the no-location values. uri is not
        // restored.
        values.put("sender", object.getString(DBHelper.prefix("sender")));
        values.put("date", object.getLong(DBHelper.prefix("date")));
        values.put("body", object.optString(DBHelper.prefix("body")));
        values.put("lat", object.optDouble(DBHelper.prefix("lat"), 360));
        values.put("long", object.optDouble(DBHelper.prefix("long"), 360));
        values.put("locAccuracy", object.optDouble(DBHelper.prefix("locAccuracy"), -1));
        values.put("tags", object.optString(DBHelper.prefix("tags"), "other"));
        values.put("parsed", object.optInt(DBHelper.prefix("parsed")));
        values.put("smsFlags", object.optInt(DBHelper.prefix("smsFlags")));
        values.put("patternUID", object.optInt(DBHelper.prefix("patternUID")));
        values.put("previousUUID", object.optString(DBHelper.prefix("previousUUID")));
        // A missing probability is left out so the column stays NULL and the message gets scored
        // again.
        if (object.has(DBHelper.prefix("probability"))) {
            values.put("probability", object.getDouble(DBHelper.prefix("probability")));
        }
        values.put("simSubscriptionId", object.optInt(DBHelper.prefix("simSubscriptionId")));
        values.put("simSlotId", object.optInt(DBHelper.prefix("simSlotId")));
        values.put("threadId", object.optInt(DBHelper.prefix("threadId")));
        values.put("creator", object.optString(DBHelper.prefix("creator")));
        // The insert does not fire the update trigger, so a restored row stays at 0 and is not
        // sent back.
        values.put("modifyCount", 0);
        return values;
    }

    /**
     * Takes the backed-up count off each message; the update fires the trigger, which adds 1,
     * so one more is subtracted.
     */
    public void markBackedUpData(ArrayList<WalnutMBackupObject> objects, Context context) {
        SQLiteDatabase db = getDatabase();
        // All updates share one transaction; if one throws, setTransactionSuccessful is skipped
        // and every update rolls back.
        db.beginTransaction();
        try {
            for (WalnutMBackupObject object : objects) {
                // Example: exported at 3 and unchanged since, 3 - 4 = -1 and the trigger makes it
                // 0. Changed once more after export (4), 4 - 4 = 0 and the trigger makes it 1, so
                // it stays pending. A null count is taken as 0, so the row ends where it was.
                long count = object.getModifyCount() != null ? object.getModifyCount() : 0;
                db.execSQL("UPDATE walnutSms SET modifyCount = modifyCount - ? WHERE UUID = ?",
                        new Object[]{count + 1, object.getUuid()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Restore: the message with this UUID when it is already there, else a new row. Returns its
     * id, or -1 when the insert fails.
     */
    public long restoreSms(String uuid, ContentValues values) {
        ShortSms sms = getSmsByUUID(uuid);
        // An existing row with that UUID is returned as it is, and values are not applied to it.
        if (sms != null) {
            return sms.get_id();
        }
        values.put("UUID", uuid);
        return getDatabase().insert("walnutSms", null, values);
    }

    /**
     * Rebuilds a message and its account from a getBackupData attrs string; returns the
     * message's date, or 0 when the object cannot be read.
     */
    public long restoreData(String attrs) {
        try {
            JSONObject object = new JSONObject(attrs);
            ContentValues values = getSmsRestoreValues(object);
            if (object.has(DBHelper.prefix("SmsAccount_UUID"))) {
                ContentValues accountValues = getAccountRestoreValues(object, "SmsAccount");
                // accountId is the id dbHelper.restoreAccount returns for that UUID; without
                // SmsAccount keys accountId is not set at all.
                values.put("accountId", dbHelper.restoreAccount(object.getString(DBHelper.prefix("SmsAccount_UUID")), accountValues));
            }
            restoreSms(object.getString(DBHelper.prefix("walnutSms_UUID")), values);
            // The date is returned whether restoreSms found a row, inserted one or returned -1.
            return object.getLong(DBHelper.prefix("date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
