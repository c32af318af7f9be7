package com.evdevio.walnut.app.room;

import android.content.Context;

import dao.MerchantCacheDao;
import dao.PayLaterDaoImpl;
import dao.PersonalLoanDao;
import dao.PersonalLoanDaoImpl;
import dao.W369Dao;
import dao.W369DaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import o4.f_2;
import o4.i0_2;
import o4.m_2;

/**
 * Concrete database for thirteen tables in three groups, prefixed w369_, pl_ and pay_later_. Each
 * table name appears in four places that must agree: the list in d(), a CREATE statement, a DROP
 * statement and a schema check in g. Adding, renaming or removing a table means changing all four.
 */
public final class WalnutRoomDatabase_Impl extends WalnutRoomDatabase {
    /**
     * These fields are read by the getters without holding a lock, which is why they are volatile.
     * Without volatile, a second thread could see a non-null reference before it sees the object's
     * construction finished.
     */
    public volatile W369DaoImpl w369Dao;

    public volatile PersonalLoanDaoImpl personalLoanDao;

    /**
     * Stored as the concrete PayLaterDaoImpl but returned from getSummaryDao as MerchantCacheDao.
     * This file only compiles while that class stays assignable to MerchantCacheDao.
     */
    public volatile PayLaterDaoImpl payLaterDao;

    /**
     * Both maps are created empty with capacity 0, because this schema declares no shadow tables
     * and no views. The thirteen names are passed in the same order as the CREATE statements.
     */
    @Override
    public final m_2 d() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new m_2(this, shadowTablesMap, _viewTables, "w369_merchants",
                "w369_recent_search_terms", "w369_categories", "w369_promotions",
                "w369_category_and_merchant_relation", "w369_checkout_flows", "w369_top_merchant_icons",
                "pl_app_details", "pl_all_tranche_summary", "pl_tranche_details", "pay_later_apps",
                "pay_later_tranche_details", "pay_later_tranche_summary");
    }

    /**
     * Builds the open helper. The anonymous i0_2.a_2 carries all schema SQL and the per-table
     * check. The first hash string after it must equal the value written at line 64.
     */
    @Override
    public final u4.c_2 e(final f_2 configuration) {
        final i0_2 _openCallback = new i0_2(configuration, new i0_2.a_2(12) {
            // Every table and index is created with IF NOT EXISTS. Running this against a file
            // that already holds some of them adds only the missing ones and raises no error.
            // Column types and NOT NULL flags must match the entries built in g, column by column.
            @Override
            public final void a(final v4.c_2 _db) {
                // merchantId is the only key column. categoryName and offer are the only nullable
                // columns, matching the false flags at lines 130 and 140.
                _db.E("CREATE TABLE IF NOT EXISTS `w369_merchants` (`merchantId` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryName` TEXT, `logoLight` TEXT NOT NULL, `logoDark` TEXT NOT NULL, `isNoCost` INTEGER NOT NULL, `artworkLight` TEXT NOT NULL, `artworkDark` TEXT NOT NULL, `paymentGateway` TEXT NOT NULL, `redirectUrl` TEXT NOT NULL, `tagline` TEXT NOT NULL, `merchantRank` TEXT NOT NULL, `offer` TEXT, PRIMARY KEY(`merchantId`))");
                _db.E("CREATE TABLE IF NOT EXISTS `w369_recent_search_terms` (`searchTerm` TEXT NOT NULL, PRIMARY KEY(`searchTerm`))");
                // `offset` is an SQL keyword and works as a column name only because it is quoted.
                // The matching map key at line 168 is unquoted.
                _db.E("CREATE TABLE IF NOT EXISTS `w369_categories` (`categoryName` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `actualCategory` INTEGER NOT NULL, `iconLight` TEXT NOT NULL, `iconDark` TEXT NOT NULL, `offset` INTEGER NOT NULL, `rankOrder` INTEGER NOT NULL, `size` INTEGER NOT NULL, `cardColorLight` TEXT NOT NULL, `cardColorDark` TEXT NOT NULL, PRIMARY KEY(`categoryName`))");
                _db.E("CREATE TABLE IF NOT EXISTS `w369_promotions` (`promotionUUID` TEXT NOT NULL, `imageLight` TEXT NOT NULL, `imageDark` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `orderId` INTEGER NOT NULL, `tag` TEXT NOT NULL, `validFrom` INTEGER NOT NULL, `validUpto` INTEGER NOT NULL, `isListType` INTEGER NOT NULL, `promotionCode` TEXT, `promotionToastMessage` TEXT, `merchantID` TEXT, `homeScreenImageUrl` TEXT, PRIMARY KEY(`promotionUUID`))");
                // The composite key lets each (categoryName, merchantId) pair appear at most once,
                // while either value alone may repeat across rows.
                _db.E("CREATE TABLE IF NOT EXISTS `w369_category_and_merchant_relation` (`categoryName` TEXT NOT NULL, `merchantId` TEXT NOT NULL, PRIMARY KEY(`categoryName`, `merchantId`))");
                // Each side of the relation gets its own single-column index, since the composite
                // key can only serve lookups that start with categoryName. These index names must
                // match the d_2 entries at lines 210 and 211 exactly.
                _db.E("CREATE INDEX IF NOT EXISTS `index_w369_category_and_merchant_relation_categoryName` ON `w369_category_and_merchant_relation` (`categoryName`)");
                _db.E("CREATE INDEX IF NOT EXISTS `index_w369_category_and_merchant_relation_merchantId` ON `w369_category_and_merchant_relation` (`merchantId`)");
                _db.E("CREATE TABLE IF NOT EXISTS `w369_checkout_flows` (`paymentGateway` TEXT NOT NULL, `checkoutFlowSteps` TEXT NOT NULL, PRIMARY KEY(`paymentGateway`))");
                _db.E("CREATE TABLE IF NOT EXISTS `w369_top_merchant_icons` (`merchantId` TEXT NOT NULL, `logoLight` TEXT NOT NULL, `logoDark` TEXT NOT NULL, PRIMARY KEY(`merchantId`))");
                // topUpAvailable and appStatus are the only non-key NOT NULL columns in this
                // table. Every amount and rate may be null.
                _db.E("CREATE TABLE IF NOT EXISTS `pl_app_details` (`appId` TEXT NOT NULL, `appStatus` TEXT NOT NULL, `interestRate` REAL, `lan` TEXT, `loanAmount` REAL, `loanEmi` REAL, `repaymentSetup` TEXT, `tenure` TEXT, `topUpAvailable` INTEGER NOT NULL, `topUpStatus` TEXT, `topUpAmount` REAL, PRIMARY KEY(`appId`))");
                // `order` is an SQL keyword and works as a column name only because it is quoted.
                // The same applies at line 62.
                _db.E("CREATE TABLE IF NOT EXISTS `pl_all_tranche_summary` (`trancheId` TEXT NOT NULL, `appId` TEXT NOT NULL, `trancheStatus` TEXT NOT NULL, `order` INTEGER NOT NULL, `loanAmount` REAL NOT NULL, `closureType` TEXT, PRIMARY KEY(`trancheId`))");
                // The key column here is spelled trancheID, while the other tranche tables use
                // trancheId. The map key at line 282 uses this exact spelling, and the two must
                // stay alike.
                _db.E("CREATE TABLE IF NOT EXISTS `pl_tranche_details` (`trancheID` TEXT NOT NULL, `lan` TEXT NOT NULL, `disbursalDate` INTEGER, `totalPrinciple` REAL NOT NULL, `disbursedAmount` REAL NOT NULL, `disbursedAmountBreakupList` TEXT NOT NULL, `interestRate` REAL NOT NULL, `emiDetailsList` TEXT NOT NULL, `totalEmiCount` INTEGER NOT NULL, `emiLeftCount` INTEGER NOT NULL, `emiPaidCount` INTEGER NOT NULL, `loanEmi` REAL NOT NULL, `principalOutstanding` REAL NOT NULL, `principalPaid` REAL NOT NULL, `repaymentDuration` TEXT NOT NULL, `repaymentTabHeaderLabel` TEXT NOT NULL, `tenure` INTEGER NOT NULL, `nextEmiDetails` TEXT, `generatedDocuments` TEXT, `insuranceDetails` TEXT, `loanOpen` INTEGER NOT NULL, `closureDate` INTEGER, `closureType` TEXT, `closureReason` TEXT, PRIMARY KEY(`trancheID`))");
                // productType and status are INTEGER here, while status in both pay_later tranche
                // tables is TEXT.
                _db.E("CREATE TABLE IF NOT EXISTS `pay_later_apps` (`appId` TEXT NOT NULL, `availableAmount` REAL, `completedAppStatus` TEXT, `productType` INTEGER NOT NULL, `status` INTEGER NOT NULL, `totalSanctionAmount` REAL, `utilisedAmount` REAL, `bill` TEXT, PRIMARY KEY(`appId`))");
                _db.E("CREATE TABLE IF NOT EXISTS `pay_later_tranche_details` (`trancheId` TEXT NOT NULL, `emiAmount` REAL NOT NULL, `loanSummary` TEXT NOT NULL, `merchantLogo` TEXT, `merchantName` TEXT NOT NULL, `offerTags` TEXT NOT NULL, `isOverdue` INTEGER NOT NULL, `cancelledTrancheMessage` TEXT, `totalOrderAmount` REAL NOT NULL, `outstandingAmount` REAL NOT NULL, `paidAmount` REAL NOT NULL, `paidDuringPurchase` TEXT NOT NULL, `paidEMIs` INTEGER NOT NULL, `purchaseAmount` REAL NOT NULL, `repaymentSchedule` TEXT NOT NULL, `generatedDocuments` TEXT NOT NULL, `status` TEXT NOT NULL, `totalEMIs` INTEGER NOT NULL, PRIMARY KEY(`trancheId`))");
                _db.E("CREATE TABLE IF NOT EXISTS `pay_later_tranche_summary` (`trancheId` TEXT NOT NULL, `appId` TEXT NOT NULL, `emi` REAL NOT NULL, `merchantLogo` TEXT, `merchantName` TEXT NOT NULL, `offerTags` TEXT NOT NULL, `paidEMIs` INTEGER NOT NULL, `status` TEXT NOT NULL, `totalEMIs` INTEGER NOT NULL, `order` INTEGER NOT NULL, PRIMARY KEY(`trancheId`))");
                // The master table keeps one row under id 42. INSERT OR REPLACE overwrites that
                // row rather than adding a second one, so running this step again still leaves
                // exactly one stored hash.
                _db.E("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This literal must stay identical to the first hash string passed to the i0_2
                // constructor at the end of e(). The two are written separately, so a schema
                // change has to update both.
                _db.E("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c9de9bb4ef0d4fab7a8dced84fd1bf8d')");
            }

            // Every drop uses IF EXISTS, so this succeeds even if some or all tables are already
            // gone. room_master_table is not dropped here.
            @Override
            public final void b(final v4.c_2 _db) {
                _db.E("DROP TABLE IF EXISTS `w369_merchants`");
                _db.E("DROP TABLE IF EXISTS `w369_recent_search_terms`");
                _db.E("DROP TABLE IF EXISTS `w369_categories`");
                _db.E("DROP TABLE IF EXISTS `w369_promotions`");
                _db.E("DROP TABLE IF EXISTS `w369_category_and_merchant_relation`");
                _db.E("DROP TABLE IF EXISTS `w369_checkout_flows`");
                _db.E("DROP TABLE IF EXISTS `w369_top_merchant_icons`");
                _db.E("DROP TABLE IF EXISTS `pl_app_details`");
                _db.E("DROP TABLE IF EXISTS `pl_all_tranche_summary`");
                _db.E("DROP TABLE IF EXISTS `pl_tranche_details`");
                _db.E("DROP TABLE IF EXISTS `pay_later_apps`");
                _db.E("DROP TABLE IF EXISTS `pay_later_tranche_details`");
                _db.E("DROP TABLE IF EXISTS `pay_later_tranche_summary`");
                final List _callbacks = WalnutRoomDatabase_Impl.this.g;
                // A null callback list is allowed here too and skips the loop.
                if (_callbacks != null) {
                    int size = _callbacks.size();
                    for (int i = 0; i < size; i++) {
                        WalnutRoomDatabase_Impl.this.g.get(i).getClass();
                    }
                }
            }

            @Override
            public final void c(final v4.c_2 _db) {
                final List _callbacks = WalnutRoomDatabase_Impl.this.g;
                // Null callback list skips the loop.
                if (_callbacks != null) {
                    int size = _callbacks.size();
                    for (int i = 0; i < size; i++) {
                        WalnutRoomDatabase_Impl.this.g.get(i).getClass();
                    }
                }
            }

            // Field a is set to _db before l(_db) runs and before any callback is reached. Every
            // registered callback then gets that same _db, in list order.
            @Override
            public final void d(final v4.c_2 _db) {
                WalnutRoomDatabase_Impl.this.a = _db;
                WalnutRoomDatabase_Impl.this.l(_db);
                final List _callbacks = WalnutRoomDatabase_Impl.this.g;
                // A null callback list is allowed; the loop is simply skipped.
                if (_callbacks != null) {
                    int size = _callbacks.size();
                    for (int i = 0; i < size; i++) {
                        WalnutRoomDatabase_Impl.this.g.get(i).a(_db);
                    }
                }
            }

            @Override
            public final void f(final v4.c_2 _db) {
                com.google.gson.internal.b_2.e(_db);
            }

            @Override
            public final void e() {
            }

            // Checks the live schema one table at a time, in the same order the tables are
            // created. For each table it builds the expected description, reads the existing one
            // from _db and compares them. The first table that differs returns a failed result
            // naming the table, its entity class, the expected description and the found one.
            // Tables after it are not checked. A successful result with a null message comes only
            // after all thirteen match.
            @Override
            public final i0_2.b_2 g(
                    final v4.c_2 _db) {
                // Map capacity equals the column count, 13 for w369_merchants. The other tables
                // follow the same rule, such as 24 for pl_tranche_details.
                final HashMap<String, r4.a_2.a_3> _columnsW369Merchants = new HashMap<String, r4.a_2.a_3>(13);
                // In every r4.a_2.a_3 entry, the first argument follows the column's place in the
                // PRIMARY KEY: 1 for a single key column, 0 for a column outside the key. The last
                // argument mirrors NOT NULL in the CREATE statement. For example, categoryName is
                // declared without NOT NULL at line 48 and gets false at line 130. Any column
                // change in SQL needs the matching change here.
                _columnsW369Merchants.put("merchantId", new r4.a_2.a_3(1, 1, "merchantId", "TEXT", null, true));
                _columnsW369Merchants.put("name", new r4.a_2.a_3(0, 1, "name", "TEXT", null, true));
                _columnsW369Merchants.put("categoryName", new r4.a_2.a_3(0, 1, "categoryName", "TEXT", null, false));
                _columnsW369Merchants.put("logoLight", new r4.a_2.a_3(0, 1, "logoLight", "TEXT", null, true));
                _columnsW369Merchants.put("logoDark", new r4.a_2.a_3(0, 1, "logoDark", "TEXT", null, true));
                _columnsW369Merchants.put("isNoCost", new r4.a_2.a_3(0, 1, "isNoCost", "INTEGER", null, true));
                _columnsW369Merchants.put("artworkLight", new r4.a_2.a_3(0, 1, "artworkLight", "TEXT", null, true));
                _columnsW369Merchants.put("artworkDark", new r4.a_2.a_3(0, 1, "artworkDark", "TEXT", null, true));
                _columnsW369Merchants.put("paymentGateway", new r4.a_2.a_3(0, 1, "paymentGateway", "TEXT", null, true));
                _columnsW369Merchants.put("redirectUrl", new r4.a_2.a_3(0, 1, "redirectUrl", "TEXT", null, true));
                _columnsW369Merchants.put("tagline", new r4.a_2.a_3(0, 1, "tagline", "TEXT", null, true));
                _columnsW369Merchants.put("merchantRank", new r4.a_2.a_3(0, 1, "merchantRank", "TEXT", null, true));
                _columnsW369Merchants.put("offer", new r4.a_2.a_3(0, 1, "offer", "TEXT", null, false));
                // No foreign keys and no indices, matching a CREATE statement that declares
                // neither.
                final HashSet _foreignKeysW369Merchants = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesW369Merchants = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoW369Merchants = new r4.a_2("w369_merchants", _columnsW369Merchants, _foreignKeysW369Merchants, _indicesW369Merchants);
                final r4.a_2 _existingW369Merchants = r4.a_2.a(_db, "w369_merchants");
                // On inequality the method returns at once. The message is built by string
                // concatenation of both descriptions, so it can be long for wide tables.
                if (!_infoW369Merchants.equals(_existingW369Merchants)) {
                    return new i0_2.b_2("w369_merchants(com.evdevio.walnut.app.components.w369.W369MerchantItem).\n"
                            + " Expected:\n" + _infoW369Merchants + "\n"
                            + " Found:\n" + _existingW369Merchants, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsW369RecentSearchTerms = new HashMap<String, r4.a_2.a_3>(1);
                _columnsW369RecentSearchTerms.put("searchTerm", new r4.a_2.a_3(1, 1, "searchTerm", "TEXT", null, true));
                final HashSet _foreignKeysW369RecentSearchTerms = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesW369RecentSearchTerms = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoW369RecentSearchTerms = new r4.a_2("w369_recent_search_terms", _columnsW369RecentSearchTerms, _foreignKeysW369RecentSearchTerms, _indicesW369RecentSearchTerms);
                final r4.a_2 _existingW369RecentSearchTerms = r4.a_2.a(_db, "w369_recent_search_terms");
                if (!_infoW369RecentSearchTerms.equals(_existingW369RecentSearchTerms)) {
                    return new i0_2.b_2("w369_recent_search_terms(com.evdevio.walnut.app.components.w369.W369RecentSearchTermItem).\n"
                            + " Expected:\n" + _infoW369RecentSearchTerms + "\n"
                            + " Found:\n" + _existingW369RecentSearchTerms, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsW369Categories = new HashMap<String, r4.a_2.a_3>(11);
                _columnsW369Categories.put("categoryName", new r4.a_2.a_3(1, 1, "categoryName", "TEXT", null, true));
                _columnsW369Categories.put("title", new r4.a_2.a_3(0, 1, "title", "TEXT", null, true));
                _columnsW369Categories.put("subtitle", new r4.a_2.a_3(0, 1, "subtitle", "TEXT", null, true));
                _columnsW369Categories.put("actualCategory", new r4.a_2.a_3(0, 1, "actualCategory", "INTEGER", null, true));
                _columnsW369Categories.put("iconLight", new r4.a_2.a_3(0, 1, "iconLight", "TEXT", null, true));
                _columnsW369Categories.put("iconDark", new r4.a_2.a_3(0, 1, "iconDark", "TEXT", null, true));
                _columnsW369Categories.put("offset", new r4.a_2.a_3(0, 1, "offset", "INTEGER", null, true));
                _columnsW369Categories.put("rankOrder", new r4.a_2.a_3(0, 1, "rankOrder", "INTEGER", null, true));
                _columnsW369Categories.put("size", new r4.a_2.a_3(0, 1, "size", "INTEGER", null, true));
                _columnsW369Categories.put("cardColorLight", new r4.a_2.a_3(0, 1, "cardColorLight", "TEXT", null, true));
                _columnsW369Categories.put("cardColorDark", new r4.a_2.a_3(0, 1, "cardColorDark", "TEXT", null, true));
                final HashSet _foreignKeysW369Categories = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesW369Categories = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoW369Categories = new r4.a_2("w369_categories", _columnsW369Categories, _foreignKeysW369Categories, _indicesW369Categories);
                final r4.a_2 _existingW369Categories = r4.a_2.a(_db, "w369_categories");
                if (!_infoW369Categories.equals(_existingW369Categories)) {
                    return new i0_2.b_2("w369_categories(com.evdevio.walnut.app.components.w369.W369CategoryItem).\n"
                            + " Expected:\n" + _infoW369Categories + "\n"
                            + " Found:\n" + _existingW369Categories, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsW369Promotions = new HashMap<String, r4.a_2.a_3>(13);
                _columnsW369Promotions.put("promotionUUID", new r4.a_2.a_3(1, 1, "promotionUUID", "TEXT", null, true));
                _columnsW369Promotions.put("imageLight", new r4.a_2.a_3(0, 1, "imageLight", "TEXT", null, true));
                _columnsW369Promotions.put("imageDark", new r4.a_2.a_3(0, 1, "imageDark", "TEXT", null, true));
                _columnsW369Promotions.put("isActive", new r4.a_2.a_3(0, 1, "isActive", "INTEGER", null, true));
                _columnsW369Promotions.put("orderId", new r4.a_2.a_3(0, 1, "orderId", "INTEGER", null, true));
                _columnsW369Promotions.put("tag", new r4.a_2.a_3(0, 1, "tag", "TEXT", null, true));
                _columnsW369Promotions.put("validFrom", new r4.a_2.a_3(0, 1, "validFrom", "INTEGER", null, true));
                _columnsW369Promotions.put("validUpto", new r4.a_2.a_3(0, 1, "validUpto", "INTEGER", null, true));
                _columnsW369Promotions.put("isListType", new r4.a_2.a_3(0, 1, "isListType", "INTEGER", null, true));
                _columnsW369Promotions.put("promotionCode", new r4.a_2.a_3(0, 1, "promotionCode", "TEXT", null, false));
                _columnsW369Promotions.put("promotionToastMessage", new r4.a_2.a_3(0, 1, "promotionToastMessage", "TEXT", null, false));
                _columnsW369Promotions.put("merchantID", new r4.a_2.a_3(0, 1, "merchantID", "TEXT", null, false));
                _columnsW369Promotions.put("homeScreenImageUrl", new r4.a_2.a_3(0, 1, "homeScreenImageUrl", "TEXT", null, false));
                final HashSet _foreignKeysW369Promotions = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesW369Promotions = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoW369Promotions = new r4.a_2("w369_promotions", _columnsW369Promotions, _foreignKeysW369Promotions, _indicesW369Promotions);
                final r4.a_2 _existingW369Promotions = r4.a_2.a(_db, "w369_promotions");
                if (!_infoW369Promotions.equals(_existingW369Promotions)) {
                    return new i0_2.b_2("w369_promotions(com.evdevio.walnut.app.components.w369.ShopPromotionItem).\n"
                            + " Expected:\n" + _infoW369Promotions + "\n"
                            + " Found:\n" + _existingW369Promotions, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsW369CategoryAndMerchantRelation = new HashMap<String, r4.a_2.a_3>(2);
                // In a composite key the first argument counts up through the key columns.
                // categoryName is 1 and merchantId is 2, the same order as PRIMARY
                // KEY(`categoryName`, `merchantId`) at line 52, so the two must be reordered
                // together.
                _columnsW369CategoryAndMerchantRelation.put("categoryName", new r4.a_2.a_3(1, 1, "categoryName", "TEXT", null, true));
                _columnsW369CategoryAndMerchantRelation.put("merchantId", new r4.a_2.a_3(2, 1, "merchantId", "TEXT", null, true));
                final HashSet _foreignKeysW369CategoryAndMerchantRelation = new HashSet(0);
                // Two index entries, mirroring the two CREATE INDEX statements. This is the only
                // table whose expected index set is not empty.
                final HashSet<r4.a_2.d_2> _indicesW369CategoryAndMerchantRelation = new HashSet<r4.a_2.d_2>(2);
                _indicesW369CategoryAndMerchantRelation.add(new r4.a_2.d_2("index_w369_category_and_merchant_relation_categoryName", Arrays.asList("categoryName")));
                _indicesW369CategoryAndMerchantRelation.add(new r4.a_2.d_2("index_w369_category_and_merchant_relation_merchantId", Arrays.asList("merchantId")));
                final r4.a_2 _infoW369CategoryAndMerchantRelation = new r4.a_2("w369_category_and_merchant_relation", _columnsW369CategoryAndMerchantRelation, _foreignKeysW369CategoryAndMerchantRelation, _indicesW369CategoryAndMerchantRelation);
                final r4.a_2 _existingW369CategoryAndMerchantRelation = r4.a_2.a(_db, "w369_category_and_merchant_relation");
                if (!_infoW369CategoryAndMerchantRelation.equals(_existingW369CategoryAndMerchantRelation)) {
                    return new i0_2.b_2("w369_category_and_merchant_relation(com.evdevio.walnut.app.components.w369.W369CategoryAndMerchantRelation).\n"
                            + " Expected:\n" + _infoW369CategoryAndMerchantRelation + "\n"
                            + " Found:\n" + _existingW369CategoryAndMerchantRelation, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsW369CheckoutFlows = new HashMap<String, r4.a_2.a_3>(2);
                _columnsW369CheckoutFlows.put("paymentGateway", new r4.a_2.a_3(1, 1, "paymentGateway", "TEXT", null, true));
                _columnsW369CheckoutFlows.put("checkoutFlowSteps", new r4.a_2.a_3(0, 1, "checkoutFlowSteps", "TEXT", null, true));
                final HashSet _foreignKeysW369CheckoutFlows = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesW369CheckoutFlows = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoW369CheckoutFlows = new r4.a_2("w369_checkout_flows", _columnsW369CheckoutFlows, _foreignKeysW369CheckoutFlows, _indicesW369CheckoutFlows);
                final r4.a_2 _existingW369CheckoutFlows = r4.a_2.a(_db, "w369_checkout_flows");
                if (!_infoW369CheckoutFlows.equals(_existingW369CheckoutFlows)) {
                    return new i0_2.b_2("w369_checkout_flows(com.evdevio.walnut.app.components.w369.W369CheckoutFlowItem).\n"
                            + " Expected:\n" + _infoW369CheckoutFlows + "\n"
                            + " Found:\n" + _existingW369CheckoutFlows, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsW369TopMerchantIcons = new HashMap<String, r4.a_2.a_3>(3);
                _columnsW369TopMerchantIcons.put("merchantId", new r4.a_2.a_3(1, 1, "merchantId", "TEXT", null, true));
                _columnsW369TopMerchantIcons.put("logoLight", new r4.a_2.a_3(0, 1, "logoLight", "TEXT", null, true));
                _columnsW369TopMerchantIcons.put("logoDark", new r4.a_2.a_3(0, 1, "logoDark", "TEXT", null, true));
                final HashSet _foreignKeysW369TopMerchantIcons = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesW369TopMerchantIcons = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoW369TopMerchantIcons = new r4.a_2("w369_top_merchant_icons", _columnsW369TopMerchantIcons, _foreignKeysW369TopMerchantIcons, _indicesW369TopMerchantIcons);
                final r4.a_2 _existingW369TopMerchantIcons = r4.a_2.a(_db, "w369_top_merchant_icons");
                if (!_infoW369TopMerchantIcons.equals(_existingW369TopMerchantIcons)) {
                    return new i0_2.b_2("w369_top_merchant_icons(com.evdevio.walnut.app.components.w369.W369TopMerchantIcons).\n"
                            + " Expected:\n" + _infoW369TopMerchantIcons + "\n"
                            + " Found:\n" + _existingW369TopMerchantIcons, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsPlAppDetails = new HashMap<String, r4.a_2.a_3>(11);
                _columnsPlAppDetails.put("appId", new r4.a_2.a_3(1, 1, "appId", "TEXT", null, true));
                _columnsPlAppDetails.put("appStatus", new r4.a_2.a_3(0, 1, "appStatus", "TEXT", null, true));
                // In this table interestRate, loanAmount, loanEmi and topUpAmount are REAL and
                // nullable. The same-named values in pl_tranche_details are NOT NULL.
                _columnsPlAppDetails.put("interestRate", new r4.a_2.a_3(0, 1, "interestRate", "REAL", null, false));
                _columnsPlAppDetails.put("lan", new r4.a_2.a_3(0, 1, "lan", "TEXT", null, false));
                _columnsPlAppDetails.put("loanAmount", new r4.a_2.a_3(0, 1, "loanAmount", "REAL", null, false));
                _columnsPlAppDetails.put("loanEmi", new r4.a_2.a_3(0, 1, "loanEmi", "REAL", null, false));
                _columnsPlAppDetails.put("repaymentSetup", new r4.a_2.a_3(0, 1, "repaymentSetup", "TEXT", null, false));
                _columnsPlAppDetails.put("tenure", new r4.a_2.a_3(0, 1, "tenure", "TEXT", null, false));
                _columnsPlAppDetails.put("topUpAvailable", new r4.a_2.a_3(0, 1, "topUpAvailable", "INTEGER", null, true));
                _columnsPlAppDetails.put("topUpStatus", new r4.a_2.a_3(0, 1, "topUpStatus", "TEXT", null, false));
                _columnsPlAppDetails.put("topUpAmount", new r4.a_2.a_3(0, 1, "topUpAmount", "REAL", null, false));
                final HashSet _foreignKeysPlAppDetails = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesPlAppDetails = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoPlAppDetails = new r4.a_2("pl_app_details", _columnsPlAppDetails, _foreignKeysPlAppDetails, _indicesPlAppDetails);
                final r4.a_2 _existingPlAppDetails = r4.a_2.a(_db, "pl_app_details");
                if (!_infoPlAppDetails.equals(_existingPlAppDetails)) {
                    return new i0_2.b_2("pl_app_details(com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetails).\n"
                            + " Expected:\n" + _infoPlAppDetails + "\n"
                            + " Found:\n" + _existingPlAppDetails, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsPlAllTrancheSummary = new HashMap<String, r4.a_2.a_3>(6);
                _columnsPlAllTrancheSummary.put("trancheId", new r4.a_2.a_3(1, 1, "trancheId", "TEXT", null, true));
                _columnsPlAllTrancheSummary.put("appId", new r4.a_2.a_3(0, 1, "appId", "TEXT", null, true));
                _columnsPlAllTrancheSummary.put("trancheStatus", new r4.a_2.a_3(0, 1, "trancheStatus", "TEXT", null, true));
                _columnsPlAllTrancheSummary.put("order", new r4.a_2.a_3(0, 1, "order", "INTEGER", null, true));
                _columnsPlAllTrancheSummary.put("loanAmount", new r4.a_2.a_3(0, 1, "loanAmount", "REAL", null, true));
                _columnsPlAllTrancheSummary.put("closureType", new r4.a_2.a_3(0, 1, "closureType", "TEXT", null, false));
                final HashSet _foreignKeysPlAllTrancheSummary = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesPlAllTrancheSummary = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoPlAllTrancheSummary = new r4.a_2("pl_all_tranche_summary", _columnsPlAllTrancheSummary, _foreignKeysPlAllTrancheSummary, _indicesPlAllTrancheSummary);
                final r4.a_2 _existingPlAllTrancheSummary = r4.a_2.a(_db, "pl_all_tranche_summary");
                if (!_infoPlAllTrancheSummary.equals(_existingPlAllTrancheSummary)) {
                    return new i0_2.b_2("pl_all_tranche_summary(com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheSummaryItem).\n"
                            + " Expected:\n" + _infoPlAllTrancheSummary + "\n"
                            + " Found:\n" + _existingPlAllTrancheSummary, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsPlTrancheDetails = new HashMap<String, r4.a_2.a_3>(24);
                _columnsPlTrancheDetails.put("trancheID", new r4.a_2.a_3(1, 1, "trancheID", "TEXT", null, true));
                _columnsPlTrancheDetails.put("lan", new r4.a_2.a_3(0, 1, "lan", "TEXT", null, true));
                _columnsPlTrancheDetails.put("disbursalDate", new r4.a_2.a_3(0, 1, "disbursalDate", "INTEGER", null, false));
                _columnsPlTrancheDetails.put("totalPrinciple", new r4.a_2.a_3(0, 1, "totalPrinciple", "REAL", null, true));
                _columnsPlTrancheDetails.put("disbursedAmount", new r4.a_2.a_3(0, 1, "disbursedAmount", "REAL", null, true));
                _columnsPlTrancheDetails.put("disbursedAmountBreakupList", new r4.a_2.a_3(0, 1, "disbursedAmountBreakupList", "TEXT", null, true));
                _columnsPlTrancheDetails.put("interestRate", new r4.a_2.a_3(0, 1, "interestRate", "REAL", null, true));
                _columnsPlTrancheDetails.put("emiDetailsList", new r4.a_2.a_3(0, 1, "emiDetailsList", "TEXT", null, true));
                _columnsPlTrancheDetails.put("totalEmiCount", new r4.a_2.a_3(0, 1, "totalEmiCount", "INTEGER", null, true));
                _columnsPlTrancheDetails.put("emiLeftCount", new r4.a_2.a_3(0, 1, "emiLeftCount", "INTEGER", null, true));
                _columnsPlTrancheDetails.put("emiPaidCount", new r4.a_2.a_3(0, 1, "emiPaidCount", "INTEGER", null, true));
                _columnsPlTrancheDetails.put("loanEmi", new r4.a_2.a_3(0, 1, "loanEmi", "REAL", null, true));
                _columnsPlTrancheDetails.put("principalOutstanding", new r4.a_2.a_3(0, 1, "principalOutstanding", "REAL", null, true));
                _columnsPlTrancheDetails.put("principalPaid", new r4.a_2.a_3(0, 1, "principalPaid", "REAL", null, true));
                _columnsPlTrancheDetails.put("repaymentDuration", new r4.a_2.a_3(0, 1, "repaymentDuration", "TEXT", null, true));
                _columnsPlTrancheDetails.put("repaymentTabHeaderLabel", new r4.a_2.a_3(0, 1, "repaymentTabHeaderLabel", "TEXT", null, true));
                _columnsPlTrancheDetails.put("tenure", new r4.a_2.a_3(0, 1, "tenure", "INTEGER", null, true));
                _columnsPlTrancheDetails.put("nextEmiDetails", new r4.a_2.a_3(0, 1, "nextEmiDetails", "TEXT", null, false));
                _columnsPlTrancheDetails.put("generatedDocuments", new r4.a_2.a_3(0, 1, "generatedDocuments", "TEXT", null, false));
                _columnsPlTrancheDetails.put("insuranceDetails", new r4.a_2.a_3(0, 1, "insuranceDetails", "TEXT", null, false));
                _columnsPlTrancheDetails.put("loanOpen", new r4.a_2.a_3(0, 1, "loanOpen", "INTEGER", null, true));
                _columnsPlTrancheDetails.put("closureDate", new r4.a_2.a_3(0, 1, "closureDate", "INTEGER", null, false));
                _columnsPlTrancheDetails.put("closureType", new r4.a_2.a_3(0, 1, "closureType", "TEXT", null, false));
                _columnsPlTrancheDetails.put("closureReason", new r4.a_2.a_3(0, 1, "closureReason", "TEXT", null, false));
                final HashSet _foreignKeysPlTrancheDetails = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesPlTrancheDetails = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoPlTrancheDetails = new r4.a_2("pl_tranche_details", _columnsPlTrancheDetails, _foreignKeysPlTrancheDetails, _indicesPlTrancheDetails);
                final r4.a_2 _existingPlTrancheDetails = r4.a_2.a(_db, "pl_tranche_details");
                if (!_infoPlTrancheDetails.equals(_existingPlTrancheDetails)) {
                    return new i0_2.b_2("pl_tranche_details(com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheDetailsItem).\n"
                            + " Expected:\n" + _infoPlTrancheDetails + "\n"
                            + " Found:\n" + _existingPlTrancheDetails, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsPayLaterApps = new HashMap<String, r4.a_2.a_3>(8);
                _columnsPayLaterApps.put("appId", new r4.a_2.a_3(1, 1, "appId", "TEXT", null, true));
                _columnsPayLaterApps.put("availableAmount", new r4.a_2.a_3(0, 1, "availableAmount", "REAL", null, false));
                _columnsPayLaterApps.put("completedAppStatus", new r4.a_2.a_3(0, 1, "completedAppStatus", "TEXT", null, false));
                _columnsPayLaterApps.put("productType", new r4.a_2.a_3(0, 1, "productType", "INTEGER", null, true));
                _columnsPayLaterApps.put("status", new r4.a_2.a_3(0, 1, "status", "INTEGER", null, true));
                _columnsPayLaterApps.put("totalSanctionAmount", new r4.a_2.a_3(0, 1, "totalSanctionAmount", "REAL", null, false));
                _columnsPayLaterApps.put("utilisedAmount", new r4.a_2.a_3(0, 1, "utilisedAmount", "REAL", null, false));
                _columnsPayLaterApps.put("bill", new r4.a_2.a_3(0, 1, "bill", "TEXT", null, false));
                final HashSet _foreignKeysPayLaterApps = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesPayLaterApps = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoPayLaterApps = new r4.a_2("pay_later_apps", _columnsPayLaterApps, _foreignKeysPayLaterApps, _indicesPayLaterApps);
                final r4.a_2 _existingPayLaterApps = r4.a_2.a(_db, "pay_later_apps");
                if (!_infoPayLaterApps.equals(_existingPayLaterApps)) {
                    return new i0_2.b_2("pay_later_apps(com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp).\n"
                            + " Expected:\n" + _infoPayLaterApps + "\n"
                            + " Found:\n" + _existingPayLaterApps, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsPayLaterTrancheDetails = new HashMap<String, r4.a_2.a_3>(18);
                _columnsPayLaterTrancheDetails.put("trancheId", new r4.a_2.a_3(1, 1, "trancheId", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("emiAmount", new r4.a_2.a_3(0, 1, "emiAmount", "REAL", null, true));
                _columnsPayLaterTrancheDetails.put("loanSummary", new r4.a_2.a_3(0, 1, "loanSummary", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("merchantLogo", new r4.a_2.a_3(0, 1, "merchantLogo", "TEXT", null, false));
                _columnsPayLaterTrancheDetails.put("merchantName", new r4.a_2.a_3(0, 1, "merchantName", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("offerTags", new r4.a_2.a_3(0, 1, "offerTags", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("isOverdue", new r4.a_2.a_3(0, 1, "isOverdue", "INTEGER", null, true));
                _columnsPayLaterTrancheDetails.put("cancelledTrancheMessage", new r4.a_2.a_3(0, 1, "cancelledTrancheMessage", "TEXT", null, false));
                _columnsPayLaterTrancheDetails.put("totalOrderAmount", new r4.a_2.a_3(0, 1, "totalOrderAmount", "REAL", null, true));
                _columnsPayLaterTrancheDetails.put("outstandingAmount", new r4.a_2.a_3(0, 1, "outstandingAmount", "REAL", null, true));
                _columnsPayLaterTrancheDetails.put("paidAmount", new r4.a_2.a_3(0, 1, "paidAmount", "REAL", null, true));
                _columnsPayLaterTrancheDetails.put("paidDuringPurchase", new r4.a_2.a_3(0, 1, "paidDuringPurchase", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("paidEMIs", new r4.a_2.a_3(0, 1, "paidEMIs", "INTEGER", null, true));
                _columnsPayLaterTrancheDetails.put("purchaseAmount", new r4.a_2.a_3(0, 1, "purchaseAmount", "REAL", null, true));
                _columnsPayLaterTrancheDetails.put("repaymentSchedule", new r4.a_2.a_3(0, 1, "repaymentSchedule", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("generatedDocuments", new r4.a_2.a_3(0, 1, "generatedDocuments", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("status", new r4.a_2.a_3(0, 1, "status", "TEXT", null, true));
                _columnsPayLaterTrancheDetails.put("totalEMIs", new r4.a_2.a_3(0, 1, "totalEMIs", "INTEGER", null, true));
                final HashSet _foreignKeysPayLaterTrancheDetails = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesPayLaterTrancheDetails = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoPayLaterTrancheDetails = new r4.a_2("pay_later_tranche_details", _columnsPayLaterTrancheDetails, _foreignKeysPayLaterTrancheDetails, _indicesPayLaterTrancheDetails);
                final r4.a_2 _existingPayLaterTrancheDetails = r4.a_2.a(_db, "pay_later_tranche_details");
                if (!_infoPayLaterTrancheDetails.equals(_existingPayLaterTrancheDetails)) {
                    return new i0_2.b_2("pay_later_tranche_details(com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem).\n"
                            + " Expected:\n" + _infoPayLaterTrancheDetails + "\n"
                            + " Found:\n" + _existingPayLaterTrancheDetails, false);
                }
                final HashMap<String, r4.a_2.a_3> _columnsPayLaterTrancheSummary = new HashMap<String, r4.a_2.a_3>(10);
                _columnsPayLaterTrancheSummary.put("trancheId", new r4.a_2.a_3(1, 1, "trancheId", "TEXT", null, true));
                _columnsPayLaterTrancheSummary.put("appId", new r4.a_2.a_3(0, 1, "appId", "TEXT", null, true));
                _columnsPayLaterTrancheSummary.put("emi", new r4.a_2.a_3(0, 1, "emi", "REAL", null, true));
                _columnsPayLaterTrancheSummary.put("merchantLogo", new r4.a_2.a_3(0, 1, "merchantLogo", "TEXT", null, false));
                _columnsPayLaterTrancheSummary.put("merchantName", new r4.a_2.a_3(0, 1, "merchantName", "TEXT", null, true));
                _columnsPayLaterTrancheSummary.put("offerTags", new r4.a_2.a_3(0, 1, "offerTags", "TEXT", null, true));
                _columnsPayLaterTrancheSummary.put("paidEMIs", new r4.a_2.a_3(0, 1, "paidEMIs", "INTEGER", null, true));
                _columnsPayLaterTrancheSummary.put("status", new r4.a_2.a_3(0, 1, "status", "TEXT", null, true));
                _columnsPayLaterTrancheSummary.put("totalEMIs", new r4.a_2.a_3(0, 1, "totalEMIs", "INTEGER", null, true));
                _columnsPayLaterTrancheSummary.put("order", new r4.a_2.a_3(0, 1, "order", "INTEGER", null, true));
                final HashSet _foreignKeysPayLaterTrancheSummary = new HashSet(0);
                final HashSet<r4.a_2.d_2> _indicesPayLaterTrancheSummary = new HashSet<r4.a_2.d_2>(0);
                final r4.a_2 _infoPayLaterTrancheSummary = new r4.a_2("pay_later_tranche_summary", _columnsPayLaterTrancheSummary, _foreignKeysPayLaterTrancheSummary, _indicesPayLaterTrancheSummary);
                final r4.a_2 _existingPayLaterTrancheSummary = r4.a_2.a(_db, "pay_later_tranche_summary");
                if (!_infoPayLaterTrancheSummary.equals(_existingPayLaterTrancheSummary)) {
                    return new i0_2.b_2("pay_later_tranche_summary(com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheSummaryItem).\n"
                            + " Expected:\n" + _infoPayLaterTrancheSummary + "\n"
                            + " Found:\n" + _existingPayLaterTrancheSummary, false);
                }
                // Reached only after all thirteen tables matched.
                return new i0_2.b_2(null, true);
            }
        }, "c9de9bb4ef0d4fab7a8dced84fd1bf8d", "9f6bb58e8abe4f73bbf1da69bc1d8bc9");
        // configuration.a supplies the Context. The helper comes from the factory in
        // configuration.c and is returned as built.
        final Context _context = configuration.a;
        final u4.c_2.b_2 _sqliteConfig = new u4.c_2.b_2(_context, configuration.b, _openCallback, false, false);
        final u4.c_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    /**
     * Maps each DAO interface to its type converters. All three map to empty lists, so none
     * declares a converter. The keys are MerchantCacheDao, W369Dao and PersonalLoanDao.
     */
    @Override
    public final Map<Class<?>, List<Class<?>>> i() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(MerchantCacheDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(W369Dao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(PersonalLoanDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /**
     * Returns the single PersonalLoanDaoImpl for this database, built on first use.
     */
    @Override
    public final PersonalLoanDao getCoreDao() {
        // Lock-free fast path. Once the DAO exists, every later call returns here without entering
        // the monitor.
        if (personalLoanDao != null) {
            return personalLoanDao;
        } else {
            synchronized(this) {
                // Second null test under the lock. Two threads can both pass the first test, and
                // this test keeps the loser from building a second PersonalLoanDaoImpl that would
                // replace the first.
                if(personalLoanDao == null) {
                    personalLoanDao = new PersonalLoanDaoImpl(this);
                }
                return personalLoanDao;
            }
        }
    }

    /**
     * Returns the single W369DaoImpl for this database, built on first use.
     */
    @Override
    public final W369Dao getFlowDao() {
        if (w369Dao != null) {
            return w369Dao;
        } else {
            // All three getters lock on this and share one monitor. First-time creation of one DAO
            // briefly holds up first-time creation of the others. Reads of DAOs that already exist
            // are not held up.
            synchronized(this) {
                // Same double-checked pattern as getCoreDao: only one W369DaoImpl is ever stored,
                // even when first calls race.
                if(w369Dao == null) {
                    w369Dao = new W369DaoImpl(this);
                }
                return w369Dao;
            }
        }
    }

    /**
     * The field behind this getter is named payLaterDao and holds a PayLaterDaoImpl, while the
     * declared return type is MerchantCacheDao.
     */
    @Override
    public final MerchantCacheDao getSummaryDao() {
        if (payLaterDao != null) {
            return payLaterDao;
        } else {
            synchronized(this) {
                // Same double-checked pattern: the first thread to take the lock creates the
                // instance, and later threads reuse it.
                if(payLaterDao == null) {
                    payLaterDao = new PayLaterDaoImpl(this);
                }
                return payLaterDao;
            }
        }
    }
}
