/*
 * Defines the schema of the walnutPromotions SQLite table and hands out one shared instance bound
 * to a writable database. The column-name constants are public, so other code can build queries
 * and ContentValues with the same names the create statement uses. onCreate builds the table if it
 * is absent, and refreshTable drops and rebuilds it, discarding every stored promotion.
 */
package com.evdevio.walnut.app.db;

import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;

public class PromotionsTable
{
    private static PromotionsTable sInstance;
    private static String TAG = PromotionsTable.class.getSimpleName();
    private DBHelper dbHelper;
    private SQLiteDatabase database = null;

    /**
     * Table name shared by DROP_TABLE and DATABASE_CREATE.
     */
    public static String TABLE_PROMOTIONS = "walnutPromotions";

    public static String COLUMN_ID = "id";
    public static String COLUMN_PROMOTION_ORDER = "promotionOrder";
    public static String COLUMN_PROMOTION_INDEX = "promotionIndex";
    public static String COLUMN_BUTTON1 = "button1";
    public static String COLUMN_BUTTON2 = "button2";
    public static String COLUMN_CANCELLABLE = "cancellable";
    public static String COLUMN_START_DATE = "startDate";
    public static String COLUMN_END_DATE = "endDate";
    public static String COLUMN_GIF_IMAGE = "gifImage";
    public static String COLUMN_POPUP_POSITION = "popupPosition";
    public static String COLUMN_POPUP_TYPE = "popupType";
    public static String COLUMN_PROMOTION_UUID = "promotionUUID";
    public static String COLUMN_STATIC_IMAGE = "staticImage";
    public static String COLUMN_TEXT = "text";
    public static String COLUMN_TITLE = "title";
    public static String COLUMN_CARD_BACKGROUND_COLOR = "backgroundColor";
    public static String COLUMN_CARD_HOLDER_TITLE = "cardHolderTitle";
    public static String COLUMN_UPDATE_DATE = "updateDate";

    /**
     * Projection of all eighteen columns of the create statement, listed in a different order from
     * it, so a cursor built from it has other positions than the table; reading values by name
     * avoids depending on either order.
     */
    private String[] ALL_COLUMNS = { COLUMN_ID,
            COLUMN_PROMOTION_ORDER,
            COLUMN_BUTTON1,
            COLUMN_BUTTON2,
            COLUMN_CANCELLABLE,
            COLUMN_END_DATE,
            COLUMN_START_DATE,
            COLUMN_GIF_IMAGE,
            COLUMN_POPUP_POSITION,
            COLUMN_POPUP_TYPE,
            COLUMN_PROMOTION_UUID,
            COLUMN_STATIC_IMAGE,
            COLUMN_TEXT,
            COLUMN_TITLE,
            COLUMN_CARD_BACKGROUND_COLOR,
            COLUMN_CARD_HOLDER_TITLE,
            COLUMN_UPDATE_DATE,
            COLUMN_PROMOTION_INDEX
    };

    public static String DROP_TABLE= "drop table if exists " + TABLE_PROMOTIONS;

    /**
     * popupPosition, popupType and promotionUUID are not null, so an insert lacking any of them
     * fails; promotionOrder, startDate, endDate and promotionIndex default to 0, and the two image
     * columns default to null when left out.
     */
    private static String DATABASE_CREATE = "create table if not exists " + TABLE_PROMOTIONS + "(" +
            COLUMN_ID + " integer primary key autoincrement ," +
            COLUMN_PROMOTION_ORDER + " integer default 0 ," +
            COLUMN_BUTTON1 + " text ," +
            COLUMN_BUTTON2 + " text ," +
            COLUMN_CANCELLABLE + " integer ," +
            COLUMN_START_DATE + " integer default 0 ," +
            COLUMN_END_DATE + " integer default 0 ," +
            COLUMN_GIF_IMAGE + " text default null," +
            COLUMN_POPUP_POSITION + " text not null ," +
            COLUMN_POPUP_TYPE + " text not null ," +
            COLUMN_PROMOTION_UUID + " text not null ," +
            COLUMN_STATIC_IMAGE + " text default null," +
            COLUMN_TEXT + " text ," +
            COLUMN_TITLE + " text ," +
            COLUMN_CARD_HOLDER_TITLE + " text ," +
            COLUMN_CARD_BACKGROUND_COLOR + " text ," +
            COLUMN_UPDATE_DATE + " integer ," +
            COLUMN_PROMOTION_INDEX + " integer default 0 )";

    public static void onCreate(SQLiteDatabase database)
    {
        Log.i(TAG, "Creating Table : " + DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    }

    /**
     * Runs the drop and the create in one transaction: if either throws, setTransactionSuccessful
     * is never reached and endTransaction rolls back, leaving the old table and its rows.
     */
    public void refreshTable(SQLiteDatabase database)
    {
        database.beginTransaction();

        try
        {
            database.execSQL(DROP_TABLE);
            onCreate(database);

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    private PromotionsTable(DBHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    /**
     * Builds the single instance and opens the writable database on the first call only; a
     * DBHelper passed on a later call is ignored.
     */
    public static PromotionsTable getInstance(DBHelper dbHelper)
    {
        if (sInstance == null)
        {
            sInstance = new PromotionsTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }
}
