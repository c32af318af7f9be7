/*
 * Keeps a single shared SQLiteOpenHelper for the walnut.db file and sends table work through 28
 * per-table objects that it owns. getInstance builds the helper and then passes it to each table
 * class's getInstance. SQLiteOpenHelper opens the file, and so calls onCreate or onUpgrade, only
 * on the first getWritableDatabase or getReadableDatabase, so those fields are already set when
 * schema work is delegated to them. onUpgrade runs the first five tables' own upgrades, then a
 * fall-through switch of data migrations keyed by the old version, then the rest of the per-table
 * upgrades. Most public methods forward one call to one table object, while deleteTag, renameTag,
 * mergeAccounts and updateModifyCountFlag coordinate several tables in a fixed order.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMConversionRate;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPWordProbability;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccount;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.ChainingRule;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ConversionRate;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.SenderMap;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.TxnMerchantInfo;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.evdevio.walnut.app.payments.Instrument;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.prioritysms.components.PriorityList;
import com.evdevio.walnut.app.prioritysms.components.PrioritySmsRegex;
import com.evdevio.walnut.app.prioritysms.components.UserSmsRegex;
import com.evdevio.walnut.app.prioritysms.components.Word;
import com.evdevio.walnut.app.upi.Components.ApiError;
import com.evdevio.walnut.app.upi.Components.ErrorMapEntry;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.Vpa;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Log tag for the upgrade banner in onUpgrade and the per-message lines written by cleanupDb.
     */
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * The one helper handed out by getInstance. It is built under the class lock the first time
     * and returned unchanged on every later call, whatever Context those later calls pass.
     */
    private static DBHelper sInstance;

    /**
     * The Context given to the first getInstance call. It is used for resource strings, the
     * default SharedPreferences, CategoryInfo and the table methods that take a Context (tags,
     * SMS, notifications and UPI instrument search).
     */
    private Context mContext;

    /**
     * The table objects below stay null until getInstance assigns them right after the constructor
     * returns. onCreate, onUpgrade and every facade method dereference them, so no database may be
     * opened through this helper before getInstance finishes wiring.
     */
    private AccountTable mAccountTable;
    private TransactionTable mTransactionTable;
    private StatementTable mStatementTable;
    private SmsTable mSmsTable;
    private EventTable mEventTable;
    private TagTable mTagTable;
    private GroupTable mGroupTable;
    private SplitTransactionTable mSplitTransactionTable;
    private NotificationTable mNotificationTable;
    /**
     * Although the field is named for cards, it holds the InstrumentTable. Card methods and
     * getInstruments(mask) both go through it.
     */
    private InstrumentTable mCardTable;
    private PaymentTransactionTable mPaymentTransactionTable;
    private ContactsTable mContactsTable;
    private ConversionRateTable mConversionRateTable;
    private PromotionsTable mPromotionsTable;
    private LoanApplicationTable mLoanApplicationTable;
    private LoanDrawDownTable mLoanDrawDownTable;
    private LoanEMITable mLoanEMITable;

    /**
     * Created, upgraded and refreshed together with the other tables, but no query method in this
     * class reads it.
     */
    private SmsRegexTable mSmsRegexTable;

    // priority inbox tables
    private WordProbabilityTable mWordProbabilityTable;
    /**
     * Holds the regexes read by type through getAllPrioritySmsRegexesByType. Users' own patterns
     * live in mUserSmsRegexTable below.
     */
    private PrioritySMSRegexTable mPrioritySmsRegexTable;
    private UserSMSRegexTable mUserSmsRegexTable;
    /**
     * Maps a sender id to a SenderMap row. It is created in the upgrade case for old version 83
     * and is cleared with the priority-inbox tables.
     */
    private SenderMapTable mSenderMapTable;

    // upi account entities tables
    private UPIAccountTable mUPIAccountTable;
    /**
     * The last six fields are the UPI tables. All six are created together in the final case group
     * of onUpgrade, so a database coming from any version up to 90 gets them at once.
     */
    private UPIAccountProviderTable mUPIAccountProviderTable;
    private UPIInstrumentTable mUPIInstrumentTable;
    private UPIErrorMapTable mUPIErrorMapTable;
    private UPIErrorTable mUPIErrorTable;
    private UPIVpaTable mUPIVpaTable;

    /**
     * The schema version handed to SQLiteOpenHelper. When it is raised above the stored version,
     * Android calls onUpgrade with the stored value as oldVersion. The switch there reaches only
     * case 90, so a stored 91, 92 or 93 runs no switch block, only the per-table onUpgrade calls.
     */
    public static int getDatabaseVersion() {
        return 94;
    }

    /**
     * Synchronized, so two threads making the first call cannot build two helpers or leave the
     * table fields half assigned. The Context argument is used only on the first call; later calls
     * ignore it.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if(sInstance == null) {
            // The constructor only records the file name and version; it does not open the
            // database. That is why the 28 table assignments that follow can run first, before
            // anything reaches onCreate or onUpgrade, which both need those fields.
            sInstance = new DBHelper(context);
            sInstance.mAccountTable = AccountTable.getInstance(sInstance);
            sInstance.mTransactionTable = TransactionTable.getInstance(sInstance);
            sInstance.mStatementTable = StatementTable.getInstance(sInstance);
            sInstance.mSmsTable = SmsTable.getInstance(sInstance);
            sInstance.mEventTable = EventTable.getInstance(sInstance);
            sInstance.mTagTable = TagTable.getInstance(sInstance);
            sInstance.mGroupTable = GroupTable.getInstance(sInstance);
            sInstance.mSplitTransactionTable = SplitTransactionTable.getInstance(sInstance);
            sInstance.mNotificationTable = NotificationTable.getInstance(sInstance);
            sInstance.mCardTable = InstrumentTable.getInstance(sInstance);
            sInstance.mPaymentTransactionTable = PaymentTransactionTable.getInstance(sInstance);
            sInstance.mContactsTable = ContactsTable.getInstance(sInstance);
            sInstance.mConversionRateTable = ConversionRateTable.getInstance(sInstance);
            sInstance.mPromotionsTable = PromotionsTable.getInstance(sInstance);
            sInstance.mLoanApplicationTable = LoanApplicationTable.getInstance(sInstance);
            sInstance.mLoanDrawDownTable = LoanDrawDownTable.getInstance(sInstance);
            sInstance.mLoanEMITable = LoanEMITable.getInstance(sInstance);
            sInstance.mSmsRegexTable = SmsRegexTable.getInstance(sInstance);
            sInstance.mWordProbabilityTable = WordProbabilityTable.getInstance(sInstance);
            sInstance.mPrioritySmsRegexTable = PrioritySMSRegexTable.getInstance(sInstance);
            sInstance.mUserSmsRegexTable = UserSMSRegexTable.getInstance(sInstance);
            sInstance.mSenderMapTable = SenderMapTable.getInstance(sInstance);
            sInstance.mUPIAccountTable = UPIAccountTable.getInstance(sInstance);
            sInstance.mUPIAccountProviderTable = UPIAccountProviderTable.getInstance(sInstance);
            sInstance.mUPIInstrumentTable = UPIInstrumentTable.getInstance(sInstance);
            sInstance.mUPIErrorMapTable = UPIErrorMapTable.getInstance(sInstance);
            sInstance.mUPIErrorTable = UPIErrorTable.getInstance(sInstance);
            sInstance.mUPIVpaTable = UPIVpaTable.getInstance(sInstance);
        }

        return sInstance;
    }

    /**
     * Private, so the only way to get an instance is getInstance, which also performs the table
     * wiring this constructor leaves undone.
     */
    private DBHelper(Context context) {
        // Uses the file name walnut.db, the default cursor factory (null) and the version from
        // getDatabaseVersion. Changing the name would start a new empty database instead of
        // upgrading the existing one.
        super(context, "walnut.db", null, getDatabaseVersion());
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet, so each table's onCreate must produce the
        // schema of the current version. The upgrade switch never runs on a fresh install.
        mAccountTable.onCreate(db);
        mTransactionTable.onCreate(db);
        mStatementTable.onCreate(db);
        mSmsTable.onCreate(db);
        mEventTable.onCreate(db);
        // TagTable is the only table whose creation also takes the Context. The same pair of
        // arguments is used when the tag table is created during upgrade and in refreshTable.
        mTagTable.onCreate(db, mContext);
        mGroupTable.onCreate(db);
        mSplitTransactionTable.onCreate(db);
        mNotificationTable.onCreate(db);
        mCardTable.onCreate(db);
        mPaymentTransactionTable.onCreate(db);
        mContactsTable.onCreate(db);
        mConversionRateTable.onCreate(db);
        mPromotionsTable.onCreate(db);
        mLoanApplicationTable.onCreate(db);
        mLoanDrawDownTable.onCreate(db);
        mLoanEMITable.onCreate(db);
        mSmsRegexTable.onCreate(db);
        mWordProbabilityTable.onCreate(db);
        mPrioritySmsRegexTable.onCreate(db);
        mUserSmsRegexTable.onCreate(db);
        mSenderMapTable.onCreate(db);
        mUPIAccountTable.onCreate(db);
        mUPIAccountProviderTable.onCreate(db);
        mUPIInstrumentTable.onCreate(db);
        mUPIErrorMapTable.onCreate(db);
        mUPIErrorTable.onCreate(db);
        mUPIVpaTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "*** DB upgrade : oldVersion: " + oldVersion + " newVersion: " + newVersion);

        // Account, transaction, statement, SMS and event tables upgrade before the switch, so the
        // migrations below that read or rewrite transactions and accounts operate on their
        // upgraded schemas.
        mAccountTable.onUpgrade(db, oldVersion, newVersion);
        mTransactionTable.onUpgrade(db, oldVersion, newVersion);
        mStatementTable.onUpgrade(db, oldVersion, newVersion);
        // SmsTable's upgrade is the only one here that also receives the Context.
        mSmsTable.onUpgrade(mContext, db, oldVersion, newVersion);
        mEventTable.onUpgrade(db, oldVersion, newVersion);

        // The switch writes several app-wide preferences directly: a reparse mode, the
        // setup-complete flag and a notifications long reset to 0. Other code reading those keys
        // sees the new values once the upgrade finishes.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Each step falls through so that all later migrations also run
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                // commit() writes synchronously. For versions 1 to 17 execution falls into case 18
                // and later into case 34, so the reparse mode that remains stored for them is 3.
                sharedPreferences.edit().putInt("Pref-Reparse-mode", 2).commit();
            }
            case 18: {
                // Both this write and the one under case 34 store reparse mode 3, so any database
                // older than 35 ends with mode 3.
                sharedPreferences.edit().putInt("Pref-Reparse-mode", 3).commit();
            }
            case 19:
            case 20:
            case 21:
            case 22: {
                // Creates the tag table first, then rewrites transactions: online categories
                // become tags, using the src_auto and src_user_online resource strings as the two
                // source labels. Next, categories are reduced to single ones, and finally the
                // disabled state of accounts is copied onto their transactions.
                mTagTable.onCreate(db, mContext);
                mTransactionTable.updateTransactionOnlineCategoryToTag(db, mContext.getResources().getString(R.string.src_auto),
                        mContext.getResources().getString(R.string.src_user_online));
                mTransactionTable.updateTransactionKeepSingleCategories(db, mContext);
                // Reads disabled account UUIDs through the upgrade's own db handle instead of
                // calling getWritableDatabase, which cannot be used while the helper is inside
                // onUpgrade.
                for (String uuid : mAccountTable.getDisabledAccountIds(db)) {
                    mTransactionTable.updateTransactionAccountEnabled(db, uuid, false);
                }
            }
            case 23: {
                // apply() writes in the background, unlike the commit() calls used for the reparse
                // mode.
                sharedPreferences.edit().putBoolean("Pref-SetupComplete", true).apply();
            }
            case 24:
            case 25:
            case 26: {
                // Recomputes the expense flag on transactions. Versions 27 and later skip this and
                // only run the narrower updates in the next block.
                mTransactionTable.updateTransactionExpenseFlag(mContext, db);
            }
            case 27: {
                // First corrects the expense flag for transaction types that are not expenses,
                // then the category of bill-type transactions.
                mTransactionTable.updateTransactionExpenseFlagForNotExpenseTxnType(mContext, db);
                mTransactionTable.updateTransactionCategoryOfBillTxnType(mContext, db);
            }
            case 28: {
                // Creates the group and split tables. Because of fall-through, a database from
                // version 28 then passes straight into the JSON conversion of members and owners
                // below, on tables it has only just created.
                mGroupTable.onCreate(db);
                mSplitTransactionTable.onCreate(db);
            }
            case 29:
            case 30:
            case 31: {
                // Converts stored group members and split-transaction owners to JSON. It runs for
                // every old version up to 31, after the tables exist, whether they were created
                // just now or earlier.
                mGroupTable.upgradeGroupMembersToJson(db);
                mSplitTransactionTable.upgradeSplitTransactionOwnerToJson(db);
            }
            case 32:
            case 33: {
                // Creates the notification table for databases from 33 or older. Those databases
                // then also reach the notification wipe under case 36.
                mNotificationTable.onCreate(db);
            }
            case 34: {
                sharedPreferences.edit().putInt("Pref-Reparse-mode", 3).commit();
            }
            case 35: {
                // Reparses all transactions already stored, using the Context and the upgrade's db
                // handle.
                mTransactionTable.parseAllTxnFromWalnutDB(mContext, db);
            }
            case 36: {
                // Empties the notification table and stores 0 under the notifications timestamp
                // key, in that order, so the table and the stored time are reset together.
                mNotificationTable.deleteAllNotifications(db);
                sharedPreferences.edit().putLong("Pref-LST-Get-Notifications", 0).apply();
            }
            case 37: {
                // Rewrites cash-payment accounts with the help of the Context; see AccountTable
                // for the rule it applies.
                mAccountTable.updateCashPaymentsAccToCashSpends(db, mContext);
            }
            case 38: {
                // Works only through the Context, not the db handle, so it stores the default
                // categories wherever CategoryInfo keeps them.
                CategoryInfo.storeDefaultCategories(mContext);
            }
            case 39: {
                // Creates the instrument (card) table and the payment transaction table together,
                // since payments refer to instruments.
                mCardTable.onCreate(db);
                mPaymentTransactionTable.onCreate(db);
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45: {
                // Recomputes the modified count on accounts. The same method is also exposed at
                // runtime as updateAccountTableModifiedCount.
                mAccountTable.updateModifiedCount(db);
            }
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52: {
                // Creates the recent-contacts table used by addOrUpdateRecentContact and
                // getAllRecentContacts.
                mContactsTable.onCreate(db);
            }
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58: {
                // Creates the conversion rate table. No per-table onUpgrade for it is called after
                // the switch.
                mConversionRateTable.onCreate(db);
            }
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70: {
                // Runs the table class's own DROP_TABLE SQL directly on the upgrade db.
                // PromotionsTable.onUpgrade still runs later with the same versions, after the
                // drop.
                db.execSQL(PromotionsTable.DROP_TABLE);
            }
            case 71:
            case 72: {
                // Creates the three loan tables (applications, draw-downs, EMIs) together, in the
                // same order used everywhere else in this class.
                mLoanApplicationTable.onCreate(db);
                mLoanDrawDownTable.onCreate(db);
                mLoanEMITable.onCreate(db);
            }
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82: {
                // Creates the SMS regex, word probability, priority regex and user regex tables
                // for every old version from 73 to 82 and all earlier ones.
                mSmsRegexTable.onCreate(db);
                mWordProbabilityTable.onCreate(db);
                mPrioritySmsRegexTable.onCreate(db);
                mUserSmsRegexTable.onCreate(db);
            }
            case 83: {
                // Creates the sender map table. Versions from 84 skip it, since they fall into the
                // UPI block only.
                mSenderMapTable.onCreate(db);
            }
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90: {
                // The final block: for any old version up to 90, all six UPI tables are created
                // here, in the same order as in onCreate.
                mUPIAccountTable.onCreate(db);
                mUPIAccountProviderTable.onCreate(db);
                mUPIInstrumentTable.onCreate(db);
                mUPIErrorMapTable.onCreate(db);
                mUPIErrorTable.onCreate(db);
                mUPIVpaTable.onCreate(db);
            }
        }

        // The remaining per-table upgrades run after the switch, so tables the switch just
        // created, such as the tag or UPI tables, are already there when their own onUpgrade sees
        // the same old and new versions.
        mTagTable.onUpgrade(db, oldVersion, newVersion);
        mGroupTable.onUpgrade(db, oldVersion, newVersion);
        mSplitTransactionTable.onUpgrade(db, oldVersion, newVersion);
        mNotificationTable.onUpgrade(db, oldVersion, newVersion);
        mCardTable.onUpgrade(db, oldVersion, newVersion);
        mPaymentTransactionTable.onUpgrade(db, oldVersion, newVersion);
        mContactsTable.onUpgrade(db, oldVersion, newVersion);
        mPromotionsTable.onUpgrade(db, oldVersion, newVersion);
        mLoanApplicationTable.onUpgrade(db, oldVersion, newVersion);
        mLoanDrawDownTable.onUpgrade(db, oldVersion, newVersion);
        mLoanEMITable.onUpgrade(db, oldVersion, newVersion);
        mSmsRegexTable.onUpgrade(db, oldVersion, newVersion);
        mWordProbabilityTable.onUpgrade(db, oldVersion, newVersion);
        mPrioritySmsRegexTable.onUpgrade(db, oldVersion, newVersion);
        mUserSmsRegexTable.onUpgrade(db, oldVersion, newVersion);
        mSenderMapTable.onUpgrade(db, oldVersion, newVersion);
        mUPIAccountTable.onUpgrade(db, oldVersion, newVersion);
        mUPIAccountProviderTable.onUpgrade(db, oldVersion, newVersion);
        mUPIInstrumentTable.onUpgrade(db, oldVersion, newVersion);
        mUPIErrorMapTable.onUpgrade(db, oldVersion, newVersion);
        mUPIErrorTable.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Calls refreshTable on every table object except SmsTable, so stored messages survive while
     * the others are refreshed. Compare cleanTables, which also includes SmsTable.
     */
    public void refreshTables() {
        // getWritableDatabase can itself trigger onCreate or onUpgrade if the file has not been
        // opened yet. The same handle is then passed to each table.
        SQLiteDatabase db = getWritableDatabase();

        mAccountTable.refreshTable(db);
        mTransactionTable.refreshTable(db);
        mStatementTable.refreshTable(db);
        mEventTable.refreshTable(db);
        mTagTable.refreshTable(db, mContext);
        mGroupTable.refreshTable(db);
        mSplitTransactionTable.refreshTable(db);
        mNotificationTable.refreshTable(db);
        mCardTable.refreshTable(db);
        mPaymentTransactionTable.refreshTable(db);
        mContactsTable.refreshTable(db);
        mConversionRateTable.refreshTable(db);
        mPromotionsTable.refreshTable(db);
        mLoanApplicationTable.refreshTable(db);
        mLoanDrawDownTable.refreshTable(db);
        mLoanEMITable.refreshTable(db);
        mSmsRegexTable.refreshTable(db);
        mWordProbabilityTable.refreshTable(db);
        mPrioritySmsRegexTable.refreshTable(db);
        mUserSmsRegexTable.refreshTable(db);
        mSenderMapTable.refreshTable(db);
        mUPIAccountTable.refreshTable(db);
        mUPIAccountProviderTable.refreshTable(db);
        mUPIInstrumentTable.refreshTable(db);
        mUPIErrorMapTable.refreshTable(db);
        mUPIErrorTable.refreshTable(db);
        mUPIVpaTable.refreshTable(db);
    }

    /**
     * The widest reset: the same calls as refreshTables plus SmsTable, covering all 28 table
     * objects.
     */
    public void cleanTables() {
        SQLiteDatabase db = getWritableDatabase();

        mAccountTable.refreshTable(db);
        mTransactionTable.refreshTable(db);
        mStatementTable.refreshTable(db);
        mSmsTable.refreshTable(db);
        mEventTable.refreshTable(db);
        // TagTable.refreshTable takes the Context, as its onCreate does.
        mTagTable.refreshTable(db, mContext);
        mGroupTable.refreshTable(db);
        mSplitTransactionTable.refreshTable(db);
        mNotificationTable.refreshTable(db);
        mCardTable.refreshTable(db);
        mPaymentTransactionTable.refreshTable(db);
        mContactsTable.refreshTable(db);
        mConversionRateTable.refreshTable(db);
        mPromotionsTable.refreshTable(db);
        mLoanApplicationTable.refreshTable(db);
        mLoanDrawDownTable.refreshTable(db);
        mLoanEMITable.refreshTable(db);
        mSmsRegexTable.refreshTable(db);
        mWordProbabilityTable.refreshTable(db);
        mPrioritySmsRegexTable.refreshTable(db);
        mUserSmsRegexTable.refreshTable(db);
        mSenderMapTable.refreshTable(db);
        mUPIAccountTable.refreshTable(db);
        mUPIAccountProviderTable.refreshTable(db);
        mUPIInstrumentTable.refreshTable(db);
        mUPIErrorMapTable.refreshTable(db);
        mUPIErrorTable.refreshTable(db);
        mUPIVpaTable.refreshTable(db);
    }

    /**
     * Covers every table except TagTable and UPIVpaTable, so tags and VPAs are kept while the rest
     * is refreshed.
     */
    public void cleanRestoreTimeTables() {
        SQLiteDatabase db = getWritableDatabase();
        mAccountTable.refreshTable(db);
        mTransactionTable.refreshTable(db);
        mStatementTable.refreshTable(db);
        mSmsTable.refreshTable(db);
        mEventTable.refreshTable(db);
        mGroupTable.refreshTable(db);
        mSplitTransactionTable.refreshTable(db);
        mNotificationTable.refreshTable(db);
        mCardTable.refreshTable(db);
        mPaymentTransactionTable.refreshTable(db);
        mContactsTable.refreshTable(db);
        mConversionRateTable.refreshTable(db);
        mPromotionsTable.refreshTable(db);
        mLoanApplicationTable.refreshTable(db);
        mLoanDrawDownTable.refreshTable(db);
        mLoanEMITable.refreshTable(db);
        mSmsRegexTable.refreshTable(db);
        mWordProbabilityTable.refreshTable(db);
        mPrioritySmsRegexTable.refreshTable(db);
        mUserSmsRegexTable.refreshTable(db);
        mSenderMapTable.refreshTable(db);
        mUPIAccountTable.refreshTable(db);
        mUPIAccountProviderTable.refreshTable(db);
        mUPIInstrumentTable.refreshTable(db);
        mUPIErrorMapTable.refreshTable(db);
        mUPIErrorTable.refreshTable(db);
    }

    /**
     * Refreshes only the group and split transaction tables.
     */
    public void cleanOtpUserTimeTables() {
        SQLiteDatabase db = getWritableDatabase();
        mGroupTable.refreshTable(db);
        mSplitTransactionTable.refreshTable(db);
    }

    /**
     * Refreshes instruments, payment transactions and recent contacts together.
     */
    public void cleanPaymentTables() {
        SQLiteDatabase db = getWritableDatabase();
        mCardTable.refreshTable(db);
        mPaymentTransactionTable.refreshTable(db);
        mContactsTable.refreshTable(db);
    }

    /**
     * Refreshes applications, draw-downs and EMIs. cleanDrawDownTables below leaves the
     * applications in place.
     */
    public void cleanLoanTables() {
        SQLiteDatabase db = getWritableDatabase();
        mLoanApplicationTable.refreshTable(db);
        mLoanDrawDownTable.refreshTable(db);
        mLoanEMITable.refreshTable(db);
    }

    public void cleanDrawDownTables() {
        SQLiteDatabase db = getWritableDatabase();
        mLoanDrawDownTable.refreshTable(db);
        mLoanEMITable.refreshTable(db);
    }

    /**
     * Refreshes the word probability, priority regex, user regex and sender map tables, but not
     * SmsRegexTable.
     */
    public void cleanPriorityInboxTables() {
        SQLiteDatabase db = getWritableDatabase();
        mWordProbabilityTable.refreshTable(db);
        mPrioritySmsRegexTable.refreshTable(db);
        mUserSmsRegexTable.refreshTable(db);
        mSenderMapTable.refreshTable(db);
    }

    /**
     * The five clearUPI methods each refresh one UPI table. UPIErrorTable has no single-table
     * clear here.
     */
    public void clearUPIAccountTable(){
        SQLiteDatabase db = getWritableDatabase();
        mUPIAccountTable.refreshTable(db);
    }

    public void clearUPIAccountProviderTable(){
        SQLiteDatabase db = getWritableDatabase();
        mUPIAccountProviderTable.refreshTable(db);
    }

    public void clearUPIErrorMapTable(){
        SQLiteDatabase db = getWritableDatabase();
        mUPIErrorMapTable.refreshTable(db);
    }
    public void clearUPIInstrumentTable(){
        SQLiteDatabase db = getWritableDatabase();
        mUPIInstrumentTable.refreshTable(db);
    }
    public void clearUPIVpaTable(){
        SQLiteDatabase db = getWritableDatabase();
        mUPIVpaTable.refreshTable(db);
    }

    public ArrayList<Account> getAllAccounts() {
        return mAccountTable.getAllAccounts();
    }

    public ArrayList<Account> getEnabledAccounts() {
        return mAccountTable.getEnabledAccounts();
    }

    public ArrayList<Account> getLinkedAccounts(long id) {
        // Takes a long id, while getAccountById below takes an int. Both are forwarded unchanged.
        return mAccountTable.getLinkedAccount(id);
    }

    public ArrayList<ShortSms> getTransactions(int[] entityTypes, int []messageTypes, String merchant, Date fromDate, Date toDate, boolean bDeleted) {
        // Fills the TransactionTable call with a null category and parsing status 0. The merchant
        // goes in the fourth position, the same slot the place-name overload uses.
        return mTransactionTable.getTransactions(entityTypes, messageTypes, merchant, null, fromDate, toDate, bDeleted, 0);
    }

    public ArrayList<ShortSms> getTransactions(int[] entityTypes, int []messageTypes, String merchant, Date fromDate, Date toDate, boolean bDeleted, int parsingStatus) {
        // Same as above but with the caller's parsing status in place of 0.
        return mTransactionTable.getTransactions(entityTypes, messageTypes, merchant, null, fromDate, toDate, bDeleted, parsingStatus);
    }

    /**
     * Filters by place: placeName matches the pos or the place name (any case), as the merchant
     * filter above; parsing status 0.
     */
    public ArrayList<ShortSms> getTransactions(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, boolean bDeleted, String placeName) {
        return mTransactionTable.getTransactions(entityTypes, messageTypes, placeName, null, fromDate, toDate, bDeleted, 0);
    }

    public ArrayList<ShortSms> getTransactions(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, boolean bDeleted, String category, ArrayList<String> accountUUIDs, ArrayList<String> recipientUUIDs) {
        // Uses the longer TransactionTable overload, which adds account and recipient UUID lists.
        // Merchant is null here, and category takes its slot.
        return mTransactionTable.getTransactions(entityTypes, messageTypes, null, category, fromDate, toDate, bDeleted, 0, accountUUIDs, recipientUUIDs);
    }

    public ArrayList<Transaction> getAllPosTransactions(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, boolean bDeleted, String category) {
        // Passes parsing status 0 between the deleted flag and the category.
        return mTransactionTable.getAllPosTransactions(entityTypes, messageTypes, fromDate, toDate, bDeleted, 0, category);
    }

    public Transaction getTransaction(long txnId) {
        return mTransactionTable.getTransaction(txnId);
    }

    public String getTransactionUUIDByID(long txnId) {
        return mTransactionTable.getTransactionUUIDByID(txnId);
    }

    public Transaction getTransactionByUUID(String uuid) {
        return mTransactionTable.getTransactionByUUID(uuid);
    }

    public int updateTransactionMerchant(Transaction txn) {
        return mTransactionTable.updateTransactionMerchant(txn);
    }

    public int clearTransactionMerchant(Transaction txn) {
        return mTransactionTable.clearTransactionMerchant(txn);
    }

    public int updateTransactionConversionRate(Transaction txn) {
        return mTransactionTable.updateTransactionConversionRate(txn);
    }

    public int updateTransactionDetails(Transaction txn) {
        return mTransactionTable.updateTransactionDetails(txn);
    }

    public void updateAccountsEnableState(String uuid, boolean isEnabled) {
        mAccountTable.updateAccountsEnableState(uuid, isEnabled);
    }

    public void updateAccountFlags(Account account) { mAccountTable.updateAccountFlags(account); }

    public void updateAccountDisplayNameAndFlags(Account account) { mAccountTable.updateAccountDisplayNameAndFlags(account); }

    /**
     * Unlike most forwarders, this one opens the writable db here and hands it down, the same call
     * shape the upgrade uses when copying disabled accounts onto transactions.
     */
    public void updateTransactionAccountEnabled(String uuid, boolean isEnabled) {
        SQLiteDatabase db = getWritableDatabase();
        mTransactionTable.updateTransactionAccountEnabled(db, uuid, isEnabled);
    }

    /**
     * Updates the account's top transaction and top statement on one writable handle, transactions
     * first.
     */
    public void updateAccountToBackup(Account account) {
        SQLiteDatabase db = getWritableDatabase();
        mTransactionTable.updateTopTransaction(db, account);
        mStatementTable.updateTopStatement(db, account);
    }

    public void updateTransactionSetSplitByUUID(String uuid, boolean isSplit) {
        mTransactionTable.updateTransactionSetSplitByUUID(uuid, isSplit);
    }

    public double getTransactionsTotal(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, boolean bDeleted) {
        // shouldIncludeSplitTxns is false, category, tag and merchant are null, and withinDays is
        // 0. Only types, dates and the deleted flag narrow the total.
        return mTransactionTable.getTotal(entityTypes, false, messageTypes, fromDate, toDate, null, null, null, 0, bDeleted);
    }

    public double getTransactionsTotal(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate) {
        // Identical to the overload above with bDeleted fixed to false.
        return mTransactionTable.getTotal(entityTypes, false, messageTypes, fromDate, toDate, null, null, null, 0, false);
    }

    public double getTransactionsTotal(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, String category, String tag, String merchant, int withinDays) {
        // Passes category, tag, merchant and withinDays through, with split transactions excluded
        // and deleted ones hidden.
        return mTransactionTable.getTotal(entityTypes, false, messageTypes, fromDate, toDate, category, tag, merchant, withinDays, false);
    }

    public double getTransactionsTotal(int[] entityTypes, boolean shouldIncludeSplitTxns, int []messageTypes, Date fromDate, Date toDate, String category, String tag, String merchant, int withinDays) {
        // Same as the previous overload except the caller chooses whether split transactions
        // count.
        return mTransactionTable.getTotal(entityTypes, shouldIncludeSplitTxns, messageTypes, fromDate, toDate, category, tag, merchant, withinDays, false);
    }

    public double getTransactionsTotal(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, String category, int withinDays, ArrayList<String> accountUUIDs, ArrayList<String> recipientUUIDs, boolean bDeleted) {
        // Routes to a different getTotal overload that filters by account and recipient UUID lists
        // and takes no tag or merchant.
        return mTransactionTable.getTotal(entityTypes, messageTypes, fromDate, toDate, category, withinDays, accountUUIDs, recipientUUIDs, bDeleted);
    }

    public double getTotalSpends(Date fromDate, Date toDate) {
        // A null spend-types array is passed. TransactionTable also receives itself and the stored
        // Context as arguments.
        return mTransactionTable.getTotalSpends(null, mTransactionTable, mContext, fromDate, toDate);
    }

    public double getTotalSpends(int[] spendTypes, Date fromDate, Date toDate) {
        // Same call as above with the caller's spend types in place of null.
        return mTransactionTable.getTotalSpends(spendTypes, mTransactionTable, mContext, fromDate, toDate);
    }

    public double getTotalSpends(int[] entityTypes, int []messageTypes, String[] accountsSelection, String[] tagsSelection, Date fromDate, Date toDate, boolean showDeleted) {
        return mTransactionTable.getTotalSpends(entityTypes, messageTypes, accountsSelection, tagsSelection, fromDate, toDate, showDeleted);
    }

    public long getUncategorisedPosNamesAfter(ArrayList<TxnMerchantInfo> posNamesAfterList, long uncategorizedAfter) {
        // Forwards the list for TransactionTable to fill with merchant info and returns its long
        // result.
        return mTransactionTable.getUncategorisedPosNamesAfter(posNamesAfterList, uncategorizedAfter);
    }

    public long getUncategorisedCount(long uncategorizedAfter) {
        return mTransactionTable.getUncategorisedCount(uncategorizedAfter);
    }

    public int getATMWithdrawalCount(int[] entityTypes, Date fromDate, Date toDate) {
        return mTransactionTable.getATMWithdrawalCount(entityTypes, fromDate, toDate);
    }

    public int getTransactionCount(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate) {
        return mTransactionTable.getTransactionCount(entityTypes, messageTypes, fromDate, toDate);
    }

    public ArrayList<WalnutMFile> getTransactionPhotosForBackup() {
        return mTransactionTable.getTransactionPhotosForBackup();
    }

    public void updateTransactionPhotoServerPath(String filePath, String serverPath) {
        mTransactionTable.updateTransactionPhotoServerPath(filePath, serverPath);
    }

    public ArrayList<ShortSms> getUnpaidStatments() {
        // The facade name is spelled getUnpaidStatments, but it forwards to
        // StatementTable.getUnpaidStatements.
        return mStatementTable.getUnpaidStatements();
    }

    public ArrayList<ShortSms> getStatements(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, boolean bDeleted) {
        // Passes false as the last flag; getStatementsIncludeDeleted below differs only by passing
        // true there.
        return mStatementTable.getStatements(entityTypes, messageTypes, fromDate, toDate, bDeleted, false);
    }

    public ArrayList<ShortSms> getStatementsIncludeDeleted(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, boolean bDeleted) {
        return mStatementTable.getStatements(entityTypes, messageTypes, fromDate, toDate, bDeleted, true);
    }

    public ArrayList<ShortSms> getStatementsByTxnPosLink(String txnPosLink) {
        return mStatementTable.getStatementsByTxnPosLink(txnPosLink);
    }

    public Statement getStatement(long stmtId) {
        return mStatementTable.getStatement(stmtId);
    }

    public Statement getStatementByUUID(String uuid) {
        return mStatementTable.getStatementByUUID(uuid);
    }

    public Statement getStatementByLinkedTxnUUID(String txnUUID) {
        return mStatementTable.getStatementByLinkedTxnUUID(txnUUID);
    }

    public ArrayList<ShortSms> getEvents(int[] entityTypes, int []messageTypes, Date fromDate, Date toDate, boolean bDeleted) {
        return mEventTable.getEvents(entityTypes, messageTypes, fromDate, toDate, bDeleted);
    }

    public ArrayList<ShortSms> getAllMessagesOfAccountWithProbability(Account account, Float fromProbability, Float toProbability,
                                                                      boolean withOutgoing, boolean toShowSpam, boolean toShowDeleted) {
        // The probability bounds are Float objects and can be null, as getAllMessagesOfAccount
        // passes them.
        return mSmsTable.getAllMessagesOfAccountWithProbability(account, fromProbability, toProbability, withOutgoing, toShowSpam, toShowDeleted);
    }

    public ArrayList<ShortSms> getMessagesWithQuery(String query) {
        return mSmsTable.getMessagesWithQuery(query);
    }

    public int updateStatementFlags(Statement statement) {
        // Only the "status" column is put, so the update touches that column alone. The other
        // updateStatement… helpers below add columns on top of it.
        ContentValues stmtValues = new ContentValues();
        stmtValues.put("status", statement.getFlags());

        return mStatementTable.updateStatement(statement, stmtValues);
    }

    public void undoTxnFromStatement(Statement statement) {
        mStatementTable.undoTxnFromStatement(statement);
    }

    public int updateStatementPaymentDateAndFlags(Statement statement) {
        ContentValues stmtValues = new ContentValues();
        stmtValues.put("status", statement.getFlags());
        // Stores the payment date as epoch milliseconds, so getPaymentDate() must not return null
        // here or getTime() throws. The same holds for the two methods below.
        stmtValues.put("paymentDate", statement.getPaymentDate().getTime());

        return mStatementTable.updateStatement(statement, stmtValues);
    }

    public int updateStatementPaymentDateTxnAndFlags(Statement statement) {
        ContentValues stmtValues = new ContentValues();
        stmtValues.put("status", statement.getFlags());
        // Adds the linked transaction UUID to status and payment date, so the three are written in
        // one update.
        stmtValues.put("txnUUID", statement.getTxnUUID());
        stmtValues.put("paymentDate", statement.getPaymentDate().getTime());

        return mStatementTable.updateStatement(statement, stmtValues);
    }

    public int updateStatementPaymentDateTxnAmountAndFlags(Statement statement) {
        ContentValues stmtValues = new ContentValues();
        stmtValues.put("status", statement.getFlags());
        stmtValues.put("txnUUID", statement.getTxnUUID());
        // Also writes the amount, making four columns in a single update.
        stmtValues.put("amount", statement.getAmount());
        stmtValues.put("paymentDate", statement.getPaymentDate().getTime());

        return mStatementTable.updateStatement(statement, stmtValues);
    }

    public void updateStatementAmount(Statement statement) {
        mStatementTable.updateStatementAmount(statement);
    }

    public int updateStatement(Statement statement, ContentValues values) {
        // Lets callers update any set of statement columns; the named helpers above are fixed
        // column subsets of this.
        return mStatementTable.updateStatement(statement, values);
    }

    public int updateAccount(Account account, ContentValues values) {
        return mAccountTable.updateAccount(account, values);
    }

    public void updateAccountsExpenseState(String uuid, boolean isExpense) {
        mAccountTable.updateAccountsExpenseState(uuid, isExpense);
    }

    public int updateAccountSetColor(long id, int colorId) {
        return mAccountTable.updateAccountSetColor(id, colorId);
    }

    public void updateAccountDisplayNameAndPan(Account account) {
        mAccountTable.updateAccountDisplayNameAndPan(account);
    }

    public ArrayList<Tag> getAllTags() {
        return mTagTable.getAllTags();
    }

    public Tag updateTag(Tag tag) {
        // Only the tag's string is handed on, and the Tag returned is what TagTable produces from
        // it.
        return mTagTable.updateTag(tag.getTag());
    }

    public Tag addTag(String tag) {
        return mTagTable.addTag(tag);
    }

    public void deleteTag(String tag) {
        // Removes the tag row first, then updates the transactions that carried it.
        mTagTable.deleteTag(tag);
        mTransactionTable.updateTransactionTagDeleted(tag);
    }

    /**
     * The tag under its new name, on the transactions that carried the old one; the old tag goes.
     */
    public Tag renameTag(String tag, String newTag) {
        // Adds the new tag before moving transactions to it and deleting the old one, so
        // transactions are only rewritten once the target tag exists. The Tag returned comes from
        // addTag.
        Tag renamed = mTagTable.addTag(newTag);
        mTransactionTable.updateTransactionTagRenamed(tag, newTag);
        mTagTable.deleteTag(tag);
        return renamed;
    }

    public void updateTransactionCategoryDeleted(String category) {
        mTransactionTable.updateTransactionCategoryDeleted(category);
    }

    public void cleanupDb() {
        // Walks every row of the message cursor (the false flag is passed as given) and deletes
        // messages whose body looks like the test patterns below. On an empty cursor isAfterLast
        // is already true after moveToFirst, so the loop body never runs.
        Cursor cursor = mSmsTable.getMessagesCursor(false);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            ShortSms sms = SmsTable.cursorToSms(cursor);
            String body = sms.getBody().toUpperCase();
            // matches() must cover the whole uppercased body. Two letters, a hyphen, 3 to 6 of
            // "!", ",", letters or digits, whitespace, then the rest, as in "AB-XYZ12 HELLO"; or
            // three digits then whitespace, as in "123 TEST". The final .* does not cross a
            // newline, so "AB-XYZ HI\nMORE" is kept.
            if(body.matches("(?i)^[A-Z]{2}-[!,A-Z,0-9]{3,6}\\s+.*") || body.matches("(?i)^[0-9]{3}\\s+.*")) {
                Log.d(TAG, "CLEANUP - Found debug SMS : " + sms.getBody());
                // Deletes by row id while the cursor is still open. The cursor is closed only
                // after the loop.
                mSmsTable.deleteMessage(sms.get_id());
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    public void cleanupCategories() {
        // Clears the merchant on every transaction the cursor returns, one update per row, then
        // closes the cursor.
        Cursor cursor = mTransactionTable.getTransactionCursor();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Transaction txn = mTransactionTable.cursorToTransaction(cursor);
            mTransactionTable.clearTransactionMerchant(txn);
            cursor.moveToNext();
        }
        cursor.close();
    }

    public String getSmsUUID(long smsId) {
        return mSmsTable.getSmsUUID(smsId);
    }

    public int deleteMessage(long smsId) {
        return mSmsTable.deleteMessage(smsId);
    }

    public int deleteTransaction(long txnId) {
        return mTransactionTable.deleteTransaction(txnId);
    }

    /**
     * Prefixes the given string with "W_", for example "abc" becomes "W_abc".
     */
    public static String prefix(String s) {
        return "W_" + s;
    }

    public Calendar getFirstTransactionDate() {
        return mTransactionTable.getFirstTransactionDate();
    }

    public Calendar getFirstTransactionDate(int txnType) {
        return mTransactionTable.getFirstTransactionDate(txnType);
    }

    public Calendar getFirstTransactionDateMerchant(String posName) {
        return mTransactionTable.getFirstTransactionDateMerchant(posName);
    }

    public Calendar getFirstTransactionDateCategory(String category) {
        return mTransactionTable.getFirstTransactionDateCategory(category);
    }

    public long getTransactionCount() {
        // getTransactionCount() and getTxnCount() further down make the same call.
        return mTransactionTable.getCount();
    }

    public void mergeAccounts(Account mergeFrom, Account mergeTo) {
        // Only accounts of type 3 or 6 have their statements merged. For other types only
        // balances, transactions and the account rows are merged.
        if(3 == mergeFrom.getType() || 6 == mergeFrom.getType()) {
            mStatementTable.mergeAccounts(mergeFrom, mergeTo);
        }

        // Both accounts must carry a balance info object; the code dereferences both without a
        // null check.
        AccountBalance fromBalInfo = mergeFrom.getBalanceInfo();
        AccountBalance toBalInfo = mergeTo.getBalanceInfo();

        // Copies the available balance only when mergeFrom's sync date is later than mergeTo's, or
        // mergeTo has none. For example, from synced on the 10th and to on the 5th means to takes
        // from's balance and date. With equal dates after() is false, so to keeps its own values.
        if(fromBalInfo.getBalSyncDate() != null) {
            if(toBalInfo.getBalSyncDate() != null) {
                if(fromBalInfo.getBalSyncDate().after(toBalInfo.getBalSyncDate())) {
                    toBalInfo.setBalSyncDate(fromBalInfo.getBalSyncDate());
                    toBalInfo.setBalance(fromBalInfo.getBalance());
                }
            } else {
                toBalInfo.setBalSyncDate(fromBalInfo.getBalSyncDate());
                toBalInfo.setBalance(fromBalInfo.getBalance());
            }
        }

        // The outstanding balance follows the same rule using its own sync date, independent of
        // the balance check above.
        if(fromBalInfo.getOutbalSyncdate() != null) {
            if(toBalInfo.getOutbalSyncdate() != null) {
                if (fromBalInfo.getOutbalSyncdate().after(toBalInfo.getOutbalSyncdate())) {
                    toBalInfo.setOutbalSyncdate(fromBalInfo.getOutbalSyncdate());
                    toBalInfo.setOutstandingBalance(fromBalInfo.getOutstandingBalance());
                }
            } else {
                toBalInfo.setOutbalSyncdate(fromBalInfo.getOutbalSyncdate());
                toBalInfo.setOutstandingBalance(fromBalInfo.getOutstandingBalance());
            }
        }

        // One timestamp is shared by the transaction and account merges, so both record the same
        // merge time. The balance changes above are made on mergeTo's object before it is passed
        // on.
        long mergeTimeStamp = System.currentTimeMillis();
        mTransactionTable.mergeAccounts(mergeFrom, mergeTo, mergeTimeStamp);
        mAccountTable.mergeAccountTable(mergeFrom, mergeTo, mergeTimeStamp);
    }

    public void unmergeAccounts(Account account) {
        // Like mergeAccounts, a single timestamp is given to both the transaction and the account
        // unmerge.
        long mergeTimeStamp = System.currentTimeMillis();
        mTransactionTable.unmergeAccounts(account, mergeTimeStamp);
        mAccountTable.unmergeAccounts(account, mergeTimeStamp);
    }

    public void updateModifyCountFlag(long modifyCountFlag, long modifyFlag) {
        // Applies the same count and flag to transactions first, then refreshes dummy
        // transactions, then statements, events and SMS in that order.
        mTransactionTable.updateAllTransactionsModifyCountFlag(modifyCountFlag, modifyFlag);
        mTransactionTable.updateAllDummyTxns();

        mStatementTable.updateAllStatementsModifyCountFlag(modifyCountFlag, modifyFlag);
        mEventTable.updateAllEventsModifyCountFlag(modifyCountFlag, modifyFlag);
        mSmsTable.updateAllShortSmsModifyCountFlag(modifyCountFlag, modifyFlag);
    }

    public Group createOrUpdateGroup(Group group) {
        return mGroupTable.createOrUpdateGroup(group);
    }

    public void updateGroup(Group group) {
        mGroupTable.updateGroup(group);
    }

    public void updateGroupFlags(Group group) {
        mGroupTable.updateGroupFlags(group);
    }

    public void updateGroupColor(long id, int colorId) {
        mGroupTable.updateGroupColor(id, colorId);
    }

    public ArrayList<Group> getGroups() {
        return mGroupTable.getGroups();
    }

    public Group getGroupById(long id) {
        return mGroupTable.getGroupById(id);
    }

    public Group getGroupByUUID(String uuid) {
        return mGroupTable.getGroupByUUID(uuid);
    }

    public Group getGroupByTxnId(long id) {
        return mGroupTable.getGroupByTxnID(id);
    }

    public SplitTransaction createOrUpdateSplitTransaction(SplitTransaction splitTransaction) {
        return mSplitTransactionTable.createOrUpdateSplitTransaction(splitTransaction);
    }

    public ArrayList<SplitTransaction> getSplitTransactionsByGroupUUID(String uuid) {
        // Passes a null owner and excludeSelf false, so no owner filter is applied.
        return mSplitTransactionTable.getSplitTransactionsByGroupUUID(uuid, null, false);
    }

    public ArrayList<SplitTransaction> getSplitTransactionsByGroupUUID(String uuid, String ownerUUID, boolean excludeSelf) {
        return mSplitTransactionTable.getSplitTransactionsByGroupUUID(uuid, ownerUUID, excludeSelf);
    }

    public ArrayList<SplitTransaction> getIncompleteSplitTransactions() {
        return mSplitTransactionTable.getIncompleteSplitTransactions();
    }

    public ArrayList<SplitTransaction> getSplitTransactions(Date fromTime, Date toTime) {
        return mSplitTransactionTable.getSplitTransactions(fromTime, toTime);
    }


    public SplitTransaction getSplitTransactionsByTxnID(long id) {
        return mSplitTransactionTable.getSplitTransactionsByTxnId(id);
    }

    public SplitTransaction getSplitTransactionsBySplitTxnUUID(String uuid) {
        return mSplitTransactionTable.getSplitTransactionsBySplitTxnUUID(uuid);
    }


    public void updateSplitTxnType(SplitTransaction txn) { mSplitTransactionTable.updateSplitTxnType(txn); }

    public void deleteSplitTransactionByUUID(String uuid) {
        mSplitTransactionTable.deleteSplitTransactionByUUID(uuid);
    }

    public void deleteSplitTransactionsByGroupUUID(String uuid) {
        mSplitTransactionTable.deleteSplitTransactionsByGroupUUID(uuid);
    }

    public void deleteGroupById(long id) {
        mGroupTable.deleteGroupById(id);
    }

    public int deleteGroupByUUID(String uuid) {
        return mGroupTable.deleteGroupByUUID(uuid);
    }

    public ShortSms getSmsById(long id) {
        return mSmsTable.getSmsById(id);
    }

    public ShortSms getSmsByUUID(String uuid) {
        return mSmsTable.getSmsByUUID(uuid);
    }

    public void updateEvent(Event event, ContentValues values) {
        mEventTable.updateEvent(event, values);
    }

    public void updateTransaction(Transaction transaction, ContentValues values) {
        mTransactionTable.updateTransaction(transaction, values);
    }

    public void updateTransactionFlag(Transaction transaction) {
        mTransactionTable.updateTransactionFlag(transaction);
    }

    public Notification createOrUpdateNotification(Notification notification) {
        // The notification table receives the stored Context for creating or updating, and for
        // both getters below.
        return mNotificationTable.createOrUpdateNotification(mContext, notification);
    }

    public void updateNotification(Notification notification) {
        mNotificationTable.updateNotification(notification);
    }

    public ArrayList<Notification> getNotifications() {
        return mNotificationTable.getNotifications(mContext);
    }

    public ArrayList<Notification> getNotificationsForMainScreen() {
        return mNotificationTable.getNotificationsForMainScreen(mContext);
    }

    public void setDismissOnMainScreenNotification(Notification notification) {
        mNotificationTable.setDismissOnMainScreenNotification(notification);
    }

    public void deleteAllNotifications() {
        // Uses a writable handle from this helper, the same call the upgrade makes under case 36.
        mNotificationTable.deleteAllNotifications(getWritableDatabase());
    }

    public Event getEventByUUID(String uuid) {
        return mEventTable.getEventByUUID(uuid);
    }

    public Account getParentAccount(long id) {
        return mAccountTable.getParentAccount(id);
    }

    public Account getAccountById(int id) {
        return mAccountTable.getAccountById(id);
    }

    public Account getAccountById(int id, boolean showDeleted) {
        return mAccountTable.getAccountById(id, showDeleted);
    }

    public Account getAccountByUUID(String uuid, boolean showDeleted) {
        return mAccountTable.getAccountByUUID(uuid, showDeleted);
    }

    public String getAccountUUID(int id) {
        return mAccountTable.getAccountUUID(id);
    }

    public void updateStatementLinkedTxnUUID(Statement statement) {
        mStatementTable.updateStatementLinkedTxnUUID(statement);
    }

    public Instrument addOrUpdateCardDetails(Instrument card) {
        return mCardTable.addOrUpdateCardDetails(card);
    }

    public ArrayList<Instrument> getCards(int bankIIN) {
        // Passes true as the second argument to getCards along with the bank IIN.
        return mCardTable.getCards(bankIIN, true);
    }

    // this function returns Instruments based on input mask.
    public ArrayList<Instrument> getInstruments(int mask) {
        return mCardTable.getInstrumentsWithFlags(mask);
    }

    public Instrument getCardByUUID(String cardID) {
        return mCardTable.getCardByUUID(cardID);
    }

    public HashMap<String, Instrument> getCardsMap() { return mCardTable.getCardsMap();}

    public ArrayList<Instrument> getModifiedCards() { return mCardTable.getModifiedCards();}

    public void markBackedUpCard(Instrument card) { mCardTable.markBackedUpCard(card);}

    public void updateCardFlag(Instrument card) { mCardTable.updateCardFlag(card);}

    public PaymentTransaction addOrUpdatePaymentTransaction(PaymentTransaction payTxn) {
        return mPaymentTransactionTable.addOrUpdateTransaction(payTxn);
    }

    public PaymentTransaction getPaymentTxnsByUUID(String txnID) {
        return mPaymentTransactionTable.getPaymentTxnsByUUID(txnID);
    }

    public PaymentTransaction searchPaymentTransactionBy(String id, int type) {
        return mPaymentTransactionTable.searchPaymentTransactionBy(id, type);
    }

    public void updatePayTxnStateAndFlags(PaymentTransaction payTxn) {
        mPaymentTransactionTable.updatePayTxnStateAndFlags(payTxn);
    }

    public void updatePayTxnStatus(PaymentTransaction payTxn) {
        mPaymentTransactionTable.updatePayTxnStatus(payTxn);
    }

    public void updatePayTxnStatusAndMsgJson(PaymentTransaction payTxn) {
        mPaymentTransactionTable.updatePayTxnStatusAndMsgJson(payTxn);
    }

    public ArrayList<PaymentTransaction> getModifiedPaymentTxns(boolean onlyAddMoneyTxns) { return mPaymentTransactionTable.getModifiedPaymentTxns(onlyAddMoneyTxns);}

    public ArrayList<PaymentTransaction> getAllPaymentTxns(
            int[] skipStatuses,
            String cardId,
            boolean onlySentTxns,
            int[] subTypes,
            Date startDate,
            Date endDate) {
        return mPaymentTransactionTable.getAllPaymentTxns(skipStatuses, cardId, null, false, onlySentTxns, true, null, subTypes, startDate, endDate);
    }

    /**
     * The newest payments whose status is none of skipStatuses, at most limit of them;
     * hideFlagged leaves out deleted ones.
     */
    public ArrayList<PaymentTransaction> getAllPaymentTxnsSorted(int[] skipStatuses, String limit, boolean hideFlagged) {
        // The second argument here carries the limit string, and the sixth is false, where
        // getAllPaymentTxns(skipStatuses, bDeleted) below passes true.
        return mPaymentTransactionTable.getAllPaymentTxns(skipStatuses, limit, null, false, hideFlagged, false, null, null, null, null);
    }

    public PaymentTransaction getMatchingFailedPaymentTxn(int paymentType, String receiver, long startTimeMillis) {
        return mPaymentTransactionTable.getMatchingFailedPaymentTxn(paymentType, receiver, startTimeMillis);
    }

    public ArrayList<PaymentTransaction> getAllPaymentTxns(int[] skipStatuses, boolean bDeleted) {
        // Only the skip statuses and the deleted flag (fifth argument) are given; every other
        // filter is null or false, with true in the sixth position.
        return mPaymentTransactionTable.getAllPaymentTxns(skipStatuses, null, null, false, bDeleted, true, null, null, null, null);
    }

    public ArrayList<PaymentTransaction> getPaymentTxnsByGroupUUID(String groupUUID) {
        // Skips the same statuses as getPaymentTxnsForCardPayments below. The two calls
        // differ only in the group UUID and the fourth argument.
        int[] skipStatuses = {PaymentTransaction.TXN_PULL_INITIATED, PaymentTransaction.TXN_PULL_FAILED};
        return mPaymentTransactionTable.getAllPaymentTxns(skipStatuses, null, groupUUID, false, false, false, null, null, null, null);
    }

    public ArrayList<PaymentTransaction> getPaymentTxnsForCardPayments() {
        // Same skip statuses and arguments as getPaymentTxnsByGroupUUID except the fourth
        // argument, true here.
        int[] skipStatuses = {PaymentTransaction.TXN_PULL_INITIATED, PaymentTransaction.TXN_PULL_FAILED};
        return mPaymentTransactionTable.getAllPaymentTxns(skipStatuses, null, null, true, false, false, null, null, null, null);
    }

    public void markBackedUpPaymentTxn(PaymentTransaction payTxn) { mPaymentTransactionTable.markBackedUpPaymentTxn(payTxn);}

    public void markRequestTxnDeleted(PaymentTransaction requestTxn) {
        mPaymentTransactionTable.markRequestTxnDeleted(requestTxn);
    }

    public void deletePaymentTxn(String txnID) {
        mPaymentTransactionTable.deletePaymentTxn(txnID);
    }

    public PaymentTransaction getMatchingUPIPaymentTxn(String payeeSpa, double amount, long timestamp) {
        // Matches by payee address, amount and timestamp; how close a match must be is decided in
        // PaymentTransactionTable.
        return mPaymentTransactionTable.getMatchingUPIPaymentTxn(payeeSpa, amount, timestamp);
    }

    public PaymentTransaction getPaymentTxnsByWalnutTxnUUID(String walnutTxnId) {
        return mPaymentTransactionTable.getPaymentTxnsByWalnutTxnUUID(walnutTxnId);
    }

    public void deleteCardByUUID(String cardUUID) { mCardTable.deleteCardByUUID(cardUUID);}

    public void deleteAllCards() {mCardTable.deleteAllCards();}

    public void deleteAllPaymentTransactions() {mPaymentTransactionTable.deleteAllPaymentTransactions();}

    public ContactInfo addOrUpdateRecentContact(ContactInfo contact) {
        return mContactsTable.addOrUpdateRecentContact(contact);
    }

    public ArrayList<ContactInfo> getAllRecentContacts(int limit) {
        return mContactsTable.getAllRecentContacts(limit);
    }

    public double[] calculateDaySpendsForNoOfDays(Calendar startDay, Calendar endDay) {
        // Returns the array TransactionTable builds for the range between the two calendar days.
        return mTransactionTable.calculateDaySpendsForNoOfDays(startDay, endDay);
    }

    public ArrayList<Account> getAccountByType(int type) {
        return mAccountTable.getAccountByType(type);
    }

    public ArrayList<Account> getAccountByTypes(int types[]) {
        return mAccountTable.getAccountByTypes(types);
    }

    public ConversionRate addOrUpdateConversionRate(
            WalnutMConversionRate conversionRate) {
        return mConversionRateTable.addOrUpdateConversionRate(conversionRate);
    }

    public ConversionRate getConversionRateForCurrency(
            String currencySymbol) {
        return mConversionRateTable.getConversionRateForCurrency(currencySymbol);
    }

    public void updateTransactionsForRecursion(ArrayList<Transaction> transactions, String uuid) {
        mTransactionTable.updateTransactionsForRecursion(transactions, uuid);
    }

    public ArrayList<Transaction> getTransactionsByRecursionAccountUUID(String accountUUID, boolean isConfirmed) {
        return mTransactionTable.getTransactionsByRecursionAccountUUID(accountUUID, isConfirmed);
    }

    public ArrayList<Transaction> getTransactionsByAmountDelta(double stdMonthlyAmount, double deltaAmount, String rcrAccountUUID, int entityType, Calendar monthStartDay, Calendar monthEndDay, boolean isRecursion) {
        return mTransactionTable.getTransactionsByAmountDelta(stdMonthlyAmount, deltaAmount, rcrAccountUUID, entityType, monthStartDay, monthEndDay, isRecursion);
    }

    public void updateTransactionCategory(String txnUUID, long categoryID) {
        mTransactionTable.updateTransactionCategory(txnUUID, categoryID);
    }

    public void deleteNotification(String notificationID) {
        mNotificationTable.deleteNotification(notificationID);
    }

    public void setRecursionFlag(String uuid, int flagCode) {
        // Stored on the account table, keyed by the account UUID, even though the name mentions
        // transactions; getRecursionFlag reads it back.
        mAccountTable.setTxnRecursionFlag(uuid, flagCode);
    }

    public void addDummyTxn(int id) {
        mTransactionTable.addDummyTxn(id);
    }

    public ArrayList<ShortSms> getLatestRecurringUnconfirmedTxns(int id) {
        return mTransactionTable.getLatestRecurringUnconfirmedTxns(id);
    }

    public int getLatestRecurringUnconfirmedTxnsCount(int id) {
        return mTransactionTable.getLatestRecurringUnconfirmedTxnsCount(id);
    }

    public int getRecursionFlag(String uuid) {
        return mAccountTable.getRecursionFlag(uuid);
    }

    public void updateAccountTableModifiedCount() {
        mAccountTable.updateModifiedCount(getWritableDatabase());
    }

    public Statement getStatementByName(String originatingAccountName, double amount, Date dueDate, int type) {
        // Looks up a statement by account name, amount, due date and type through AccountTable
        // rather than StatementTable.
        return mAccountTable.getStatementByName(originatingAccountName, amount, dueDate, type);
    }

    public Statement getStatementByAccountID(long id, double minutesMinAmount, double minutesMaxAmount, int oldId) {
        return mStatementTable.getStatementByAccountID(id, minutesMinAmount, minutesMaxAmount, oldId);
    }

    public void updateCancelledPromotion(Notification oldNot, int isPendingSeen) {
        mNotificationTable.updateCancelledPromotion(oldNot, isPendingSeen);
    }

    public void undoCancelledPromotion(Notification not, int isPendingSeen) {
        mNotificationTable.undoCancelledPromotion(not, isPendingSeen);
    }

    public ArrayList<Notification> getPromotionsFromNotifications(Context context, int interval) {
        return mNotificationTable.getPromotionsFromNotifications(context, interval);
    }

    public Account createAccount(String accountNo, String bankName, int format) {
        return mAccountTable.createAccount(accountNo, bankName, format);
    }

    public Account createAccount(String name, String bankName, int accountType, boolean isExpense, String displayName) {
        // Adds null as the last argument to AccountTable's six-argument createAccount.
        return mAccountTable.createAccount(name, bankName, accountType, isExpense, displayName, null);
    }

    public Account createAccount(String name, String bankName, int accountType, String displayName) {
        return mAccountTable.createAccount(name, bankName, accountType, displayName);
    }

    public long writeSmsToDb(Context context, Account account, ShortSms sms, boolean isNew) {
        return mSmsTable.writeSmsToDb(context, account, sms, isNew);
    }

    public int updateMessage(long smsId, ContentValues values) {
        return mSmsTable.updateMessage(smsId, values);
    }

    public int deleteAccount(long id) {
        return mAccountTable.deleteAccount(id);
    }

    public int updateAccountAndStatements(Account toBeMergedAccount) {
        return mAccountTable.updateAccountAndStatements(toBeMergedAccount);
    }

    public long restoreAccount(String uuid, ContentValues values) {
        return mAccountTable.restoreAccount(uuid, values);
    }

    public String getDisabledAccountUUIDsForBackup() {
        return mAccountTable.getDisabledAccountUUIDsForBackup();
    }
    public Account createAccount(Account toBeAddedAccount) {
        return mAccountTable.createAccount(toBeAddedAccount);
    }

    public int updateReminderAccount(Account reminderAccount) {
        return mAccountTable.updateReminderAccount(reminderAccount);
    }

    public long restoreAndUpdateAccount(String uuid, ContentValues toBeRestoredValues, long id) {
        return mAccountTable.restoreAndUpdateAccount(uuid, toBeRestoredValues, id);
    }

    public void setDisabledAccountsByUUID(String disabledAccountUUIDs) {
        mAccountTable.setDisabledAccountsByUUID(disabledAccountUUIDs);
    }

    public ArrayList<WalnutMUserAccount> getAccountBackupData(int limit) {
        return mAccountTable.getBackupData(limit);
    }

    public void markAccountBackedUpData(ArrayList<WalnutMUserAccount> walnutMUserAccounts) {
        mAccountTable.markBackedUpData(walnutMUserAccounts);
    }

    public int deleteTransactionByAccount(long id) {
        return mTransactionTable.deleteTransactionByAccount(id);
    }

    public void updateTransactionByNothing(int id) {
        mTransactionTable.updateTransactionByNothing(id);
    }

    public long getTransactionBackupCount(boolean isBackup) {
        return mTransactionTable.getBackupCount(isBackup);
    }

    public long restoreTransactionData(Context context, int formatCode, String txnJson) {
        return mTransactionTable.restoreData(context, formatCode, txnJson);
    }

    public ArrayList<WalnutMBackupObject> getTransactionBackupData(int limit) {
        return mTransactionTable.getBackupData(limit);
    }

    public void markTransactionBackedUpData(ArrayList<WalnutMBackupObject> walnutMBackupObjects) {
        mTransactionTable.markBackedUpData(walnutMBackupObjects);
    }

    public int deleteStatementByAccount(long id) {
        return mStatementTable.deleteStatementByAccount(id);
    }

    public long getStatementBackupCount(boolean isBackup) {
        return mStatementTable.getStatementBackupCount(isBackup);
    }

    /**
     * The same soft delete as deleteStatementByAccount (status bit 2), limited to the account's
     * unpaid (status bit 1 clear) user-created statements, types 5, 6 and 7.
     */
    public void deleteUnpaidUserCreatedStatementsByAccount(int accountid) {
        // Sets bit 2 with a bound parameter and returns no row count. For example status 0 becomes
        // 2, status 1 (paid) is left alone, and status 2 stays 2.
        getWritableDatabase().execSQL("update walnutStatements set status = status | 2 where accountId = ?"
                + " AND status & 1 = 0 AND type IN (5, 6, 7)", new Object[]{accountid});
    }

    public void updateStatementType(Account toBeChangedAccount) {
        mStatementTable.updateStatementType(toBeChangedAccount);
    }

    public long getStatementCount() {
        return mStatementTable.getStatementCount();
    }

    public ArrayList<WalnutMBackupObject> getStatementBackupData(int limit) {
        return mStatementTable.getBackupData(limit);
    }

    public void markStatementBackedUpData(ArrayList<WalnutMBackupObject> walnutMBackupObjects) {
        mStatementTable.markBackedUpData(walnutMBackupObjects);
    }

    public long restoreStatementData(String stmtJson) {
        return mStatementTable.restoreData(stmtJson);
    }

    public int deleteStatementByStatementId(long id) {
        return mStatementTable.deleteStatementByStatementId(id);
    }

    public long getSmsBackupCount(boolean isBackup) {
        return mSmsTable.getBackupCount(isBackup);
    }

    /**
     * Restores one SMS from the given values keyed by its id string and returns the table's long
     * result.
     */
    public long restoreSms(String smsId, ContentValues toBeRestoredValues) {
        return mSmsTable.restoreSms(smsId, toBeRestoredValues);
    }

    public long getSmsParsedCount() {
        // getSMSParsedCount further down makes the same call, as getSMSCount does for getSmsCount.
        return mSmsTable.getParsedCount();
    }

    public long getSmsCount() {
        return mSmsTable.getCount();
    }


    public ArrayList<WalnutMBackupObject> getSmsBackupData(int limit) {
        return mSmsTable.getBackupData(limit);
    }

    public long restoreSmsData(String smsJson) {
        return mSmsTable.restoreData(smsJson);
    }

    public void updateSmsMarkAsReported(ShortSms shortSms) {
        mSmsTable.updateSmsMarkAsReported(shortSms);
    }

    public void markSmsBackedUpData(ArrayList<WalnutMBackupObject> walnutMBackupObjects, Context context) {
        mSmsTable.markBackedUpData(walnutMBackupObjects, context);
    }

    public long getEventBackupCount(boolean isBackup) {
        return mEventTable.getBackupCount(isBackup);
    }

    public int deleteEventByEventId(long id) {
        return mEventTable.deleteEventByEventId(id);
    }

    public ArrayList<WalnutMBackupObject> getEventBackupData(int limit) {
        return mEventTable.getBackupData(limit);
    }

    public void markEventBackedUpData(ArrayList<WalnutMBackupObject> walnutMBackupObjects) {
        mEventTable.markBackedUpData(walnutMBackupObjects);
    }

    public long restoreEventData(String eventJson) {
        return mEventTable.restoreData(eventJson);
    }

    public void refreshTagTable(Context context) {
        // Uses the Context passed in, not the stored one, unlike refreshTables and cleanTables.
        mTagTable.refreshTable(getWritableDatabase(), context);
    }

    public String getTagBackupData() {
        return mTagTable.getBackupData();
    }

    public void restoreTagData(String tagJson) {
        mTagTable.restoreData(tagJson);
    }

    public Account getAccountMatchingUPIAccount(String accountName, String bankName) {
        return mAccountTable.getAccountMatchingUPIAccount(accountName, bankName);
    }

    ////////////////////////////////////////////////////////////
    public ArrayList<Account> getAccountsByName(String accountName) {
        return mAccountTable.getAccountsByName(accountName);
    }

    public Account createAccountFromUPIAccountIfNotExists(String displayName, String bankName, int accountType) {
        return mAccountTable.createAccountFromUPIAccountIfNotExists(displayName, bankName, accountType);
    }

    /**
     * Searches the given accounts with the chaining criteria for the latest transaction matching
     * txn. Events and statements have similar lookups below.
     */
    public Transaction getLastMatchingTransaction(ArrayList<Account> accounts, ArrayList<ChainingRule.MatchingCriteria> allCriteria, Transaction txn) {
        return mTransactionTable.getLastMatchingTransaction(accounts, allCriteria, txn);
    }

    public Cursor getTransactionCursor() {
        return mTransactionTable.getTransactionCursor();
    }

    public long writeTransactionToDb(Transaction scratchTxn) {
        return mTransactionTable.writeTransactionToDb(scratchTxn);
    }

    public Transaction createTransactionForStatement(Statement statement, Account associatedAccount, Context aContext) {
        return mTransactionTable.createTransactionForStatement(statement, associatedAccount, aContext);
    }

    public Statement getLastMatchingStatement(ArrayList<ChainingRule.MatchingCriteria> allCriteria, Statement stmt) {
        return mStatementTable.getLastMatchingStatement(allCriteria, stmt);
    }

    public boolean isStmtDuplicate(Statement stmt, Account associatedAccount) {
        // The statement duplicate check also takes the associated account; the event check below
        // takes only the event.
        return mStatementTable.isDuplicate(stmt, associatedAccount);
    }

    public long writeStatementToDb(Statement scratchStatement) {
        return mStatementTable.writeStatementToDb(scratchStatement);
    }

    public Event getLastMatchingEvent(ArrayList<ChainingRule.MatchingCriteria> allCriteria, Event evt) {
        return mEventTable.getLastMatchingEvent(allCriteria, evt);
    }

    public boolean isEventDuplicate(Event scratchEvent) {
        return mEventTable.isDuplicate(scratchEvent);
    }

    public long writeEventToDb(Event scratchEvent) {
        return mEventTable.writeEventToDb(scratchEvent);
    }

    public Transaction createTransactionForEvent(Event evt, Context aContext) {
        return mTransactionTable.createTransactionForEvent(evt, aContext);
    }

    public boolean isSmsDuplicate(String sender, String body, Date date, long window) {
        // The window is passed unchanged to SmsTable's duplicate check with the sender, body and
        // date.
        return mSmsTable.isDuplicate(sender, body, date, window);
    }

    public boolean isDuplicatePersonalReceived(String sender, String body) {
        return mSmsTable.isDuplicatePersonalReceived(sender, body);
    }

    public boolean isDuplicateSent(String sender, String body) {
        return mSmsTable.isDuplicateSent(sender, body);
    }

    public boolean isDuplicateForMissingSms(String sender, long dateBefore, long dateAfter) {
        return mSmsTable.isDuplicateForMissingSms(sender, dateBefore, dateAfter);
    }


    public ArrayList<ShortSms> getAllSms(boolean unparsedOnly) {
        return mSmsTable.getAllSms(unparsedOnly);
    }

    public long getSMSCount() {
        return mSmsTable.getCount();
    }

    public long getSMSParsedCount() {
        return mSmsTable.getParsedCount();
    }

    public long getTxnCount() {
        return mTransactionTable.getCount();
    }

    public long getStmtCount() {
        return mStatementTable.getCount();
    }


    public long getAccountCount() {
        return mAccountTable.getCount();
    }

    public long getEventCount() {
        return mEventTable.getCount();
    }

    public void updateSmsUriThreadIdAndFlags(ShortSms sms) {
        mSmsTable.updateSmsUriThreadIdAndFlags(sms);
    }

    public void updateSmsBody(ShortSms sms) {
        mSmsTable.updateSmsBody(sms);
    }

    public String getHierarchicalChildAccountIdQuery(int[] startAccountIds, boolean bDeleted) {
        return mAccountTable.getHierarchicalChildAccountIdQuery(startAccountIds, bDeleted);
    }

    public String getHierarchicalParentAccountIdQuery(long accountId) {
        return mAccountTable.getHierarchicalParentAccountIdQuery(accountId);
    }

    public LoanApplication createOrUpdateLoanApplication(LoanApplication la) {
        return mLoanApplicationTable.createOrUpdateLoanApplication(la);
    }

    public LoanDrawDown createOrUpdateLoanDrawDown(LoanDrawDown ld) {
        return mLoanDrawDownTable.createOrUpdateLoanDrawDown(ld);
    }

    public LoanEMI createOrUpdateLoanEMI(LoanEMI le) {
        return mLoanEMITable.createOrUpdateLoanEMI(le);

    }

    public ArrayList<LoanApplication> getModifiedLoanApplications() {
        return mLoanApplicationTable.getModifiedLoanApplications();
    }

    public int markModifiedLoanApplication(WalnutMLineOfCredit walnutMLineOfCredit) {
        return mLoanApplicationTable.markModifiedLoanApplication(walnutMLineOfCredit);
    }

    public void markModifiedLoanApplication(LoanApplication loanApplication) {

        mLoanApplicationTable.markModifiedLoanApplication(loanApplication);
    }

    public LoanApplication getMostRecentLoanApplication() {
        return mLoanApplicationTable.getMostRecentLoanApplication();
    }

    public LoanApplication getLoanApplicationByUUID(String loanUUID) {
        return mLoanApplicationTable.getLoanApplicationByUUID(loanUUID);
    }

    public void updateDocument(String id, int docType, String docPath) {
        mLoanApplicationTable.updateDocument(id, docType, docPath);
    }

    public void updateBankDetails(LoanApplication loanApp) {
        mLoanApplicationTable.updateBankDetails(loanApp);
    }

    public void updateAppointmentSchedule(LoanApplication loanApp) {
        mLoanApplicationTable.updateAppointmentSchedule(loanApp);
    }

    public void updatePhoneNo(LoanApplication loanApp) {
        mLoanApplicationTable.updatePhoneNo(loanApp);
    }

    public void updateLOCFlag(LoanApplication loanApp, boolean isLOC){
        mLoanApplicationTable.updateLOCFlag(loanApp,isLOC);
    }

    public void updateLOCOptedOut(LoanApplication loanApp) {
        mLoanApplicationTable.updateLOCOptedOut(loanApp);
    }

    public void updateAadharAndUserPhoto(LoanApplication loanApp){
        mLoanApplicationTable.updateAadharAndUserPhoto(loanApp);
    }

    public void updateCurrentAddress(LoanApplication loanApp){
        mLoanApplicationTable.updateCurrentAddress(loanApp);
    }

    public void updatePermenantAddress(LoanApplication loanApp){
        mLoanApplicationTable.updatePermenantAddress(loanApp);
    }

    public void updateName(LoanApplication loanApp){
        mLoanApplicationTable.updateName(loanApp);
    }

    public void updateGender(LoanApplication loanApp){
        mLoanApplicationTable.updateGender(loanApp);
    }
    public void updateAadhaarNumber(LoanApplication loanApp){
        mLoanApplicationTable.updateAadhaarNumber(loanApp);
    }
    public void updateLoanStatus(LoanApplication loanApp){
        mLoanApplicationTable.updateLoanStatus(loanApp);
    }
    public void updatePanCardNoStatus(LoanApplication loanApp){
        mLoanApplicationTable.updatePanCardNoStatus(loanApp);
    }
    public void updatePanCardName(LoanApplication loanApp){
        mLoanApplicationTable.updatePanCardName(loanApp);
    }
    public void updateOfferStatus(LoanApplication loanApp){
        mLoanApplicationTable.updateOfferStatus(loanApp);
    }
    public void updatePhoneVerifiedStatus(LoanApplication loanApp){
        mLoanApplicationTable.updatePhoneVerifiedStatus(loanApp);
    }
    public void updateDateOfBirth(LoanApplication loanApp){
        mLoanApplicationTable.updateDateOfBirth(loanApp);
    }
    public void deleteLoanApplication(String loanUuid){
        mLoanApplicationTable.deleteLoanApplication(loanUuid);
    }

    public LoanEMI getLoanEmiByUUID(String loanEmiUuid){
        return mLoanEMITable.getLoanEmiByUUID(loanEmiUuid);
    }

    public LoanDrawDown getDrawDownByUUID(String drawDownUuid){
        return mLoanDrawDownTable.getDrawDownByUUID(drawDownUuid);
    }

    public ArrayList<LoanDrawDown> getOnGoingDrawDown(Date currentTimeMillis){
        return mLoanDrawDownTable.getOnGoingDrawDown(currentTimeMillis);
    }

    public ArrayList<LoanDrawDown> getSuccessfulDrawDown(Date startDate, Date endDate, boolean onlyMostRecentLoanApp){
        return mLoanDrawDownTable.getSuccessfulDrawDown(startDate, endDate, onlyMostRecentLoanApp);
    }

    public ArrayList<LoanDrawDown> getAllDrawDowns(){
        return mLoanDrawDownTable.getAllDrawDowns();
    }

    public ArrayList<String> getOnGoingDrawDownUUIDs() {
        return mLoanDrawDownTable.getOnGoingDrawDownUUIDs();
    }

    public ArrayList<LoanEMI> getOnGoingLoanEmiByDrawDownUUID(String drawDownUuid, Date startDate, Date endDate, boolean isUnpaidIncluded){
        return mLoanEMITable.getOnGoingLoanEmiByDrawDownUUID(drawDownUuid, startDate, endDate, isUnpaidIncluded);
    }

    public ArrayList<LoanEMI> getLoanEmiByDrawDownUUID(String drawDownUuid){
        return mLoanEMITable.getLoanEmiByDrawDownUUID(drawDownUuid);
    }

    public void deleteLoanDrawDown(String loanDrawStatementUuid){
        mLoanDrawDownTable.deleteLoanDrawDown(loanDrawStatementUuid);
    }
    public void updateDrawDownName(LoanDrawDown down){
        mLoanDrawDownTable.updateDrawDownName(down);
    }

    public void updateDrawDownStatus(LoanDrawDown down){
        mLoanDrawDownTable.updateDrawDownStatus(down);
    }

    public LoanEMI getFirstLoanEmiByDrawDownUUID(String drawDownUUID){
        return mLoanEMITable.getFirstLoanEmiByDrawDownUUID(drawDownUUID);
    }

    public ArrayList<LoanDrawDown> getAllSuccessfulDrawDown(){
        return mLoanDrawDownTable.getAllSuccessfulDrawDown();
    }

    ////////////////////////////////////////////////////////////

    /**
     *
     * ////////////////////// Priority Inbox Table Functions //////////////////////////////
     *
     */

    public ArrayList<PriorityList> getPriorityAndPersonalSenders(Context context, int priorityStgId, long thirtyDays, boolean unreadValue, boolean spamValue) {
        // Passes false as the last flag; getPrioritySenders below passes true, which is the only
        // difference.
        return mSmsTable.getPriorityAndPersonalSenders(context, priorityStgId, thirtyDays, unreadValue, spamValue, false);
    }

    public ArrayList<PriorityList> getPrioritySenders(Context context, int priorityStgId, long thirtyDays, boolean unreadValue, boolean spamValue) {
        return mSmsTable.getPriorityAndPersonalSenders(context, priorityStgId, thirtyDays, unreadValue, spamValue, true);
    }

    public ArrayList<ShortSms> getPriorityAndPersonalUnreadSms(Context context) {
        return mSmsTable.getPriorityAndPersonalUnreadSms(context);
    }

    public ArrayList<PriorityList> getPriorityLowPriorityAndPersonalSenders(Context context, int priorityStgId){
        // Same pairing: false here, true in getPriorityLowPrioritySenders.
        return mSmsTable.getPriorityLowPriorityAndPersonalSenders(context, priorityStgId, false);
    }

    public ArrayList<PriorityList> getPriorityLowPrioritySenders(Context context, int priorityStgId){
        return mSmsTable.getPriorityLowPriorityAndPersonalSenders(context, priorityStgId, true);
    }

    public ArrayList<PriorityList> getSpam(Context context, Date startDate, Date endDate, String regex){
        // Passes showRead false; the next overload lets the caller choose.
        return mSmsTable.getSpam(context, startDate, endDate, regex, false);
    }

    public ArrayList<PriorityList> getSpam(Context context, Date startDate, Date endDate, String regex, boolean showRead){
        return mSmsTable.getSpam(context, startDate, endDate, regex, showRead);
    }

    public int getSpamCount(Context context,Date startDate, Date endDate){
        // Passes isUnread false; the next overload lets the caller choose.
        return mSmsTable.getSpamCount(context, startDate, endDate, false);
    }

    public int getSpamCount(Context context,Date startDate, Date endDate, boolean isUnread){
        return mSmsTable.getSpamCount(context, startDate, endDate, isUnread);
    }

    public ArrayList<ShortSms> getSpamUnreadSms(Context context){
        return mSmsTable.getSpamUnreadSms(context);
    }

    public int getUnreadCnt(Float fromProbability, Float toProbability, boolean unread, Date startDate, Date endDate) {
        return mSmsTable.getUnreadCnt(fromProbability, toProbability, unread, startDate, endDate);
    }

    public void markSmsAsRead(ShortSms shortSms) {
        // Forwards to updateSmsMarkAsRead.
        mSmsTable.updateSmsMarkAsRead(shortSms);
    }

    public void updateSmsFlagAndProbability(ShortSms shortSms) {
        mSmsTable.updateSmsFlagAndProbability(shortSms);
    }

    public ArrayList<ShortSms> getSmsWithoutProbabilitySet() {
        return mSmsTable.getSmsWithoutProbabilitySet();
    }

    public void updateSmsUriDateAndFlags(ShortSms shortSms) {
        mSmsTable.updateSmsUriDateAndFlags(shortSms);
    }

    public void updateSmsProbabilityUriDateAndFlags(ShortSms shortSms) {
        mSmsTable.updateSmsProbabilityUriDateAndFlags(shortSms);
    }

    public void updatePrioritySmsProbabilityOfAccount(Context context, int accountID, double inc_probability, boolean isSpam) {
        // Adjusts SMS probabilities for one account by inc_probability, with the spam flag passed
        // through.
        mSmsTable.updatePrioritySmsProbabilityOfAccount(context, accountID, inc_probability, isSpam);
    }

    public int getSentMsgCountOfAccount(int accountID) {
        return mSmsTable.getSentMsgCountOfAccount(accountID);
    }

    public void markSMSUnreadPersonalReceived(String sender, String body) {
        mSmsTable.markSMSUnreadPersonalReceived(sender, body);
    }

    public ShortSms isDuplicateOTPReceived(String body, long timestamp){
        return mSmsTable.isDuplicateOTPReceived(body, timestamp);
    }

    public ShortSms isDuplicateReceived(String body, long timestamp){
        return mSmsTable.isDuplicateReceived(body, timestamp);
    }

    public void updateCustomerCity(LoanApplication loanApp){
        // Forwards to updateLOCCustomerCity on the loan application table.
        mLoanApplicationTable.updateLOCCustomerCity(loanApp);
    }
    ////////////////////////////////////////////////////////////////
    //***************** UPIAccountTable ***********************
    ////////////////////////////////////////////////////////////////

    public UPIAccount createOrUpdateUPIAccount(UPIAccount upiAccount){return mUPIAccountTable.createOrUpdateAccount(upiAccount);}

    public UPIAccount getExistingAccount(UPIAccount upiAccount){return mUPIAccountTable.getExistingAccount(upiAccount);}

    public UPIAccount updateUPIAccount(UPIAccount upiAccount){return mUPIAccountTable.updateUPIAccount(upiAccount);}

    public ArrayList<UPIAccount> getAllUPIAccounts(){return mUPIAccountTable.getAllAccounts();}

    public ArrayList<UPIAccount> getAllNotOnboardedUPIAccounts(){return mUPIAccountTable.getAllNotOnboardedUPIAccounts();}

    public void updateMPINTime(UPIAccount upiAccount) {
         mUPIAccountTable.updateMPINTime(upiAccount);
    }

    public void updateMPINFormatAndCreds(UPIAccount upiAccount) {
        mUPIAccountTable.updateMPINFormatAndCreds(upiAccount);
    }

    public void updateUPIAccountDeleteFlag(String uuid) {
         mUPIAccountTable.updateUPIAccountDeleteFlag(uuid);
    }

    public void disableUPIVpa(String vpa) {
        // Although placed among the UPI account methods, this updates the VPA table, keyed by the
        // VPA string.
        mUPIVpaTable.disableUPIVpa(vpa);
    }

    public UPIAccount getDefaultUPIAccount(){return mUPIAccountTable.getDefaultUPIAccount();}

    public UPIAccount getUPIAccountByUUID(String accountUUID){
        return mUPIAccountTable.getUPIAccountByUUID(accountUUID);
    }

    public UPIAccount getUPIAccountByWalnutAccountUUID(String walnutAccountUUID){
        return mUPIAccountTable.getUPIAccountByWalnutAccountUUID(walnutAccountUUID);
    }

    public void updateWalnutAccountUUID(UPIAccount upiAccount){
        mUPIAccountTable.updateWalnutAccountUUID(upiAccount);
    }

    public ArrayList<UPIAccount> getModifiedUPIAccount(){
        return mUPIAccountTable.getModifiedUPIAccount();
    }

    public ArrayList<Vpa> getModifiedUPIVpas(){
        return mUPIVpaTable.getModifiedUPIVpas();
    }

    public int markModifiedUPIAccounts(UPIAccount upiAccount){
        return mUPIAccountTable.markModifiedUPIAccounts(upiAccount);
    }

    public int markModifiedUPIVpas(Vpa upiVpa){
        return mUPIVpaTable.markModifiedUPIVpas(upiVpa);
    }

    ////////////////////////////////////////////////////////////////
    //***************** UPIAccountProviderTable ***********************
    ////////////////////////////////////////////////////////////////

    public UPIAccountProvider createOrUpdateUPIAccountProvider(UPIAccountProvider upiAccountProvider){return mUPIAccountProviderTable.createOrUpdateAccountProvider(upiAccountProvider);}

    public ArrayList<UPIAccountProvider> getAllUPIAccountProviders(){return mUPIAccountProviderTable.getAllAccountProviders();}

    public ArrayList<UPIAccountProvider> searchUPIAccountProviders(String key) {
        return mUPIAccountProviderTable.searchUPIAccountProviders(key);
    }

    public UPIAccountProvider getWalnutAccountByProvider(String accountProvider){
        return mUPIAccountProviderTable.getWalnutAccountByProvider(accountProvider);
    }

    public UPIAccountProvider getAccountProviderByProvider(String accountProvider) {
        return mUPIAccountProviderTable.getAccountProviderByProvider(accountProvider);
    }

    public UPIInstrument addOrUpdateInstrument(UPIInstrument upiInstrument){return mUPIInstrumentTable.addOrUpdateInstrument(upiInstrument);}

    public ArrayList<UPIInstrument> getAllModifiedInstruments(){
        return mUPIInstrumentTable.getAllModifiedInstruments();
    }

    public int markModifiedUPIInstrument(UPIInstrument instrument){
        return mUPIInstrumentTable.markModifiedUPIInstrument(instrument);
    }

    public void updateUPIInstrument(UPIInstrument instrument) {mUPIInstrumentTable.updateUPIInstrument(instrument);}

    public void deleteUPIInstrument(String instrumentUUID) {mUPIInstrumentTable.deleteUPIInstrument(instrumentUUID);}

    public void removeUPIInstrumentFromRecent(String instrumentUUID) {
        mUPIInstrumentTable.removeUPIInstrumentFromRecent(instrumentUUID);
    }

    public UPIInstrument getUPIInstrumentByUUID(String instrumentUUID){
        return mUPIInstrumentTable.getUPIInstrumentByUUID(instrumentUUID);
    }

    public UPIInstrument getUPIInstrumentByPayeeVPA(String vpa) {
        return mUPIInstrumentTable.getUPIInstrumentByPayeeVPA(vpa);
    }

    public UPIInstrument getUPIInstrumentByPhoneNumber(String phoneNumber) {
        return mUPIInstrumentTable.getUPIInstrumentByPhoneNumber(phoneNumber);
    }

    public UPIInstrument getUPIVPAInstrumentByPhoneNumber(String phoneNumber){
        return mUPIInstrumentTable.getUPIVPAInstrumentByPhoneNumber(phoneNumber);
    }

    public ArrayList<UPIInstrument> getAllBlockedUPIInstrument() {
        return mUPIInstrumentTable.getAllBlockedUPIInstrument();
    }

    public void updateUPIInstrumentUsed(UPIInstrument instrument) {
        mUPIInstrumentTable.updateUPIInstrumentUsed(instrument);
    }

    public void updateUPIInstrumentFlags(UPIInstrument instrument) {
        mUPIInstrumentTable.updateUPIInstrumentFlags(instrument);
    }

    public ArrayList<UPIInstrument> getMostRecentlyUsedInstrumentsForSendMoney(String accountUUID) {
        return mUPIInstrumentTable.getMostRecentlyUsedInstrumentsForSendMoney(accountUUID);
    }

    public ArrayList<UPIInstrument> getMostRecentlyUsedInstrumentsForRequestMoney(String accountUUID) {
        return mUPIInstrumentTable.getMostRecentlyUsedInstrumentsForRequestMoney(accountUUID);
    }

    public ArrayList<ContactInfo> getMatchingVPAs(String query) {
        // Passes the stored Context, as getMatchingBanks does.
        return mUPIInstrumentTable.getMatchingVPAs(mContext, query);
    }

    public ArrayList<ContactInfo> getMatchingBanks(String query) {
        return mUPIInstrumentTable.getMatchingBanks(mContext, query);
    }

    public ArrayList<UPIInstrument> getAllVPAInstruments() {
        return mUPIInstrumentTable.getAllVPAs();
    }

    public ArrayList<UPIInstrument> getAllBankAccounts() {
        return mUPIInstrumentTable.getAllBankAccounts();
    }

    public String getSmsSenderFromAccount(String currentAccountUUID) {
        return mAccountTable.getSmsSenderFromAccount(currentAccountUUID);
    }

    public void deleteAllNotOnboardedUPIAccounts() {
        mUPIAccountTable.deleteAllNotOnboardedUPIAccounts();
    }

    public void updateUPINetRefIDAndResponse(PaymentTransaction paymentTransaction) {
        // Stored through the payment transaction table, not any UPI table.
        mPaymentTransactionTable.updateUPINetRefIDAndResponse(paymentTransaction);
    }

    public void setDefaultAccount(String accounUUID) {
        mUPIAccountTable.setDefaultAccount(accounUUID);
    }

    public void updatePrimaryVpa(Vpa vpa) {
        mUPIVpaTable.updatePrimaryVpa(vpa);
    }

    public Vpa getDefaultVpa(){
        return mUPIVpaTable.getDefaultVpa();
    }

    public ArrayList<Vpa> getAllUPIVPAs(){
        return mUPIVpaTable.getAllUPIVPAs();
    }

    public ArrayList<Vpa> getActiveVPAs(){
        return mUPIVpaTable.getActiveVPAs();
    }

    ////////////////////////////////////////////////////////////////
    //***************** ErrorCodeMapTable ***********************
    ////////////////////////////////////////////////////////////////

    public ErrorMapEntry.ErrorCodeEntry addOrUpdateError(ErrorMapEntry.ErrorCodeEntry errorCodeEntry){return mUPIErrorMapTable.addOrUpdateError(errorCodeEntry);}

    public int deleteErrorCodeEntry(ErrorMapEntry.ErrorCodeEntry entry){return mUPIErrorMapTable.deleteErrorCodeEntry(entry);}

    public ErrorMapEntry.ErrorCodeEntry getErrorCodeEntry(String rawErrorCode, String errorCategory, boolean isApi) {
        return mUPIErrorMapTable.getErrorCodeEntry(rawErrorCode, errorCategory, isApi);
    }

    ////////////////////////////////////////////////////////////////
    //***************** ApiErrorTable ***********************
    ////////////////////////////////////////////////////////////////

    public ApiError addApiError(ApiError apiError){return mUPIErrorTable.addApiError(apiError);}

    public ArrayList<ApiError> getModifiedApiErrors(){
        return mUPIErrorTable.getModifiedApiErrors();
    }

    public int markModifiedApiError(ApiError apiError){
        return mUPIErrorTable.markModifiedApiError(apiError);
    }

    ////////////////////////////////////////////////////////////////
    //***************** VpaTable ***********************
    ////////////////////////////////////////////////////////////////

    public Vpa createOrUpdateVpa(Vpa vpa){return mUPIVpaTable.createOrUpdateVpa(vpa);}

    public Vpa getUPIVpa(String vpaString){
        return mUPIVpaTable.getUPIVpa(vpaString);
    }

    public int getVPACount(){
        return mUPIVpaTable.getVPACount();
    }

    public ArrayList<ShortSms> getPriorityLowPriorityAndPersonalUnreadSms(Context context) {
        return mSmsTable.getPriorityLowPriorityAndPersonalUnreadSms(context);
    }

    //-----------------------------------------------------------------------------------------------
    public PrioritySmsRegex createOrUpdatePrioritySmsRegex(PrioritySmsRegex ps) {
        return mPrioritySmsRegexTable.createOrUpdatePrioritySmsRegex(ps);
    }

    public ArrayList<PrioritySmsRegex> getAllPrioritySmsRegexesByType(int type) {
        return mPrioritySmsRegexTable.getAllPrioritySmsRegexesByType(type);
    }

    //------------------------------------------------------------------------------------------------
    public ArrayList<Word> getAllWords() {
        return mWordProbabilityTable.getAllWords();
    }

    public void createOrUpdateWordList(List<Word> allWords) {
        mWordProbabilityTable.createOrUpdateWordList(allWords);
    }


    public void createOrUpdateWordList2(List<WalnutMPWordProbability> words) {
         mWordProbabilityTable.createOrUpdateWordList2(words);
    }

    //------------------------------------------------------------------------------------------------
    public void clearProbability() {
        mSmsTable.clearProbability();
    }

    //------------------------------------------------------------------------------------------------
    public UserSmsRegex createOrUpdateUserSmsRegex(UserSmsRegex m) {
        return mUserSmsRegexTable.createOrUpdateUserSmsRegex(m);
    }

    public UserSmsRegex getUserSmsRegexBySenderAndRegex(String sender, String regex) {
        return mUserSmsRegexTable.getUserSmsRegexBySenderAndRegex(sender, regex);
    }


    //-------------------------------------------------------------------------------------------------
    public SenderMap addOrUpdateSender(SenderMap senderMap) {
        return mSenderMapTable.addOrUpdateSender(senderMap);
    }

    public SenderMap getSenderMapForSenderId(String senderID) {
        return mSenderMapTable.getSenderMapForSenderId(senderID);
    }

    ///////-------------------- UNSORTED-------------------------------///////////////

    public Statement getMostRecentStatementByAccID(int walnutAccId) {
        return mStatementTable.getMostRecentStatementByAccID(walnutAccId);
    }

    public int getProbabilityNotSetCount() {
        return mSmsTable.getProbabilityNotSetCount();
    }

    public int getProbabilityNullSetCount() {
        return mSmsTable.getProbabilityNullSetCount();
    }

    public long getMostRecentTransaction(int walnutAccId) {
        return mTransactionTable.getMostRecentTransaction(walnutAccId);
    }

    public String getSenderForThreadId(int threadId) {
        return mSmsTable.getSenderForThreadId(threadId);
    }

    public int getThreadIdForSender(String smsSender) {
        return mSmsTable.getThreadIdForSender(smsSender);
    }

    public ArrayList<ShortSms> getAllOTPSmsOlderThan(long timestamp) {
        return mSmsTable.getAllOTPSmsOlderThan(timestamp);
    }

    public int getOTPCount() {
        return mSmsTable.getOTPCount();
    }

    public ArrayList<ShortSms> getAllSendingSms() {
        return mSmsTable.getAllSendingSms();
    }

    public AccountTable getAccountTable() {
        // These getters hand out the table objects for callers that need operations this facade
        // does not forward.
        return mAccountTable;
    }

    public TransactionTable getTransactionTable() {
        return mTransactionTable;
    }

    public StatementTable getStatementTable() {
        return mStatementTable;
    }

    public SmsTable getSmsTable() {
        return mSmsTable;
    }

    public EventTable getEventTable() {
        return mEventTable;
    }

    /**
     * Every message of the account and of the accounts merged into it, newest first.
     */
    public ArrayList<ShortSms> getAllMessagesOfAccount(Account account) {
        // Passes null probability bounds, withOutgoing false, toShowSpam true and toShowDeleted
        // false.
        return mSmsTable.getAllMessagesOfAccountWithProbability(account, null, null, false, true, false);
    }

    public ArrayList<String> getUniqueTags() {
        return mTransactionTable.getUniqueTags();
    }

    public double[] calculateAvgTotalSpends(Calendar month, int numberOfMonths) {
        // Takes a starting month and a number of months; the averaging is done in
        // TransactionTable.
        return mTransactionTable.calculateAvgTotalSpends(month, numberOfMonths);
    }

    public double[] calculateDailyTotalSpends(Calendar start, Calendar end, int divisor) {
        // Forwards the divisor unchanged with the start and end days.
        return mTransactionTable.calculateDailyTotalSpends(start, end, divisor);
    }

    public double[] calculateMonthSpends(Calendar startMonth, Calendar end) {
        // Returns TransactionTable's per-month array for the span from startMonth to end.
        return mTransactionTable.calculateMonthSpends(startMonth, end);
    }
}
