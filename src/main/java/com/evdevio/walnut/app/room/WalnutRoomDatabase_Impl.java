/*
 * Room database implementation that creates, drops, checks and empties thirteen SQLite tables and
 * hands out three lazily built DAO objects. Opening goes through createOpenHelper. The
 * RoomOpenHelper built there calls the delegate's createAllTables and onCreate for a new file, and
 * its pre-migrate, validation and post-migrate hooks around upgrades. Last it calls onOpen, which
 * stores the connection in mDatabase and starts the invalidation tracker over the tables named in
 * createInvalidationTracker. The schema check rebuilds the expected shape of each table in memory
 * and compares it with what SQLite reports for the live file. clearAllTables and the three DAO
 * getters all work through this same instance and the open helper it builds.
 */
package com.evdevio.walnut.app.room;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evdevio.walnut.app.room.dao.MerchantCacheDao;
import com.evdevio.walnut.app.room.dao.PayLaterDaoImpl;
import com.evdevio.walnut.app.room.dao.PersonalLoanDao;
import com.evdevio.walnut.app.room.dao.PersonalLoanDaoImpl;
import com.evdevio.walnut.app.room.dao.W369Dao;
import com.evdevio.walnut.app.room.dao.W369DaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database for thirteen tables in three groups, prefixed w369_, pl_ and pay_later_. Each
 * table name appears in four places that must agree: the list in createInvalidationTracker(), a CREATE statement, a DROP
 * statement and a schema check in onValidateSchema. Adding, renaming or removing a table means changing all four.
 */
public final class WalnutRoomDatabase_Impl extends WalnutRoomDatabase {
    /**
     * Cached DAO handed out by getFlowDao; it stays null until the first call. volatile lets the
     * unlocked null check in the getter see a fully built instance that another thread published.
     */
    public volatile W369DaoImpl w369Dao;

    /**
     * Cached DAO handed out by getCoreDao, null until first requested; volatile for the same
     * unlocked read as the other DAO fields.
     */
    public volatile PersonalLoanDaoImpl personalLoanDao;

    /**
     * Cached DAO handed out by getSummaryDao, null until first requested; volatile so the getter's
     * first null check can run without holding the lock.
     */
    public volatile PayLaterDaoImpl payLaterDao;

    /**
     * Registers the thirteen table names with the tracker so that observers of these tables hear
     * about writes to them; a table left out of this list cannot be watched through the tracker.
     * Both maps are empty because the schema has no FTS shadow tables and no views.
     */
    @Override
    public final InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, shadowTablesMap, _viewTables, "w369_merchants",
                "w369_recent_search_terms", "w369_categories", "w369_promotions",
                "w369_category_and_merchant_relation", "w369_checkout_flows", "w369_top_merchant_icons",
                "pl_app_details", "pl_all_tranche_summary", "pl_tranche_details", "pay_later_apps",
                "pay_later_tranche_details", "pay_later_tranche_summary");
    }

    /**
     * Builds the open helper. The anonymous RoomOpenHelper.Delegate carries all schema SQL and the per-table
     * check. The first hash string after it must equal the value written at line 64.
     */
    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // Delegate(12) fixes the schema version that Room compares with the version stored in the
        // file to choose between creating, migrating or simply opening. The two strings passed
        // after the delegate are the identity hash and the legacy hash, which Room checks against
        // the row in room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(12) {
            // Every table and index is created with IF NOT EXISTS. Running this against a file
            // that already holds some of them adds only the missing ones and raises no error.
            // Column types and NOT NULL flags must match the entries built in onValidateSchema, column by column.
            @Override
            public final void createAllTables(final SupportSQLiteDatabase _db) {
                // Thirteen columns, of which only categoryName and offer allow NULL. merchantId is
                // the sole key, so a second row with the same merchantId violates the primary key
                // unless the insert uses a conflict strategy.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `w369_merchants` (`merchantId` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryName` TEXT, `logoLight` TEXT NOT NULL, `logoDark` TEXT NOT NULL, `isNoCost` INTEGER NOT NULL, `artworkLight` TEXT NOT NULL, `artworkDark` TEXT NOT NULL, `paymentGateway` TEXT NOT NULL, `redirectUrl` TEXT NOT NULL, `tagline` TEXT NOT NULL, `merchantRank` TEXT NOT NULL, `offer` TEXT, PRIMARY KEY(`merchantId`))");
                // A one-column table whose value is its own key, so each distinct search term can
                // be stored only once.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `w369_recent_search_terms` (`searchTerm` TEXT NOT NULL, PRIMARY KEY(`searchTerm`))");
                // Eleven columns, all NOT NULL. Backtick quoting lets a name like offset, which
                // SQLite also treats as a keyword, serve as a plain column name.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `w369_categories` (`categoryName` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `actualCategory` INTEGER NOT NULL, `iconLight` TEXT NOT NULL, `iconDark` TEXT NOT NULL, `offset` INTEGER NOT NULL, `rankOrder` INTEGER NOT NULL, `size` INTEGER NOT NULL, `cardColorLight` TEXT NOT NULL, `cardColorDark` TEXT NOT NULL, PRIMARY KEY(`categoryName`))");
                // The last four columns, promotionCode through homeScreenImageUrl, are the only
                // nullable ones. The column is spelled merchantID here, with a capital D, and the
                // validation map uses that exact spelling.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `w369_promotions` (`promotionUUID` TEXT NOT NULL, `imageLight` TEXT NOT NULL, `imageDark` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `orderId` INTEGER NOT NULL, `tag` TEXT NOT NULL, `validFrom` INTEGER NOT NULL, `validUpto` INTEGER NOT NULL, `isListType` INTEGER NOT NULL, `promotionCode` TEXT, `promotionToastMessage` TEXT, `merchantID` TEXT, `homeScreenImageUrl` TEXT, PRIMARY KEY(`promotionUUID`))");
                // The pair (categoryName, merchantId) may appear only once, but either value may
                // repeat on its own, so one category can hold many merchants and one merchant can
                // sit in many categories.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `w369_category_and_merchant_relation` (`categoryName` TEXT NOT NULL, `merchantId` TEXT NOT NULL, PRIMARY KEY(`categoryName`, `merchantId`))");
                // Each side of the relation gets its own single-column index, since the composite
                // key can only serve lookups that start with categoryName. These index names must
                // match the TableInfo.Index entries at lines 210 and 211 exactly.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_w369_category_and_merchant_relation_categoryName` ON `w369_category_and_merchant_relation` (`categoryName`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_w369_category_and_merchant_relation_merchantId` ON `w369_category_and_merchant_relation` (`merchantId`)");
                // One row per paymentGateway, the same column name that w369_merchants carries. No
                // foreign key links the two, so SQLite does not check that a gateway named in a
                // merchant row exists here.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `w369_checkout_flows` (`paymentGateway` TEXT NOT NULL, `checkoutFlowSteps` TEXT NOT NULL, PRIMARY KEY(`paymentGateway`))");
                // Repeats merchantId and both logo columns of w369_merchants in a separate table
                // keyed the same way; nothing ties rows in the two tables together.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `w369_top_merchant_icons` (`merchantId` TEXT NOT NULL, `logoLight` TEXT NOT NULL, `logoDark` TEXT NOT NULL, PRIMARY KEY(`merchantId`))");
                // Only appId, appStatus and topUpAvailable are NOT NULL. The REAL amount columns
                // accept NULL, so a missing amount is stored as NULL rather than 0.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pl_app_details` (`appId` TEXT NOT NULL, `appStatus` TEXT NOT NULL, `interestRate` REAL, `lan` TEXT, `loanAmount` REAL, `loanEmi` REAL, `repaymentSetup` TEXT, `tenure` TEXT, `topUpAvailable` INTEGER NOT NULL, `topUpStatus` TEXT, `topUpAmount` REAL, PRIMARY KEY(`appId`))");
                // `order` has to stay backtick-quoted because ORDER is an SQL keyword; without the
                // quotes this statement would not parse.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pl_all_tranche_summary` (`trancheId` TEXT NOT NULL, `appId` TEXT NOT NULL, `trancheStatus` TEXT NOT NULL, `order` INTEGER NOT NULL, `loanAmount` REAL NOT NULL, `closureType` TEXT, PRIMARY KEY(`trancheId`))");
                // Twenty-four columns, the widest table here. The key is spelled trancheID, unlike
                // trancheId in both summary tables. disbursalDate and closureDate are nullable
                // INTEGER columns, while most amounts and counts are NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pl_tranche_details` (`trancheID` TEXT NOT NULL, `lan` TEXT NOT NULL, `disbursalDate` INTEGER, `totalPrinciple` REAL NOT NULL, `disbursedAmount` REAL NOT NULL, `disbursedAmountBreakupList` TEXT NOT NULL, `interestRate` REAL NOT NULL, `emiDetailsList` TEXT NOT NULL, `totalEmiCount` INTEGER NOT NULL, `emiLeftCount` INTEGER NOT NULL, `emiPaidCount` INTEGER NOT NULL, `loanEmi` REAL NOT NULL, `principalOutstanding` REAL NOT NULL, `principalPaid` REAL NOT NULL, `repaymentDuration` TEXT NOT NULL, `repaymentTabHeaderLabel` TEXT NOT NULL, `tenure` INTEGER NOT NULL, `nextEmiDetails` TEXT, `generatedDocuments` TEXT, `insuranceDetails` TEXT, `loanOpen` INTEGER NOT NULL, `closureDate` INTEGER, `closureType` TEXT, `closureReason` TEXT, PRIMARY KEY(`trancheID`))");
                // productType and status are INTEGER NOT NULL here, while both pay_later tranche
                // tables store status as TEXT NOT NULL, so the same column name has a different
                // type in each table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pay_later_apps` (`appId` TEXT NOT NULL, `availableAmount` REAL, `completedAppStatus` TEXT, `productType` INTEGER NOT NULL, `status` INTEGER NOT NULL, `totalSanctionAmount` REAL, `utilisedAmount` REAL, `bill` TEXT, PRIMARY KEY(`appId`))");
                // Eighteen columns; merchantLogo and cancelledTrancheMessage are the only nullable
                // ones. generatedDocuments is NOT NULL here but nullable in pl_tranche_details.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pay_later_tranche_details` (`trancheId` TEXT NOT NULL, `emiAmount` REAL NOT NULL, `loanSummary` TEXT NOT NULL, `merchantLogo` TEXT, `merchantName` TEXT NOT NULL, `offerTags` TEXT NOT NULL, `isOverdue` INTEGER NOT NULL, `cancelledTrancheMessage` TEXT, `totalOrderAmount` REAL NOT NULL, `outstandingAmount` REAL NOT NULL, `paidAmount` REAL NOT NULL, `paidDuringPurchase` TEXT NOT NULL, `paidEMIs` INTEGER NOT NULL, `purchaseAmount` REAL NOT NULL, `repaymentSchedule` TEXT NOT NULL, `generatedDocuments` TEXT NOT NULL, `status` TEXT NOT NULL, `totalEMIs` INTEGER NOT NULL, PRIMARY KEY(`trancheId`))");
                // Ten columns with merchantLogo as the only nullable one; `order` is quoted for
                // the same keyword reason as in pl_all_tranche_summary.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pay_later_tranche_summary` (`trancheId` TEXT NOT NULL, `appId` TEXT NOT NULL, `emi` REAL NOT NULL, `merchantLogo` TEXT, `merchantName` TEXT NOT NULL, `offerTags` TEXT NOT NULL, `paidEMIs` INTEGER NOT NULL, `status` TEXT NOT NULL, `totalEMIs` INTEGER NOT NULL, `order` INTEGER NOT NULL, PRIMARY KEY(`trancheId`))");
                // Room's bookkeeping table. dropAllTables leaves it alone, and the INSERT OR
                // REPLACE that follows rewrites the single row with id 42 each time the tables are
                // created.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This literal must stay identical to the first hash string passed to the RoomOpenHelper
                // constructor at the end of createOpenHelper(). The two are written separately, so a schema
                // change has to update both.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c9de9bb4ef0d4fab7a8dced84fd1bf8d')");
            }

            // Drops the thirteen app tables, which in SQLite also removes their indexes, and then
            // tells each registered callback about the destructive migration. room_master_table is
            // not dropped. Every row in the dropped tables is lost; Room runs createAllTables
            // afterwards to rebuild them empty.
            @Override
            public final void dropAllTables(final SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `w369_merchants`");
                _db.execSQL("DROP TABLE IF EXISTS `w369_recent_search_terms`");
                _db.execSQL("DROP TABLE IF EXISTS `w369_categories`");
                _db.execSQL("DROP TABLE IF EXISTS `w369_promotions`");
                _db.execSQL("DROP TABLE IF EXISTS `w369_category_and_merchant_relation`");
                _db.execSQL("DROP TABLE IF EXISTS `w369_checkout_flows`");
                _db.execSQL("DROP TABLE IF EXISTS `w369_top_merchant_icons`");
                _db.execSQL("DROP TABLE IF EXISTS `pl_app_details`");
                _db.execSQL("DROP TABLE IF EXISTS `pl_all_tranche_summary`");
                _db.execSQL("DROP TABLE IF EXISTS `pl_tranche_details`");
                _db.execSQL("DROP TABLE IF EXISTS `pay_later_apps`");
                _db.execSQL("DROP TABLE IF EXISTS `pay_later_tranche_details`");
                _db.execSQL("DROP TABLE IF EXISTS `pay_later_tranche_summary`");
                // size is read once before the loop, so a callback added to mCallbacks while the
                // loop runs is not called in this pass.
                final List _callbacks = WalnutRoomDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    int size = _callbacks.size();
                    for (int i = 0; i < size; i++) {
                        WalnutRoomDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(_db);
                    }
                }
            }

            // Runs the callbacks' onCreate for a newly created file. Room calls createAllTables
            // before this, so the tables already exist when a callback receives _db.
            @Override
            public final void onCreate(final SupportSQLiteDatabase _db) {
                final List _callbacks = WalnutRoomDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    int size = _callbacks.size();
                    for (int i = 0; i < size; i++) {
                        WalnutRoomDatabase_Impl.this.mCallbacks.get(i).onCreate(_db);
                    }
                }
            }

            // mDatabase is set to _db before internalInitInvalidationTracker(_db) runs and before any callback is reached. Every
            // registered callback then gets that same _db, in list order.
            @Override
            public final void onOpen(final SupportSQLiteDatabase _db) {
                WalnutRoomDatabase_Impl.this.mDatabase = _db;
                WalnutRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
                final List _callbacks = WalnutRoomDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    int size = _callbacks.size();
                    for (int i = 0; i < size; i++) {
                        WalnutRoomDatabase_Impl.this.mCallbacks.get(i).onOpen(_db);
                    }
                }
            }

            // Called by Room before migration steps run; DBUtil.dropFtsSyncTriggers removes any
            // FTS sync triggers so that they do not fire while the migrations change tables.
            @Override
            public final void onPreMigrate(final SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // No work is needed after migrations for this schema, so the hook is left empty.
            @Override
            public final void onPostMigrate(final SupportSQLiteDatabase _db) {
            }

            // Checks the thirteen tables one by one in creation order and returns at the first
            // mismatch, so a report names a single table even when several differ. Each block
            // builds the expected columns, foreign keys and indices, reads the live table with
            // TableInfo.read and compares the two with equals. The failure text holds the table
            // name, the entity class in parentheses and both shapes printed. A missing table reads
            // back with no columns and fails as well.
            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(
                    final SupportSQLiteDatabase _db) {
                // Initial capacity 13 equals the column count; it is only a sizing hint and
                // neither limits nor checks the entries. The map is keyed by column name, so the
                // order of the put calls does not matter to the comparison.
                final HashMap<String, TableInfo.Column> _columnsW369Merchants = new HashMap<String, TableInfo.Column>(13);
                // In every TableInfo.Column entry, the fourth argument follows the column's place in the
                // PRIMARY KEY: 1 for a single key column, 0 for a column outside the key. The third
                // argument mirrors NOT NULL in the CREATE statement. For example, categoryName is
                // declared without NOT NULL at line 48 and gets false at line 130. Any column
                // change in SQL needs the matching change here.
                _columnsW369Merchants.put("merchantId", new TableInfo.Column("merchantId", "TEXT", true, 1, null, 1));
                _columnsW369Merchants.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("categoryName", new TableInfo.Column("categoryName", "TEXT", false, 0, null, 1));
                _columnsW369Merchants.put("logoLight", new TableInfo.Column("logoLight", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("logoDark", new TableInfo.Column("logoDark", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("isNoCost", new TableInfo.Column("isNoCost", "INTEGER", true, 0, null, 1));
                _columnsW369Merchants.put("artworkLight", new TableInfo.Column("artworkLight", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("artworkDark", new TableInfo.Column("artworkDark", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("paymentGateway", new TableInfo.Column("paymentGateway", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("redirectUrl", new TableInfo.Column("redirectUrl", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("tagline", new TableInfo.Column("tagline", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("merchantRank", new TableInfo.Column("merchantRank", "TEXT", true, 0, null, 1));
                _columnsW369Merchants.put("offer", new TableInfo.Column("offer", "TEXT", false, 0, null, 1));
                // Empty because no CREATE statement here declares a FOREIGN KEY; the live table
                // then reports none, and the two sets compare equal.
                final HashSet _foreignKeysW369Merchants = new HashSet(0);
                // Empty because w369_merchants has no CREATE INDEX. An index added in SQL without
                // a matching entry here would make the sets differ and fail validation.
                final HashSet<TableInfo.Index> _indicesW369Merchants = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoW369Merchants = new TableInfo("w369_merchants", _columnsW369Merchants, _foreignKeysW369Merchants, _indicesW369Merchants);
                // Reads the table's current shape from SQLite through _db, the same connection
                // that Room is creating, migrating or opening.
                final TableInfo _existingW369Merchants = TableInfo.read(_db, "w369_merchants");
                // equals compares name, columns, foreign keys and indices. A column whose type,
                // NOT NULL flag or key position differs from its SQL declaration makes this branch
                // return.
                if (!_infoW369Merchants.equals(_existingW369Merchants)) {
                    // The returned result carries false and a message; Room treats it as a schema
                    // mismatch for the named table and entity class.
                    return new RoomOpenHelper.ValidationResult(false, "w369_merchants(com.evdevio.walnut.app.components.w369.W369MerchantItem).\n"
                            + " Expected:\n" + _infoW369Merchants + "\n"
                            + " Found:\n" + _existingW369Merchants);
                }
                // Capacity 1 for the single column, which is also the whole key.
                final HashMap<String, TableInfo.Column> _columnsW369RecentSearchTerms = new HashMap<String, TableInfo.Column>(1);
                _columnsW369RecentSearchTerms.put("searchTerm", new TableInfo.Column("searchTerm", "TEXT", true, 1, null, 1));
                final HashSet _foreignKeysW369RecentSearchTerms = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesW369RecentSearchTerms = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoW369RecentSearchTerms = new TableInfo("w369_recent_search_terms", _columnsW369RecentSearchTerms, _foreignKeysW369RecentSearchTerms, _indicesW369RecentSearchTerms);
                final TableInfo _existingW369RecentSearchTerms = TableInfo.read(_db, "w369_recent_search_terms");
                if (!_infoW369RecentSearchTerms.equals(_existingW369RecentSearchTerms)) {
                    return new RoomOpenHelper.ValidationResult(false, "w369_recent_search_terms(com.evdevio.walnut.app.components.w369.W369RecentSearchTermItem).\n"
                            + " Expected:\n" + _infoW369RecentSearchTerms + "\n"
                            + " Found:\n" + _existingW369RecentSearchTerms);
                }
                // All eleven columns are NOT NULL in SQL, so every Column here gets true as its
                // third argument.
                final HashMap<String, TableInfo.Column> _columnsW369Categories = new HashMap<String, TableInfo.Column>(11);
                _columnsW369Categories.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 1, null, 1));
                _columnsW369Categories.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                _columnsW369Categories.put("subtitle", new TableInfo.Column("subtitle", "TEXT", true, 0, null, 1));
                _columnsW369Categories.put("actualCategory", new TableInfo.Column("actualCategory", "INTEGER", true, 0, null, 1));
                _columnsW369Categories.put("iconLight", new TableInfo.Column("iconLight", "TEXT", true, 0, null, 1));
                _columnsW369Categories.put("iconDark", new TableInfo.Column("iconDark", "TEXT", true, 0, null, 1));
                _columnsW369Categories.put("offset", new TableInfo.Column("offset", "INTEGER", true, 0, null, 1));
                _columnsW369Categories.put("rankOrder", new TableInfo.Column("rankOrder", "INTEGER", true, 0, null, 1));
                _columnsW369Categories.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                _columnsW369Categories.put("cardColorLight", new TableInfo.Column("cardColorLight", "TEXT", true, 0, null, 1));
                _columnsW369Categories.put("cardColorDark", new TableInfo.Column("cardColorDark", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysW369Categories = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesW369Categories = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoW369Categories = new TableInfo("w369_categories", _columnsW369Categories, _foreignKeysW369Categories, _indicesW369Categories);
                final TableInfo _existingW369Categories = TableInfo.read(_db, "w369_categories");
                if (!_infoW369Categories.equals(_existingW369Categories)) {
                    return new RoomOpenHelper.ValidationResult(false, "w369_categories(com.evdevio.walnut.app.components.w369.W369CategoryItem).\n"
                            + " Expected:\n" + _infoW369Categories + "\n"
                            + " Found:\n" + _existingW369Categories);
                }
                // Thirteen entries; the four false flags at the end match the nullable text
                // columns in the CREATE statement.
                final HashMap<String, TableInfo.Column> _columnsW369Promotions = new HashMap<String, TableInfo.Column>(13);
                _columnsW369Promotions.put("promotionUUID", new TableInfo.Column("promotionUUID", "TEXT", true, 1, null, 1));
                _columnsW369Promotions.put("imageLight", new TableInfo.Column("imageLight", "TEXT", true, 0, null, 1));
                _columnsW369Promotions.put("imageDark", new TableInfo.Column("imageDark", "TEXT", true, 0, null, 1));
                _columnsW369Promotions.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, 1));
                _columnsW369Promotions.put("orderId", new TableInfo.Column("orderId", "INTEGER", true, 0, null, 1));
                _columnsW369Promotions.put("tag", new TableInfo.Column("tag", "TEXT", true, 0, null, 1));
                _columnsW369Promotions.put("validFrom", new TableInfo.Column("validFrom", "INTEGER", true, 0, null, 1));
                _columnsW369Promotions.put("validUpto", new TableInfo.Column("validUpto", "INTEGER", true, 0, null, 1));
                _columnsW369Promotions.put("isListType", new TableInfo.Column("isListType", "INTEGER", true, 0, null, 1));
                _columnsW369Promotions.put("promotionCode", new TableInfo.Column("promotionCode", "TEXT", false, 0, null, 1));
                _columnsW369Promotions.put("promotionToastMessage", new TableInfo.Column("promotionToastMessage", "TEXT", false, 0, null, 1));
                // The key and the Column name are both merchantID, matching the SQL spelling; the
                // map lookup is case-sensitive.
                _columnsW369Promotions.put("merchantID", new TableInfo.Column("merchantID", "TEXT", false, 0, null, 1));
                _columnsW369Promotions.put("homeScreenImageUrl", new TableInfo.Column("homeScreenImageUrl", "TEXT", false, 0, null, 1));
                final HashSet _foreignKeysW369Promotions = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesW369Promotions = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoW369Promotions = new TableInfo("w369_promotions", _columnsW369Promotions, _foreignKeysW369Promotions, _indicesW369Promotions);
                final TableInfo _existingW369Promotions = TableInfo.read(_db, "w369_promotions");
                if (!_infoW369Promotions.equals(_existingW369Promotions)) {
                    return new RoomOpenHelper.ValidationResult(false, "w369_promotions(com.evdevio.walnut.app.components.w369.ShopPromotionItem).\n"
                            + " Expected:\n" + _infoW369Promotions + "\n"
                            + " Found:\n" + _existingW369Promotions);
                }
                // Two entries, both NOT NULL, since SQL requires every column of this composite
                // key to be set.
                final HashMap<String, TableInfo.Column> _columnsW369CategoryAndMerchantRelation = new HashMap<String, TableInfo.Column>(2);
                // In a composite key the fourth argument counts up through the key columns.
                // categoryName is 1 and merchantId is 2, the same order as PRIMARY
                // KEY(`categoryName`, `merchantId`) at line 52, so the two must be reordered
                // together.
                _columnsW369CategoryAndMerchantRelation.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 1, null, 1));
                _columnsW369CategoryAndMerchantRelation.put("merchantId", new TableInfo.Column("merchantId", "TEXT", true, 2, null, 1));
                final HashSet _foreignKeysW369CategoryAndMerchantRelation = new HashSet(0);
                // Sized for the two single-column indexes made with this table; it is the only
                // table with a non-empty index set.
                final HashSet<TableInfo.Index> _indicesW369CategoryAndMerchantRelation = new HashSet<TableInfo.Index>(2);
                // false marks the index as not unique, matching CREATE INDEX without UNIQUE; the
                // last list holds one sort order, ASC, for each indexed column.
                _indicesW369CategoryAndMerchantRelation.add(new TableInfo.Index("index_w369_category_and_merchant_relation_categoryName", false, Arrays.asList("categoryName"), Arrays.asList("ASC")));
                _indicesW369CategoryAndMerchantRelation.add(new TableInfo.Index("index_w369_category_and_merchant_relation_merchantId", false, Arrays.asList("merchantId"), Arrays.asList("ASC")));
                final TableInfo _infoW369CategoryAndMerchantRelation = new TableInfo("w369_category_and_merchant_relation", _columnsW369CategoryAndMerchantRelation, _foreignKeysW369CategoryAndMerchantRelation, _indicesW369CategoryAndMerchantRelation);
                final TableInfo _existingW369CategoryAndMerchantRelation = TableInfo.read(_db, "w369_category_and_merchant_relation");
                if (!_infoW369CategoryAndMerchantRelation.equals(_existingW369CategoryAndMerchantRelation)) {
                    return new RoomOpenHelper.ValidationResult(false, "w369_category_and_merchant_relation(com.evdevio.walnut.app.components.w369.W369CategoryAndMerchantRelation).\n"
                            + " Expected:\n" + _infoW369CategoryAndMerchantRelation + "\n"
                            + " Found:\n" + _existingW369CategoryAndMerchantRelation);
                }
                // Two columns, both NOT NULL, with paymentGateway as key position 1.
                final HashMap<String, TableInfo.Column> _columnsW369CheckoutFlows = new HashMap<String, TableInfo.Column>(2);
                _columnsW369CheckoutFlows.put("paymentGateway", new TableInfo.Column("paymentGateway", "TEXT", true, 1, null, 1));
                _columnsW369CheckoutFlows.put("checkoutFlowSteps", new TableInfo.Column("checkoutFlowSteps", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysW369CheckoutFlows = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesW369CheckoutFlows = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoW369CheckoutFlows = new TableInfo("w369_checkout_flows", _columnsW369CheckoutFlows, _foreignKeysW369CheckoutFlows, _indicesW369CheckoutFlows);
                final TableInfo _existingW369CheckoutFlows = TableInfo.read(_db, "w369_checkout_flows");
                if (!_infoW369CheckoutFlows.equals(_existingW369CheckoutFlows)) {
                    return new RoomOpenHelper.ValidationResult(false, "w369_checkout_flows(com.evdevio.walnut.app.components.w369.W369CheckoutFlowItem).\n"
                            + " Expected:\n" + _infoW369CheckoutFlows + "\n"
                            + " Found:\n" + _existingW369CheckoutFlows);
                }
                // Three columns, all NOT NULL, with merchantId as key position 1.
                final HashMap<String, TableInfo.Column> _columnsW369TopMerchantIcons = new HashMap<String, TableInfo.Column>(3);
                _columnsW369TopMerchantIcons.put("merchantId", new TableInfo.Column("merchantId", "TEXT", true, 1, null, 1));
                _columnsW369TopMerchantIcons.put("logoLight", new TableInfo.Column("logoLight", "TEXT", true, 0, null, 1));
                _columnsW369TopMerchantIcons.put("logoDark", new TableInfo.Column("logoDark", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysW369TopMerchantIcons = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesW369TopMerchantIcons = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoW369TopMerchantIcons = new TableInfo("w369_top_merchant_icons", _columnsW369TopMerchantIcons, _foreignKeysW369TopMerchantIcons, _indicesW369TopMerchantIcons);
                final TableInfo _existingW369TopMerchantIcons = TableInfo.read(_db, "w369_top_merchant_icons");
                if (!_infoW369TopMerchantIcons.equals(_existingW369TopMerchantIcons)) {
                    return new RoomOpenHelper.ValidationResult(false, "w369_top_merchant_icons(com.evdevio.walnut.app.components.w369.W369TopMerchantIcons).\n"
                            + " Expected:\n" + _infoW369TopMerchantIcons + "\n"
                            + " Found:\n" + _existingW369TopMerchantIcons);
                }
                // Eleven entries; only appId, appStatus and topUpAvailable get true, mirroring the
                // three NOT NULL columns in SQL.
                final HashMap<String, TableInfo.Column> _columnsPlAppDetails = new HashMap<String, TableInfo.Column>(11);
                _columnsPlAppDetails.put("appId", new TableInfo.Column("appId", "TEXT", true, 1, null, 1));
                _columnsPlAppDetails.put("appStatus", new TableInfo.Column("appStatus", "TEXT", true, 0, null, 1));
                _columnsPlAppDetails.put("interestRate", new TableInfo.Column("interestRate", "REAL", false, 0, null, 1));
                _columnsPlAppDetails.put("lan", new TableInfo.Column("lan", "TEXT", false, 0, null, 1));
                _columnsPlAppDetails.put("loanAmount", new TableInfo.Column("loanAmount", "REAL", false, 0, null, 1));
                _columnsPlAppDetails.put("loanEmi", new TableInfo.Column("loanEmi", "REAL", false, 0, null, 1));
                _columnsPlAppDetails.put("repaymentSetup", new TableInfo.Column("repaymentSetup", "TEXT", false, 0, null, 1));
                _columnsPlAppDetails.put("tenure", new TableInfo.Column("tenure", "TEXT", false, 0, null, 1));
                _columnsPlAppDetails.put("topUpAvailable", new TableInfo.Column("topUpAvailable", "INTEGER", true, 0, null, 1));
                _columnsPlAppDetails.put("topUpStatus", new TableInfo.Column("topUpStatus", "TEXT", false, 0, null, 1));
                _columnsPlAppDetails.put("topUpAmount", new TableInfo.Column("topUpAmount", "REAL", false, 0, null, 1));
                final HashSet _foreignKeysPlAppDetails = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesPlAppDetails = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPlAppDetails = new TableInfo("pl_app_details", _columnsPlAppDetails, _foreignKeysPlAppDetails, _indicesPlAppDetails);
                final TableInfo _existingPlAppDetails = TableInfo.read(_db, "pl_app_details");
                if (!_infoPlAppDetails.equals(_existingPlAppDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "pl_app_details(com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetails).\n"
                            + " Expected:\n" + _infoPlAppDetails + "\n"
                            + " Found:\n" + _existingPlAppDetails);
                }
                // Six entries; closureType is the only nullable column and the only false flag.
                final HashMap<String, TableInfo.Column> _columnsPlAllTrancheSummary = new HashMap<String, TableInfo.Column>(6);
                _columnsPlAllTrancheSummary.put("trancheId", new TableInfo.Column("trancheId", "TEXT", true, 1, null, 1));
                _columnsPlAllTrancheSummary.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
                _columnsPlAllTrancheSummary.put("trancheStatus", new TableInfo.Column("trancheStatus", "TEXT", true, 0, null, 1));
                // The map key and Column name are written without backticks; the quoting is needed
                // only inside SQL text, not in the names read back from SQLite.
                _columnsPlAllTrancheSummary.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, 1));
                _columnsPlAllTrancheSummary.put("loanAmount", new TableInfo.Column("loanAmount", "REAL", true, 0, null, 1));
                _columnsPlAllTrancheSummary.put("closureType", new TableInfo.Column("closureType", "TEXT", false, 0, null, 1));
                final HashSet _foreignKeysPlAllTrancheSummary = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesPlAllTrancheSummary = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPlAllTrancheSummary = new TableInfo("pl_all_tranche_summary", _columnsPlAllTrancheSummary, _foreignKeysPlAllTrancheSummary, _indicesPlAllTrancheSummary);
                final TableInfo _existingPlAllTrancheSummary = TableInfo.read(_db, "pl_all_tranche_summary");
                if (!_infoPlAllTrancheSummary.equals(_existingPlAllTrancheSummary)) {
                    return new RoomOpenHelper.ValidationResult(false, "pl_all_tranche_summary(com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheSummaryItem).\n"
                            + " Expected:\n" + _infoPlAllTrancheSummary + "\n"
                            + " Found:\n" + _existingPlAllTrancheSummary);
                }
                // Twenty-four entries, one per column in the CREATE statement, and every one must
                // be present for equals to pass.
                final HashMap<String, TableInfo.Column> _columnsPlTrancheDetails = new HashMap<String, TableInfo.Column>(24);
                // Spelled trancheID to match the SQL key exactly, since a differently cased key
                // would count as a different column here.
                _columnsPlTrancheDetails.put("trancheID", new TableInfo.Column("trancheID", "TEXT", true, 1, null, 1));
                _columnsPlTrancheDetails.put("lan", new TableInfo.Column("lan", "TEXT", true, 0, null, 1));
                _columnsPlTrancheDetails.put("disbursalDate", new TableInfo.Column("disbursalDate", "INTEGER", false, 0, null, 1));
                _columnsPlTrancheDetails.put("totalPrinciple", new TableInfo.Column("totalPrinciple", "REAL", true, 0, null, 1));
                _columnsPlTrancheDetails.put("disbursedAmount", new TableInfo.Column("disbursedAmount", "REAL", true, 0, null, 1));
                _columnsPlTrancheDetails.put("disbursedAmountBreakupList", new TableInfo.Column("disbursedAmountBreakupList", "TEXT", true, 0, null, 1));
                _columnsPlTrancheDetails.put("interestRate", new TableInfo.Column("interestRate", "REAL", true, 0, null, 1));
                _columnsPlTrancheDetails.put("emiDetailsList", new TableInfo.Column("emiDetailsList", "TEXT", true, 0, null, 1));
                _columnsPlTrancheDetails.put("totalEmiCount", new TableInfo.Column("totalEmiCount", "INTEGER", true, 0, null, 1));
                _columnsPlTrancheDetails.put("emiLeftCount", new TableInfo.Column("emiLeftCount", "INTEGER", true, 0, null, 1));
                _columnsPlTrancheDetails.put("emiPaidCount", new TableInfo.Column("emiPaidCount", "INTEGER", true, 0, null, 1));
                _columnsPlTrancheDetails.put("loanEmi", new TableInfo.Column("loanEmi", "REAL", true, 0, null, 1));
                _columnsPlTrancheDetails.put("principalOutstanding", new TableInfo.Column("principalOutstanding", "REAL", true, 0, null, 1));
                _columnsPlTrancheDetails.put("principalPaid", new TableInfo.Column("principalPaid", "REAL", true, 0, null, 1));
                _columnsPlTrancheDetails.put("repaymentDuration", new TableInfo.Column("repaymentDuration", "TEXT", true, 0, null, 1));
                _columnsPlTrancheDetails.put("repaymentTabHeaderLabel", new TableInfo.Column("repaymentTabHeaderLabel", "TEXT", true, 0, null, 1));
                _columnsPlTrancheDetails.put("tenure", new TableInfo.Column("tenure", "INTEGER", true, 0, null, 1));
                _columnsPlTrancheDetails.put("nextEmiDetails", new TableInfo.Column("nextEmiDetails", "TEXT", false, 0, null, 1));
                // false here, while the same column name in pay_later_tranche_details is checked
                // with true, because each table follows its own CREATE statement.
                _columnsPlTrancheDetails.put("generatedDocuments", new TableInfo.Column("generatedDocuments", "TEXT", false, 0, null, 1));
                _columnsPlTrancheDetails.put("insuranceDetails", new TableInfo.Column("insuranceDetails", "TEXT", false, 0, null, 1));
                _columnsPlTrancheDetails.put("loanOpen", new TableInfo.Column("loanOpen", "INTEGER", true, 0, null, 1));
                _columnsPlTrancheDetails.put("closureDate", new TableInfo.Column("closureDate", "INTEGER", false, 0, null, 1));
                _columnsPlTrancheDetails.put("closureType", new TableInfo.Column("closureType", "TEXT", false, 0, null, 1));
                _columnsPlTrancheDetails.put("closureReason", new TableInfo.Column("closureReason", "TEXT", false, 0, null, 1));
                final HashSet _foreignKeysPlTrancheDetails = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesPlTrancheDetails = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPlTrancheDetails = new TableInfo("pl_tranche_details", _columnsPlTrancheDetails, _foreignKeysPlTrancheDetails, _indicesPlTrancheDetails);
                final TableInfo _existingPlTrancheDetails = TableInfo.read(_db, "pl_tranche_details");
                if (!_infoPlTrancheDetails.equals(_existingPlTrancheDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "pl_tranche_details(com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheDetailsItem).\n"
                            + " Expected:\n" + _infoPlTrancheDetails + "\n"
                            + " Found:\n" + _existingPlTrancheDetails);
                }
                // Eight entries; appId, productType and status are the three NOT NULL columns.
                final HashMap<String, TableInfo.Column> _columnsPayLaterApps = new HashMap<String, TableInfo.Column>(8);
                _columnsPayLaterApps.put("appId", new TableInfo.Column("appId", "TEXT", true, 1, null, 1));
                _columnsPayLaterApps.put("availableAmount", new TableInfo.Column("availableAmount", "REAL", false, 0, null, 1));
                _columnsPayLaterApps.put("completedAppStatus", new TableInfo.Column("completedAppStatus", "TEXT", false, 0, null, 1));
                _columnsPayLaterApps.put("productType", new TableInfo.Column("productType", "INTEGER", true, 0, null, 1));
                // Checked as INTEGER, matching pay_later_apps; the tranche tables check their
                // status column as TEXT.
                _columnsPayLaterApps.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                _columnsPayLaterApps.put("totalSanctionAmount", new TableInfo.Column("totalSanctionAmount", "REAL", false, 0, null, 1));
                _columnsPayLaterApps.put("utilisedAmount", new TableInfo.Column("utilisedAmount", "REAL", false, 0, null, 1));
                _columnsPayLaterApps.put("bill", new TableInfo.Column("bill", "TEXT", false, 0, null, 1));
                final HashSet _foreignKeysPayLaterApps = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesPayLaterApps = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPayLaterApps = new TableInfo("pay_later_apps", _columnsPayLaterApps, _foreignKeysPayLaterApps, _indicesPayLaterApps);
                final TableInfo _existingPayLaterApps = TableInfo.read(_db, "pay_later_apps");
                if (!_infoPayLaterApps.equals(_existingPayLaterApps)) {
                    return new RoomOpenHelper.ValidationResult(false, "pay_later_apps(com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp).\n"
                            + " Expected:\n" + _infoPayLaterApps + "\n"
                            + " Found:\n" + _existingPayLaterApps);
                }
                // Eighteen entries; only merchantLogo and cancelledTrancheMessage use false.
                final HashMap<String, TableInfo.Column> _columnsPayLaterTrancheDetails = new HashMap<String, TableInfo.Column>(18);
                _columnsPayLaterTrancheDetails.put("trancheId", new TableInfo.Column("trancheId", "TEXT", true, 1, null, 1));
                _columnsPayLaterTrancheDetails.put("emiAmount", new TableInfo.Column("emiAmount", "REAL", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("loanSummary", new TableInfo.Column("loanSummary", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("merchantLogo", new TableInfo.Column("merchantLogo", "TEXT", false, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("merchantName", new TableInfo.Column("merchantName", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("offerTags", new TableInfo.Column("offerTags", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("isOverdue", new TableInfo.Column("isOverdue", "INTEGER", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("cancelledTrancheMessage", new TableInfo.Column("cancelledTrancheMessage", "TEXT", false, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("totalOrderAmount", new TableInfo.Column("totalOrderAmount", "REAL", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("outstandingAmount", new TableInfo.Column("outstandingAmount", "REAL", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("paidAmount", new TableInfo.Column("paidAmount", "REAL", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("paidDuringPurchase", new TableInfo.Column("paidDuringPurchase", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("paidEMIs", new TableInfo.Column("paidEMIs", "INTEGER", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("purchaseAmount", new TableInfo.Column("purchaseAmount", "REAL", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("repaymentSchedule", new TableInfo.Column("repaymentSchedule", "TEXT", true, 0, null, 1));
                // true here because the SQL declares generatedDocuments NOT NULL in this table.
                _columnsPayLaterTrancheDetails.put("generatedDocuments", new TableInfo.Column("generatedDocuments", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheDetails.put("totalEMIs", new TableInfo.Column("totalEMIs", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysPayLaterTrancheDetails = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesPayLaterTrancheDetails = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPayLaterTrancheDetails = new TableInfo("pay_later_tranche_details", _columnsPayLaterTrancheDetails, _foreignKeysPayLaterTrancheDetails, _indicesPayLaterTrancheDetails);
                final TableInfo _existingPayLaterTrancheDetails = TableInfo.read(_db, "pay_later_tranche_details");
                if (!_infoPayLaterTrancheDetails.equals(_existingPayLaterTrancheDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "pay_later_tranche_details(com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem).\n"
                            + " Expected:\n" + _infoPayLaterTrancheDetails + "\n"
                            + " Found:\n" + _existingPayLaterTrancheDetails);
                }
                // Ten entries; merchantLogo is the single nullable column.
                final HashMap<String, TableInfo.Column> _columnsPayLaterTrancheSummary = new HashMap<String, TableInfo.Column>(10);
                _columnsPayLaterTrancheSummary.put("trancheId", new TableInfo.Column("trancheId", "TEXT", true, 1, null, 1));
                _columnsPayLaterTrancheSummary.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheSummary.put("emi", new TableInfo.Column("emi", "REAL", true, 0, null, 1));
                _columnsPayLaterTrancheSummary.put("merchantLogo", new TableInfo.Column("merchantLogo", "TEXT", false, 0, null, 1));
                _columnsPayLaterTrancheSummary.put("merchantName", new TableInfo.Column("merchantName", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheSummary.put("offerTags", new TableInfo.Column("offerTags", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheSummary.put("paidEMIs", new TableInfo.Column("paidEMIs", "INTEGER", true, 0, null, 1));
                _columnsPayLaterTrancheSummary.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsPayLaterTrancheSummary.put("totalEMIs", new TableInfo.Column("totalEMIs", "INTEGER", true, 0, null, 1));
                // The last entry must also use the unquoted name order so that it matches the
                // quoted `order` column in SQL.
                _columnsPayLaterTrancheSummary.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysPayLaterTrancheSummary = new HashSet(0);
                final HashSet<TableInfo.Index> _indicesPayLaterTrancheSummary = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPayLaterTrancheSummary = new TableInfo("pay_later_tranche_summary", _columnsPayLaterTrancheSummary, _foreignKeysPayLaterTrancheSummary, _indicesPayLaterTrancheSummary);
                final TableInfo _existingPayLaterTrancheSummary = TableInfo.read(_db, "pay_later_tranche_summary");
                if (!_infoPayLaterTrancheSummary.equals(_existingPayLaterTrancheSummary)) {
                    return new RoomOpenHelper.ValidationResult(false, "pay_later_tranche_summary(com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheSummaryItem).\n"
                            + " Expected:\n" + _infoPayLaterTrancheSummary + "\n"
                            + " Found:\n" + _existingPayLaterTrancheSummary);
                }
                // Reached only after all thirteen comparisons pass; a passing result needs no
                // message, so null is given.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "c9de9bb4ef0d4fab7a8dced84fd1bf8d", "9f6bb58e8abe4f73bbf1da69bc1d8bc9");
        // configuration.context supplies the Context. The helper comes from the factory in
        // configuration.sqliteOpenHelperFactory and is returned as built.
        final Context _context = configuration.context;
        // configuration.name becomes the database file name; with the standard SQLite open helper,
        // a null name gives an in-memory database. The callback ties the helper's lifecycle events
        // to _openCallback.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context)
                .name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * Empties every table in one transaction, then checkpoints the log and compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the database builder allowed main-thread
        // queries, since deleting every row and vacuuming can take a long time.
        super.assertNotMainThread();
        // The writable database is fetched before the try so that the finally block can still
        // checkpoint and vacuum through it after a failed DELETE.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Going through the database instance keeps all thirteen DELETEs in one transaction.
            // If any throws, setTransactionSuccessful is skipped and endTransaction rolls every
            // one of them back.
            super.beginTransaction();
            // This array has to list the same thirteen tables as the tracker and the DROP
            // statements, or a table left out keeps its rows after clearing.
            for (String table : new String[]{"w369_merchants", "w369_recent_search_terms", "w369_categories",
                    "w369_promotions", "w369_category_and_merchant_relation", "w369_checkout_flows",
                    "w369_top_merchant_icons", "pl_app_details", "pl_all_tranche_summary", "pl_tranche_details",
                    "pay_later_apps", "pay_later_tranche_details", "pay_later_tranche_summary"}) {
                // DELETE without WHERE removes every row but keeps the table and its indexes. With
                // no foreign keys declared, the order of the tables does not matter.
                _db.execSQL("DELETE FROM `" + table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            // Runs even when a DELETE throws, so the transaction is always closed, by rollback or
            // by commit.
            super.endTransaction();
            // A full WAL checkpoint writes logged changes back into the main file; the returned
            // cursor is closed at once because its rows are not used.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so when the caller was already in an
            // outer transaction the file is not compacted here.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Tells Room which type converter classes each DAO interface needs. All three lists are empty,
     * so none are required; the keys are the DAO interfaces, not their implementations.
     */
    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(MerchantCacheDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(W369Dao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(PersonalLoanDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /**
     * Double-checked lazy creation: the unlocked check returns at once after the first build, and
     * the locked check keeps two racing threads from each creating a PersonalLoanDaoImpl. The
     * instance is bound to this database.
     */
    @Override
    public final PersonalLoanDao getCoreDao() {
        if (personalLoanDao != null) {
            return personalLoanDao;
        } else {
            synchronized(this) {
                // Checked again under the lock because another thread may have set the field
                // between the unlocked check and entering synchronized.
                if(personalLoanDao == null) {
                    personalLoanDao = new PersonalLoanDaoImpl(this);
                }
                return personalLoanDao;
            }
        }
    }

    /**
     * Same double-checked pattern as getCoreDao, building one W369DaoImpl bound to this database
     * and returning it on every later call.
     */
    @Override
    public final W369Dao getFlowDao() {
        if (w369Dao != null) {
            return w369Dao;
        } else {
            synchronized(this) {
                if(w369Dao == null) {
                    w369Dao = new W369DaoImpl(this);
                }
                return w369Dao;
            }
        }
    }

    /**
     * Declared to return MerchantCacheDao but builds and caches a PayLaterDaoImpl, which therefore
     * has to be assignable to that interface. All three getters lock on the same instance, so a
     * first build here briefly blocks a first build in the other two.
     */
    @Override
    public final MerchantCacheDao getSummaryDao() {
        if (payLaterDao != null) {
            return payLaterDao;
        } else {
            synchronized(this) {
                if(payLaterDao == null) {
                    payLaterDao = new PayLaterDaoImpl(this);
                }
                return payLaterDao;
            }
        }
    }
}
