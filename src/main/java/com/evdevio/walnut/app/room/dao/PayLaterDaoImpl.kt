/*
 * Implements MerchantCacheDao by hand on a RoomDatabase. Reads are cursor queries wrapped in
 * CoroutinesRoom.createFlow, which reruns the Callable whenever a listed table is invalidated, and
 * writes insert ContentValues inside runInTransaction. Nested lists and the bill are stored as
 * JSON strings through PayLaterDataConverter, each column encoded and decoded by a matching
 * to/from pair. A new field therefore needs a column, a put and a cursor read in the same
 * constructor position. Cursor reads use the string, float and long helpers defined in
 * PersonalLoanDaoImpl.kt.
 */
package com.evdevio.walnut.app.room.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem
import com.evdevio.walnut.app.components.w369.PayLaterDataConverter
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/** MerchantCacheDao over the pay_later_ tables, lists as JSON (PayLaterDataConverter). */
class PayLaterDaoImpl(private val db: RoomDatabase) : MerchantCacheDao {
    private val converter = PayLaterDataConverter()

    /**
     * Observes one tranche. The query reruns whenever pay_later_tranche_details changes and gives
     * null when no row matches.
     */
    override fun getTrancheDetailsFlow(trancheId: String): Flow<PayLaterTrancheDetailsItem?> =
        CoroutinesRoom.createFlow(db, false, arrayOf("pay_later_tranche_details"), Callable {
            // Arguments are positional and must follow PayLaterTrancheDetailsItem's parameter
            // order. A SQL NULL in any column read with !! throws while the query runs, and
            // isOverdue is stored as an int flag read back as nonzero.
            db.query("SELECT * FROM `pay_later_tranche_details` WHERE `trancheId` = ?", arrayOf(trancheId)).use { c ->
                if (!c.moveToFirst()) null else PayLaterTrancheDetailsItem(
                    c.string("trancheId")!!, c.float("emiAmount")!!,
                    converter.fromPayLaterLoanSummaryListJson(c.string("loanSummary"))!!, c.string("merchantLogo"),
                    c.string("merchantName")!!, converter.fromStringListJson(c.string("offerTags"))!!,
                    c.getInt(c.getColumnIndexOrThrow("isOverdue")) != 0, c.string("cancelledTrancheMessage"),
                    c.float("totalOrderAmount")!!, c.float("outstandingAmount")!!, c.float("paidAmount")!!,
                    converter.fromPayLaterPaidDuringPurchaseListJson(c.string("paidDuringPurchase"))!!,
                    c.long("paidEMIs")!!, c.float("purchaseAmount")!!,
                    converter.fromPayLaterRepaymentScheduleListJson(c.string("repaymentSchedule"))!!,
                    converter.fromPayLaterGeneratedDocumentsListJson(c.string("generatedDocuments"))!!,
                    c.string("status")!!, c.long("totalEMIs")!!
                )
            }
        })

    /**
     * CONFLICT_REPLACE makes a save that collides on a key overwrite the existing row instead of
     * failing, so repeated saves of one tranche keep a single row.
     */
    override fun saveTrancheDetails(trancheDetails: PayLaterTrancheDetailsItem) = db.runInTransaction(Runnable {
        val t = trancheDetails
        db.openHelper.writableDatabase.insert("pay_later_tranche_details", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("trancheId", t.trancheId)
            put("emiAmount", t.emiAmount)
            put("loanSummary", converter.toPayLaterLoanSummaryListJson(t.loanSummary))
            put("merchantLogo", t.merchantLogo)
            put("merchantName", t.merchantName)
            put("offerTags", converter.toStringListJson(t.offerTags))
            // ContentValues stores the Boolean as 1 or 0, which the read turns back into a Boolean
            // with != 0.
            put("isOverdue", t.isOverdue)
            put("cancelledTrancheMessage", t.cancelledTrancheMessage)
            put("totalOrderAmount", t.totalOrderAmount)
            put("outstandingAmount", t.outstandingAmount)
            put("paidAmount", t.paidAmount)
            put("paidDuringPurchase", converter.toPayLaterPaidDuringPurchaseListJson(t.paidDuringPurchase))
            put("paidEMIs", t.paidEMIs)
            put("purchaseAmount", t.purchaseAmount)
            put("repaymentSchedule", converter.toPayLaterRepaymentScheduleListJson(t.repaymentSchedule))
            put("generatedDocuments", converter.toPayLaterGeneratedDocumentsListJson(t.generatedDocuments))
            put("status", t.status)
            put("totalEMIs", t.totalEMIs)
        })
    })

    /**
     * Rows come back in the table's natural order. Nullable columns such as availableAmount,
     * completedAppStatus and bill stay null instead of throwing.
     */
    override fun getApps(): Flow<List<PayLaterApp>> =
        CoroutinesRoom.createFlow(db, false, arrayOf("pay_later_apps"), Callable {
            db.query("SELECT * FROM `pay_later_apps`", null).use { c ->
                val list = ArrayList<PayLaterApp>()
                while (c.moveToNext()) {
                    list.add(PayLaterApp(
                        c.string("appId")!!, c.float("availableAmount"), converter.fromStringListJson(c.string("completedAppStatus")),
                        c.long("productType")!!, c.long("status")!!, c.float("totalSanctionAmount"), c.float("utilisedAmount"),
                        converter.jsonToPayLaterBill(c.string("bill"))
                    ))
                }
                list
            }
        })

    /**
     * The delete and the inserts share one transaction. They commit together, and an exception
     * leaves the previous set of apps in place; an empty list leaves the table empty.
     */
    override fun saveApps(apps: List<PayLaterApp>) = db.runInTransaction(Runnable {
        val w = db.openHelper.writableDatabase
        w.delete("pay_later_apps", null, null)
        for (app in apps) {
            w.insert("pay_later_apps", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("appId", app.appId)
                put("availableAmount", app.availableAmount)
                put("completedAppStatus", converter.toStringListJson(app.completedAppStatus))
                put("productType", app.productType)
                put("status", app.status)
                put("totalSanctionAmount", app.totalSanctionAmount)
                put("utilisedAmount", app.utilisedAmount)
                put("bill", converter.payLaterBillToJson(app.bill))
            })
        }
    })
}
