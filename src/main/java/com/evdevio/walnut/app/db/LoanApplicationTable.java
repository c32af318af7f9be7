/*
 * Stores loan applications in one SQLite table, walnutLoanApplication, and maps its rows to
 * LoanApplication objects and back. A single shared instance keeps a writable database taken from
 * the helper. createOrUpdateLoanApplication writes whole records matched by UUID, the many update
 * methods each rewrite a few columns, and every read goes through cursorToLoanApplication. Every
 * SQL UPDATE on the table fires a trigger that adds one to that row's modifyCount, so the column
 * counts pending local changes. getModifiedLoanApplications lists rows whose count is above zero,
 * and the two markModifiedLoanApplication overloads raise or lower it. The static onCreate and
 * onUpgrade work on the database they are given, not on the instance's own.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.loc.components.LoanApplication;

import java.util.ArrayList;

public class LoanApplicationTable {

    /**
     * Kept from construction, but the methods here use only the database that getInstance opens
     * from it.
     */
    private DBHelper dbHelper;
    /**
     * The one shared instance, built lazily by getInstance and never replaced.
     */
    private static LoanApplicationTable sInstance;
    private static String TAG = "LoanApplicationTable";

    /**
     * Writable database set once in getInstance. Every instance method reads or writes through it,
     * and the private constructor leaves it null, so instances must come from getInstance.
     */
    private SQLiteDatabase database = null;

    /**
     * Creates the table and its trigger only if they are absent, so calling it again is a no-op.
     * The default of 1 on modifyCount means a row inserted without that column starts as one
     * pending change, and the default of 0 on optedOut means such a row reads as not opted out.
     */
    public static void onCreate(SQLiteDatabase database) {
        String createTable = "create table if not exists walnutLoanApplication(_id integer primary key autoincrement, "
                + "UUID text, "
                + "incredLoanApplicationUUID text, "
                + "initiationTime integer, "
                + "completionTime integer, "

                + "name text, "
                + "gender text, "
                + "phoneNo text, "
                + "phoneNoVerified integer, "
                + "altPhoneNo text, "
                + "dob integer, "
                + "yob integer, "
                + "userPhoto text,"

                + "permanentAddress text, "
                + "currentAddress text, "

                + "pancardNo text, "
                + "pancard text, "
                + "pancardName text, "
                + "pancardNoStatus text, "

                + "aadharRawData text, "
                + "aadharNo text, "
                + "aadharType integer, "
                + "aadharFront text, "
                + "aadharBack text, "

                + "amount integer, "
                + "minDrawDownAmount integer, "
                + "drawDownAmountLimit integer, "
                + "availableAmount integer, "
                + "isDrawDownAllowed integer, "
                + "drawDownNotAllowedMsg text, "

                + "bankAccNo text, "
                + "bankName text, "
                + "bankAccIfsc text, "
                + "bankLastDigits text,"
                + "bankStatus integer,"

                + "appointmentAddress text, "
                + "appointmentDate integer, "
                + "appointmentSlot text, "
                + "appointmentStatus integer, "

                + "encryptedPin text, "

                + "status integer, "
                + "statusMsg text, "
                + "maxEMI integer, "
                + "expiry integer, "
                + "interestRate text, "

                + "flags integer, "
                + "panVerificationRequired integer, "

                + "nbfcName text, "
                + "nbfcLogoURL text, "
                + "logisticPartnerName text, "
                + "offerStatus integer, "
                + "updateTime integer, "
                + "optedOut integer default 0, "
                + "customerCity text, "
                + "modifyCount integer default 1);";

        Log.i(TAG, "Creating Table : " + createTable);
        database.execSQL(createTable);

        // Fires after any UPDATE on a row, including updates that set only modifyCount, and adds
        // one to that row's count. Any method that wants modifyCount to end at a set value must
        // therefore write one less. SQLite leaves recursive triggers off by default, so the
        // trigger's own UPDATE does not fire it again.
        String trigger = "create trigger if not exists LoanApplicationTriggerModifiedFlag" +
                " After update on walnutLoanApplication for each row " +
                " Begin " +
                " Update walnutLoanApplication Set modifyCount = modifyCount + 1 " +
                " Where _id =  New._id; " +
                " End; ";

        database.execSQL(trigger);
    }

    /**
     * The cases have no break, so execution starts at oldVersion's case and falls through every
     * later ALTER. For example, oldVersion 78 adds offerStatus, then optedOut, customerCity and
     * drawDownAmountLimit. An oldVersion outside 73 to 89 reaches default and changes nothing, and
     * newVersion is only logged.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, " oldVersion : "+oldVersion+" newVersion : "+newVersion);
        switch (oldVersion) {
            case 73:
                Log.i(TAG, " Adding column : flags");
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN flags integer");
            case 74:
                Log.i(TAG, " Adding column : nbfcName, nbfcLogoURL");
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN nbfcName text");
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN nbfcLogoURL text");
            case 75:
                Log.i(TAG, " Adding column : logisticPartnerName");
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN logisticPartnerName text");
            // Versions 76 and 77 have no step of their own and fall into the offerStatus step with
            // 78.
            case 76:
            case 77:
            case 78:
                Log.i(TAG, " Adding column : offerStatus");
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN offerStatus integer");
            case 79:
                Log.i(TAG, " Adding column : optedOut");
                // The default lets rows that existed before the upgrade read back as not opted out
                // instead of null.
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN optedOut integer default 0");
            case 80:
            case 81:
                Log.i(TAG, " Adding column : customerCity");
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN customerCity text");
            // Versions 82 through 88 share the last step with 89, which adds drawDownAmountLimit.
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
                Log.i(TAG, " Adding column : drawDownAmountLimit");
                database.execSQL("ALTER TABLE walnutLoanApplication ADD COLUMN drawDownAmountLimit integer");
            default:
                break;
        }
    }

    /**
     * Drops and rebuilds the table and trigger inside one transaction. If onCreate throws,
     * endTransaction runs without setTransactionSuccessful, so the drop is rolled back and the old
     * rows remain. On success every stored application is gone. It works on the database passed
     * in, not on the field.
     */
    public void refreshTable(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists walnutLoanApplication");
            database.execSQL("drop trigger if exists LoanApplicationTriggerModifiedFlag");

            onCreate(database);

            database.setTransactionSuccessful();
        }  finally {
            database.endTransaction();
        }
    }

    /**
     * Every query selects exactly these names. cursorToLoanApplication finds columns by name with
     * getColumnIndexOrThrow, so order does not matter, but any column it reads must appear here or
     * it throws IllegalArgumentException.
     */
    private String [] allColumns = { "_id", "UUID", "incredLoanApplicationUUID", "initiationTime", "completionTime" ,
            "name", "gender", "phoneNo", "phoneNoVerified", "altPhoneNo" , "dob", "yob", "userPhoto",
            "permanentAddress", "currentAddress", "pancardNo", "pancard", "pancardName" , "pancardNoStatus",
            "aadharRawData", "aadharNo", "aadharType", "aadharFront", "aadharBack",
            "amount", "minDrawDownAmount", "drawDownAmountLimit" , "availableAmount",
            "isDrawDownAllowed", "drawDownNotAllowedMsg", "bankAccNo" , "bankName", "bankAccIfsc",
            "bankLastDigits", "bankStatus", "appointmentAddress", "appointmentDate", "appointmentSlot",
            "appointmentStatus", "encryptedPin", "status", "statusMsg", "maxEMI", "expiry", "interestRate",
            "flags", "panVerificationRequired",
            "nbfcName", "nbfcLogoURL", "logisticPartnerName", "offerStatus", "updateTime",
            "optedOut", "customerCity", "modifyCount" };

    /**
     * Private so getInstance is the only place an instance is built and its database set.
     */
    private LoanApplicationTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The first call builds the instance and opens the writable database from that call's helper.
     * Later calls return the same object and ignore their dbHelper argument.
     */
    public static LoanApplicationTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new LoanApplicationTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Upserts by UUID and returns the row as stored afterwards, or null if it cannot be read back.
     * An existing row keeps its _id, modifyCount and aadharRawData, and keeps its yob unless the
     * argument has one. Every other mapped column is overwritten from the argument.
     */
    public LoanApplication createOrUpdateLoanApplication(LoanApplication loanApplication) {
        // The schema does not make UUID unique, so when several rows share one, the first row this
        // query returns is the one carried over.
        Cursor cursor = database.query("walnutLoanApplication", allColumns, "UUID =? ",
                new String[] { loanApplication.getUUID() }, null, null, null);

        LoanApplication oldloanApplication = null;

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                oldloanApplication = cursorToLoanApplication(cursor);
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();

        // Carrying the old _id makes the replace below collide on the primary key and take the
        // place of that row instead of adding a second one.
        if(oldloanApplication != null) {
            values.put("_id", oldloanApplication.get_id());
            values.put("UUID", oldloanApplication.getUUID());
            // Without this, the reinserted row would drop to the column default of 1 and lose the
            // pending-change count it had.
            values.put("modifyCount", oldloanApplication.getModifyCnt());
            values.put("yob", oldloanApplication.getYOB());
            // For an existing row the argument's aadharRawData is never used. Within this class
            // only updateAadharAndUserPhoto can change it after the first insert.
            values.put("aadharRawData", oldloanApplication.getAadharRawData());
        } else {
            // A new row gets no _id, so SQLite assigns the next autoincrement value. modifyCount
            // is not written, so the row starts at its default of 1.
            values.put("UUID", loanApplication.getUUID());

            if(loanApplication.getYOB() != null)
                values.put("yob", loanApplication.getYOB());
            if(loanApplication.getAadharRawData() != null)
                values.put("aadharRawData", loanApplication.getAadharRawData());
        }

        values.put("incredLoanApplicationUUID", loanApplication.getIncredLoanApplicationUUID());
        values.put("initiationTime", loanApplication.getInitiationTime());
        values.put("completionTime", loanApplication.getCompletionTime());

        values.put("name", loanApplication.getName());
        values.put("gender", loanApplication.getGender());
        values.put("phoneNo", loanApplication.getPhoneNo());
        // Booleans are stored as 1 or 0, and cursorToLoanApplication reads them back true only for
        // 1.
        values.put("phoneNoVerified", loanApplication.isPhoneNoVerified() ? 1 : 0);
        values.put("altPhoneNo", loanApplication.getAltPhoneNo());
        values.put("dob", loanApplication.getDOB());

        // A null yob in the argument leaves the value already in values. For an existing row that
        // is the stored year, and for a new row the column stays null. A non-null yob replaces
        // either.
        if (loanApplication.getYOB() != null)
            values.put("yob", loanApplication.getYOB());

        values.put("userPhoto", loanApplication.getUserPhotoJson());
        values.put("permanentAddress", loanApplication.getPermanentAddressJson());
        values.put("currentAddress", loanApplication.getCurrentAddressJson());

        values.put("pancardNo", loanApplication.getPanCardNo());
        values.put("pancard", loanApplication.getPanCardJson());
        values.put("pancardName", loanApplication.getPanCardName());
        values.put("pancardNoStatus", loanApplication.getPanStatus());

        values.put("aadharNo", loanApplication.getAadharNo());
        values.put("aadharType", loanApplication.getAadharType());
        values.put("aadharFront", loanApplication.getAadharFrontJson());
        values.put("aadharBack", loanApplication.getAadharBackJson());

        values.put("amount", loanApplication.getAmount());
        values.put("minDrawDownAmount", loanApplication.getMinDrawDownAmount());
        values.put("drawDownAmountLimit", loanApplication.getDrawDownAmountLimit());
        values.put("availableAmount", loanApplication.getAvailableAmount());
        values.put("isDrawDownAllowed", loanApplication.isDrawDownAllowed() ? 1 : 0);
        values.put("drawDownNotAllowedMsg", loanApplication.getDrawDownNotAllowedMessage());

        values.put("bankAccNo", loanApplication.getBankAccNo());
        values.put("bankName", loanApplication.getBankName());
        values.put("bankAccIfsc", loanApplication.getBankAccIFSC());
        values.put("bankLastDigits", loanApplication.getBankLastDigits());
        values.put("bankStatus", loanApplication.getBankStatus());

        values.put("appointmentAddress", loanApplication.getAppointmentAddressJson());
        values.put("appointmentDate", loanApplication.getAppointmentDate());
        values.put("appointmentSlot", loanApplication.getAppointmentSlot());
        values.put("appointmentStatus", loanApplication.getAppointmentStatus());

        values.put("encryptedPin", loanApplication.getEncryptedMPin());

        values.put("status", loanApplication.getStatus());
        values.put("statusMsg", loanApplication.getStatusMsg());
        values.put("maxEMI", loanApplication.getMaxEMI());
        values.put("expiry", loanApplication.getExpiry());
        values.put("interestRate", loanApplication.getInterestRate());

        values.put("flags", loanApplication.getFlags());

        values.put("optedOut", loanApplication.isOptedOut() ? 1 : 0);
        values.put("customerCity", loanApplication.getCustomerCity());

        values.put("panVerificationRequired", loanApplication.isPanVerificationRequired() ? 1 : 0);

        values.put("nbfcName", loanApplication.getNBFCName());
        values.put("nbfcLogoURL", loanApplication.getNBFCLogoURL());
        values.put("logisticPartnerName", loanApplication.getLogisticPartner());
        values.put("offerStatus", loanApplication.getOfferStatus());
        values.put("updateTime", loanApplication.getUpdateTime());

        // Because _id is present for an existing row, SQLite's REPLACE deletes the old row and
        // inserts this one. That is not an UPDATE, so the trigger does not fire and modifyCount
        // stays at the carried value. Failure throws SQLException instead of returning -1.
        long id = database.replaceOrThrow("walnutLoanApplication", null, values);

        Log.d("asd", "Insert or replaced loan application " + id);

        // Reading back by the returned id gives the caller what is stored, including the assigned
        // _id and the default modifyCount of 1 for a new row. The id is a long, so concatenating
        // it into the selection is exact.
        Cursor newCursor = database.query("walnutLoanApplication", allColumns,
                "_id = " + id, null, null, null, null);

        LoanApplication newLoanApplication = null;
        if(newCursor != null && newCursor.getCount() > 0) {
            newCursor.moveToFirst();
            if(!newCursor.isAfterLast()) {
                newLoanApplication = cursorToLoanApplication(newCursor);
            }
            newCursor.close();
        }

        if(newCursor != null) {
            newCursor.close();
        }

        return newLoanApplication;
    }

    /**
     * Maps the cursor's current row and neither moves nor closes the cursor, so the caller must
     * position it first and close it afterwards.
     */
    private LoanApplication cursorToLoanApplication(Cursor cursor) {
        LoanApplication loanApplication = new LoanApplication();

        loanApplication.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        loanApplication.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        loanApplication.setIncredLoanApplicationUUID(
                cursor.getString(cursor.getColumnIndexOrThrow("incredLoanApplicationUUID")));
        loanApplication.setInitiationTime(cursor.getLong(cursor.getColumnIndexOrThrow("initiationTime")));
        loanApplication.setCompletionTime(cursor.getLong(cursor.getColumnIndexOrThrow("completionTime")));

        loanApplication.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        loanApplication.setGender(cursor.getString(cursor.getColumnIndexOrThrow("gender")));
        loanApplication.setPhoneNo(cursor.getString(cursor.getColumnIndexOrThrow("phoneNo")));
        // Any stored value other than 1, including 0, maps to false.
        int value = cursor.getInt(cursor.getColumnIndexOrThrow("phoneNoVerified"));
        loanApplication.setPhoneNoVerified(value == 1);
        loanApplication.setAltPhoneNo(cursor.getString(cursor.getColumnIndexOrThrow("altPhoneNo")));

        // dob and yob are set only when the column is not null, so a null leaves whatever default
        // LoanApplication has.
        if(!cursor.isNull(cursor.getColumnIndexOrThrow("dob")))
            loanApplication.setDOB(cursor.getLong(cursor.getColumnIndexOrThrow("dob")));

        if(!cursor.isNull(cursor.getColumnIndexOrThrow("yob")))
            loanApplication.setYOB(cursor.getLong(cursor.getColumnIndexOrThrow("yob")));

        loanApplication.setUserPhotoJson(cursor.getString(cursor.getColumnIndexOrThrow("userPhoto")));
        loanApplication.setPermanentAddressJson(cursor.getString(cursor.getColumnIndexOrThrow("permanentAddress")));
        loanApplication.setCurrentAddressJson(cursor.getString(cursor.getColumnIndexOrThrow("currentAddress")));

        loanApplication.setPanCardNo(cursor.getString(cursor.getColumnIndexOrThrow("pancardNo")));
        loanApplication.setPanCardJson(cursor.getString(cursor.getColumnIndexOrThrow("pancard")));
        loanApplication.setPanCardName(cursor.getString(cursor.getColumnIndexOrThrow("pancardName")));
        // Although the column is declared text, the value is read with getInt.
        loanApplication.setPanStatus(cursor.getInt(cursor.getColumnIndexOrThrow("pancardNoStatus")));

        loanApplication.setAadharRawData(cursor.getString(cursor.getColumnIndexOrThrow("aadharRawData")));
        loanApplication.setAadharNo(cursor.getString(cursor.getColumnIndexOrThrow("aadharNo")));
        loanApplication.setAadharType(cursor.getInt(cursor.getColumnIndexOrThrow("aadharType")));
        loanApplication.setAadharFrontJson(cursor.getString(cursor.getColumnIndexOrThrow("aadharFront")));
        loanApplication.setAadharBackJson(cursor.getString(cursor.getColumnIndexOrThrow("aadharBack")));

        loanApplication.setAmount(cursor.getLong(cursor.getColumnIndexOrThrow("amount")));

        loanApplication.setMinDrawDownAmount(cursor.getLong(cursor.getColumnIndexOrThrow("minDrawDownAmount")));
        loanApplication.setDrawDownAmountLimit(cursor.getLong(cursor.getColumnIndexOrThrow("drawDownAmountLimit")));
        loanApplication.setAvailableAmount(cursor.getLong(cursor.getColumnIndexOrThrow("availableAmount")));
        loanApplication.setIsDrawDownAllowed(cursor.getInt(cursor.getColumnIndexOrThrow("isDrawDownAllowed")) == 1);
        loanApplication.setDrawDownNotAllowedMessage(
                cursor.getString(cursor.getColumnIndexOrThrow("drawDownNotAllowedMsg")));

        loanApplication.setBankAccNo(cursor.getString(cursor.getColumnIndexOrThrow("bankAccNo")));
        loanApplication.setBankName(cursor.getString(cursor.getColumnIndexOrThrow("bankName")));
        loanApplication.setBankAccIFSC(cursor.getString(cursor.getColumnIndexOrThrow("bankAccIfsc")));
        loanApplication.setBankLastDigits(cursor.getString(cursor.getColumnIndexOrThrow("bankLastDigits")));
        loanApplication.setBankStatus(cursor.getInt(cursor.getColumnIndexOrThrow("bankStatus")));

        loanApplication.setAppointmentAddressJson(cursor.getString(cursor.getColumnIndexOrThrow("appointmentAddress")));
        loanApplication.setAppointmentDate(cursor.getLong(cursor.getColumnIndexOrThrow("appointmentDate")));
        loanApplication.setAppointmentSlot(cursor.getString(cursor.getColumnIndexOrThrow("appointmentSlot")));
        loanApplication.setAppointmentStatus(cursor.getInt(cursor.getColumnIndexOrThrow("appointmentStatus")));

        loanApplication.setEncryptedMPin(cursor.getString(cursor.getColumnIndexOrThrow("encryptedPin")));

        loanApplication.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        loanApplication.setStatusMsg(cursor.getString(cursor.getColumnIndexOrThrow("statusMsg")));
        loanApplication.setMaxEMI(cursor.getLong(cursor.getColumnIndexOrThrow("maxEMI")));
        loanApplication.setExpiry(cursor.getLong(cursor.getColumnIndexOrThrow("expiry")));
        loanApplication.setInterestRate(cursor.getString(cursor.getColumnIndexOrThrow("interestRate")));

        loanApplication.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
        loanApplication.setPanVerificationRequired(
                cursor.getInt(cursor.getColumnIndexOrThrow("panVerificationRequired")) == 1);

        loanApplication.setNBFCName(cursor.getString(cursor.getColumnIndexOrThrow("nbfcName")));
        loanApplication.setNBFCLogoURL(cursor.getString(cursor.getColumnIndexOrThrow("nbfcLogoURL")));
        loanApplication.setLogisticPartner(
                cursor.getString(cursor.getColumnIndexOrThrow("logisticPartnerName")));
        loanApplication.setOfferStatus(cursor.getInt(cursor.getColumnIndexOrThrow("offerStatus")));
        loanApplication.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow("updateTime")));

        loanApplication.setOptedOut(cursor.getInt(cursor.getColumnIndexOrThrow("optedOut")) == 1);
        loanApplication.setCustomerCity(cursor.getString(cursor.getColumnIndexOrThrow("customerCity")));
        // Restoring the count lets a caller pass this object to updateLOCFlag, which computes the
        // new count from it.
        loanApplication.setModifyCnt(cursor.getInt(cursor.getColumnIndexOrThrow("modifyCount")));

        return loanApplication;
    }

    /**
     * Returns rows with pending changes, modifyCount above zero, newest updateTime first. Rows
     * whose count was brought to zero or below are left out. When nothing qualifies, the result is
     * an empty list, not null.
     */
    public ArrayList<LoanApplication> getModifiedLoanApplications() {
        Cursor cursor = database.query("walnutLoanApplication", allColumns,
                "modifyCount > 0 ", null, null, null, "updateTime DESC ");

        ArrayList<LoanApplication> loanApplications = new ArrayList<>();
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                loanApplications.add(cursorToLoanApplication(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        if(cursor != null) {
            cursor.close();
        }

        return loanApplications;
    }

    /**
     * Takes away the server-reported count plus one. The extra one cancels the trigger's increment
     * caused by this same UPDATE. For example, a stored 5 with a server count of 3 becomes 5 - 4 =
     * 1, then the trigger makes it 2, so the two local changes made after the server's count stay
     * pending.
     */
    public int markModifiedLoanApplication(WalnutMLineOfCredit lineOfCredit) {
        database.beginTransaction();
        try {
            // If getModifyCount() returns null, longValue throws before any SQL runs, and the
            // finally block ends the transaction without success.
            long modifyCount = (lineOfCredit.getModifyCount().longValue() + 1);
            String sql = "Update walnutLoanApplication Set modifyCount = modifyCount - "
                    + modifyCount
                    + " where UUID = ?";
            // The UUID is bound as an argument, while the count is a long concatenated into the
            // SQL. If no row has that UUID, nothing changes and the trigger does not fire.
            database.execSQL(sql, new Object[] { lineOfCredit.getUuid() });
            Log.d("asd", "Reducing modify count by - "+modifyCount);
            database.setTransactionSuccessful();
        }  finally {
            database.endTransaction();
        }

        // The count returned comes from the application with the latest updateTime, which need not
        // be the one matched by UUID above. An empty table gives 0. A non-zero result is logged at
        // error level.
        LoanApplication loanApplication = getMostRecentLoanApplication();
        if (loanApplication != null && loanApplication.getModifyCnt() != 0) {
            Log.e("asd", "After modifying Loan Application modify count "
                    +loanApplication.getModifyCnt());
        } else if (loanApplication != null) {
            Log.d("asd", "After modifying Loan Application modify count "
                    +loanApplication.getModifyCnt());
        }
        return loanApplication != null ? loanApplication.getModifyCnt() : 0;
    }

    /**
     * Adds one explicitly, and the trigger adds another, so each call raises the stored count by
     * two, for example 0 to 2. A UUID that matches no row changes nothing.
     */
    public void markModifiedLoanApplication(LoanApplication loanApplication) {
        database.beginTransaction();
        try {
            String sql = "Update walnutLoanApplication Set modifyCount = modifyCount + 1 "
                    + " where UUID = ?";
            database.execSQL(sql, new Object[] { loanApplication.getUUID() });
            database.setTransactionSuccessful();
        }  finally {
            database.endTransaction();
        }
    }

    /**
     * Reads the first row by updateTime descending, or returns null for an empty table. SQLite
     * sorts NULL as the smallest value, so rows without an updateTime come last.
     */
    public LoanApplication getMostRecentLoanApplication() {
        Cursor cursor = database.query("walnutLoanApplication", allColumns,
                null, null, null, null, "updateTime DESC ");

        LoanApplication loanApplication = null;
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            if(!cursor.isAfterLast()) {
                loanApplication = cursorToLoanApplication(cursor);
                cursor.moveToNext();
            }

            cursor.close();
        }

        if(cursor != null) {
            cursor.close();
        }

        return loanApplication;
    }

    /**
     * Returns the first row carrying this UUID, in no defined order, or null when none matches.
     * Android rejects a null bind argument, so a null recordUUID throws instead of matching
     * nothing.
     */
    public LoanApplication getLoanApplicationByUUID(String recordUUID) {
        Cursor cursor = database.query("walnutLoanApplication", allColumns,
                "UUID = ? ", new String[] { recordUUID }, null, null, null);

        LoanApplication loanApplication = null;
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            if(!cursor.isAfterLast()) {
                loanApplication = cursorToLoanApplication(cursor);
                cursor.moveToNext();
            }

            cursor.close();
        }

        if(cursor != null) {
            cursor.close();
        }

        return loanApplication;
    }

    /**
     * documentType picks one column: 0 is userPhoto, 1 is aadharFront and 2 is aadharBack. Any
     * other value leaves values empty, and SQLiteDatabase.update throws IllegalArgumentException
     * on empty values. A matched row also gains one modifyCount from the trigger.
     */
    public void updateDocument(String loanApplicationUUID,
                               int documentType,
                               String documentJson) {
        ContentValues values = new ContentValues();

        if(documentType == 0) {
            values.put("userPhoto", documentJson);
        }
        else if(documentType == 1) {
            values.put("aadharFront", documentJson);
        }
        else if(documentType == 2) {
            values.put("aadharBack", documentJson);
        }

        database.update("walnutLoanApplication", values, "UUID =? ",
                new String[]{loanApplicationUUID});
    }

    /**
     * Writes only the account number, IFSC and bank status. bankName and bankLastDigits keep their
     * stored values. The returned row count is logged as updateId and is 0 when the UUID matches
     * nothing, in which case no count is added.
     */
    public void updateBankDetails(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("bankAccNo", loanApplication.getBankAccNo());
        values.put("bankAccIfsc", loanApplication.getBankAccIFSC());
        values.put("bankStatus", loanApplication.getBankStatus());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Bank Details LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Rewrites all four appointment columns together from the object, so a null field in it clears
     * the stored value.
     */
    public void updateAppointmentSchedule(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("appointmentAddress", loanApplication.getAppointmentAddressJson());
        values.put("appointmentDate", loanApplication.getAppointmentDate());
        values.put("appointmentSlot", loanApplication.getAppointmentSlot());
        values.put("appointmentStatus", loanApplication.getAppointmentStatus());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Appointment Schedule LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Also writes flags along with both phone numbers, so any flag change on the object is stored
     * by the same UPDATE.
     */
    public void updatePhoneNo(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();
        values.put("phoneNo", loanApplication.getPhoneNo());
        values.put("altPhoneNo", loanApplication.getAltPhoneNo());

        values.put("flags", loanApplication.getFlags());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Phone No LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Stores the boolean as 1 or 0 to match how cursorToLoanApplication reads it back.
     */
    public void updateLOCOptedOut(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("optedOut", loanApplication.isOptedOut() ? 1 : 0);

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating LOC flag LoanApplication "+loanApplication.toString()
                + " updateId "+updateId);
    }

    /**
     * Touches only customerCity. Like every UPDATE here, it adds one to the row's modifyCount.
     */
    public void updateLOCCustomerCity(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("customerCity", loanApplication.getCustomerCity());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating customer city LoanApplication "+loanApplication.toString()
                + " updateId "+updateId);
    }

    /**
     * With markModified false, the written value plus the trigger's one lands on the object's
     * count: a count of 2 writes 1, and the trigger brings it back to 2. The object's count, not
     * the stored one, is the base, so a change recorded since the object was read is overwritten.
     * With markModified true, only flags is written and the stored count rises by one.
     */
    public void updateLOCFlag(LoanApplication loanApplication, boolean markModified) {
        ContentValues values = new ContentValues();

        // Offsets the increment done by the update trigger
        if (!markModified) {
            values.put("modifyCount", loanApplication.getModifyCnt() - 1);
        }
        values.put("flags", loanApplication.getFlags());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating LOC flag LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Rewrites the identity fields in one UPDATE. Together with the new-row insert, it is the only
     * place here that writes aadharRawData. currentAddress, pancardName and pancardNoStatus are
     * left as stored.
     */
    public void updateAadharAndUserPhoto(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("name", loanApplication.getName());
        values.put("gender", loanApplication.getGender());
        values.put("phoneNo", loanApplication.getPhoneNo());
        values.put("altPhoneNo", loanApplication.getAltPhoneNo());

        values.put("dob", loanApplication.getDOB());
        values.put("yob", loanApplication.getYOB());

        values.put("flags", loanApplication.getFlags());
        values.put("userPhoto", loanApplication.getUserPhotoJson());
        values.put("permanentAddress", loanApplication.getPermanentAddressJson());
        values.put("pancardNo", loanApplication.getPanCardNo());
        values.put("pancard", loanApplication.getPanCardJson());

        values.put("aadharRawData", loanApplication.getAadharRawData());
        values.put("aadharNo", loanApplication.getAadharNo());
        values.put("aadharType", loanApplication.getAadharType());
        values.put("aadharFront", loanApplication.getAadharFrontJson());
        values.put("aadharBack", loanApplication.getAadharBackJson());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Aadhar and User Photo LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Touches only currentAddress. permanentAddress has its own method.
     */
    public void updateCurrentAddress(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("currentAddress", loanApplication.getCurrentAddressJson());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Current Address LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Changes only the name column for rows matching the UUID.
     */
    public void updateName(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("name", loanApplication.getName());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Name LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Writes only permanentAddress, taken from the object's JSON form.
     */
    public void updatePermenantAddress(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("permanentAddress", loanApplication.getPermanentAddressJson());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Permanent Address LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Writes only status. statusMsg keeps its stored text.
     */
    public void updateLoanStatus(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("status", loanApplication.getStatus());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Loan Status LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Writes the number and its status together, so the two stay consistent in the row.
     */
    public void updatePanCardNoStatus(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("pancardNo", loanApplication.getPanCardNo());
        values.put("pancardNoStatus", loanApplication.getPanStatus());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating PanCard No LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Touches only pancardName. The log text is the same one used by updatePanCardNoStatus.
     */
    public void updatePanCardName(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("pancardName", loanApplication.getPanCardName());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating PanCard No LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Writes only offerStatus. The trigger still counts this as a pending change.
     */
    public void updateOfferStatus(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("offerStatus", loanApplication.getOfferStatus());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Offer status LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Writes the strings "1" and "0". The integer affinity of the column converts them to the
     * integers 1 and 0, so the comparison with 1 on read still works.
     */
    public void updatePhoneVerifiedStatus(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("phoneNo", loanApplication.getPhoneNo());
        values.put("phoneNoVerified", loanApplication.isPhoneNoVerified() ? "1" : "0");

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Phone Verified Status LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Writes only dob. yob is left as stored.
     */
    public void updateDateOfBirth(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("dob", loanApplication.getDOB());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Date of birth LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * A non-null UUID deletes just the matching rows, while null deletes every row. Deleting is
     * not an UPDATE, so no modifyCount changes are recorded for removed rows.
     */
    public void deleteLoanApplication(String UUID) {
        if (UUID != null) {
            int deleteId = database.delete("walnutLoanApplication", "UUID = ? ", new String[]{UUID});
            Log.d(TAG, "delete Loan Application " + UUID + " count : " + deleteId);
        } else {
            int deleteId = database.delete("walnutLoanApplication", null, null);
            Log.d(TAG, "delete All Loan Applications count : " + deleteId);
        }
    }

    /**
     * Writes only gender. Like the other single-column updates, it logs the number of rows
     * changed.
     */
    public void updateGender(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("gender", loanApplication.getGender());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating gender LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

    /**
     * Writes only aadharNo, leaving aadharRawData and the document images as stored.
     */
    public void updateAadhaarNumber(LoanApplication loanApplication) {
        ContentValues values = new ContentValues();

        values.put("aadharNo", loanApplication.getAadharNo());

        long updateId = database.update("walnutLoanApplication", values, "UUID = ? ",
                new String[] { loanApplication.getUUID() });

        Log.d(TAG, "Updating Aadhaar number LoanApplication "+loanApplication
                + " updateId "+updateId);
    }

}
