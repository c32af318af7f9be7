/*
 * Stores notification and promotion cards in one SQLite table and reads them back as Notification
 * objects, including promotion cards that show at several bit-flagged positions. A single shared
 * instance holds a writable database taken from the DBHelper on first use, and every instance
 * method works on that handle. The static onCreate, onUpgrade and deleteAllNotifications take the
 * database as an argument, so a helper can call them before any instance exists. Writes turn a
 * Notification into ContentValues keyed by UUID, and reads go through cursorToNotification. The
 * list queries filter rows with bit tests on promotion_position and cancelled.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotificationTable {

    private static String TAG = "NotificationTable";

    /**
     * The full current schema, used on fresh installs and by refreshTable; onUpgrade must leave an
     * older table with these same columns and defaults, since allColumns asks for all of them and
     * a missing column makes every query fail.
     */
    private static final String CREATE_TABLE_QUERY = "create table if not exists walnutNotification(_id integer primary key autoincrement, type integer, sub_type text, show_notification integer default 0 ,icon text ,title text , short_description text,notification_time integer ,data_start_time integer,data_end_time integer,long_description text,image_url text,image_share_url text,url text ,data text ,notification_info text,favorite integer,UUID text,share_description text,policy_type text, notification_image_url text,expiry_date integer default 0,show_on_main_screen integer default 0,dismissed_on_main_screen integer default 0,cancelled integer default 0,cancellable integer default -1,bg_color text default '#ffffff',card_title text default 'Walnut Tips',promotion_type text ,promotion_index integer default -1,promotion_priority integer default -1,main_screen_visibility integer default 0,promotion_max_app_version integer default -1,promotion_position integer default 0);";

    /**
     * Filled in only by getInstance, so instance methods depend on getInstance having run.
     */
    private SQLiteDatabase database = null;
    private DBHelper dbHelper;

    private static NotificationTable sInstance;

    private NotificationTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The first call opens the writable database and keeps it; later calls return the same
     * instance and ignore the DBHelper they are given.
     */
    public static NotificationTable getInstance(DBHelper dbHelper) {
        if(sInstance == null) {
            sInstance  = new NotificationTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Every query that is turned into a Notification selects these columns. cursorToNotification
     * finds each one by name, so their order here does not have to match the table.
     */
    private String[] allColumns = { "_id", "type", "sub_type", "show_notification", "icon", "title", "short_description", "notification_time", "data_start_time",
            "data_end_time", "long_description", "image_url", "image_share_url", "url", "data", "notification_info", "favorite", "UUID" , "share_description", "policy_type", "notification_image_url", "expiry_date","show_on_main_screen", "dismissed_on_main_screen", "main_screen_visibility", "cancelled", "cancellable", "bg_color", "card_title", "promotion_index", "promotion_priority", "promotion_type","promotion_position","promotion_max_app_version"};

    /**
     * Uses "if not exists", so calling it on a database that already has the table leaves the data
     * in place.
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.i(TAG,"Creating Table : "+CREATE_TABLE_QUERY);
        database.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * The switch has no breaks: it enters at oldVersion and falls through every later case, so
     * each migration from that point onward runs once, in order. For example, oldVersion 63 adds
     * expiry_date, then the two main-screen columns, then the promotion columns. An oldVersion
     * below 34 or above 71 reaches only default and changes nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (oldVersion)
        {
            case 34:
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN share_description text" );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN policy_type text" );

            // Versions 35 to 62 share one step, because the first column added after version 34 is
            // notification_image_url.
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN notification_image_url text" );

            case 63:
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN expiry_date integer default 0" );

            case 64:
            case 65:
            case 66:
            case 67:
                Log.i(TAG, " Adding column : show_on_main_screen AND dismissed_on_main_screen");
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN show_on_main_screen  integer default 0 " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN dismissed_on_main_screen  integer default 0 " );

            // The defaults here repeat those in CREATE_TABLE_QUERY, so upgraded rows read the same
            // as rows created on a fresh install.
            case 68:
            case 69:
            case 70:
            case 71:
                Log.i(TAG, " Adding column : cancelled , cancellable , bg_color , card_title , promotion_type , promotion_positionpromotion_index,main_screen_visibility,promotion_max_app_version AND promotion_priority");
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN cancelled  integer default 0 " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN cancellable  integer default -1 " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN bg_color  text default '#ffffff' " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN card_title  text default 'Walnut Tips' " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN promotion_type  text " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN promotion_index  integer default -1 " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN promotion_priority  integer default -1 " );
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN main_screen_visibility  integer default 0");
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN promotion_position  integer default 0");
                database.execSQL("ALTER TABLE walnutNotification ADD COLUMN promotion_max_app_version  integer default -1");

            default:
                break;
        }
    }

    /**
     * Drops and recreates the table inside one transaction on the given database, not the stored
     * handle; if onCreate throws, setTransactionSuccessful is skipped and the drop is rolled back.
     */
    public void refreshTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("drop table if exists walnutNotification");
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts by UUID. It looks for a row with the same UUID and, if one is found, updates that
     * row by its _id; otherwise it inserts a new row. It then reads the row back by id, so the
     * returned object shows what the table actually holds, including column defaults. If the
     * insert fails, Android returns -1, the read-back finds no row, and the method returns null.
     */
    public Notification createOrUpdateNotification(Context activity, Notification notification) {

        Cursor cursor = database.query("walnutNotification", allColumns, "UUID =? " , new String[]{notification.getUUID()}, null, null, null);

        Notification existingNotification = null;
        // Only the first matching row is used, so if several rows share a UUID the others are left
        // as they are.
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                existingNotification = cursorToNotification(activity, cursor);
                Log.d(TAG, "found an existing notification "+existingNotification);
            }
            cursor.close();
        }

        if (cursor != null)
            cursor.close();

        // update the notification if it already exists.
        // else create a new record
        ContentValues values = new ContentValues();
        // Putting _id into the values keeps the primary key the same when the row is updated.
        if(existingNotification != null )
            values.put("_id", existingNotification.get_id());

        values.put("type", notification.getType());
        values.put("sub_type",notification.getSubType());
        values.put("show_notification", notification.isShowNotification());
        values.put("icon", notification.getIcon());
        values.put("title", notification.getTitle());
        values.put("short_description", notification.getShortDescription());
        // getNotificationTime must not be null, because it is dereferenced without a check.
        values.put("notification_time", notification.getNotificationTime().getTime());

        // A null start, end or expiry time adds no key. An insert then stores the column default
        // (NULL, or 0 for expiry_date), and an update keeps the value already in the row.
        if (notification.getDataStartTime() != null)
            values.put("data_start_time", notification.getDataStartTime().getTime());

        if (notification.getDataEndTime() != null)
            values.put("data_end_time", notification.getDataEndTime().getTime());

        values.put("long_description", notification.getLongDescription());
        values.put("image_url", notification.getImageUrl());
        values.put("image_share_url", notification.getImageShareUrl());
        values.put("url", notification.getUrl());
        values.put("data", notification.getData());
        values.put("notification_info", notification.getNotificationInfoString());
        values.put("favorite", notification.isFavorite() ? 1 : 0);
        values.put("share_description", notification.getShareDescription());

        values.put("policy_type", notification.getPolicyType());
        values.put("notification_image_url", notification.getNotificationImageUrl());
        if (notification.getExpiryTime() != null)
            values.put("expiry_date", notification.getExpiryTime().getTime());

        values.put("show_on_main_screen" , notification.showOnMainScreen() ? 1 :0);
        values.put("dismissed_on_main_screen" , notification.isDismissedOnMainScreen() ? 1 :0);

        values.put("UUID", notification.getUUID());

        // cancelled is never put here, so a new row starts at the default 0 and an update keeps
        // any cancel bits set through updateCancelledPromotion.
        values.put("cancellable", notification.isCancellable());
        // Only the low 24 colour bits are stored as "#RRGGBB". For example, 0x80336699 is stored
        // as "#336699", so any alpha value is lost and the colour reads back fully opaque.
        values.put("bg_color" , String.format("#%06X", 0xFFFFFF & notification.getBgColor()));
        values.put("card_title" , notification.getCardTitle());
        values.put("promotion_index" , notification.getPromotionIndex());
        values.put("promotion_priority" , notification.getPromotionPriority());
        values.put("promotion_type", notification.getPromotionType());
        values.put("promotion_position", notification.getPromotionPosition());
        values.put("main_screen_visibility", notification.getMainScreenPriority());
        values.put("promotion_max_app_version", notification.getMaxAppVersion());

        long insertId;
        // The update is filtered on the numeric _id built into the SQL text; it comes from the
        // table itself, not from the caller.
        if(existingNotification!= null) {
            insertId = existingNotification.get_id();
            database.update("walnutNotification", values, "_id = " + insertId, null);
            Log.d(TAG, "Updated a Notification "+insertId);

        } else {
            insertId = database.insert("walnutNotification", null, values);
            Log.d(TAG, "Insert a Notification "+insertId);
        }
        // The same read-back serves both branches, because insertId holds either the existing _id
        // or the new row id.
        Cursor c = database.query("walnutNotification", allColumns, "_id = " + insertId, null, null, null, null);
        Notification returnNotification;
        if(c!= null && c.getCount() > 0) {
            c.moveToFirst();
            returnNotification = cursorToNotification(activity, c);
        } else {
            returnNotification = null;
        }
        if(c != null)
            c.close();
        return returnNotification;
    }



    /**
     * Writes the same fields as createOrUpdateNotification except UUID and cancelled, but it never
     * inserts. If no row has the notification's UUID, nothing changes and the logged count is 0.
     */
    public void updateNotification(Notification notification) {
        long updateId;
        ContentValues values = new ContentValues();

        values.put("type", notification.getType());
        values.put("sub_type",notification.getSubType());
        values.put("show_notification", notification.isShowNotification());
        values.put("icon", notification.getIcon());
        values.put("title", notification.getTitle());
        values.put("short_description", notification.getShortDescription());
        values.put("notification_time", notification.getNotificationTime().getTime());
        if (notification.getDataStartTime() != null)
            values.put("data_start_time", notification.getDataStartTime().getTime());
        if (notification.getDataEndTime() != null)
            values.put("data_end_time", notification.getDataEndTime().getTime());
        values.put("long_description", notification.getLongDescription());
        values.put("image_url", notification.getImageUrl());
        values.put("image_share_url", notification.getImageShareUrl());
        values.put("url", notification.getUrl());
        values.put("data", notification.getData());
        values.put("notification_info", notification.getNotificationInfoString());
        values.put("favorite", notification.isFavorite() ? 1 : 0);
        values.put("share_description", notification.getShareDescription());

        values.put("policy_type", notification.getPolicyType());
        values.put("notification_image_url", notification.getNotificationImageUrl());

        values.put("show_on_main_screen" , notification.showOnMainScreen() ? 1 :0);
        values.put("dismissed_on_main_screen" , notification.isDismissedOnMainScreen() ? 1 :0);

        values.put("cancellable", notification.isCancellable());
        values.put("bg_color" , String.format("#%06X", 0xFFFFFF & notification.getBgColor()));
        values.put("card_title" , notification.getCardTitle());
        values.put("promotion_index" , notification.getPromotionIndex());
        values.put("promotion_priority" , notification.getPromotionPriority());
        values.put("promotion_type", notification.getPromotionType());
        values.put("main_screen_visibility", notification.getMainScreenPriority());
        values.put("promotion_max_app_version", notification.getMaxAppVersion());
        values.put("promotion_position", notification.getPromotionPosition());

        if (notification.getExpiryTime() != null)
            values.put("expiry_date", notification.getExpiryTime().getTime());

        // LIKE with a bound UUID matches by pattern, not by plain equality, so it behaves
        // differently from the "UUID = ?" filters used elsewhere.
        String strFilter = "UUID LIKE ?";
        updateId = database.update("walnutNotification", values, strFilter, new String[]{notification.getUUID()});
        Log.d(TAG, "Updating notification " + notification.getUUID() +" updateId "+updateId);
    }

    /**
     * Returns non-expired rows, newest first. An empty table gives an empty list, not null.
     */
    public ArrayList<Notification> getNotifications(Context context) {
        ArrayList<Notification> notificationsList = new ArrayList<Notification>();
        // In SQLite, & binds tighter than !=, so the first test drops every row whose
        // promotion_position has bit 128 set. For example, 130 (128|2) gives 128 and is excluded,
        // while 6 gives 0 and is kept. An expiry_date of 0 means the row never expires.
        String selection="(promotion_position & 128 != 128 ) AND (expiry_date > " +  String.valueOf(Calendar.getInstance().getTimeInMillis() +" OR expiry_date=0 )" );

        Cursor cursor = database.query("walnutNotification" , allColumns, selection, null, null, null, "notification_time DESC");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notification notification = cursorToNotification(context, cursor);
                notificationsList.add(notification);
                cursor.moveToNext();
            }
            cursor.close();
        }

        if (cursor != null)
            cursor.close();

        return notificationsList;
    }

    /**
     * Cards to show on the main screen: marked for it, not dismissed there and not expired,
     * highest main-screen priority first, then newest.
     */
    public ArrayList<Notification> getNotificationsForMainScreen(Context context) {
        ArrayList<Notification> notificationsList = new ArrayList<Notification>();
        // The current time is passed as a bound argument, and rows with expiry_date 0 are kept as
        // never expiring, as in getNotifications.
        Cursor cursor = database.query("walnutNotification", allColumns,
                "show_on_main_screen = 1 AND dismissed_on_main_screen = 0 AND (expiry_date > ? OR expiry_date = 0)",
                new String[]{String.valueOf(System.currentTimeMillis())}, null, null,
                "main_screen_visibility DESC, notification_time DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            notificationsList.add(cursorToNotification(context, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return notificationsList;
    }

    /**
     * Writes only the dismissed flag, taking its value from the object, for every row with that
     * UUID; the caller sets the flag on the notification before calling.
     */
    public void setDismissOnMainScreenNotification(Notification notification) {
        ContentValues values = new ContentValues();
        values.put("dismissed_on_main_screen", notification.isDismissedOnMainScreen() ? 1 : 0);
        database.update("walnutNotification", values, "UUID = ?", new String[]{notification.getUUID()});
    }

    /**
     * Reads the cursor's current row without moving it, so callers must first place the cursor on
     * a valid row. Each lookup is by name and throws if the column is missing from the projection.
     */
    private Notification cursorToNotification(Context context, Cursor cursor) {
        Notification notification = new Notification();
        notification.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        notification.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        notification.setSubType(cursor.getString(cursor.getColumnIndexOrThrow("sub_type")));
        notification.setShowNotification(cursor.getInt(cursor.getColumnIndexOrThrow("show_notification")) == 1 ? true : false);
        notification.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("icon")));
        notification.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        notification.setShortDescription(cursor.getString(cursor.getColumnIndexOrThrow("short_description")));
        notification.setNotificationTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("notification_time"))));
        notification.setDataStartTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("data_start_time"))));
        notification.setDataEndTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("data_end_time"))));
        notification.setLongDescription(cursor.getString(cursor.getColumnIndexOrThrow("long_description")));
        notification.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("image_url")));
        notification.setImageShareUrl(cursor.getString(cursor.getColumnIndexOrThrow("image_share_url")));
        notification.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        notification.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
        notification.setNotificationInfo(context,cursor.getString(cursor.getColumnIndexOrThrow("notification_info")));
        notification.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) == 1);
        notification.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        notification.setShareDescription(cursor.getString(cursor.getColumnIndexOrThrow("share_description")));

        notification.setPolicyType(cursor.getString(cursor.getColumnIndexOrThrow("policy_type")));
        notification.setNotificationImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("notification_image_url")));

        // Expiry is always set as a Date, so a stored 0 becomes the epoch and not null; callers
        // tell "never expires" apart by that value.
        notification.setExpiryTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("expiry_date"))));

        notification.setShowOnMainScreen(cursor.getInt(cursor.getColumnIndexOrThrow("show_on_main_screen")) == 1 ? true : false);
        notification.setDismissedOnMainScreen(cursor.getInt(cursor.getColumnIndexOrThrow("dismissed_on_main_screen")) == 1 ? true : false);

        notification.setCancelled(cursor.getInt(cursor.getColumnIndexOrThrow("cancelled")));
        // Only a stored 1 reads as true. The column default -1 and a stored 0 both read as false.
        notification.setCancellable(cursor.getInt(cursor.getColumnIndexOrThrow("cancellable")) == 1 ? true : false);
        // A non-empty value is parsed as a colour string such as "#ffffff"; an empty or null value
        // falls back to white. Values written by this class are always "#RRGGBB", which parses as
        // an opaque colour.
        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("bg_color"))))
            notification.setBgColor(Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("bg_color"))));
        else
            notification.setBgColor(Color.WHITE);
        notification.setCardTitle(cursor.getString(cursor.getColumnIndexOrThrow("card_title")));
        notification.setPromotionIndex(cursor.getInt(cursor.getColumnIndexOrThrow("promotion_index")));
        notification.setPromotionPriority(cursor.getInt(cursor.getColumnIndexOrThrow("promotion_priority")));
        notification.setPromotionType(cursor.getString(cursor.getColumnIndexOrThrow("promotion_type")));
        notification.setPromotionPosition(cursor.getInt(cursor.getColumnIndexOrThrow("promotion_position")));
        notification.setMainScreenPriority(cursor.getInt(cursor.getColumnIndexOrThrow("main_screen_visibility")));
        notification.setMaxAppVersion(cursor.getLong(cursor.getColumnIndexOrThrow("promotion_max_app_version")));
        return notification;
    }

    /**
     * Removes every row with exactly this UUID and logs how many were deleted.
     */
    public void deleteNotification(String UUID) {
        String filter = "UUID = ?";
        int delCount = database.delete("walnutNotification", filter, new String[]{UUID});
        Log.d(TAG, "Deleting notification " + UUID + " status "+delCount);
    }

    /**
     * Static and given the database directly, so it can run without an instance. Passing a null
     * where-clause deletes every row, and the count is logged.
     */
    public static void deleteAllNotifications(SQLiteDatabase database) {
        int delCount = database.delete("walnutNotification", null, null);
        Log.d(TAG, "Deleting all notifications status "+delCount);
    }

    /*
    A position of -1 skips the per-position filter; otherwise only cards shown at that position
    and not cancelled there are returned.
    */
    public ArrayList<Notification> getPromotionsFromNotifications(Context context, int position) {
        String selection;
        ArrayList<Notification> promotionList = new ArrayList<Notification>();

        // A position is a bit mask. With position 4, a row with promotion_position 6 (2|4) and
        // cancelled 2 passes, because 6&4 is 4 and 2&4 is 0. The same row with cancelled 6 is
        // dropped.
        String endSelection = "";
        if(position != -1)
            endSelection = " AND promotion_position & "+position + " != 0" + " AND cancelled & "+position + " = 0" ;

        //Also check for max app version
        selection = "sub_type = ? AND (expiry_date>? OR expiry_date=0) AND " + checkForCancelledPromotions() +" AND (promotion_max_app_version < 0 OR promotion_max_app_version >= ? )"+endSelection;

        // Higher promotion_priority comes first, and newer cards come first among equal
        // priorities.
        String SORT_ORDER = "promotion_priority DESC, notification_time DESC";

        // The three arguments fill, in order, the sub_type placeholder ("promotion"), the expiry
        // cutoff and the promotion_max_app_version bound. A negative promotion_max_app_version
        // removes the version limit.
        Cursor cursor = database.query("walnutNotification", allColumns, selection , new String[] { "promotion", String.valueOf(Calendar.getInstance().getTimeInMillis()), String.valueOf(417)}, null, null, SORT_ORDER, null);

        // An empty result gives an empty list. Each row is mapped in priority order, so list order
        // follows SORT_ORDER.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notification notification = cursorToNotification(context, cursor);
                promotionList.add(notification);
                cursor.moveToNext();
            }
        }
        if(cursor != null)
            cursor.close();

        return promotionList;
    }

    /**
     * Sets the cancel_pos bits in the row's cancelled mask by reading the current value and
     * writing back its OR. For example, old 2 with cancel_pos 4 becomes 6. Cancelling the same
     * position twice changes nothing.
     */
    public void updateCancelledPromotion(Notification cardToBeUpdated, int cancel_pos) {

        String selection = "UUID =?";
        String[] selectionArgs = {cardToBeUpdated.getUUID()};

        ContentValues concatValue = new ContentValues();
        int oldVal = 0;

        // Only the cancelled column is read, and only the first matching row supplies oldVal; if
        // no row matches, oldVal stays 0 and the later update touches no row.
        Cursor cursor = database.query("walnutNotification", new String[] {"cancelled"}, "UUID = ?", new String[]{cardToBeUpdated.getUUID()}, null, null, null, null);

        if(cursor!= null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                oldVal = cursor.getInt(cursor.getColumnIndexOrThrow("cancelled"));
        }
        if(cursor != null)
            cursor.close();

        concatValue.put("cancelled", oldVal | cancel_pos);
        database.update("walnutNotification", concatValue, selection, selectionArgs);
    }

    /**
     * Reverses updateCancelledPromotion by clearing the cancel_pos bits. For example, 6 with
     * cancel_pos 4 becomes 2, and bits the row never had stay cleared.
     */
    public void undoCancelledPromotion(Notification cardToBeUpdated, int cancel_pos) {
        String selection = "UUID =?";
        String[] selectionArgs = {cardToBeUpdated.getUUID()};

        ContentValues concatValue = new ContentValues();
        int oldVal = 0;

        Cursor cursor = database.query("walnutNotification", new String[] {"cancelled"}, "UUID = ?", new String[]{cardToBeUpdated.getUUID()}, null, null, null, null);

        if(cursor!= null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                oldVal = cursor.getInt(cursor.getColumnIndexOrThrow("cancelled"));
        }
        if(cursor != null)
            cursor.close();

        // ANDing with the complement clears only the given bits and keeps the other positions'
        // cancel state.
        concatValue.put("cancelled", oldVal & ~cancel_pos);
        database.update("walnutNotification", concatValue, selection, selectionArgs);
    }

    /**
     * Builds an SQL test that keeps a promotion while at least one of its positions is not
     * cancelled. With promotion_position 6, cancelled 2 gives 2 != 6 and the row is kept, while
     * cancelled 6 gives 6 = 6 and it is dropped. A row with promotion_position 0 always gives 0 =
     * 0, so it is never returned.
     */
    private String checkForCancelledPromotions()
    {
        String part1="promotion_position & cancelled";
        String part2 =" != promotion_position";
        return part1+part2;
    }


}
