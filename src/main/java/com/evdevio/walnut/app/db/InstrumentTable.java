/*
 * Stores payment instruments (cards and bank accounts) in the SQLite table walnutCardDetails and
 * converts rows to and from Instrument objects. One shared instance holds a writable database
 * opened on the first getInstance call; the static onCreate and onUpgrade build or migrate the
 * schema. A trigger bumps modifyCount on every row update, and getModifiedCards lists rows whose
 * count is still above zero. markBackedUpCard subtracts the count a caller last read, so pending
 * changes clear only after that read is acted on. Most readers skip rows with flag bit 16 set and
 * drop bank accounts that Instrument does not report as personal.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.payments.Instrument;

import java.util.ArrayList;
import java.util.HashMap;

public class InstrumentTable
{
  private static String TAG = InstrumentTable.class.getSimpleName();

  /**
   * The single shared instance; the DBHelper passed on the first getInstance call is the one used
   * for the life of the process.
   */
  private static InstrumentTable sInstance;
  private DBHelper dbHelper;
  private SQLiteDatabase database = null;
  /**
   * Projection for every query; it must list each column cursorToCard reads, or
   * getColumnIndexOrThrow throws IllegalArgumentException.
   */
  private String[] allColumns = {"_id", "UUID", "cardAlias", "cardHolderName", "cardToken", "cardLastDigits",
      "cardBank", "cardIssuer", "cardType", "cardSubType", "cardFlags", "walnutAccountUUID", "fastFundsFlag",
      "serverResponse", "queryPostData", "errorDescription", "expiryMonth", "expiryYear", "label", "mobileNumber","modifyCount"};

  private InstrumentTable(DBHelper dbHelper)
  {
    this.dbHelper = dbHelper;
  }

  public static InstrumentTable getInstance(DBHelper dbHelper)
  {
    // Later calls return the existing instance and ignore their dbHelper argument, so the database
    // is opened only once.
    if(sInstance == null) {
      sInstance = new InstrumentTable(dbHelper);
      sInstance.database = dbHelper.getWritableDatabase();
    }

    return sInstance;
  }

  public static void onCreate(SQLiteDatabase database)
  {
    // The defaults give expiry columns 0 and modifyCount 1, so a fresh row counts as modified
    // until it is marked backed up.
    String create_sql = "create table if not exists walnutCardDetails(" + "_id integer primary key autoincrement, "
        + "UUID text, "
        + "cardAlias text, "
        + "cardHolderName text ,"
        + "cardToken text,"
        + "cardLastDigits text,"
        + "cardBank text,"
        + "cardIssuer text,"
        + "cardType text,"
        + "cardSubType text,"
        + "cardFlags integer,"
        + "walnutAccountUUID text,"
        + "fastFundsFlag integer,"
        + "serverResponse text,"
        + "queryPostData text,"
        + "errorDescription text,"
        + "expiryMonth integer default 0,"
        + "expiryYear integer default 0,"
        + "label text,"
        + "mobileNumber text,"
        + "modifyCount integer default 1"
        + ");";

    Log.i(TAG, "Creating Table : " + create_sql);
    database.execSQL(create_sql);

    // After any update of a row, this adds one to its modifyCount, including updates made by
    // updateCardFlag and markBackedUpCard.
    create_sql = "create trigger if not exists CardTriggerModifiedFlag After update on walnutCardDetails for each row " +
        " Begin " +
        " Update walnutCardDetails Set modifyCount = modifyCount + 1 " +
        " Where _id =  New._id; "  +
        " End; ";

    database.execSQL(create_sql);
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
    String alter_sql = "";
    // Cases fall through with no break, so an old version runs its own step and every later one.
    // For example, 50 adds queryPostData and errorDescription, then label, then mobileNumber, then
    // runs updatePersonalBank. Versions outside 40 to 68 change nothing.
    switch(oldVersion)
    {
      case 40:
      case 41:
      case 42:
        // Resets every row to 1 so all existing cards are reported by getModifiedCards after the
        // upgrade.
        updateModifiedCount(database);
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        Log.i(TAG, " Adding column : expiryMonth AND expiryYear");
        alter_sql = "ALTER TABLE walnutCardDetails ADD COLUMN expiryMonth integer default 0 ";
        database.execSQL(alter_sql);
        alter_sql = "ALTER TABLE walnutCardDetails ADD COLUMN expiryYear integer default 0 ";
        database.execSQL(alter_sql);
      case 48:
      case 49:
      case 50:
      case 51:
        Log.i(TAG, " Adding column : queryPostData AND errorDescription");
        alter_sql = "ALTER TABLE walnutCardDetails ADD COLUMN queryPostData text ";
        database.execSQL(alter_sql);
        alter_sql = "ALTER TABLE walnutCardDetails ADD COLUMN errorDescription text ";
        database.execSQL(alter_sql);
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
        Log.i(TAG, " Adding column : label");
        alter_sql = "ALTER TABLE walnutCardDetails ADD COLUMN label text ";
        database.execSQL(alter_sql);
      case 58:
      case 59:
      case 60:
      case 61:
        Log.i(TAG, " Adding column : mobileNumber");
        alter_sql = "ALTER TABLE walnutCardDetails ADD COLUMN mobileNumber text ";
        database.execSQL(alter_sql);
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
        updatePersonalBank(database);
    }
  }

  private static void updateModifiedCount(SQLiteDatabase database)
  {
    String update_sql = "update walnutCardDetails set modifyCount = 1";
    database.execSQL(update_sql);
  }

  private static void updatePersonalBank(SQLiteDatabase database)
  {
    // Sets bit 64 on each row with cardType 4 whose bit 32 is clear; other bits and other rows
    // stay as they were.
    String update_sql = "update walnutCardDetails set cardFlags = cardFlags | 64 " +
        "WHERE cardFlags & 32 = 0 " +
        " AND cardType = 4";
    database.execSQL(update_sql);
  }

  /**
   * Drops the table and trigger and rebuilds them empty inside one transaction, so every stored
   * card is lost. The schema is left unchanged if any statement throws. It works on the database
   * passed in, not on the instance field.
   */
  public void refreshTable(SQLiteDatabase database)
  {
    database.beginTransaction();
    try {
      String drop_sql = "drop table if exists walnutCardDetails";
      database.execSQL(drop_sql);

      drop_sql = "drop trigger if exists CardTriggerModifiedFlag";
      database.execSQL(drop_sql);

      InstrumentTable.onCreate(database);

      database.setTransactionSuccessful();
    } finally{
      database.endTransaction();
    }
  }

  public Instrument addOrUpdateCardDetails(Instrument instrument)
  {
    Instrument card_in_db = null;

    // An existing row is matched on alias and token together, not on UUID.
    Cursor mCursor =  database.query("walnutCardDetails", allColumns, "cardAlias =? AND cardToken =? ",
        new String[]{ instrument.getCardAlias(), instrument.getCardToken() }, null, null, null);

    if (mCursor != null && mCursor.getCount() > 0) {
      mCursor.moveToFirst();
      if(!mCursor.isAfterLast()) {
        card_in_db = cursorToCard(mCursor);
        Log.d(TAG, "found an existing card " + card_in_db);
      }
    }

    if(mCursor != null)
      mCursor.close();

    long insertId = 0;
    ContentValues values = new ContentValues();
    if(card_in_db != null)
    {
      // Reusing the stored _id makes replaceOrThrow overwrite that row instead of adding one. The
      // stored UUID and alias are kept, and only the 0x70 bits of its old flags survive the merge.
      values.put("_id", Long.valueOf(card_in_db.get_id()));
      values.put("UUID", card_in_db.getUUID());
      values.put("cardAlias", card_in_db.getCardAlias());
      values.put("cardFlags", OrInstrumentFlags(card_in_db.getFlags(), instrument.getFlags()));
    }
    else
    {
      // No _id is put here, so SQLite assigns a new autoincrement id.
      values.put("UUID", instrument.getUUID());
      values.put("cardAlias", instrument.getCardAlias());
      values.put("cardFlags", instrument.getFlags());
    }

    values.put("cardHolderName", instrument.getCardHolderName());
    values.put("cardToken", instrument.getCardToken());
    values.put("cardLastDigits", instrument.getCardLastDigits());
    values.put("cardBank", instrument.getCardBank());
    values.put("cardIssuer", instrument.getCardIssuer());
    values.put("cardType", instrument.getCardType());
    values.put("cardSubType", instrument.getCardSubType());
    values.put("fastFundsFlag", instrument.isFastFundsEnabled() ? 1 : 0);
    values.put("walnutAccountUUID", instrument.getWalnutAccountUUID());
    values.put("serverResponse", instrument.getServerResponse());
    values.put("queryPostData", instrument.getQueryPostData());
    values.put("errorDescription", instrument.getErrorDescription());
    values.put("expiryMonth", Long.valueOf(instrument.getExpiryMonth()));
    values.put("expiryYear", Long.valueOf(instrument.getExpiryYear()));
    // modifyCount comes from the caller's object and overwrites the stored count for this row.
    values.put("modifyCount", instrument.getModifyCount());
    values.put("label", instrument.getLabel());
    values.put("mobileNumber", instrument.getMobileNumber());

    // Inserts, or on a conflict replaces, the row and returns its row id; on failure it throws
    // SQLException instead of returning -1.
    insertId = database.replaceOrThrow("walnutCardDetails", null, values);

    // getModifiedCards runs a full query only to give a count for this log line.
    Log.d(TAG, "Insert or replaced a card " + insertId + " " + getModifiedCards().size());

    // Reads the saved row back by id, so the caller gets values as stored, including the merged
    // flags and the assigned _id.
    Cursor cursor = database.query("walnutCardDetails",
        allColumns, "_id = " + insertId, null,
        null, null, null);

    if(cursor != null) {
      cursor.moveToFirst();
      Instrument card = cursorToCard(cursor);
      cursor.close();
      return card;
    }
    else {
      return null;
    }
  }

  /**
   * Reads the current cursor row by column name, so the order of allColumns does not matter.
   * cardType is read as a string, and fastFundsFlag becomes true only when it equals 1.
   */
  private Instrument cursorToCard(Cursor cursor)
  {
    Instrument instrument = new Instrument();
    instrument.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
    instrument.setCardAlias(cursor.getString(cursor.getColumnIndexOrThrow("cardAlias")));
    instrument.setCardHolderName(cursor.getString(cursor.getColumnIndexOrThrow("cardHolderName")));
    instrument.setCardToken(cursor.getString(cursor.getColumnIndexOrThrow("cardToken")));
    instrument.setCardLastDigits(cursor.getString(cursor.getColumnIndexOrThrow("cardLastDigits")));
    instrument.setCardBank(cursor.getString(cursor.getColumnIndexOrThrow("cardBank")));
    instrument.setCardIssuer(cursor.getString(cursor.getColumnIndexOrThrow("cardIssuer")));
    instrument.setCardType(cursor.getString(cursor.getColumnIndexOrThrow("cardType")));
    instrument.setCardSubType(cursor.getString(cursor.getColumnIndexOrThrow("cardSubType")));
    instrument.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
    instrument.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("cardFlags")));
    instrument.setWalnutAccountUUID(cursor.getString(cursor.getColumnIndexOrThrow("walnutAccountUUID")));
    instrument.setFastFundsEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("fastFundsFlag")) == 1);
    instrument.setServerResponse(cursor.getString(cursor.getColumnIndexOrThrow("serverResponse")));
    instrument.setQueryPostData(cursor.getString(cursor.getColumnIndexOrThrow("queryPostData")));
    instrument.setErrorDescription(cursor.getString(cursor.getColumnIndexOrThrow("errorDescription")));
    instrument.setExpiryMonth(cursor.getLong(cursor.getColumnIndexOrThrow("expiryMonth")));
    instrument.setExpiryYear(cursor.getLong(cursor.getColumnIndexOrThrow("expiryYear")));
    instrument.setModifyCount(cursor.getInt(cursor.getColumnIndexOrThrow("modifyCount")));
    instrument.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
    instrument.setMobileNumber(cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber")));

    return instrument;
  }

  // card_type: 1 = debit, 2 = credit, 3 = any card, 4 = personal bank account
  public ArrayList<Instrument> getCards(int card_type, boolean prefer_default)
  {
    // Rows with flag bit 16 set are never returned, whatever card_type is.
    Cursor cursor = database.query("walnutCardDetails", allColumns, "cardFlags & 16 = 0 ", null,
        null, null, null);
    ArrayList<Instrument> cards = new ArrayList<Instrument>();
    if (cursor != null) {
      if(cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Instrument instrument = cursorToCard(cursor);
          if((card_type == 1 && instrument.isCardDebit()) || card_type == 3) {
            // With prefer_default, a send-default instrument is put at the front even if it is a
            // non-personal bank account. If several qualify, the last one read ends up first.
            if (instrument.isSendDefault() && prefer_default)
              cards.add(0, instrument);
            else if((instrument.isBankAccount() && instrument.isPersonalBank()) || !instrument.isBankAccount())
              cards.add(instrument);
          } else if(card_type == 2 && instrument.isCardCredit()){
            // Receive defaults go to the front; other credit cards are appended without the
            // personal-bank check.
            if(instrument.isReceiveDefault() && prefer_default)
              cards.add(0, instrument);
            else
              cards.add(instrument);
          }
          else if(card_type == 4 && instrument.isBankAccount() && instrument.isPersonalBank())
          {
            cards.add(instrument);
          }
          // Any other card_type value matches no branch, so it yields an empty list.
          cursor.moveToNext();
        }
      }
    }

    if(cursor != null) {
      cursor.close();
    }

    return cards;
  }

  public ArrayList<Instrument> getInstrumentsWithFlags(int flags)
  {
    String where = null;
    // A row must have every bit in flags set and bit 16 clear. For example, flags 3 keeps rows
    // where cardFlags & 3 is 3. With -1 there is no where clause, so rows with bit 16 set are
    // included too.
    if(flags != -1)
      where = "cardFlags & " + flags + " = " + flags + " AND cardFlags & 16 = 0 ";

    Cursor cursor = database.query("walnutCardDetails", allColumns, where, null,
        null, null, null);
    ArrayList<Instrument> cards = new ArrayList<Instrument>();
    if (cursor != null) {
      if(cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Instrument instrument = cursorToCard(cursor);
          // Bank accounts are kept only when personal; all other instruments pass.
          if((instrument.isBankAccount() && instrument.isPersonalBank()) || !instrument.isBankAccount())
            cards.add(instrument);

          cursor.moveToNext();
        }
      }
    }

    if(cursor != null)
      cursor.close();

    return cards;
  }

  public Instrument getCardByUUID(String uuid)
  {
    // A null or empty uuid returns null without querying.
    if(TextUtils.isEmpty(uuid))
      return null;

    Instrument instrument = null;
    Cursor cursor = database.query("walnutCardDetails", allColumns, "UUID = ? ", new String[]{uuid},
        null, null, null);

    if (cursor != null) {
      if(cursor.getCount() > 0) {
        cursor.moveToFirst();
        // Only the first matching row is used if more than one row shares the UUID.
        if(!cursor.isAfterLast()) {
          instrument = cursorToCard(cursor);
          cursor.moveToNext();
        }
      }
    }

    if(cursor != null)
      cursor.close();

    return instrument;
  }

  public HashMap<String, Instrument> getCardsMap()
  {
    Cursor cursor = database.query("walnutCardDetails", allColumns, "cardFlags & 16 = 0 ", null,
        null, null, null);
    // Keyed by the UUID field; rows sharing a UUID overwrite each other, and the last one read
    // wins.
    HashMap<String, Instrument> cards = new HashMap<String, Instrument>();
    if (cursor != null) {
      if(cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Instrument instrument = cursorToCard(cursor);
          cards.put(instrument.UUID, instrument);
          cursor.moveToNext();
        }
      }
    }

    if(cursor != null)
      cursor.close();

    return cards;
  }

  /**
   * Writes only cardFlags, matched by _id. The trigger then raises modifyCount, so the card shows
   * up in getModifiedCards.
   */
  public void updateCardFlag(Instrument instrument) {
    ContentValues values = new ContentValues();
    values.put("cardFlags", instrument.getFlags());
    String where = "_id = " + instrument.get_id();
    long updateId = database.update("walnutCardDetails",
        values, where, null);

    Log.d(TAG, "Updating Card " + instrument + " updateId " + updateId);
  }

  public ArrayList<Instrument> getModifiedCards()
  {
    // Rows count as pending while modifyCount is above zero; markBackedUpCard brings them back to
    // zero.
    Cursor cursor = database.query("walnutCardDetails", allColumns, "modifyCount > 0 ", null,
        null, null, null);
    ArrayList<Instrument> cards = new ArrayList<Instrument>();
    if (cursor != null) {
      if(cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Instrument instrument = cursorToCard(cursor);
          cards.add(instrument);
          cursor.moveToNext();
        }
      }
    }

    if(cursor != null)
      cursor.close();

    return cards;
  }

  public void deleteCardByUUID(String uuid)
  {
    int stat = database.delete("walnutCardDetails",
        "UUID = ? ", new String[]{uuid});

    Log.d(TAG, "Deleting Card " + uuid + " status " + stat);
  }

  public void markBackedUpCard(Instrument instrument)
  {
    Log.d(TAG, "markBackedUpCard card Before " + getCardByUUID(instrument.getUUID()));
    database.beginTransaction();
    try {
      String uuid = instrument.getUUID();
      int modify_count = instrument.getModifyCount();
      int flags = instrument.getFlags();
      int fast_funds = instrument.isFastFundsEnabled() ? 1 : 0;
      // Subtracting count + 1 and letting the trigger add 1 nets a decrease of the count the
      // caller read. For example, stored 3 and read 3 gives 3 - 4 + 1 = 0, so the card is no
      // longer pending. If the row was updated twice after the read (stored 5), it gives 5 - 4 + 1
      // = 2, so it stays pending.
      String sql = "Update walnutCardDetails Set modifyCount = modifyCount - " + (modify_count + 1)
          + ", cardFlags = " + flags
          + ", fastFundsFlag = " + fast_funds
          + " where UUID = ?";
      // The UUID is bound as an argument; flags and fastFundsFlag are ints from the caller's
      // object and overwrite the stored values.
      database.execSQL(sql, new Object[]{uuid});

      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    Log.d(TAG, "markBackedUpCard card after " + getCardByUUID(instrument.getUUID()));
  }

  public void deleteAllCards()
  {
    // A null where clause deletes every row; the trigger and the autoincrement counter stay.
    int stat = database.delete("walnutCardDetails",
        null, null);

    Log.d(TAG, "Deleting all cards status " + stat);
  }

  // Keeps the stored 0x70 flag bits of the existing card and adds the new flags
  private int OrInstrumentFlags(int old_flags, int new_flags)
  {
    // For example, old 0x51 and new 0x03 give 0x03 | 0x50 = 0x53; old bits outside 0x70 are
    // dropped.
    return (new_flags | (old_flags & 0x70));
  }
}
