/*
 * Implements PersonalLoanDao by hand on a RoomDatabase and holds at most one application. Saving
 * application details clears both the application and tranche-summary tables before inserting, and
 * reads take the first application row and collect its summaries by appId. Observed reads wrap
 * plain queries in CoroutinesRoom.createFlow so they rerun when the listed tables change, while
 * writes go through the writable database inside runInTransaction. Nested values round-trip as
 * JSON via PersonalLoanDataConverter. The file's Cursor helpers, shared with the other DAOs in
 * this package, turn SQL NULL into Kotlin null.
 */
package com.evdevio.walnut.app.room.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import com.evdevio.walnut.app.apimodels.personalLoan.database.PersonalLoanDataConverter
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetails
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetailsAndTheirTranches
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheDetailsItem
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheSummaryItem
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/** PersonalLoanDao over the pl_ tables of WalnutRoomDatabase, nested values as JSON (PersonalLoanDataConverter). */
class PersonalLoanDaoImpl(private val db: RoomDatabase) : PersonalLoanDao {
    private val converter = PersonalLoanDataConverter()

    /**
     * Listens to both tables, since a new application or new tranche summaries each change the
     * result; changes to pl_tranche_details do not trigger it.
     */
    override fun getAppDetailsAndTranches(): Flow<PlAppDetailsAndTheirTranches?> =
        CoroutinesRoom.createFlow(db, false, arrayOf("pl_app_details", "pl_all_tranche_summary"), Callable {
            // Null when no application is stored; otherwise the tranches are the summary rows
            // whose appId matches.
            getAppDetails()?.let { PlAppDetailsAndTheirTranches(it, getTranches(it.appId)) }
        })

    /**
     * There is no ORDER BY, so LIMIT 1 takes whichever row SQLite returns first. saveAppDetails
     * keeps the table to a single row.
     */
    override fun getAppDetails(): PlAppDetails? =
        db.query("SELECT * FROM `pl_app_details` LIMIT 1", null).use { c ->
            if (!c.moveToFirst()) null else PlAppDetails(
                c.string("appId")!!, c.string("appStatus")!!, c.float("interestRate"), c.string("lan"),
                c.float("loanAmount"), c.float("loanEmi"), converter.fromRepaymentSetupJson(c.string("repaymentSetup")),
                c.string("tenure"), c.getInt(c.getColumnIndexOrThrow("topUpAvailable")) != 0, c.string("topUpStatus"),
                c.float("topUpAmount")
            )
        }

    /**
     * Rows come in table order. The order column is read as a plain int and is not used for
     * sorting here.
     */
    private fun getTranches(appId: String): List<PlTrancheSummaryItem> =
        db.query("SELECT * FROM `pl_all_tranche_summary` WHERE `appId` = ?", arrayOf(appId)).use { c ->
            val list = ArrayList<PlTrancheSummaryItem>()
            while (c.moveToNext()) {
                list.add(PlTrancheSummaryItem(c.string("trancheId")!!, c.string("appId")!!, c.string("trancheStatus")!!,
                    c.getInt(c.getColumnIndexOrThrow("order")), c.float("loanAmount")!!, c.string("closureType")))
            }
            list
        }

    /**
     * Both tables are emptied first, so a save drops every earlier application and tranche
     * summary, not only those with the same appId. The transaction makes the clearing and the
     * inserts commit together or not at all.
     */
    override fun saveAppDetails(appDetails: PlAppDetails) = db.runInTransaction(Runnable {
        val w = db.openHelper.writableDatabase
        w.delete("pl_app_details", null, null)
        w.delete("pl_all_tranche_summary", null, null)
        w.insert("pl_app_details", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("appId", appDetails.appId)
            put("appStatus", appDetails.appStatus)
            put("interestRate", appDetails.interestRate)
            put("lan", appDetails.lan)
            put("loanAmount", appDetails.loanAmount)
            put("loanEmi", appDetails.loanEmi)
            put("repaymentSetup", converter.toRepaymentSetupJson(appDetails.repaymentSetup))
            put("tenure", appDetails.tenure)
            // The topUpAvailableFlag field is written to the topUpAvailable column, which
            // getAppDetails reads back as nonzero.
            put("topUpAvailable", appDetails.topUpAvailableFlag)
            put("topUpStatus", appDetails.topUpStatus)
            put("topUpAmount", appDetails.topUpAmount)
        })
        // A null tranche list saves the application with no summaries.
        for (tranche in appDetails.allTranches.orEmpty()) {
            w.insert("pl_all_tranche_summary", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("trancheId", tranche.trancheId)
                put("appId", tranche.appId)
                put("trancheStatus", tranche.trancheStatus)
                // order is an SQL keyword, so this key is backquoted to keep the generated INSERT
                // valid; cursor reads use the bare name.
                put("`order`", tranche.order)
                put("loanAmount", tranche.loanAmount)
                put("closureType", tranche.closureType)
            })
        }
    })

    /**
     * Matches on trancheID, with a capital ID, unlike the pay-later table's trancheId. firstOrNull
     * yields null when nothing matches.
     */
    override fun getTrancheDetailsFlow(trancheId: String): Flow<PlTrancheDetailsItem?> =
        CoroutinesRoom.createFlow(db, false, arrayOf("pl_tranche_details"), Callable {
            queryTrancheDetails("SELECT * FROM `pl_tranche_details` WHERE `trancheID` = ?", arrayOf(trancheId)).firstOrNull()
        })

    /**
     * One-shot read of every stored tranche on the caller's thread; it is not observed.
     */
    override fun getAllTrancheDetails(): List<PlTrancheDetailsItem> =
        queryTrancheDetails("SELECT * FROM `pl_tranche_details`", null)

    /**
     * Shared row mapper for the flow and the list read. Arguments must follow
     * PlTrancheDetailsItem's parameter order, and a SQL NULL in any column read with !! throws.
     */
    private fun queryTrancheDetails(sql: String, args: Array<String>?): List<PlTrancheDetailsItem> =
        db.query(sql, args).use { c ->
            val list = ArrayList<PlTrancheDetailsItem>()
            while (c.moveToNext()) {
                list.add(PlTrancheDetailsItem(
                    c.string("trancheID")!!, c.string("lan")!!, c.long("disbursalDate"), c.float("totalPrinciple")!!,
                    c.float("disbursedAmount")!!, converter.fromDisbursedAmountBreakupListJson(c.string("disbursedAmountBreakupList")!!),
                    c.float("interestRate")!!, converter.fromTrancheEmiListJson(c.string("emiDetailsList")!!),
                    c.getInt(c.getColumnIndexOrThrow("totalEmiCount")), c.getInt(c.getColumnIndexOrThrow("emiLeftCount")),
                    c.getInt(c.getColumnIndexOrThrow("emiPaidCount")), c.getDouble(c.getColumnIndexOrThrow("loanEmi")),
                    c.float("principalOutstanding")!!, c.float("principalPaid")!!,
                    converter.fromRepaymentDurationJson(c.string("repaymentDuration")!!), c.string("repaymentTabHeaderLabel")!!,
                    c.getInt(c.getColumnIndexOrThrow("tenure")), converter.fromNextEmiDetailsJson(c.string("nextEmiDetails")),
                    converter.fromGeneratedDocumentsListJson(c.string("generatedDocuments")),
                    converter.fromInsuranceDetailsJson(c.string("insuranceDetails")),
                    c.getInt(c.getColumnIndexOrThrow("loanOpen")) != 0, c.long("closureDate"), c.string("closureType"),
                    c.string("closureReason")
                ))
            }
            list
        }

    /**
     * Overwrites a row that collides on a key rather than failing, and leaves
     * pl_all_tranche_summary untouched.
     */
    override fun saveTrancheDetails(trancheDetails: PlTrancheDetailsItem) = db.runInTransaction(Runnable {
        val t = trancheDetails
        db.openHelper.writableDatabase.insert("pl_tranche_details", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("trancheID", t.trancheID)
            put("lan", t.lan)
            put("disbursalDate", t.disbursalDate)
            put("totalPrinciple", t.totalPrinciple)
            put("disbursedAmount", t.disbursedAmount)
            put("disbursedAmountBreakupList", converter.toDisbursedAmountBreakupListJson(t.disbursedAmountBreakupList))
            put("interestRate", t.interestRate)
            put("emiDetailsList", converter.toTrancheEmiListJson(t.emiDetailsList))
            put("totalEmiCount", t.totalEmiCount)
            put("emiLeftCount", t.emiLeftCount)
            put("emiPaidCount", t.emiPaidCount)
            put("loanEmi", t.loanEmi)
            put("principalOutstanding", t.principalOutstanding)
            put("principalPaid", t.principalPaid)
            put("repaymentDuration", converter.toRepaymentDurationJson(t.repaymentDuration))
            put("repaymentTabHeaderLabel", t.repaymentTabHeaderLabel)
            put("tenure", t.tenure)
            put("nextEmiDetails", converter.toNextEmiDetailsJson(t.nextEmiDetails))
            put("generatedDocuments", converter.toGeneratedDocumentsListJson(t.generatedDocuments))
            put("insuranceDetails", converter.toInsuranceDetailsJson(t.insuranceDetails))
            put("loanOpen", t.loanOpen)
            put("closureDate", t.closureDate)
            put("closureType", t.closureType)
            put("closureReason", t.closureReason)
        })
    })
}

/**
 * Helpers for the DAOs in this package. getColumnIndexOrThrow fails on an unknown column name, and
 * SQL NULL is checked first and returned as null, so each caller chooses between !! and accepting
 * null.
 */
internal fun Cursor.string(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
internal fun Cursor.float(column: String): Float? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getFloat(it) }
internal fun Cursor.long(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }
