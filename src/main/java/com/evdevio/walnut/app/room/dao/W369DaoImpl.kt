/*
 * Implements W369Dao by hand on a RoomDatabase. Observable reads wrap cursor queries in
 * CoroutinesRoom.createFlow and rerun when any listed table changes, while one-shot reads query on
 * the caller's thread. Most saves replace a whole table inside a transaction. Merchants are
 * instead upserted and linked to a category through w369_category_and_merchant_relation, and only
 * that category's links are cleared. Offers and checkout steps are stored as JSON via
 * PayLaterDataConverter, and shared query helpers map rows so that flow and single-item reads
 * build items the same way.
 */
package com.evdevio.walnut.app.room.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import com.evdevio.walnut.app.components.w369.CategoryAndMerchants
import com.evdevio.walnut.app.components.w369.PayLaterDataConverter
import com.evdevio.walnut.app.components.w369.ShopPromotionItem
import com.evdevio.walnut.app.components.w369.W369CategoryItem
import com.evdevio.walnut.app.components.w369.W369CheckoutFlowItem
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.components.w369.W369TopMerchantIcons
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/** W369Dao over the w369_ tables; offers and checkout steps as JSON (PayLaterDataConverter). */
class W369DaoImpl(private val db: RoomDatabase) : W369Dao {
    private val converter = PayLaterDataConverter()

    /**
     * Re-emits the rank-ordered list on any change to w369_categories.
     */
    override fun getCategories(): Flow<List<W369CategoryItem>> =
        CoroutinesRoom.createFlow(db, false, arrayOf("w369_categories"), Callable { queryCategories(null) })

    override fun getCategory(categoryName: String): W369CategoryItem? = queryCategories(categoryName).firstOrNull()

    /**
     * A null name lists all categories by rankOrder. A name selects matching rows with no
     * ordering, and getCategory takes the first of them.
     */
    private fun queryCategories(categoryName: String?): List<W369CategoryItem> =
        (if (categoryName == null) db.query("SELECT * FROM `w369_categories` ORDER BY `rankOrder`", null)
        else db.query("SELECT * FROM `w369_categories` WHERE `categoryName` = ?", arrayOf(categoryName))).use { c ->
            val list = ArrayList<W369CategoryItem>()
            while (c.moveToNext()) {
                // Arguments are positional in W369CategoryItem's order. Columns read with !! must
                // be non-null, and actualCategory is an int flag read as nonzero.
                list.add(W369CategoryItem(c.string("categoryName")!!, c.string("title")!!, c.string("subtitle")!!,
                    c.int("actualCategory") != 0, c.string("iconLight")!!, c.string("iconDark")!!, c.long("offset")!!,
                    c.int("rankOrder"), c.long("size")!!, c.string("cardColorLight")!!, c.string("cardColorDark")!!))
            }
            list
        }

    /**
     * Clearing and then inserting in one transaction leaves exactly the new categories. Merchant
     * links belonging to removed categories are not deleted here.
     */
    override fun saveCategories(categories: List<W369CategoryItem>) = db.runInTransaction(Runnable {
        val w = db.openHelper.writableDatabase
        w.delete("w369_categories", null, null)
        for (item in categories) {
            w.insert("w369_categories", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("categoryName", item.categoryName)
                put("title", item.title)
                put("subtitle", item.subtitle)
                put("actualCategory", item.actualCategory)
                put("iconLight", item.iconLight)
                put("iconDark", item.iconDark)
                put("offset", item.offset)
                put("rankOrder", item.rankOrder)
                put("size", item.size)
                put("cardColorLight", item.cardColorLight)
                put("cardColorDark", item.cardColorDark)
            })
        }
    })

    /**
     * Watches categories, links and merchants, since a change to any of them changes the grouping.
     * It runs one merchant query per category, in rank order.
     */
    override fun getCategoriesAndMerchants(): Flow<List<CategoryAndMerchants>> =
        CoroutinesRoom.createFlow(db, false,
            arrayOf("w369_categories", "w369_category_and_merchant_relation", "w369_merchants"), Callable {
                // A category with no link rows gets an empty merchant list, which is the case the
                // repository's shouldFetch treats as needing a fetch.
                queryCategories(null).map { category ->
                    CategoryAndMerchants(category, queryMerchants(
                        "SELECT m.* FROM `w369_merchants` m JOIN `w369_category_and_merchant_relation` r " +
                            "ON r.`merchantId` = m.`merchantId` WHERE r.`categoryName` = ?", arrayOf(category.categoryName)))
                }
            })

    /**
     * Only this category's links are cleared, and merchant rows are upserted by key and never
     * deleted. A merchant saved under two categories therefore keeps one row whose categoryName is
     * the last one saved, and merchants dropped from every category remain visible to
     * getAllMerchants.
     */
    override fun saveCategoryMerchants(categoryName: String, merchants: List<W369MerchantItem>) = db.runInTransaction(Runnable {
        val w = db.openHelper.writableDatabase
        w.delete("w369_category_and_merchant_relation", "`categoryName` = ?", arrayOf(categoryName))
        for (item in merchants) {
            w.insert("w369_merchants", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("merchantId", item.merchantId)
                put("name", item.name)
                put("categoryName", item.categoryName)
                put("logoLight", item.logoLight)
                put("logoDark", item.logoDark)
                put("isNoCost", item.isNoCost)
                put("artworkLight", item.artworkLight)
                put("artworkDark", item.artworkDark)
                put("paymentGateway", item.paymentGateway)
                put("redirectUrl", item.redirectUrl)
                put("tagline", item.tagline)
                put("merchantRank", item.merchantRank)
                put("offer", converter.offerItemToJson(item.offer))
            })
            // Each merchant gets a link row for this category. CONFLICT_REPLACE overwrites rather
            // than aborts if a link collides on a key.
            w.insert("w369_category_and_merchant_relation", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("categoryName", categoryName)
                put("merchantId", item.merchantId)
            })
        }
    })

    override fun getAllMerchants(): Flow<List<W369MerchantItem>> =
        CoroutinesRoom.createFlow(db, false, arrayOf("w369_merchants"), Callable {
            queryMerchants("SELECT * FROM `w369_merchants`", null)
        })

    /**
     * Shared mapper for the joined and plain merchant queries. The join selects m.* so its column
     * names match the plain table's.
     */
    private fun queryMerchants(sql: String, args: Array<String>?): List<W369MerchantItem> =
        db.query(sql, args).use { c ->
            val list = ArrayList<W369MerchantItem>()
            while (c.moveToNext()) {
                list.add(W369MerchantItem(c.string("merchantId")!!, c.string("name")!!, c.string("categoryName"),
                    c.string("logoLight")!!, c.string("logoDark")!!, c.int("isNoCost") != 0, c.string("artworkLight")!!,
                    c.string("artworkDark")!!, c.string("paymentGateway")!!, c.string("redirectUrl")!!, c.string("tagline")!!,
                    c.string("merchantRank")!!, converter.jsonToW369MerchantOfferItem(c.string("offer"))))
            }
            list
        }

    /**
     * Validity bounds are inclusive. With now at 150, a promotion valid from 100 to 150 is
     * returned and one starting at 151 is not; only rows with isActive = 1 are kept, ordered by
     * orderId.
     */
    override fun getPromotions(now: Long): Flow<List<ShopPromotionItem>> =
        CoroutinesRoom.createFlow(db, false, arrayOf("w369_promotions"), Callable {
            db.query("SELECT * FROM `w369_promotions` WHERE `isActive` = 1 AND `validFrom` <= ? AND `validUpto` >= ? " +
                "ORDER BY `orderId`", arrayOf(now, now)).use { c ->
                val list = ArrayList<ShopPromotionItem>()
                while (c.moveToNext()) {
                    list.add(ShopPromotionItem(c.string("promotionUUID")!!, c.string("imageLight")!!, c.string("imageDark")!!,
                        c.int("isActive") != 0, c.long("orderId")!!, c.string("tag")!!, c.long("validFrom")!!,
                        c.long("validUpto")!!, c.int("isListType") != 0, c.string("promotionCode"),
                        c.string("promotionToastMessage"), c.string("merchantID"), c.string("homeScreenImageUrl")))
                }
                list
            }
        })

    /**
     * Full replacement, so promotions missing from the latest reply disappear. Each getPromotions
     * flow keeps filtering by the now it was created with.
     */
    override fun savePromotions(promotions: List<ShopPromotionItem>) = db.runInTransaction(Runnable {
        val w = db.openHelper.writableDatabase
        w.delete("w369_promotions", null, null)
        for (item in promotions) {
            w.insert("w369_promotions", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("promotionUUID", item.promotionUUID)
                put("imageLight", item.imageLight)
                put("imageDark", item.imageDark)
                put("isActive", item.isActive)
                put("orderId", item.orderId)
                put("tag", item.tag)
                put("validFrom", item.validFrom)
                put("validUpto", item.validUpto)
                put("isListType", item.isListType)
                put("promotionCode", item.promotionCode)
                put("promotionToastMessage", item.promotionToastMessage)
                put("merchantID", item.merchantID)
                put("homeScreenImageUrl", item.homeScreenImageUrl)
            })
        }
    })

    /**
     * First row stored for the gateway, or null when there is none.
     */
    override fun getCheckoutFlow(paymentGateway: String): W369CheckoutFlowItem? =
        queryCheckoutFlows("SELECT * FROM `w369_checkout_flows` WHERE `paymentGateway` = ?", arrayOf(paymentGateway)).firstOrNull()

    override fun getAllCheckoutFlows(): List<W369CheckoutFlowItem> = queryCheckoutFlows("SELECT * FROM `w369_checkout_flows`", null)

    /**
     * Steps are decoded with the converter's generated-documents list reader, the counterpart of
     * the writer saveCheckoutFlows uses, so the two must change together.
     */
    private fun queryCheckoutFlows(sql: String, args: Array<String>?): List<W369CheckoutFlowItem> =
        db.query(sql, args).use { c ->
            val list = ArrayList<W369CheckoutFlowItem>()
            while (c.moveToNext()) {
                list.add(W369CheckoutFlowItem(c.string("paymentGateway")!!,
                    converter.fromGeneratedDocumentsListJson(c.string("checkoutFlowSteps")!!)))
            }
            list
        }

    /**
     * Replaces all checkout flows in one transaction, leaving only those in the list.
     */
    override fun saveCheckoutFlows(checkoutFlows: List<W369CheckoutFlowItem>) = db.runInTransaction(Runnable {
        val w = db.openHelper.writableDatabase
        w.delete("w369_checkout_flows", null, null)
        for (item in checkoutFlows) {
            w.insert("w369_checkout_flows", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("paymentGateway", item.paymentGateway)
                put("checkoutFlowSteps", converter.toGeneratedDocumentsListJson(item.checkoutFlowSteps))
            })
        }
    })

    /**
     * Read once on the caller's thread; no method in this class writes w369_top_merchant_icons.
     */
    override fun getTopMerchants(): List<W369TopMerchantIcons> =
        db.query("SELECT * FROM `w369_top_merchant_icons`", null).use { c ->
            val list = ArrayList<W369TopMerchantIcons>()
            while (c.moveToNext()) {
                list.add(W369TopMerchantIcons(c.string("merchantId")!!, c.string("logoLight")!!, c.string("logoDark")!!))
            }
            list
        }

    /**
     * Reads the raw int without the null check the package's shared helpers make. It is used for
     * the flag and rankOrder columns.
     */
    private fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))
}
