/*
 * Stores payment transactions in one SQLite table, walnutPaymentTransactions, through a single
 * shared instance that holds a writable database. The static onCreate and onUpgrade build the
 * table and a trigger, or add the columns an older schema lacks. addOrUpdateTransaction merges an
 * incoming transaction with any stored row of the same UUID and rewrites the whole row, while
 * narrower methods update or delete by UUID, and reads map rows back through
 * cursorToPaymentTransaction. The trigger raises modifyCount on each row update and
 * markBackedUpPaymentTxn lowers it again, so getModifiedPaymentTxns can list rows changed since
 * they were last marked.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;

import java.util.ArrayList;
import java.util.Date;

/**
 * Instance methods depend on the database field that getInstance fills, so instances must come
 * from getInstance; the static onCreate and onUpgrade work on whatever database they are passed
 * and need no instance.
 */
public class PaymentTransactionTable {
    private static String TAG = PaymentTransactionTable.class.getSimpleName();

    private DBHelper dbHelper = null;
    /**
     * Filled once by getInstance with the helper's writable database and used by the query and
     * update methods; refreshTable works on the database passed to it instead.
     */
    private SQLiteDatabase database = null;
    /**
     * The one shared instance, created on the first getInstance call and never replaced afterwards
     * by this class.
     */
    private static PaymentTransactionTable sInstance = null;

    /**
     * Projection for every query here. cursorToPaymentTransaction looks columns up by name with
     * getColumnIndexOrThrow, so their order does not matter, but each column it reads must appear
     * in this list or the read throws IllegalArgumentException. A new column therefore has to be
     * added here, to the create statement and to onUpgrade together.
     */
    private String[] allColumns = { "_id", "UUID", "cardUUID", "message", "amount", "paymentType",
            "senderBank", "senderPhone", "senderLastDigits", "receiverName", "receiverPhone",
            "receiverCardUUID", "receiverCardToken", "receiverBank", "receiverLastDigits", "txnStartTime", "txnEndTime",
            "paynimoTxnIdentifier", "paynimoReferenceIdentifier", "paynimoStatusCode",
            "txnType", "txnStatus", "txnSubStatus", "txnStatusMsg", "txnStatusMsgJson", "paynimoResponse",
            "paynimoErrorDescription", "walnutTxnUUID", "walnutSplitTxnMap", "walnutStmtUUID", "walnutAccountUUID",
            "txnFlags", "fastFundsTxnFlag", "modifyCount",
            "senderName", "reverseCardUUID", "reverseCardBankName",
            "receiverCardLastDigits", "userReplyMessage",
            "requestRefUUID", "requestedAmount",
            "discountId", "discountErrorMessage", "discountStatusCode", "discountObject", "discountFor", "discountAbsAmount", "discountType",
            "pullAmount","stmtDueDate", "promotionUUID", "gifUUID", "gifUrl", "promotionMessage",
            "networkReferenceId",
            "upiAccountUuid", "upiCollectTransLogId", "upiNote", "upiPayeeVpa", "upiPayerVpa", "upiReceiverInstrumentUuid", "upiSenderInstrumentUuid", "upiSeqNo", "upiCollectPaySeqNo",
            "upiExpireAfter", "upiResponse", "upiResponseCode", "upiResponseMsg","upiCollectMinAmount",
             "refURL", "mcc",
            "upiPayeeARN","upiPayerARN"};

    /**
     * Private so that an instance can only come from getInstance, which also sets the database
     * field that this constructor leaves null.
     */
    private PaymentTransactionTable(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the shared instance, creating it on the first call and opening the writable database
     * at that point. The helper passed on later calls is ignored, so the instance stays bound to
     * whichever helper came first.
     */
    public static PaymentTransactionTable getInstance(DBHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new PaymentTransactionTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Creates the table and its modify-count trigger. Both statements use if not exists, so
     * calling this on a database that already has them changes nothing, and a column added to the
     * create string will not appear in existing databases unless onUpgrade adds it too.
     */
    public static void onCreate(SQLiteDatabase database) {

        // modifyCount defaults to 1 only when an insert leaves it out; addOrUpdateTransaction
        // always supplies a value, so the default does not apply to the rows it writes.
        String tableCreate = "create table if not exists walnutPaymentTransactions(" +
                "_id integer primary key autoincrement, " +
                "UUID text, " +
                "cardUUID text, " +
                "message text ," +
                "amount real," +
                "paymentType integer, " +
                "senderBank text, " +
                "senderPhone text, " +
                "senderLastDigits text, " +
                "receiverName text, " +
                "receiverPhone text, " +
                "receiverCardUUID text," +
                "receiverCardToken text," +
                "receiverBank text," +
                "receiverLastDigits text," +
                "txnStartTime integer," +
                "txnEndTime integer," +
                "paynimoTxnIdentifier text," +
                "paynimoReferenceIdentifier text," +
                "paynimoStatusCode text ," +
                "txnType integer ," +
                "txnStatus integer ," +
                "txnSubStatus integer ," +
                "txnStatusMsg text ," +
                "txnStatusMsgJson text ," +
                "paynimoResponse text," +
                "paynimoErrorDescription text," +
                "walnutTxnUUID text ," +
                "walnutSplitTxnMap text," +
                "walnutStmtUUID text ," +
                "walnutAccountUUID text ," +
                "txnFlags integer," +
                "fastFundsTxnFlag integer," +
                "modifyCount integer default 1," +
                "senderName text, " +
                "reverseCardUUID text, " +
                "reverseCardBankName text, " +
                "receiverCardLastDigits text, " +
                "userReplyMessage text, " +
                "requestRefUUID text, " +
                "requestedAmount real, " +
                "discountAbsAmount real, " +
                "discountFor integer, " +
                "discountId text, " +
                "discountObject text, " +
                "discountStatusCode integer, " +
                "discountType integer, " +
                "discountErrorMessage text, " +
                "pullAmount real, " +
                "stmtDueDate integer, " +
                "promotionUUID text, " +
                "gifUUID text, " +
                "gifUrl text, " +
                "promotionMessage text, " +
                "networkReferenceId text, " +
                "upiAccountUuid text, " +
                "upiCollectTransLogId text, " +
                "upiNote text, " +
                "upiPayeeVpa text, " +
                "upiPayerVpa text, " +
                "upiReceiverInstrumentUuid text, " +
                "upiSenderInstrumentUuid text, " +
                "upiSeqNo text, " +
                "upiCollectPaySeqNo text, " +
                "upiExpireAfter integer, " +
                "upiResponse text," +
                "upiResponseCode text, " +
                "upiResponseMsg text, " +
                "upiCollectMinAmount real," +
                "refURL text," +
                "mcc text, " +
                "upiPayeeARN text, "+
                "upiPayerARN text " +
                ");";

        Log.i(TAG, "Creating Table : " + tableCreate);
        database.execSQL(tableCreate);

        // After any UPDATE touching a row, this trigger adds 1 to that row's modifyCount. Its own
        // UPDATE does not fire it again because SQLite leaves recursive triggers off by default,
        // so each update statement raises the count by exactly one per row. Inserts, including the
        // REPLACE in addOrUpdateTransaction, and deletes do not fire it.
        database.execSQL("create trigger if not exists PaymentTriggerModifiedFlag After update on walnutPaymentTransactions for each row " + " Begin  Update walnutPaymentTransactions Set modifyCount = modifyCount + 1  Where _id =  New._id;  End; ");

    }

    /**
     * Brings a database from oldVersion up to the current schema. The cases have no break, so
     * control enters at the case for oldVersion and falls through every later case, running each
     * ALTER TABLE from there to the end, which adds every column introduced after oldVersion in
     * order. An oldVersion below 40 or above 91 matches no case and changes nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        switch (oldVersion) {

            // Example: oldVersion 42 enters here and runs every block below, adding
            // walnutStmtUUID, senderLastDigits, senderName and so on through upiPayeeARN and
            // upiPayerARN; oldVersion 59 starts at the promotionUUID block instead and skips
            // everything above it.
            case 40:
            case 41:
            case 42:
            case 43: {
                Log.i(TAG, " Adding column : walnutStmtUUID");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN walnutStmtUUID text " );
            }
            case 44:
            case 45:
            case 46: {
                Log.i(TAG, " Adding column : senderLastDigits");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN senderLastDigits text " );
            }
            case 47:
            case 48: {
                Log.i(TAG, " Adding column : senderName");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN senderName text " );
            }
            case 49:
            case 50: {

                Log.i(TAG, " Adding column : walnutAccountUUID");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN walnutAccountUUID text " );

                Log.i(TAG, " Adding column : txnStatusMsgJson");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN txnStatusMsgJson text " );
            }
            case 51: {
                Log.i(TAG, " Adding column : paynimoErrorDescription");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN paynimoErrorDescription text " );
            }
            case 52:
            case 53: {

                Log.i(TAG, " Adding column : reverseCardUUID");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN reverseCardUUID text " );

                Log.i(TAG, " Adding column : reverseCardBankName");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN reverseCardBankName text " );

                Log.i(TAG, " Adding column : receiverCardLastDigits");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN receiverCardLastDigits text " );

            }
            case 54:{

                Log.i(TAG, " Adding column : userReplyMessage");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN userReplyMessage text " );

            }
            case 55: {
                Log.i(TAG, " Adding column : requestRefUUID");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN requestRefUUID text ");
            }
            // This case has no braces but falls through the same way, so oldVersion 56 adds
            // paymentType and requestedAmount and then runs every later block.
            case 56:
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN paymentType integer ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN requestedAmount real ");
            case 57:
            case 58: {
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN discountAbsAmount real ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN discountFor integer ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN discountId text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN discountObject text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN discountStatusCode integer ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN discountType integer ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN discountErrorMessage text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN pullAmount real ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN stmtDueDate integer ");
            }
            case 59: {
                Log.i(TAG, " Adding column : promotionUUID And gifUUID");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN promotionUUID text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN gifUUID text ");
            }
            case 60: {
                Log.i(TAG, " Adding column : gifUrl And promotionMessage");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN gifUrl text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN promotionMessage text ");
            }
            case 61:
            case 62:
            case 63:
            case 64: {
                Log.i(TAG, " Adding column : networkReferenceId");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN networkReferenceId text ");
            }
            case 65:
            case 66: {
                Log.i(TAG, " Adding column : receiverCardToken");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN receiverCardToken text ");
            }
            // Any oldVersion from 67 to 90 lands on this block, which adds the whole UPI set plus
            // refURL and mcc at once; versions 65 and 66 also reach it after adding
            // receiverCardToken.
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90: {
                Log.i(TAG, " Adding column : upiAccountUuid And upiCollectTransLogId" +
                        " And upiNote And upiPayeeVpa And upiPayeeVpa And upiReceiverInstrumentUuid And upiSeqNo And upiCollectPaySeqNo" +
                        " And upiExpireAfter And upiResponse AND upiResponseCode AND upiResponseMsg");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiAccountUuid text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiCollectTransLogId text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiNote text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiPayerVpa text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiPayeeVpa text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiReceiverInstrumentUuid text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiSenderInstrumentUuid text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiSeqNo text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiCollectPaySeqNo text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiExpireAfter integer ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiResponse text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiResponseCode text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiResponseMsg text ");
                Log.i(TAG, " Adding column : upiCollectMinAmount");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiCollectMinAmount real ");
                Log.i(TAG, " Adding column : refURL AND mcc");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN refURL text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN mcc text ");
            }
            // The last block: oldVersion 91 only adds the two ARN columns. A newer column needs a
            // new case placed after this one so that every older version falls through to it, plus
            // matching entries in the create string and in allColumns.
            case 91: {
                Log.i(TAG, " Adding column : upiPayeeARN And upiPayerARN");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiPayeeARN text ");
                database.execSQL("ALTER TABLE walnutPaymentTransactions ADD COLUMN upiPayerARN text ");
            }
        }
    }

    /**
     * Drops and recreates the table and trigger in one transaction, deleting every stored payment
     * transaction. If onCreate throws, setTransactionSuccessful is skipped and endTransaction
     * rolls the drops back, leaving the old table in place.
     */
    public void refreshTable(SQLiteDatabase database) {

        database.beginTransaction();
        try {

            database.execSQL("drop table if exists walnutPaymentTransactions");
            database.execSQL("drop trigger if exists PaymentTriggerModifiedFlag");

            onCreate(database);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts the transaction, or merges it into the stored row with the same UUID, and returns
     * the row as read back from the table, or null if that read finds nothing. The merge chooses
     * column by column whether the stored or the incoming value survives, while the columns set
     * after the branch always take the incoming value. The lookup, the write and the re-read run
     * inside one transaction, so a failure in any of them rolls back the whole call.
     */
    public PaymentTransaction addOrUpdateTransaction(PaymentTransaction paymentTransaction) {

        PaymentTransaction payTxn = null;
        Cursor cursor = null;

        database.beginTransaction();
        try {

            boolean updateRow = false;

            // Only the first matching row is used; the query has no ordering, so if several rows
            // shared a UUID, which one gets merged is not defined here.
            cursor = database.query("walnutPaymentTransactions", allColumns, "UUID = ? ",
                    new String[]{paymentTransaction.getUUID()}, null, null, null);
            PaymentTransaction existingPaymentTransaction = null;

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    existingPaymentTransaction = cursorToPaymentTransaction(cursor);
                    updateRow = true;
                    Log.d(TAG, "found an existing transaction " + existingPaymentTransaction);
                }
            }

            // Closed here because the cursor variable is reused for the re-read below; the finally
            // block closes whichever cursor is current if an exception escapes.
            if (cursor != null)
                cursor.close();

            // Because the write is a REPLACE, the stored row is deleted and reinserted from these
            // values alone: any column not put here is stored as NULL or its default, so every
            // stored value meant to survive must be copied in explicitly, as the update branch
            // does.
            ContentValues values = new ContentValues();

            if (updateRow) {

                // Putting the stored _id makes the REPLACE conflict on the primary key and replace
                // that row rather than insert a new one with a new id. UUID, walnutTxnUUID,
                // walnutStmtUUID, walnutAccountUUID and networkReferenceId are likewise kept from
                // the stored row, so the incoming values for them are ignored on update.
                values.put("_id", existingPaymentTransaction.get_id());
                values.put("UUID", existingPaymentTransaction.getUUID());
                values.put("walnutTxnUUID", existingPaymentTransaction.getWalnutTxnUUID());
                values.put("walnutStmtUUID", existingPaymentTransaction.getWalnutStmtUUID());
                values.put("walnutAccountUUID", existingPaymentTransaction.getWalnutAccountUUID());
                // The stored and incoming counts are added: a stored count of 2 and an incoming
                // count of 1 store 3. REPLACE does not fire the update trigger, so the sum is
                // stored as computed.
                values.put("modifyCount", existingPaymentTransaction.getModifyCount() + paymentTransaction.getModifyCount());
                values.put("networkReferenceId", existingPaymentTransaction.getNetworkReferenceId());

                // A non-null incoming split map replaces the stored one and a null one keeps it;
                // an empty string counts as non-null here and does replace it.
                if(paymentTransaction.getWalnutSplitTxnMapJson() != null){
                    values.put("walnutSplitTxnMap", paymentTransaction.getWalnutSplitTxnMapJson());
                }
                else {
                    values.put("walnutSplitTxnMap", existingPaymentTransaction.getWalnutSplitTxnMapJson());
                }

                // keep the existing flags when no new flags are given
                if (paymentTransaction.getFlags() != 0) {
                    values.put("txnFlags", paymentTransaction.getFlags());
                }
                else {
                    values.put("txnFlags", existingPaymentTransaction.getFlags());
                }

                // For these UPI identifiers TextUtils.isEmpty treats null and "" alike, so the
                // incoming value wins only when it has at least one character. Example: a stored
                // upiSeqNo of "A1" and an incoming "" write "A1" back.
                values.put("upiAccountUuid", !TextUtils.isEmpty(paymentTransaction.getUPIAccountUuid())
                        ? paymentTransaction.getUPIAccountUuid() : existingPaymentTransaction.getUPIAccountUuid());
                values.put("upiReceiverInstrumentUuid", !TextUtils.isEmpty(paymentTransaction.getUPIReceiverInstrumentUuid())
                        ? paymentTransaction.getUPIReceiverInstrumentUuid() : existingPaymentTransaction.getUPIReceiverInstrumentUuid());
                values.put("upiSenderInstrumentUuid", !TextUtils.isEmpty(paymentTransaction.getUPISenderInstrumentUuid())
                        ? paymentTransaction.getUPISenderInstrumentUuid() : existingPaymentTransaction.getUPISenderInstrumentUuid());
                values.put("upiSeqNo", !TextUtils.isEmpty(paymentTransaction.getUPISeqNo())
                        ? paymentTransaction.getUPISeqNo() : existingPaymentTransaction.getUPISeqNo());

                // status 8 does not overwrite a different existing status
                if (paymentTransaction.getTxnStatus() == PaymentTransaction.TXN_PULL_INITIATED &&
                        existingPaymentTransaction.getTxnStatus() != PaymentTransaction.TXN_PULL_INITIATED) {
                    values.put("txnStatus", existingPaymentTransaction.getTxnStatus());
                }
                else {
                    values.put("txnStatus", paymentTransaction.getTxnStatus());
                }

                // A stored type of PAYMENT_TYPE_UPI_BANK_PAY_QR or PAYMENT_TYPE_UPI_DIRECT_P2P_QR
                // is sticky and later writes cannot change it, while any other stored type is
                // replaced by the incoming one, even when the incoming one is one of these two.
                if (existingPaymentTransaction.getPaymentType() == PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY_QR ||
                        existingPaymentTransaction.getPaymentType() == PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P_QR) {
                    values.put("paymentType", existingPaymentTransaction.getPaymentType());
                }
                else {
                    values.put("paymentType", paymentTransaction.getPaymentType());
                }

                // receiverLastDigits and senderBank follow the same rule as the UPI identifiers: a
                // null or empty incoming value keeps the stored one.
                if (TextUtils.isEmpty(paymentTransaction.getReceiverLastDigits())) {
                    values.put("receiverLastDigits", existingPaymentTransaction.getReceiverLastDigits());
                }
                else {
                    values.put("receiverLastDigits", paymentTransaction.getReceiverLastDigits());
                }

                if ( TextUtils.isEmpty(paymentTransaction.getSenderBank())) {
                    values.put("senderBank", existingPaymentTransaction.getSenderBank());
                }
                else {
                    values.put("senderBank", paymentTransaction.getSenderBank());
                }

                // Both ARNs are merged the same way, keeping the stored value when the incoming
                // one is null or empty.
                values.put("upiPayeeARN", !TextUtils.isEmpty(paymentTransaction.getUPIPayeeARN())
                        ? paymentTransaction.getUPIPayeeARN() : existingPaymentTransaction.getUPIPayeeARN());
                values.put("upiPayerARN", !TextUtils.isEmpty(paymentTransaction.getUPIPayerARN())
                        ? paymentTransaction.getUPIPayerARN() : existingPaymentTransaction.getUPIPayerARN());

                // The response fields are merged only when the incoming txnType equals the stored
                // one, compared before the txnType column is decided below. If the types differ,
                // all three are overwritten with the incoming values even when those are empty or
                // null, clearing a stored response.
                if(paymentTransaction.getTxnType() == existingPaymentTransaction.getTxnType()) {
                    values.put("upiResponse", !TextUtils.isEmpty(paymentTransaction.getUPIResponse())
                            ? paymentTransaction.getUPIResponse() : existingPaymentTransaction.getUPIResponse());
                    values.put("upiResponseCode", !TextUtils.isEmpty(paymentTransaction.getUPIResponseCode())
                            ? paymentTransaction.getUPIResponseCode() : existingPaymentTransaction.getUPIResponseCode());
                    values.put("upiResponseMsg", !TextUtils.isEmpty(paymentTransaction.getUPIResponseMsg())
                            ? paymentTransaction.getUPIResponseMsg() : existingPaymentTransaction.getUPIResponseMsg());
                } else {
                    values.put("upiResponse", paymentTransaction.getUPIResponse());
                    values.put("upiResponseCode", paymentTransaction.getUPIResponseCode());
                    values.put("upiResponseMsg", paymentTransaction.getUPIResponseMsg());
                }

                // A stored collect type, TYPE_COLLECT_PAY_FROM_ME or TYPE_COLLECT_PAY_TO_ME,
                // cannot be changed to a different type, while any other stored type is replaced.
                // Together with the check above, an incoming type that differs from a stored
                // collect type keeps the collect type but still clears the response fields.
                if(paymentTransaction.getTxnType() != existingPaymentTransaction.getTxnType()
                        && (existingPaymentTransaction.getTxnType() == PaymentTransaction.TYPE_COLLECT_PAY_FROM_ME
                        || existingPaymentTransaction.getTxnType() == PaymentTransaction.TYPE_COLLECT_PAY_TO_ME)){
                    values.put("txnType", existingPaymentTransaction.getTxnType());
                } else {
                    values.put("txnType", paymentTransaction.getTxnType());
                }
            }
            else {

                // New row: no _id is put, so the autoincrement key assigns one and the REPLACE
                // acts as a plain insert, with every merged column taking the incoming value.
                values.put("UUID", paymentTransaction.getUUID());
                values.put("walnutTxnUUID", paymentTransaction.getWalnutTxnUUID());
                values.put("walnutStmtUUID", paymentTransaction.getWalnutStmtUUID());
                values.put("walnutAccountUUID", paymentTransaction.getWalnutAccountUUID());
                // Always put, so the column default of 1 is not used; a transaction whose count is
                // 0 is stored with 0 and is not listed by getModifiedPaymentTxns until an update
                // raises it.
                values.put("modifyCount", paymentTransaction.getModifyCount());
                values.put("networkReferenceId", paymentTransaction.getNetworkReferenceId());

                values.put("walnutSplitTxnMap", paymentTransaction.getWalnutSplitTxnMapJson());
                values.put("txnFlags", paymentTransaction.getFlags());

                values.put("upiAccountUuid", paymentTransaction.getUPIAccountUuid());
                values.put("upiReceiverInstrumentUuid", paymentTransaction.getUPIReceiverInstrumentUuid());
                values.put("upiSenderInstrumentUuid", paymentTransaction.getUPISenderInstrumentUuid());
                values.put("upiSeqNo", paymentTransaction.getUPISeqNo());

                values.put("txnStatus", paymentTransaction.getTxnStatus());

                values.put("paymentType", paymentTransaction.getPaymentType());

                values.put("receiverLastDigits", paymentTransaction.getReceiverLastDigits());
                values.put("senderBank", paymentTransaction.getSenderBank());

                values.put("upiPayeeARN", paymentTransaction.getUPIPayeeARN());
                values.put("upiPayerARN", paymentTransaction.getUPIPayerARN());
                values.put("upiResponse", paymentTransaction.getUPIResponse());
                values.put("upiResponseCode", paymentTransaction.getUPIResponseCode());
                values.put("upiResponseMsg", paymentTransaction.getUPIResponseMsg());

                values.put("txnType", paymentTransaction.getTxnType());
            }

            // update the fresh values
            values.put("cardUUID", paymentTransaction.getCardUUID());

            // From here on both branches take the incoming value, null or not, so on update these
            // columns overwrite the stored row; a caller must pass the whole transaction, since
            // any field left unset here is cleared.
            values.put("message", paymentTransaction.getMessage());
            values.put("amount", paymentTransaction.getAmount());

            values.put("senderLastDigits", paymentTransaction.getSenderLastDigits());
            values.put("senderPhone", paymentTransaction.getSenderPhoneNo());
            values.put("receiverName", paymentTransaction.getReceiverName());
            values.put("receiverPhone", paymentTransaction.getReceiverPhoneNo());
            values.put("receiverCardUUID", paymentTransaction.getReceiverCardUUID());
            values.put("receiverBank", paymentTransaction.getReceiverBank());

            values.put("txnStartTime", paymentTransaction.getStartTime());
            values.put("txnEndTime", paymentTransaction.getEndTime());

            values.put("paynimoTxnIdentifier", paymentTransaction.getPaynimoTxnIdentifier());
            values.put("paynimoReferenceIdentifier", paymentTransaction.getPaynimoReferenceIdentifier());
            values.put("paynimoStatusCode", paymentTransaction.getPaynimoStatusCode());
            values.put("txnSubStatus", paymentTransaction.getTxnSubStatus());
            values.put("txnStatusMsg", paymentTransaction.getTxnStatusMsg());
            values.put("txnStatusMsgJson", paymentTransaction.getTxnStatusMsgJson());
            values.put("paynimoResponse", paymentTransaction.getPaynimoResponse());
            values.put("paynimoErrorDescription", paymentTransaction.getPaynimoErrorDescription());
            // Stored as 1 or 0; cursorToPaymentTransaction reads it back as true only for exactly
            // 1.
            values.put("fastFundsTxnFlag", paymentTransaction.isFastFundsTxn() ? 1 : 0);

            values.put("senderName", paymentTransaction.getSenderName());
            values.put("reverseCardUUID", paymentTransaction.getReverseCardUUID());
            values.put("reverseCardBankName", paymentTransaction.getReverseCardBankName());
            // The reverse card's last digits go into the column named receiverCardLastDigits,
            // which is distinct from receiverLastDigits; cursorToPaymentTransaction maps the same
            // column back to the reverse card field.
            values.put("receiverCardLastDigits", paymentTransaction.getReverseCardLastDigits());
            values.put("userReplyMessage", paymentTransaction.getUserReplyMessage());
            values.put("requestRefUUID", paymentTransaction.getRequestRefUUID());
            values.put("requestedAmount", paymentTransaction.getRequestedAmount());
            values.put("pullAmount", paymentTransaction.getPullAmount());
            values.put("stmtDueDate", paymentTransaction.getWalnutStmtDueDate());

            // Discount columns are written only when a discount is present. With no discount on an
            // update, the REPLACE leaves these columns NULL, so a stored discount is dropped.
            PaymentDiscount paymentDiscount = paymentTransaction.getDiscount();
            if(paymentDiscount != null){
                values.put("discountAbsAmount", paymentDiscount.getDiscountAbsoluteAmount());
                values.put("discountFor", paymentDiscount.getDiscountFor());
                values.put("discountId", paymentDiscount.getDiscountId());
                values.put("discountStatusCode", paymentDiscount.getDiscountStatusCode());
                values.put("discountObject", paymentDiscount.getDiscountObject());
                values.put("discountType", paymentDiscount.getDiscountType());
                values.put("discountErrorMessage", paymentDiscount.getDiscountErrorMessage());
            }
            values.put("promotionUUID", paymentTransaction.getPromotionUUID());
            values.put("gifUUID", paymentTransaction.getGifUUID());
            values.put("gifUrl", paymentTransaction.getGifUrl());
            values.put("promotionMessage", paymentTransaction.getPromotionMessage());

            values.put("upiCollectTransLogId", paymentTransaction.getUPICollectTransLogId());

            values.put("upiNote", paymentTransaction.getUPINote());
            values.put("upiPayeeVpa", paymentTransaction.getUPIPayeeVpa());
            values.put("upiPayerVpa", paymentTransaction.getUPIPayerVpa());
            values.put("upiExpireAfter", paymentTransaction.getUPIExpireAfter());
            values.put("upiCollectMinAmount", paymentTransaction.getUPICollectMinAmount());

            values.put("mcc", paymentTransaction.getMCC());
            values.put("refURL", paymentTransaction.getRefURL());

            // Returns the row id of the written row; replaceOrThrow throws SQLException on
            // failure, which skips setTransactionSuccessful so endTransaction in the finally block
            // rolls back.
            long insertId = database.replaceOrThrow("walnutPaymentTransactions", null, values);

            // Re-reads by the written id so the caller gets the row as stored, with the merged
            // values and the assigned _id; the id is a long concatenated into the SQL, so no
            // argument is bound.
            cursor = database.query("walnutPaymentTransactions", allColumns, "_id = " + insertId, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                payTxn = cursorToPaymentTransaction(cursor);
            }
            if (cursor != null)
                cursor.close();

            database.setTransactionSuccessful();

        } finally {
            // If an exception left a cursor open, it is closed here before the transaction ends.
            if (cursor != null)
                cursor.close();

            database.endTransaction();
        }

        return payTxn;
    }

    /**
     * Builds a PaymentTransaction from the row the cursor is currently on; the caller must have
     * moved the cursor onto a valid row of a query that used allColumns, since each column is
     * looked up by name and a missing one throws IllegalArgumentException. The cursor position is
     * left unchanged.
     */
    private PaymentTransaction cursorToPaymentTransaction(Cursor cursor) {

        PaymentTransaction pt = new PaymentTransaction();

        pt.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        pt.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
        pt.setCardUUID(cursor.getString(cursor.getColumnIndexOrThrow("cardUUID")));
        pt.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("message")));
        pt.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
        pt.setPaymentType(cursor.getInt(cursor.getColumnIndexOrThrow("paymentType")));
        pt.setSenderBank(cursor.getString(cursor.getColumnIndexOrThrow("senderBank")));

        pt.setSenderLastDigits(cursor.getString(cursor.getColumnIndexOrThrow("senderLastDigits")));
        pt.setSenderPhoneNo(cursor.getString(cursor.getColumnIndexOrThrow("senderPhone")));
        pt.setReceiverName(cursor.getString(cursor.getColumnIndexOrThrow("receiverName")));
        pt.setReceiverPhoneNo(cursor.getString(cursor.getColumnIndexOrThrow("receiverPhone")));

        pt.setReceiverCardUUID(cursor.getString(cursor.getColumnIndexOrThrow("receiverCardUUID")));
        pt.setReceiverBank(cursor.getString(cursor.getColumnIndexOrThrow("receiverBank")));
        pt.setReceiverLastDigits(cursor.getString(cursor.getColumnIndexOrThrow("receiverLastDigits")));

        pt.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("txnStartTime")));
        pt.setEndTime(cursor.getLong(cursor.getColumnIndexOrThrow("txnEndTime")));

        pt.setPaynimoTxnIdentifier(cursor.getString(cursor.getColumnIndexOrThrow("paynimoTxnIdentifier")));
        pt.setPaynimoReferenceIdentifier(cursor.getString(cursor.getColumnIndexOrThrow("paynimoReferenceIdentifier")));
        pt.setPaynimoStatusCode(cursor.getString(cursor.getColumnIndexOrThrow("paynimoStatusCode")));
        pt.setTxnType(cursor.getInt(cursor.getColumnIndexOrThrow("txnType")));
        pt.setTxnStatus(cursor.getInt(cursor.getColumnIndexOrThrow("txnStatus")));
        pt.setTxnSubStatus(cursor.getInt(cursor.getColumnIndexOrThrow("txnSubStatus")));
        pt.setTxnStatusMsg(cursor.getString(cursor.getColumnIndexOrThrow("txnStatusMsg")));
        // The txnStatusMsgJson column is read into setTxnStatusMessage, the counterpart of the
        // getTxnStatusMsgJson value the writes store; txnStatusMsg is a separate text column.
        pt.setTxnStatusMessage(cursor.getString(cursor.getColumnIndexOrThrow("txnStatusMsgJson")));

        pt.setPaynimoResponse(cursor.getString(cursor.getColumnIndexOrThrow("paynimoResponse")));
        pt.setPaynimoErrorDescription(cursor.getString(cursor.getColumnIndexOrThrow("paynimoErrorDescription")));

        pt.setWalnutTxnUUID(cursor.getString(cursor.getColumnIndexOrThrow("walnutTxnUUID")));
        pt.setWalnutSplitTxnMapJson(cursor.getString(cursor.getColumnIndexOrThrow("walnutSplitTxnMap")));
        pt.setWalnutStmtUUID(cursor.getString(cursor.getColumnIndexOrThrow("walnutStmtUUID")));
        pt.setWalnutAccountUUID(cursor.getString(cursor.getColumnIndexOrThrow("walnutAccountUUID")));

        pt.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("txnFlags")));
        pt.setFastFundsTxn(cursor.getInt(cursor.getColumnIndexOrThrow("fastFundsTxnFlag")) == 1);
        pt.setModifyCount(cursor.getInt(cursor.getColumnIndexOrThrow("modifyCount")));
        pt.setSenderName(cursor.getString(cursor.getColumnIndexOrThrow("senderName")));

        pt.setReverseCardUUID(cursor.getString(cursor.getColumnIndexOrThrow("reverseCardUUID")));
        pt.setReverseCardBankName(cursor.getString(cursor.getColumnIndexOrThrow("reverseCardBankName")));
        pt.setReverseCardLastDigits(cursor.getString(cursor.getColumnIndexOrThrow("receiverCardLastDigits")));

        pt.setUserReplyMessage(cursor.getString(cursor.getColumnIndexOrThrow("userReplyMessage")));
        pt.setRequestRefUUID(cursor.getString(cursor.getColumnIndexOrThrow("requestRefUUID")));
        pt.setRequestedAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("requestedAmount")));

        pt.setPullAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("pullAmount")));
        pt.setWalnutStmtDueDate(cursor.getLong(cursor.getColumnIndexOrThrow("stmtDueDate")));

        // A discount object is rebuilt only when discountId is non-empty; a row whose discount had
        // a null or empty id reads back with no discount at all, even if its other discount
        // columns hold values.
        String discountId = cursor.getString(cursor.getColumnIndexOrThrow("discountId"));
        if(!TextUtils.isEmpty(discountId)){
            PaymentDiscount paymentDiscount = new PaymentDiscount();
            paymentDiscount.setDiscountId(discountId);
            paymentDiscount.setDiscountAbsoluteAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("discountAbsAmount")));
            paymentDiscount.setDiscountFor(cursor.getInt(cursor.getColumnIndexOrThrow("discountFor")));
            paymentDiscount.setDiscountStatusCode(cursor.getLong(cursor.getColumnIndexOrThrow("discountStatusCode")));
            paymentDiscount.setDiscountObject(cursor.getString(cursor.getColumnIndexOrThrow("discountObject")));
            paymentDiscount.setDiscountType(cursor.getInt(cursor.getColumnIndexOrThrow("discountType")));
            paymentDiscount.setDiscountErrorMessage(cursor.getString(cursor.getColumnIndexOrThrow("discountErrorMessage")));
            pt.setDiscount(paymentDiscount);
        }
        pt.setPromotionUUID(cursor.getString(cursor.getColumnIndexOrThrow("promotionUUID")));
        pt.setGifUUID(cursor.getString(cursor.getColumnIndexOrThrow("gifUUID")));
        pt.setGifUrl(cursor.getString(cursor.getColumnIndexOrThrow("gifUrl")));
        pt.setPromotionMessage(cursor.getString(cursor.getColumnIndexOrThrow("promotionMessage")));

        pt.setNetworkReferenceId(cursor.getString(cursor.getColumnIndexOrThrow("networkReferenceId")));

        pt.setUPIAccountUuid(cursor.getString(cursor.getColumnIndexOrThrow("upiAccountUuid")));
        pt.setUPICollectTransLogId(cursor.getString(cursor.getColumnIndexOrThrow("upiCollectTransLogId")));
        pt.setUPINote(cursor.getString(cursor.getColumnIndexOrThrow("upiNote")));
        pt.setUPIPayeeVPA(cursor.getString(cursor.getColumnIndexOrThrow("upiPayeeVpa")));
        pt.setUPIPayerVpa(cursor.getString(cursor.getColumnIndexOrThrow("upiPayerVpa")));
        pt.setUPIReceiverInstrumentUuid(cursor.getString(cursor.getColumnIndexOrThrow("upiReceiverInstrumentUuid")));
        pt.setUPISenderInstrumentUuid(cursor.getString(cursor.getColumnIndexOrThrow("upiSenderInstrumentUuid")));
        pt.setUPISeqNo(cursor.getString(cursor.getColumnIndexOrThrow("upiSeqNo")));
        pt.setUPIExpireAfter(cursor.getLong(cursor.getColumnIndexOrThrow("upiExpireAfter")));
        pt.setUPIResponse(cursor.getString(cursor.getColumnIndexOrThrow("upiResponse")));
        pt.setUPIResponseCode(cursor.getString(cursor.getColumnIndexOrThrow("upiResponseCode")));
        pt.setUPIResponseMsg(cursor.getString(cursor.getColumnIndexOrThrow("upiResponseMsg")));
        pt.setUPICollectMinAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("upiCollectMinAmount")));

        pt.setRefURL(cursor.getString(cursor.getColumnIndexOrThrow("refURL")));
        pt.setMCC(cursor.getString(cursor.getColumnIndexOrThrow("mcc")));

        pt.setUPIPayeeARN(cursor.getString(cursor.getColumnIndexOrThrow("upiPayeeARN")));
        pt.setUPIPayerARN(cursor.getString(cursor.getColumnIndexOrThrow("upiPayerARN")));

        return pt;
    }

    /**
     * Overwrites status, sub-status, walnutTxnUUID and flags of each row with the transaction's
     * UUID, changing nothing when no row matches. As an UPDATE it fires the trigger, so each
     * matched row's modifyCount rises by one and the row shows up in getModifiedPaymentTxns.
     */
    public void updatePayTxnStateAndFlags(PaymentTransaction pt) {
        ContentValues values = new ContentValues();
        values.put("txnStatus", pt.getTxnStatus());
        values.put("txnSubStatus", pt.getTxnSubStatus());
        values.put("walnutTxnUUID", pt.getWalnutTxnUUID());
        values.put("txnFlags", pt.getFlags());
        // update returns the number of rows changed, not an id, so this is 0 when the UUID is
        // absent.
        long updateId = database.update("walnutPaymentTransactions", values, "UUID = ? ", new String[]{pt.getUUID()});

        Log.d(TAG, "Updating PayTxn " + pt + " updateId " + updateId);
    }

    /**
     * Changes only txnStatus by UUID; the trigger still bumps modifyCount for the matched row.
     */
    public void updatePayTxnStatus(PaymentTransaction pt) {
        ContentValues values = new ContentValues();
        values.put("txnStatus", pt.getTxnStatus());
        long updateId = database.update("walnutPaymentTransactions", values, "UUID = ? ", new String[]{pt.getUUID()});

        Log.d(TAG, "Updating PayTxn " + pt + " updateId " + updateId);
    }

    /**
     * Writes the status together with the JSON status message, which cursorToPaymentTransaction
     * reads back into the status message field.
     */
    public void updatePayTxnStatusAndMsgJson(PaymentTransaction pt) {
        ContentValues values = new ContentValues();
        values.put("txnStatus", pt.getTxnStatus());
        values.put("txnStatusMsgJson", pt.getTxnStatusMsgJson());
        long updateId = database.update("walnutPaymentTransactions", values, "UUID = ? ", new String[]{pt.getUUID()});

        Log.d(TAG, "Updating PayTxn " + pt + " updateId " + updateId);
    }


    /**
     * Writes only txnFlags, so the caller must set the relevant flag on pt first; the stored flags
     * are replaced by pt's whole flag value, not combined with them.
     */
    public void markRequestTxnDeleted(PaymentTransaction pt) {
        ContentValues values = new ContentValues();
        values.put("txnFlags", pt.getFlags());
        String whereClause = "UUID = ? ";
        long updateId = database.update("walnutPaymentTransactions", values, whereClause, new String[]{pt.getUUID()});

        Log.d(TAG, "Updating PayTxn " + pt.getUUID() + " updateId " + updateId);
    }

    /**
     * Deletes every row with this UUID and logs how many went, 0 if none; deletes do not fire the
     * update trigger.
     */
    public void deletePaymentTxn(String txnUUID) {

        String where = "UUID = ? ";
        int count = database.delete("walnutPaymentTransactions", where, new String[]{txnUUID});
        Log.d(TAG, "delete PayTxn " + txnUUID + " count : " + count);
    }

    // search txn by split txn or txn status or txn type
    public ArrayList<PaymentTransaction> getAllPaymentTxns(int[] skipStatusArr, String limit, String splitTxnMap,
                                                           boolean requireStatement, boolean hideFlagged,
                                                           boolean hideFailedRequestedTxn, String orderBy,
                                                           int[] txnType, Date startDate, Date endDate) {

        // All conditions are joined with AND; the txn types alone are joined with OR inside
        // parentheses. The int values are written into the SQL directly;
        // only the dates and the split map are bound as arguments, in the order they are appended.
        StringBuilder where = new StringBuilder();
        // Holds the bound values in the order their placeholders are appended, because the query
        // matches arguments to placeholders by position.
        ArrayList<String> selectionArgs = new ArrayList<String>();
        boolean whereAppended = false;

        // Example: txnType {5, 9}, a startDate of 1000 ms, skipStatusArr {3, 6} and hideFlagged
        // give "( txnType = 5 OR txnType = 9 ) AND txnStartTime >=? AND txnStatus != 3 AND
        // txnStatus != 6 AND txnFlags & 1 = 0" with arguments ["1000"]. An empty txnType array
        // adds nothing, just like null.
        if (txnType != null && txnType.length > 0) {

            where.append(" ( ");
            for (int i = 0; i < txnType.length; i++) {
                if (i > 0)
                    where.append(" OR ");
                where.append("txnType").append(" = ").append(txnType[i]);
                whereAppended = true;
            }
            where.append(" ) ");
        }

        // Dates compare against txnStartTime in epoch milliseconds from Date.getTime(), and both
        // bounds are inclusive. The argument is bound as text, but SQLite applies the integer
        // column's numeric affinity to it, so the comparison is numeric.
        if(startDate != null) {
            if (whereAppended)
                where.append(" AND ");

            where.append("txnStartTime").append(" >=? ");
            selectionArgs.add(String.valueOf(startDate.getTime()));

            whereAppended = true;
        }

        if(endDate != null) {
            if (whereAppended)
                where.append(" AND ");

            where.append("txnStartTime").append(" <=? ");
            selectionArgs.add(String.valueOf(endDate.getTime()));

            whereAppended = true;
        }

        // Each skipped status adds its own != test joined by AND, so a row must differ from all of
        // them to be returned.
        if (skipStatusArr != null && skipStatusArr.length > 0) {


            for (int i = 0; i < skipStatusArr.length; i++) {
                if (whereAppended)
                    where.append(" AND ");
                where.append("txnStatus").append(" != ").append(skipStatusArr[i]);
                whereAppended = true;
            }
        }

        // Substring match: the value is wrapped in %, and any % or _ inside splitTxnMap also acts
        // as a LIKE wildcard. SQLite's LIKE ignores case for ASCII letters by default.
        if (splitTxnMap != null) {
            if (whereAppended)
                where.append(" AND ");
            where.append("walnutSplitTxnMap").append(" LIKE ? ");
            selectionArgs.add("%" + splitTxnMap + "%");
            whereAppended = true;
        }

        // NOT NULL is SQLite's postfix form of IS NOT NULL, keeping only rows linked to a
        // statement UUID.
        if (requireStatement) {
            if (whereAppended)
                where.append(" AND ");
            where.append("walnutStmtUUID").append(" NOT NULL ");
            whereAppended = true;
        }

        // & binds tighter than = in SQLite, so this reads (txnFlags & 1) = 0 and hides rows with
        // the lowest flag bit set.
        if (hideFlagged) {
            if (whereAppended)
                where.append(" AND ");
            where.append("txnFlags").append(" & 1 = 0 ");
            whereAppended = true;
        }

        // Keeps a row if its status is not 3, or if it is 3 with a sub-status other than 13 and
        // flag bit 2 set. Example: status 3, sub-status 5, flags 2 is kept; status 3, sub-status
        // 5, flags 0 is hidden.
        if(hideFailedRequestedTxn){

            if (whereAppended)
                where.append(" AND ");

            where.append(" ( ").append(" ( ").append("txnStatus").append(" == ").append(3)
                    .append(" AND ").append("txnSubStatus").append(" != ").append(13)
                    .append(" AND ").append("txnFlags").append(" & ").
                    append(2).append(" = ").append(2)
                    .append(" ) ").append(" OR ").append(" ( ").append("txnStatus").append(" != ").append(3)
                    .append(" ) ").append(" ) ");
        }

        // Sorts newest first by start time when orderBy is null or empty; any other value is
        // passed to SQLite as the ORDER BY text.
        String sortBy = TextUtils.isEmpty(orderBy)?"txnStartTime DESC":orderBy;

        // An empty where becomes null so every row matches; limit is the LIMIT text, and null
        // means no limit.
        Cursor cursor = database.query("walnutPaymentTransactions",
                allColumns,
                (where.toString().length() > 0) ? where.toString() : null,
                selectionArgs.toArray(new String[selectionArgs.size()]), null, null, sortBy, limit);

        ArrayList<PaymentTransaction> list = new ArrayList<PaymentTransaction>();

        // Rows are mapped in cursor order, so the list keeps the sort chosen above; an empty
        // result yields an empty list rather than null.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                PaymentTransaction pt = cursorToPaymentTransaction(cursor);
                list.add(pt);
                cursor.moveToNext();
            }
        }

        if (cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Exact UUID lookup: a null or empty UUID returns null without querying, and with several
     * matches only the first row is returned.
     */
    public PaymentTransaction getPaymentTxnsByUUID(String txnUUID) {

        if (TextUtils.isEmpty(txnUUID))
            return null;

        Cursor cursor = database.query("walnutPaymentTransactions",
                allColumns,
                "UUID = ?", new String[]{txnUUID}, null, null, null);
        PaymentTransaction paymentTransaction = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    paymentTransaction = cursorToPaymentTransaction(cursor);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return paymentTransaction;
    }

    /**
     * Finds a row whose UUID contains txnUUID anywhere and whose type equals txnType; for example
     * "ab" matches "xxabyy". With several matches the first row the query yields is returned, in
     * no defined order.
     */
    public PaymentTransaction searchPaymentTransactionBy(String txnUUID, int txnType) {

        if (TextUtils.isEmpty(txnUUID))
            return null;

        String where = "UUID LIKE ? AND txnType = " + txnType;
        Cursor cursor = database.query("walnutPaymentTransactions", allColumns,
                where, new String[]{"%" + txnUUID + "%"}, null, null, null);
        PaymentTransaction paymentTransaction = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    paymentTransaction = cursorToPaymentTransaction(cursor);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return paymentTransaction;
    }

    /**
     * Finds the newest transaction of type 5 or 9 with no walnutTxnUUID and exactly this amount
     * that started strictly after startTimeMillis, on the given account when upiAccountUuid is
     * non-null. It first searches rows whose status is neither 3 nor 6 and only if none exist
     * retries limited to statuses 3 and 6, so a row in any other status is preferred over a newer
     * one in 3 or 6. Returns null when both passes find nothing.
     */
    public PaymentTransaction getMatchingUPIPaymentTxn(String upiAccountUuid, double amount, long startTimeMillis) {

        // amount is concatenated through Double's text form, so 250 becomes "amount = 250.0" and
        // is compared numerically against the real column, requiring an exact match. The account
        // condition and its placeholder appear only when upiAccountUuid is non-null, and the
        // argument array is chosen to match.
        String selection = "walnutPaymentTransactions" + "." + "amount" + " = " + amount
                + " AND " + "walnutPaymentTransactions" + "." + "txnStartTime" + " > " + startTimeMillis
                + " AND " + (upiAccountUuid != null ? "walnutPaymentTransactions" + "." + "upiAccountUuid" + " = ? AND ":"")
                + "walnutPaymentTransactions" + "." + "walnutTxnUUID" + " IS NULL " + " AND (" + "walnutPaymentTransactions" + "." + "txnType"
                + " = " + 5
                + " OR " + "walnutPaymentTransactions" + "." + "txnType" + " = " + 9 + ")"
                + " AND " + "walnutPaymentTransactions" + "." + "txnStatus" + " != " + 3
                + " AND " + "walnutPaymentTransactions" + "." + "txnStatus" + " != " + 6;

        Cursor cursor = database.query("walnutPaymentTransactions", allColumns, selection, (upiAccountUuid != null ? new String[]{upiAccountUuid}:null),
                null, null, "txnStartTime DESC");

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            PaymentTransaction paymentTransaction = cursorToPaymentTransaction(cursor);
            cursor.close();
            return paymentTransaction;
        }

        if (cursor != null)
            cursor.close();

        // Same filter as the first pass except the status test, which now requires 3 or 6.
        selection = "walnutPaymentTransactions" + "." + "amount" + " = " + amount
                + " AND " + "walnutPaymentTransactions" + "." + "txnStartTime" + " > " + startTimeMillis
                + " AND " + (upiAccountUuid != null ? "walnutPaymentTransactions" + "." + "upiAccountUuid" + " = ? AND ":"")
                + "walnutPaymentTransactions" + "." + "walnutTxnUUID" + " IS NULL " + " AND (" + "walnutPaymentTransactions" + "." + "txnType"
                + " = " + 5
                + " OR " + "walnutPaymentTransactions" + "." + "txnType" + " = " + 9 + ")"
                + " AND (" + "walnutPaymentTransactions" + "." + "txnStatus" + " == " + 3
                + " OR " + "walnutPaymentTransactions" + "." + "txnStatus" + " == " + 6 + ")";

        cursor = database.query("walnutPaymentTransactions", allColumns, selection, (upiAccountUuid != null ? new String[]{upiAccountUuid}:null),
                null, null, "txnStartTime DESC");

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            PaymentTransaction paymentTransaction = cursorToPaymentTransaction(cursor);
            cursor.close();
            return paymentTransaction;
        }

        if (cursor != null)
            cursor.close();

        return null;
    }

    /**
     * The newest payment of this payment type to the receiver (a phone number or a card UUID)
     * started after startTimeMillis whose pull failed or timed out (txnStatus 3 or 2), or null.
     */
    public PaymentTransaction getMatchingFailedPaymentTxn(int paymentType, String receiver, long startTimeMillis) {
        // Arguments are bound as text; paymentType and txnStartTime have integer affinity, so
        // SQLite converts them to numbers before comparing. The lower bound is inclusive here, the
        // one receiver string is tested against both the phone and the card UUID column, and the
        // limit of "1" returns at most the newest row.
        Cursor cursor = database.query("walnutPaymentTransactions", allColumns,
                "paymentType = ? AND (receiverPhone = ? OR receiverCardUUID = ?) AND txnStartTime >= ? AND txnStatus IN (2, 3)",
                new String[]{String.valueOf(paymentType), receiver, receiver, String.valueOf(startTimeMillis)},
                null, null, "txnStartTime DESC", "1");
        PaymentTransaction paymentTransaction = null;
        // moveToFirst returns false on an empty result, leaving the result null.
        if (cursor.moveToFirst()) {
            paymentTransaction = cursorToPaymentTransaction(cursor);
        }
        cursor.close();
        return paymentTransaction;
    }

    /**
     * Returns each row whose modifyCount is positive, in no set order. With isUPI true only rows
     * for which isUPITxn() holds are kept, with false all are kept; the filter runs after mapping,
     * so every modified row is read either way.
     */
    public ArrayList<PaymentTransaction> getModifiedPaymentTxns(boolean isUPI) {

        Cursor cursor = database.query("walnutPaymentTransactions", allColumns, "modifyCount > 0 ",
                null, null, null, null);

        ArrayList<PaymentTransaction> paymentTransactions = new ArrayList<>();

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                PaymentTransaction paymentTransaction = cursorToPaymentTransaction(cursor);
                if(!isUPI || paymentTransaction.isUPITxn()) {
                    paymentTransactions.add(paymentTransaction);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();

        return paymentTransactions;
    }

    /**
     * Looks up a row by its linked walnutTxnUUID; with several matches only the first row is
     * returned.
     */
    public PaymentTransaction getPaymentTxnsByWalnutTxnUUID(String walnutTxnUUID) {

        Cursor cursor = database.query("walnutPaymentTransactions",
                allColumns,
                "walnutTxnUUID = ?", new String[]{walnutTxnUUID}, null, null, null);
        PaymentTransaction paymentTransaction = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    paymentTransaction = cursorToPaymentTransaction(cursor);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return paymentTransaction;
    }

    /**
     * Applies the transaction's status fields and resets its modify count by UUID, using a
     * hand-built SQL statement. Nothing is written when pt is in TXN_PULL_INITIATED while the
     * stored row is in a different status, the same rule addOrUpdateTransaction applies to status;
     * every other combination proceeds.
     */
    public void markBackedUpPaymentTxn(PaymentTransaction pt) {

        PaymentTransaction existingPT = getPaymentTxnsByUUID(pt.getUUID());
        if((pt.getTxnStatus() == PaymentTransaction.TXN_PULL_INITIATED
            && existingPT.getTxnStatus() == PaymentTransaction.TXN_PULL_INITIATED)
            || pt.getTxnStatus() != PaymentTransaction.TXN_PULL_INITIATED) {
            StringBuilder tv = new StringBuilder();
            // Subtracts pt's count plus one because this UPDATE itself fires the trigger, which
            // adds one back. Example: stored modifyCount 3 and pt count 3 set the column to 3 - 4
            // = -1, the trigger makes it 0, and getModifiedPaymentTxns no longer lists the row. If
            // the row was updated twice more after pt was read, it goes 5 - 4 + 1 = 2 and stays
            // listed.
            tv.append("Update ").append("walnutPaymentTransactions").append(" Set ")
                    .append("modifyCount").append(" = ").append("modifyCount").append(" - ")
                    .append(pt.getModifyCount() + 1).append(", ")
                    .append("txnStatus").append(" = ").append(pt.getTxnStatus()).append(", ")
                    .append("txnSubStatus").append(" = ").append(pt.getTxnSubStatus());
            // Text values are inlined in single quotes with each ' doubled, SQL's way of writing a
            // quote inside a literal; a null value leaves that column unchanged instead of
            // clearing it.
            if (pt.getTxnStatusMsg() != null) {
                tv.append(", ").append("txnStatusMsg").append(" = '").append(pt.getTxnStatusMsg().replace("'", "''")).append("' ");
            }
            if (pt.getTxnStatusMsgJson() != null) {
                tv.append(", ").append("txnStatusMsgJson").append(" = '").append(pt.getTxnStatusMsgJson().replace("'", "''")).append("' ");
            }
            if (pt.getReceiverBank() != null) {
                tv.append(", ").append("receiverBank").append(" = '").append(pt.getReceiverBank().replace("'", "''")).append("' ");
            }
            if (pt.getReceiverLastDigits() != null) {
                tv.append(", ").append("receiverLastDigits").append(" = '").append(pt.getReceiverLastDigits().replace("'", "''")).append("' ");
            }
            if (pt.getNetworkReferenceId() != null) {
                tv.append(", ").append("networkReferenceId").append(" = '").append(pt.getNetworkReferenceId().replace("'", "''")).append("' ");
            }
            // End time and the fast-funds flag are always written as unquoted numbers, so they are
            // overwritten even when the optional text fields above are skipped.
            tv.append(", ").append("txnEndTime").append(" = ").append(pt.getEndTime())
                    .append(", ").append("fastFundsTxnFlag").append(" = ").append(pt.isFastFundsTxn() ? 1 : 0)
                    .append(" where ").append("UUID")
                    .append(" = '").append(String.valueOf(pt.getUUID()).replace("'", "''")).append("' ");
            Log.d("asd", "markBackedUpPaymentTxn " + tv.toString());
            // execSQL runs the single statement and returns nothing, so a UUID with no stored row
            // changes nothing and reports nothing.
            database.execSQL(tv.toString());
        }
    }

    /**
     * Removes every row but keeps the table and trigger; the AUTOINCREMENT counter is kept too, so
     * new rows get ids above the largest one ever used.
     */
    public void deleteAllPaymentTransactions() {

        int count = database.delete("walnutPaymentTransactions", null, null);
        Log.d(TAG, "Deleting all cards status " + count);
    }

    /**
     * Overwrites the network reference id, the three response fields and both ARNs by UUID,
     * writing nulls as NULL; unlike the merge in addOrUpdateTransaction, empty values here do
     * clear stored ones. The trigger bumps modifyCount for each matched row.
     */
    public void updateUPINetRefIDAndResponse(PaymentTransaction pt) {
        ContentValues values = new ContentValues();
        values.put("networkReferenceId", pt.getNetworkReferenceId());
        values.put("upiResponse", pt.getUPIResponse());
        values.put("upiResponseCode", pt.getUPIResponseCode());
        values.put("upiResponseMsg", pt.getUPIResponseMsg());
        values.put("upiPayeeARN", pt.getUPIPayeeARN());
        values.put("upiPayerARN", pt.getUPIPayerARN());
        long updateId = database.update("walnutPaymentTransactions", values, "UUID = ? ", new String[]{pt.getUUID()});

        Log.d(TAG, "Updating PayTxn " + pt + " updateId " + updateId);
    }
}
