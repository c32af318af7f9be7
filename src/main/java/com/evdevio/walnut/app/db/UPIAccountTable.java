/*
 * Stores UPI account records in one SQLite table and maps them to and from UPIAccount objects
 * through one shared writable database held by a lazily created singleton. A database trigger
 * raises modifiedCount by one and stamps updatedTime on every row update, so the plain update
 * methods feed the change counter without touching it. getModifiedUPIAccount lists rows whose
 * counter is above zero and markModifiedUPIAccounts lowers it again, with the trigger's own
 * increment already allowed for. Default-account marking uses the text pair "D"/"D" in
 * defaultCredit and defaultDebit, and bit 1 of flags splits rows between getAllAccounts and the
 * not-onboarded methods.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.Components.UPIAccount;

import java.util.ArrayList;

public class UPIAccountTable {

    /**
     * Log tag, taken from the simple class name.
     */
    private static String TAG = UPIAccountTable.class.getSimpleName();

    /**
     * Set once by getInstance from the first DBHelper passed in and used by every instance method;
     * refreshTable and the static onCreate use the database given to them instead.
     */
    private SQLiteDatabase database = null;

    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    private static UPIAccountTable sInstance = null;

    /**
     * Every column that cursorToAccount reads by name must be in this projection, or
     * getColumnIndexOrThrow throws; the order does not matter because columns are looked up by
     * name.
     */
    private String[] allColumns = {"_id" , "name" , "account" , "accountRefNo" ,
            "accountIFSC" , "accountType" , "bank" , "accountProviderId" , "accountProviderIIN" , "accountProviderMobFormat" , "mmid" ,
            "mbeba" , "aeba" , "credsAllowed" , "defaultDebit" , "defaultCredit" , "walnutAccountUUID", "UUID", "flags","color", "mpinSet",
            "mpinLastSetTime" , "NPCILastSyncTime" , "modifiedCount" , "updatedTime" , "deleted", "invalid", "upiResponse", "upiResponseCode", "upiResponseMsg"};

    private UPIAccountTable() {}

    /**
     * Only the first call uses the helper; later calls return the same object and ignore their
     * argument, so the database stays the one opened first.
     */
    public static UPIAccountTable getInstance(DBHelper instance) {

        if (sInstance == null) {

            sInstance = new UPIAccountTable();
            sInstance.database = instance.getWritableDatabase();

        }

        return sInstance;

    }

    /**
     * Drops the table and its trigger and rebuilds both inside one transaction, so every stored
     * account is lost; if onCreate throws, setTransactionSuccessful is skipped and the drops are
     * not committed.
     */
    public void refreshTable(SQLiteDatabase database) {

        database.beginTransaction();
        database.execSQL("drop table if exists walnutUPIAccounts");
        database.execSQL("drop trigger if exists UPIAccountsTriggerModifiedFlag");
        onCreate(database);
        database.setTransactionSuccessful();

        database.endTransaction();

    }

    /**
     * Creates the table and the update trigger, and both statements use "if not exists", so
     * calling this again on an existing schema changes nothing.
     */
    public static void onCreate(SQLiteDatabase database) {
        String table = "create table if not exists walnutUPIAccounts(_id integer primary key autoincrement, " +
                "UUID text, " +
                "name text, " +
                "account text, " +
                "accountRefNo text, " +
                "accountIFSC text, " +
                "accountType text, " +
                "bank text, " +
                "accountProviderId text, " +
                "accountProviderIIN text, " +
                "accountProviderMobFormat text, " +
                "mmid text, " +
                "mbeba text, " +
                "aeba text, " +
                "credsAllowed text, " +
                "defaultDebit text, " +
                "defaultCredit text, " +
                "walnutAccountUUID text, " +
                "flags integer default 0, " +
                "color integer, " +
                "mpinSet integer, " +
                "mpinLastSetTime integer, " +
                "NPCILastSyncTime integer, " +
                "modifiedCount integer default 1," +
                "updatedTime integer, " +
                "deleted integer default 0," +
                "invalid integer default 0," +
                "upiResponse text," +
                "upiResponseCode text," +
                "upiResponseMsg text);";
        Log.i(TAG, "Creating Table : " + table);

        database.execSQL(table);

        // julianday('now') minus 2440587.5 gives days since the Unix epoch, and multiplying by
        // 86400000 turns that into milliseconds; for example, a Julian day of 2440588.5 gives 1
        // day, stored as 86400000.
        String trigger = "create trigger if not exists UPIAccountsTriggerModifiedFlag" +
                " After update on walnutUPIAccounts for each row " + " Begin " +
                " Update walnutUPIAccounts Set modifiedCount = modifiedCount + 1, updatedTime = CAST((julianday('now') - 2440587.5)*86400000 AS INTEGER)" +
                " Where _id =  New._id; " +
                " End; ";

        database.execSQL(trigger);

        // The trigger's body is itself an UPDATE on this table; keeping recursive triggers off
        // stops that update from firing the trigger again.
        database.execSQL("PRAGMA recursive_triggers = false;");
    }

    /**
     * Inserts a new row or overwrites the matching live row, found by reference number and
     * provider id, and returns the stored row read back within the same transaction.
     */
    public UPIAccount createOrUpdateAccount(UPIAccount account) {
        long insertId;
        UPIAccount newAccount = null;

        UPIAccount oldAccnt = getExistingAccount(account);

        ContentValues values = new ContentValues();
        // Reusing the old _id and UUID makes the replace below overwrite that row instead of
        // adding a second one; the counter is raised by hand because a replace is a delete plus an
        // insert and does not fire the update trigger.
        if(oldAccnt != null) {
            values.put("_id" , oldAccnt.get_id());
            values.put("UUID" , oldAccnt.getUUID());
            values.put("modifiedCount", oldAccnt.getModifiedCount() + 1);
        } else {
            // A new row gets modifiedCount from the column default of 1, since no value is put for
            // it here.
            values.put("UUID" , account.getUUID());
        }
        values.put("name" , account.getName());
        values.put("account" , account.getAccount());
        values.put("accountRefNo" , account.getAccRefNumber());
        values.put("accountIFSC" , account.getIfsc());
        values.put("accountType" , account.getType());
        values.put("bank" , account.getAccountProvider());
        values.put("accountProviderId" , account.getAccountProviderId());
        values.put("accountProviderIIN" , account.getIin());
        values.put("accountProviderMobFormat" , account.getRegMobFormat());
        values.put("mmid" , account.getMmid());
        values.put("mbeba" , account.getMbeba());
        values.put("aeba" , account.getAeba());
        values.put("credsAllowed" , account.getCredsAllowedJson());
        values.put("defaultDebit" , account.getDefaultDebit());
        values.put("defaultCredit" , account.getDefaultCredit());
        values.put("walnutAccountUUID" , account.getWalnutAccountUUID());
        values.put("flags" , account.getFlags());
        values.put("color" , account.getAccountColor());
        values.put("mpinSet" , account.isMPINSet()?1:0);
        values.put("mpinLastSetTime" , account.getMPINLastSetTime());
        values.put("NPCILastSyncTime" , account.getNPCILastSyncTime());
        values.put("updatedTime" , account.getUpdatedTime());
        values.put("invalid" , account.isInvalid()?1:0);
        values.put("upiResponse" , account.getUpiResponse());
        values.put("upiResponseCode" , account.getUpiResponseCode());
        values.put("upiResponseMsg" , account.getUpiResponseMsg());
        values.put("deleted", account.getDeleted());

        database.beginTransaction();
        insertId = database.replaceOrThrow("walnutUPIAccounts" , null, values);

        if(insertId > 0) {
            // Making this account the default resets defaultCredit and defaultDebit to "N" on
            // every other row, whatever their earlier values; each of those is an update, so the
            // trigger also raises their modifiedCount and sets their updatedTime.
            if (account.isDefaultAccount()) {
                int updateCount = 0;
                ContentValues cv = new ContentValues();
                cv.put("defaultCredit", "N");
                cv.put("defaultDebit", "N");
                updateCount = database.update("walnutUPIAccounts", cv, "UUID != ? ", new String[]{values.getAsString("UUID")});
                Log.d(TAG, "updated other accounts with updateId = " + updateCount);
            }
        }

        // Reads the row back by the row id that replaceOrThrow returned, so the result reflects
        // column defaults and the stored _id rather than the caller's object.
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , "_id = " + insertId , null , null , null , null);

        cursor.moveToFirst();
        newAccount = cursorToAccount(cursor);
        Log.d(TAG, "After merging final account being written as " + newAccount);
        cursor.close();
        // The insert, the default reset and the read-back are committed together only if all of
        // them got this far without an exception.
        database.setTransactionSuccessful();

        database.endTransaction();

        return newAccount;
    }

    /**
     * Looks among rows not marked deleted for one with the same accountRefNo and
     * accountProviderId; returns the first match, or null when there is none.
     */
    public UPIAccount getExistingAccount(UPIAccount account) {
        UPIAccount retAccount = null;
        String[] whereArgs = {account.getAccRefNumber(), account.getAccountProviderId()};
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , "accountRefNo =? AND accountProviderId =? AND deleted != 1" , whereArgs , null , null , null);

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            retAccount = cursorToAccount(cursor);
            cursor.close();
            Log.d(TAG, "Found existing Account : " + retAccount.getAccount() + " : " + retAccount.getAccountProvider() + " : " + retAccount.getType());
        }
        if(cursor != null) cursor.close();
        return retAccount;
    }

    /**
     * Writes the account's fields onto the row with its UUID; defaultDebit, defaultCredit, UUID
     * and modifiedCount are left as stored.
     */
    public UPIAccount updateUPIAccount(UPIAccount account) {
        ContentValues values = new ContentValues();
        values.put("name" , account.getName());
        values.put("account" , account.getAccount());
        values.put("accountRefNo" , account.getAccRefNumber());
        values.put("accountIFSC" , account.getIfsc());
        values.put("accountType" , account.getType());
        values.put("bank" , account.getAccountProvider());
        values.put("accountProviderId" , account.getAccountProviderId());
        values.put("accountProviderIIN" , account.getIin());
        values.put("accountProviderMobFormat" , account.getRegMobFormat());
        values.put("mmid" , account.getMmid());
        values.put("mbeba" , account.getMbeba());
        values.put("aeba" , account.getAeba());
        values.put("credsAllowed" , account.getCredsAllowedJson());
        values.put("walnutAccountUUID" , account.getWalnutAccountUUID());
        values.put("flags" , account.getFlags());
        values.put("color" , account.getAccountColor());
        values.put("mpinSet" , account.isMPINSet()?1:0);
        values.put("mpinLastSetTime" , account.getMPINLastSetTime());
        values.put("NPCILastSyncTime" , account.getNPCILastSyncTime());
        values.put("updatedTime" , account.getUpdatedTime());
        values.put("invalid" , account.isInvalid()?1:0);
        values.put("upiResponse" , account.getUpiResponse());
        values.put("upiResponseCode" , account.getUpiResponseCode());
        values.put("upiResponseMsg" , account.getUpiResponseMsg());
        values.put("deleted", account.getDeleted());
        String[] uuids = {account.getUUID()};

        // The update fires the trigger, so modifiedCount rises by one and the updatedTime written
        // above is replaced with the current time.
        database.update("walnutUPIAccounts", values,  "UUID =? ", uuids);
        UPIAccount updatedAccount = null;
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , "UUID =? " ,  uuids, null , null , null);

        // Returns null when no row has this UUID, which includes the case where the update above
        // matched nothing.
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                updatedAccount = cursorToAccount(cursor);
                Log.d(TAG, "After updating final account being written as " + updatedAccount);
            }
            cursor.close();
        }
        return updatedAccount;
    }

    /**
     * Builds an UPIAccount from the cursor's current row; getInt and getLong return 0 for a NULL
     * integer column, so an unset color or time comes back as 0.
     */
    private UPIAccount cursorToAccount(Cursor cursor) {
        UPIAccount accountH = new UPIAccount();
        accountH.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        accountH.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        accountH.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        accountH.setAccount(cursor.getString(cursor.getColumnIndexOrThrow("account")));
        accountH.setAccRefNumber(cursor.getString(cursor.getColumnIndexOrThrow("accountRefNo")));
        accountH.setIfsc(cursor.getString(cursor.getColumnIndexOrThrow("accountIFSC")));
        accountH.setType(cursor.getString(cursor.getColumnIndexOrThrow("accountType")));
        accountH.setAccountProvider(cursor.getString(cursor.getColumnIndexOrThrow("bank")));
        accountH.setAccountProviderId(cursor.getString(cursor.getColumnIndexOrThrow("accountProviderId")));
        accountH.setIin(cursor.getString(cursor.getColumnIndexOrThrow("accountProviderIIN")));
        accountH.setRegMobFormat(cursor.getString(cursor.getColumnIndexOrThrow("accountProviderMobFormat")));
        accountH.setMmid(cursor.getString(cursor.getColumnIndexOrThrow("mmid")));
        accountH.setMbeba(cursor.getString(cursor.getColumnIndexOrThrow("mbeba")));
        accountH.setAeba(cursor.getString(cursor.getColumnIndexOrThrow("aeba")));
        accountH.setCredsAllowedJson(cursor.getString(cursor.getColumnIndexOrThrow("credsAllowed")));
        accountH.setDefaultDebit(cursor.getString(cursor.getColumnIndexOrThrow("defaultDebit")));
        accountH.setDefaultCredit(cursor.getString(cursor.getColumnIndexOrThrow("defaultCredit")));
        accountH.setWalnutAccountUUID(cursor.getString(cursor.getColumnIndexOrThrow("walnutAccountUUID")));
        accountH.setFlags(cursor.getLong(cursor.getColumnIndexOrThrow("flags")));
        accountH.setAccountColor(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
        // Only a stored 1 counts as true for mpinSet, deleted and invalid; any other value,
        // including 0 and NULL, gives false.
        accountH.setMPINSet(cursor.getInt(cursor.getColumnIndexOrThrow("mpinSet"))==1);
        accountH.setMPINLastSetTime(cursor.getLong(cursor.getColumnIndexOrThrow("mpinLastSetTime")));
        accountH.setNPCILastSyncTime(cursor.getLong(cursor.getColumnIndexOrThrow("NPCILastSyncTime")));
        accountH.setModifiedCount(cursor.getInt(cursor.getColumnIndexOrThrow("modifiedCount")));
        accountH.setUpdatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("updatedTime")));
        accountH.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("deleted"))==1);
        accountH.setInvalid(cursor.getInt(cursor.getColumnIndexOrThrow("invalid"))==1);
        accountH.setUpiResponse(cursor.getString(cursor.getColumnIndexOrThrow("upiResponse")));
        accountH.setUpiResponseCode(cursor.getString(cursor.getColumnIndexOrThrow("upiResponseCode")));
        accountH.setUpiResponseMsg(cursor.getString(cursor.getColumnIndexOrThrow("upiResponseMsg")));
        return accountH;
    }

    /**
     * Returns live, valid rows whose flags have bit 1 clear; for example, flags 2 is included and
     * flags 3 is left out, since 3 & 1 is 1. The result is empty, never null, when nothing
     * matches.
     */
    public ArrayList<UPIAccount> getAllAccounts() {
        ArrayList<UPIAccount> vpas = new ArrayList<>();
        // In SQLite & binds tighter than ==, so the last clause reads as (flags & 1) == 0.
        String selection = "deleted != 1 AND invalid != 1 AND flags & 1 == 0";

        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , selection , null , null , null , null);

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UPIAccount accountH1 = cursorToAccount(cursor);
                vpas.add(accountH1);
                cursor.moveToNext();
            }
        }

        if(cursor != null) { cursor.close(); }

        return vpas;
    }

    /**
     * The same filter as getAllAccounts with the flag test reversed, so each live, valid row is
     * returned by exactly one of the two methods.
     */
    public ArrayList<UPIAccount> getAllNotOnboardedUPIAccounts() {

        ArrayList<UPIAccount> vpas = new ArrayList<>();

        String selection = "deleted != 1 AND invalid != 1 AND flags & 1 > 0";
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , selection , null , null , null , null);

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                UPIAccount accountH = cursorToAccount(cursor);
                vpas.add(accountH);
                cursor.moveToNext();

            }
        }

        if(cursor != null) { cursor.close(); }

        return vpas;
    }

    /**
     * Returns the first live, valid row with bit 1 of flags clear whose defaultCredit and
     * defaultDebit are both "D", or null when no such row exists.
     */
    public UPIAccount getDefaultUPIAccount() {

        String selection = "defaultCredit =? AND defaultDebit =? AND deleted != 1 AND invalid != 1 AND flags & 1 == 0" ;
        String[] args = {"D", "D"};
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , selection , args , null , null , null);

        UPIAccount upiAccount = null;
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            upiAccount = cursorToAccount(cursor);
        }

        if(cursor != null) { cursor.close(); }
        return upiAccount;
    }

    /**
     * Matches on UUID with no deleted, invalid or flags filter, so soft-deleted rows are returned
     * as well; returns null when no row matches.
     */
    public UPIAccount getUPIAccountByUUID(String UUID) {

        final String[] whereArgs = {UUID};
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , "UUID =? " ,  whereArgs, null , null , null);

        UPIAccount upiAccount = null;
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            upiAccount = cursorToAccount(cursor);
        }

        if(cursor != null) { cursor.close(); }
        return upiAccount;
    }

    /**
     * Unlike getUPIAccountByUUID, this skips rows whose deleted column is not 0.
     */
    public UPIAccount getUPIAccountByWalnutAccountUUID(String walnutAccountUUID) {

        final String[] whereArgs = {walnutAccountUUID};
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , "walnutAccountUUID =? and deleted = 0 " ,  whereArgs, null , null , null);

        UPIAccount upiAccount = null;
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            upiAccount = cursorToAccount(cursor);
        }

        if(cursor != null) { cursor.close(); }
        return upiAccount;
    }

    /**
     * Lists every row with modifiedCount above zero, deleted and invalid rows included; a new row
     * starts at 1 and each later update adds one.
     */
    public ArrayList<UPIAccount> getModifiedUPIAccount() {
        Cursor cursor = database.query("walnutUPIAccounts" , allColumns , "modifiedCount > 0 " ,  null, null , null , null);
        ArrayList<UPIAccount> accounts = new ArrayList<UPIAccount>();

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                UPIAccount accountH = cursorToAccount(cursor);
                accounts.add(accountH);
                cursor.moveToNext();

            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return accounts;

    }

    /**
     * Lowers the stored counter by the snapshot's count plus one, because this UPDATE itself fires
     * the trigger that adds one back. With a snapshot of 3 and no change since, the row goes 3 - 4
     * = -1 and then to 0; if it has risen to 5 in the meantime, it ends at 2 and is listed again
     * by getModifiedUPIAccount.
     */
    public int markModifiedUPIAccounts(UPIAccount account) {
        UPIAccount ret = null;
        database.beginTransaction();
        // The amount is concatenated from an int, while the UUID is passed as a bound argument.
        String sql = "Update walnutUPIAccounts Set modifiedCount = modifiedCount - " + (account.getModifiedCount() + 1) + " where UUID = ?";
        database.execSQL(sql, new Object[]{account.getUUID()});
        Log.d(TAG, "Reducing modify count by -" + (account.getModifiedCount() + 1));
        database.setTransactionSuccessful();
        database.endTransaction();

        // Re-reads the row after the transaction has committed; returns the remaining count, or 0
        // when no row has this UUID.
        ret = getUPIAccountByUUID(account.getUUID());
        if( ret!= null && ret.getModifiedCount() != 0) {
            Log.e(TAG, "After modifying this account's modify count = " + ret.getModifiedCount() );
        }
        return ret!=null?ret.getModifiedCount():0;

    }

    /**
     * Physically removes the rows that getAllNotOnboardedUPIAccounts would return, instead of
     * setting their deleted flag.
     */
    public void deleteAllNotOnboardedUPIAccounts() {
        String selection = "deleted != 1 AND invalid != 1 AND flags & 1 > 0";
        database.delete("walnutUPIAccounts", selection, null);
    }

    /**
     * Inside one transaction, clears every row currently marked "D"/"D" to "N"/"N" and then marks
     * the given UUID as "D"/"D"; if no row has that UUID, no default is left after the commit. A
     * null UUID returns at once with nothing changed.
     */
    public void setDefaultAccount(String UUID) {
        if(UUID == null) return;

        database.beginTransaction();
        int updateCount = 0;
        ContentValues cv = new ContentValues();
        cv.put("defaultCredit", "N");
        cv.put("defaultDebit", "N");
        updateCount = database.update("walnutUPIAccounts", cv, "defaultCredit = 'D' AND defaultDebit = 'D' ", null);
        Log.d(TAG, "updated other accounts with updateId = " + updateCount);

        // The same ContentValues object is reused, so it is cleared first; the put calls below
        // would overwrite the same keys anyway.
        cv.clear();
        cv.put("defaultCredit", "D");
        cv.put("defaultDebit", "D");
        updateCount = database.update("walnutUPIAccounts", cv, "UUID = ? ", new String[]{UUID});
        Log.d(TAG, "updated account with UUID " + UUID + " as default with updateId = " + updateCount );
        database.setTransactionSuccessful();

        database.endTransaction();

    }

    /**
     * Writes only mpinSet, mbeba and mpinLastSetTime for the row with this UUID; the trigger still
     * raises modifiedCount and sets updatedTime.
     */
    public void updateMPINTime(UPIAccount account) {

        ContentValues cv = new ContentValues();
        cv.put("mpinSet" , account.isMPINSet()?1:0);
        cv.put("mbeba" , account.getMbeba());
        cv.put("mpinLastSetTime", account.getMPINLastSetTime());

        long updateId = database.update("walnutUPIAccounts", cv, "UUID = ? ", new String[]{account.getUUID()});
        Log.d(TAG, "Updating MPIN Time UPIAccount " + account + " updateId " + updateId);
    }

    /**
     * Like updateMPINTime, but also writes credsAllowed and accountProviderMobFormat.
     */
    public void updateMPINFormatAndCreds(UPIAccount account) {
        ContentValues cv = new ContentValues();
        cv.put("mpinSet" , account.isMPINSet()?1:0);
        cv.put("mpinLastSetTime", account.getMPINLastSetTime());
        cv.put("mbeba" , account.getMbeba());
        cv.put("credsAllowed" , account.getCredsAllowedJson());
        cv.put("accountProviderMobFormat" , account.getRegMobFormat());

        long updateId = database.update("walnutUPIAccounts", cv, "UUID = ? ", new String[]{account.getUUID()});
        Log.d(TAG, "Updating MPIN Time UPIAccount " + account + " updateId " + updateId);
    }

    /**
     * Marks rows as deleted without removing them; the argument is compared with the UUID column,
     * and a null argument marks every row. Because this is an update, the trigger raises each
     * touched row's modifiedCount, so these rows are still listed by getModifiedUPIAccount.
     */
    public void updateUPIAccountDeleteFlag(String walnutAccountUUID) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);

        if(walnutAccountUUID != null) {
            long updateId = database.update("walnutUPIAccounts", cv, "UUID = ?", new String[]{walnutAccountUUID});
            Log.d(TAG, "Updating delete Flag for all account associated with " + walnutAccountUUID + " updateId " + updateId);
        } else {
            long updateId = database.update("walnutUPIAccounts", cv, null, null);
            Log.d(TAG, "Updating delete Flag for all accounts updateId " + updateId);
        }
    }

    /**
     * Writes only the walnutAccountUUID column of the row with this account's UUID, which
     * getUPIAccountByWalnutAccountUUID later matches on.
     */
    public void updateWalnutAccountUUID(UPIAccount account) {

        ContentValues cv = new ContentValues();
        cv.put("walnutAccountUUID" , account.getWalnutAccountUUID());

        long updateId = database.update("walnutUPIAccounts", cv, "UUID = ? ", new String[]{account.getUUID()});
        Log.d(TAG, "Set Walnut Account uuid UPIAccount " + account + " updateId " + updateId);
    }

    /**
     * Does nothing, so a change of database version leaves this table and its trigger exactly as
     * they are.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
