/*
 * Opens the app's single Room database file and brings older on-disk schemas forward to the
 * current one through a chain of hand-written migrations. Callers obtain the database only through
 * getInstance, which builds it lazily once per process and then hands out the same object. Room
 * runs whichever migrations connect the device's stored version to the target version, one step
 * after another, and then checks the resulting tables and indexes against the schema it expects.
 * The migrations therefore double as a record of every table that has existed. Later steps rename
 * nothing in place: they add nullable columns, create new tables, or drop whole tables.
 */
package com.evdevio.walnut.app.room

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evdevio.walnut.app.room.dao.MerchantCacheDao
import com.evdevio.walnut.app.room.dao.PersonalLoanDao
import com.evdevio.walnut.app.room.dao.W369Dao

/**
 * Room generates the concrete subclass, so the DAO getters below are implemented by generated code
 * and nothing here creates DAOs by hand.
 */
abstract class WalnutRoomDatabase : RoomDatabase() {

    /**
     * Each abstract getter is filled in by Room's generated code.
     */
    abstract fun getFlowDao(): W369Dao
    abstract fun getSummaryDao(): MerchantCacheDao
    abstract fun getCoreDao(): PersonalLoanDao

    companion object {

        /**
         * Volatile makes a write from one thread visible to others, so the unlocked first read in
         * getInstance sees a fully published database instead of a stale null.
         */
        @Volatile
        private var INSTANCE: WalnutRoomDatabase? = null

        /**
         * Called only from inside the lock in getInstance, so at most one builder runs per
         * process.
         */
        private fun buildDatabase(context: Context): WalnutRoomDatabase {
            // The application context is used so the process-wide singleton does not keep an
            // Activity or other short-lived context alive.
            val builder = Room.databaseBuilder(
                context.applicationContext,
                WalnutRoomDatabase::class.java,
                "walnut-room.db"
            )
            // Room chains these steps by their start and end versions. A device stored at version
            // 3 runs 3_4, 4_5 and so on through 11_12, nine steps in order, to reach 12. No
            // destructive fallback is set on this builder, so a stored version with no registered
            // path to the target makes Room fail when the database is opened rather than wipe it.
            builder.addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
                MIGRATION_8_9,
                MIGRATION_9_10,
                MIGRATION_10_11,
                MIGRATION_11_12,
            )
            // Building does not open the file. Migrations run on first real access, such as the
            // first DAO query, not here.
            return builder.build()
        }

        /**
         * Double-checked locking. The first elvis check skips the lock once the instance exists.
         * The second check inside synchronized stops two threads that both saw null from each
         * building a separate database. The lock is the companion object itself.
         */
        fun getInstance(context: Context): WalnutRoomDatabase {
            return INSTANCE ?: synchronized(this) {
                // The instance is assigned before the lock is released, so any thread that enters
                // afterwards finds it and returns it.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        /**
         * Creates the first set of tables with IF NOT EXISTS, so a table that is already present
         * is left untouched instead of making the migration throw. Room compares the final schema
         * with its expected one, so column types, nullability and primary keys here must match the
         * entity definitions exactly.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The statements are grouped into several execAll calls. Every table is created
                // before the indexes that refer to it.
                db.execAll(
                    "CREATE TABLE IF NOT EXISTS `w369_merchants` (" +
                        "`merchantId` TEXT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`categoryName` TEXT, " +
                        "`logoLight` TEXT NOT NULL, " +
                        "`logoDark` TEXT NOT NULL, " +
                        "`isNoCost` INTEGER NOT NULL, " +
                        "`artworkLight` TEXT NOT NULL, " +
                        "`artworkDark` TEXT NOT NULL, " +
                        "`paymentGateway` TEXT NOT NULL, " +
                        "`redirectUrl` TEXT NOT NULL, " +
                        "`tagline` TEXT NOT NULL, " +
                        "`merchantRank` TEXT NOT NULL, " +
                        "PRIMARY KEY(`merchantId`))",

                    "CREATE TABLE IF NOT EXISTS `w369_recent_search_terms` (" +
                        "`searchTerm` TEXT NOT NULL, PRIMARY KEY(`searchTerm`))",

                    "CREATE TABLE IF NOT EXISTS `w369_categories` (" +
                        "`categoryName` TEXT NOT NULL, " +
                        "`title` TEXT NOT NULL, " +
                        "`subtitle` TEXT NOT NULL, " +
                        "`actualCategory` INTEGER NOT NULL, " +
                        "`iconLight` TEXT NOT NULL, " +
                        "`iconDark` TEXT NOT NULL, " +
                        "`offset` INTEGER NOT NULL, " +
                        "`rankOrder` INTEGER NOT NULL, " +
                        "`size` INTEGER NOT NULL, " +
                        "`cardColorLight` TEXT NOT NULL, " +
                        "`cardColorDark` TEXT NOT NULL, " +
                        "PRIMARY KEY(`categoryName`))",

                    "CREATE TABLE IF NOT EXISTS `w369_promotions` (" +
                        "`promotionUUID` TEXT NOT NULL, " +
                        "`imageLight` TEXT NOT NULL, " +
                        "`imageDark` TEXT NOT NULL, " +
                        "`isActive` INTEGER NOT NULL, " +
                        "`orderId` INTEGER NOT NULL, " +
                        "`tag` TEXT NOT NULL, " +
                        "`validFrom` INTEGER NOT NULL, " +
                        "`validUpto` INTEGER NOT NULL, " +
                        "`isListType` INTEGER NOT NULL, " +
                        "`promotionCode` TEXT, " +
                        "`promotionToastMessage` TEXT, " +
                        "PRIMARY KEY(`promotionUUID`))",
                )
                // The relation table uses a composite primary key, so the same category and
                // merchant pair can appear only once, while each side may repeat across rows.
                db.execAll(
                    "CREATE TABLE IF NOT EXISTS `w369_category_and_merchant_relation` (" +
                        "`categoryName` TEXT NOT NULL, " +
                        "`merchantId` TEXT NOT NULL, " +
                        "PRIMARY KEY(`categoryName`, `merchantId`))",

                    "CREATE TABLE IF NOT EXISTS `w369_payment_flows` (" +
                        "`paymentGateway` TEXT NOT NULL, " +
                        "`title` TEXT NOT NULL, " +
                        "`paymentFlowSteps` TEXT NOT NULL, " +
                        "PRIMARY KEY(`paymentGateway`))",

                    "CREATE TABLE IF NOT EXISTS `w369_top_merchant_icons` (" +
                        "`merchantId` TEXT NOT NULL, " +
                        "`logoLight` TEXT NOT NULL, " +
                        "`logoDark` TEXT NOT NULL, " +
                        "PRIMARY KEY(`merchantId`))",

                    "CREATE TABLE IF NOT EXISTS `w369_user_apps` (" +
                        "`appId` TEXT NOT NULL, " +
                        "`appCreationTime` INTEGER NOT NULL, " +
                        "`productType` INTEGER NOT NULL, " +
                        "`status` INTEGER NOT NULL, " +
                        "`ucic` TEXT, " +
                        "PRIMARY KEY(`appId`))",
                )
                // The tranche EMI table uses an AUTOINCREMENT id. SQLite then tracks it in
                // sqlite_sequence, so ids of deleted rows are not handed out again.
                db.execAll(
                    "CREATE TABLE IF NOT EXISTS `w369_app_sanctions` (" +
                        "`sanctionId` TEXT NOT NULL, " +
                        "`appId` TEXT NOT NULL, " +
                        "`loanAmount` REAL NOT NULL, " +
                        "PRIMARY KEY(`sanctionId`))",

                    "CREATE TABLE IF NOT EXISTS `w369_sanction_tranches` (" +
                        "`trancheId` TEXT NOT NULL, " +
                        "`appId` TEXT NOT NULL, " +
                        "`sanctionId` TEXT NOT NULL, " +
                        "`merchantName` TEXT, " +
                        "`trancheCreationTime` INTEGER, " +
                        "`roi` REAL NOT NULL, " +
                        "`purchaseValue` REAL NOT NULL, " +
                        "`merchantLogoUrl` TEXT, " +
                        "`isNoCostEmi` INTEGER, " +
                        "`downPaymentAmount` REAL NOT NULL, " +
                        "`loanStatusOpen` INTEGER, " +
                        "`subventionAmount` REAL NOT NULL, " +
                        "PRIMARY KEY(`trancheId`))",

                    "CREATE TABLE IF NOT EXISTS `w369_tranche_emis` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`appId` TEXT NOT NULL, " +
                        "`sanctionId` TEXT NOT NULL, " +
                        "`trancheId` TEXT NOT NULL, " +
                        "`dueDate` INTEGER NOT NULL, " +
                        "`emiTotalAmount` REAL NOT NULL, " +
                        "`settled` INTEGER, " +
                        "`emiAmountsJsonStr` TEXT)",

                    "CREATE TABLE IF NOT EXISTS `w369_bill_sanctions` (" +
                        "`sanctionId` TEXT NOT NULL, " +
                        "`lan` TEXT, " +
                        "`availableAmount` REAL NOT NULL, " +
                        "`utilisedAmount` REAL NOT NULL, " +
                        "`totalSanctionAmount` REAL NOT NULL, " +
                        "PRIMARY KEY(`sanctionId`))",
                )
                // Some column definitions here have no space after the comma. SQLite still parses
                // them, and Room's schema check compares parsed columns, not the raw text.
                db.execAll(
                    "CREATE TABLE IF NOT EXISTS `w369_bill_details` (" +
                        "`_id` INTEGER NOT NULL, " +
                        "`sanctionId` TEXT NOT NULL, " +
                        "`billDueDate` INTEGER NOT NULL," +
                        "`billGenerationDate` INTEGER NOT NULL," +
                        "`billStartDate` INTEGER NOT NULL," +
                        "`billEndDate` INTEGER NOT NULL, " +
                        "`accountDues` TEXT, " +
                        "`billStatus` TEXT, " +
                        "`billPaymentStatus` TEXT, " +
                        "`isBillOverdue` INTEGER, " +
                        "PRIMARY KEY(`_id`))",

                    "CREATE TABLE IF NOT EXISTS `w369_bill_tranches` (" +
                        "`_id` INTEGER NOT NULL, " +
                        "`bill_id` INTEGER NOT NULL, " +
                        "`trancheId` TEXT NOT NULL," +
                        "`brandName` TEXT," +
                        "`trancheDueAmount` REAL NOT NULL, " +
                        "PRIMARY KEY(`_id`))",

                    "CREATE INDEX IF NOT EXISTS `index_w369_category_and_merchant_relation_categoryName` " +
                        "ON `w369_category_and_merchant_relation` (`categoryName`)",

                    "CREATE INDEX IF NOT EXISTS `index_w369_category_and_merchant_relation_merchantId` " +
                        "ON `w369_category_and_merchant_relation` (`merchantId`)",
                )
                // These unique indexes sit on columns that are already single-column primary keys.
                // They follow Room's index_<table>_<column> naming, which is what the schema check
                // looks for.
                db.execAll(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_w369_bill_sanctions_sanctionId` ON `w369_bill_sanctions` (`sanctionId`)",

                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_w369_bill_details__id` ON `w369_bill_details` (`_id`)",

                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_w369_bill_tranches__id` ON `w369_bill_tranches` (`_id`)",

                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_w369_sanction_tranches_trancheId` ON `w369_sanction_tranches` (`trancheId`)",
                )
                // Created outside execAll, but it belongs to the same migration and runs after the
                // w369_user_apps table exists.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_w369_user_apps_appId` ON `w369_user_apps` (`appId`)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_w369_app_sanctions_sanctionId` ON `w369_app_sanctions` (`sanctionId`)"
                )
            }
        }

        /**
         * ADD COLUMN leaves existing rows with NULL in the new column. That is why it is declared
         * nullable: SQLite will not add a NOT NULL column without a default.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `w369_promotions` ADD COLUMN `merchantID` TEXT")
            }
        }

        /**
         * The two bill URL columns are added to a table that 1_2 created. The URL-state table is
         * new and keyed by an AUTOINCREMENT id.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execAll(
                    "ALTER TABLE `w369_bill_sanctions` ADD COLUMN `billPayClosureURL` TEXT",
                    "ALTER TABLE `w369_bill_details` ADD COLUMN `billPayUrl` TEXT",
                    "ALTER TABLE `w369_bill_details` ADD COLUMN `billPayStatusUrl` TEXT",
                    "CREATE TABLE IF NOT EXISTS `w369_pay_bill_url_state` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`billPayUrl` TEXT NOT NULL, " +
                        "`status` INTEGER NOT NULL, " +
                        "`apiRetryCount` INTEGER NOT NULL)",
                )
            }
        }

        /**
         * Creates the checkout table before dropping the payment flows table. Both are keyed by
         * paymentGateway, but no rows are copied across, so any stored payment flow data is
         * discarded.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `w369_checkout_flows` (" +
                        "`paymentGateway` TEXT NOT NULL, " +
                        "`checkoutFlowSteps` TEXT NOT NULL, " +
                        "PRIMARY KEY(`paymentGateway`))"
                )
                // Nullable, so merchant rows already stored keep working with offer set to NULL.
                db.execSQL(
                    "ALTER TABLE `w369_merchants` ADD COLUMN `offer` TEXT"
                )
                // IF EXISTS keeps this from throwing on a database where the table is already
                // gone.
                db.execSQL(
                    "DROP TABLE IF EXISTS `w369_payment_flows`"
                )
            }
        }

        /**
         * This table lives only until 9_10 drops it again. A device upgrading straight from
         * version 1 creates it and then removes it later in the same chain.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `ga4_events` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`params` TEXT)"
                )
            }
        }

        /**
         * Nullable TEXT column, so existing user app rows read NULL here until rewritten.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `w369_user_apps` ADD COLUMN `completedAppStatusList` TEXT")
            }
        }

        /**
         * Existing promotion rows get NULL for the new column.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `w369_promotions` ADD COLUMN `homeScreenImageUrl` TEXT"
                )
            }
        }

        /**
         * No migration in this class creates this table. IF EXISTS makes the step a no-op on
         * databases that never had it.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `Insurance`")
            }
        }

        /**
         * Drops the events table added in 5_6 and creates three new tables in the same step, so
         * reaching version 10 from any earlier version leaves no ga4_events table.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The backticks around `order` matter because order is an SQL keyword and would
                // fail to parse unquoted.
                db.execAll(
                    "DROP TABLE IF EXISTS `ga4_events`",

                    "CREATE TABLE IF NOT EXISTS `pl_app_details` (" +
                        "`appId` TEXT NOT NULL, " +
                        "`appStatus` TEXT NOT NULL, " +
                        "`interestRate` REAL, " +
                        "`lan` TEXT, " +
                        "`loanAmount` REAL, " +
                        "`loanEmi` REAL, " +
                        "`repaymentSetup` TEXT, " +
                        "`tenure` TEXT, " +
                        "`topUpAvailable` INTEGER NOT NULL, " +
                        "`topUpAmount` REAL, " +
                        "PRIMARY KEY(`appId`))",

                    "CREATE TABLE IF NOT EXISTS `pl_all_tranche_summary` (" +
                        "`trancheId` TEXT NOT NULL, " +
                        "`appId` TEXT NOT NULL, " +
                        "`trancheStatus` TEXT NOT NULL, " +
                        "`order` INTEGER NOT NULL, " +
                        "`loanAmount` REAL NOT NULL, " +
                        "`closureType` TEXT, " +
                        "PRIMARY KEY(`trancheId`))",

                    "CREATE TABLE IF NOT EXISTS `pl_tranche_details` (" +
                        "`trancheID` TEXT NOT NULL, " +
                        "`lan` TEXT NOT NULL, " +
                        "`disbursalDate` INTEGER, " +
                        "`totalPrinciple` REAL NOT NULL, " +
                        "`disbursedAmount` REAL NOT NULL, " +

                        "`disbursedAmountBreakupList` TEXT NOT NULL, " +
                        "" +
                        "`interestRate` REAL NOT NULL, " +
                        "`emiDetailsList` TEXT NOT NULL, " +
                        "" +
                        "`totalEmiCount` INTEGER NOT NULL, " +
                        "`emiLeftCount` INTEGER NOT NULL, " +
                        "`emiPaidCount` INTEGER NOT NULL, " +
                        "`loanEmi` REAL NOT NULL, " +
                        "`principalOutstanding` REAL NOT NULL, " +
                        "`principalPaid` REAL NOT NULL, " +
                        "`repaymentDuration` TEXT NOT NULL, " +
                        "`repaymentTabHeaderLabel` TEXT NOT NULL, " +
                        "`tenure` INTEGER NOT NULL, " +

                        "`nextEmiDetails` TEXT, " +

                        "`generatedDocuments` TEXT, " +
                        "`insuranceDetails` TEXT, " +

                        "`loanOpen` INTEGER NOT NULL, " +
                        "`closureDate` INTEGER, " +
                        "`closureType` TEXT, " +
                        "`closureReason` TEXT, " +
                        "PRIMARY KEY(`trancheID`))",
                )
            }
        }

        /**
         * Drops eight w369 tables, four in each execAll call. Dropping a table in SQLite also
         * removes its indexes, so the unique indexes from 1_2 on these tables go with them. Their
         * rows are not migrated into the new tables created below, so that data is lost on
         * upgrade. The merchant, category, promotion, search-term, relation, checkout and top-icon
         * tables are untouched.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execAll(
                    "DROP TABLE IF EXISTS `w369_user_apps`",
                    "DROP TABLE IF EXISTS `w369_app_sanctions`",
                    "DROP TABLE IF EXISTS `w369_sanction_tranches`",
                    "DROP TABLE IF EXISTS `w369_tranche_emis`",
                )
                db.execAll(
                    "DROP TABLE IF EXISTS `w369_bill_sanctions`",
                    "DROP TABLE IF EXISTS `w369_bill_details`",
                    "DROP TABLE IF EXISTS `w369_bill_tranches`",
                    "DROP TABLE IF EXISTS `w369_pay_bill_url_state`",
                )
                // Keyed by appId. The bill column is nullable TEXT and holds one string per app.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pay_later_apps` (" +
                        "`appId` TEXT NOT NULL, " +
                        "`availableAmount` REAL, " +
                        "`completedAppStatus` TEXT, " +
                        "`productType` INTEGER NOT NULL, " +
                        "`status` INTEGER NOT NULL, " +
                        "`totalSanctionAmount` REAL, " +
                        "`utilisedAmount` REAL, " +
                        "`bill` TEXT, " +
                        "PRIMARY KEY(`appId`))"
                )
                // Most columns are NOT NULL without defaults. This is safe to create because the
                // table starts empty, but every insert must supply them.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pay_later_tranche_details` (" +
                        "`trancheId` TEXT NOT NULL, " +

                        "`emiAmount` REAL NOT NULL, " +
                        "`loanSummary` TEXT NOT NULL, " +
                        "`merchantLogo` TEXT, " +
                        "`merchantName` TEXT NOT NULL, " +
                        "`offerTags` TEXT NOT NULL, " +
                        "`isOverdue` INTEGER NOT NULL, " +
                        "`cancelledTrancheMessage` TEXT, " +
                        "`totalOrderAmount` REAL NOT NULL, " +
                        "`outstandingAmount` REAL NOT NULL, " +
                        "`paidAmount` REAL NOT NULL, " +
                        "`paidDuringPurchase` TEXT NOT NULL, " +
                        "`paidEMIs` INTEGER NOT NULL, " +
                        "`purchaseAmount` REAL NOT NULL, " +
                        "`repaymentSchedule` TEXT NOT NULL, " +
                        "`generatedDocuments` TEXT NOT NULL, " +
                        "`status` TEXT NOT NULL, " +
                        "`totalEMIs` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`trancheId`))"
                )
                // Rows here share trancheId as primary key with the details table, but no foreign
                // key ties them, so SQLite does not enforce that a summary row has matching
                // details.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pay_later_tranche_summary` (" +
                        "`trancheId` TEXT NOT NULL, " +
                        "`appId` TEXT NOT NULL, " +

                        "`emi` REAL NOT NULL, " +
                        "`merchantLogo` TEXT, " +
                        "`merchantName` TEXT NOT NULL, " +
                        "`offerTags` TEXT NOT NULL, " +
                        "`paidEMIs` INTEGER NOT NULL, " +
                        "`status` TEXT NOT NULL, " +
                        "`totalEMIs` INTEGER NOT NULL, " +
                        "`order` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`trancheId`))"
                )
            }
        }

        /**
         * Adds a nullable status column to the table from 9_10. Rows written before this step read
         * NULL for it.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `pl_app_details` ADD COLUMN `topUpStatus` TEXT")
            }
        }
    }
}
