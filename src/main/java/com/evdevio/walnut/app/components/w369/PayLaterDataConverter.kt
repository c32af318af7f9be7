package com.evdevio.walnut.app.components.w369

import androidx.room.TypeConverter
import com.evdevio.walnut.app.apimodels.paylater.PayLaterBill
import com.evdevio.walnut.app.apimodels.paylater.PayLaterGeneratedDocuments
import com.evdevio.walnut.app.apimodels.paylater.PayLaterLoanSummary
import com.evdevio.walnut.app.apimodels.paylater.PayLaterPaidDuringPurchase
import com.evdevio.walnut.app.apimodels.paylater.PayLaterRepaymentSchedule
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Converts pay-later values and lists to and from JSON strings so Room can store each one in a
 * single column. Each annotated method is one direction of a pair, and Room picks a method by its
 * parameter and return types, so the two methods in a pair must keep matching types. Each call
 * creates a new Gson instance. List methods pass a TypeToken so that Gson knows the element type,
 * which erasure would otherwise hide.
 */
class PayLaterDataConverter {

    @TypeConverter
    fun fromStringListJson(json: String?): List<String>? {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the full List<String> type at runtime.
        val type = object : TypeToken<List<String>>() {}.type
        // A null JSON input returns null; malformed JSON makes Gson throw JsonSyntaxException,
        // which is not caught here.
        return gson.fromJson(json, type)
    }

    @TypeConverter
    fun toStringListJson(list: List<String>?): String? {
        val gson = Gson()
        val type = object : TypeToken<List<String>>() {}.type
        // Gson writes a null list as the text "null", not as a null String, and that text reads
        // back as null.
        return gson.toJson(list, type)
    }

    @TypeConverter
    fun payLaterBillToJson(bill: PayLaterBill?): String? {
        // With no type argument, Gson uses the runtime class of bill, which works because
        // PayLaterBill is not generic.
        return Gson().toJson(bill)
    }

    @TypeConverter
    fun jsonToPayLaterBill(json: String?): PayLaterBill? {
        return Gson().fromJson(json, PayLaterBill::class.java)
    }

    /**
     * Gson matches JSON keys to field names, so renaming a field in W369MerchantOfferItem leaves
     * that value at its default when reading rows written before the rename.
     */
    @TypeConverter
    fun offerItemToJson(offer: W369MerchantOfferItem?): String? {
        return Gson().toJson(offer)
    }

    @TypeConverter
    fun jsonToW369MerchantOfferItem(json: String?): W369MerchantOfferItem? {
        return Gson().fromJson(json, W369MerchantOfferItem::class.java)
    }

    @TypeConverter
    fun fromGeneratedDocumentsListJson(checkoutFlowListJson: String): List<W369CheckoutFlowSteps> {
        val gson = Gson()
        // Without this element type, Gson would fill the list with LinkedTreeMap objects instead
        // of W369CheckoutFlowSteps.
        val type = object : TypeToken<List<W369CheckoutFlowSteps>>() {}.type
        return gson.fromJson(checkoutFlowListJson, type)
    }

    @TypeConverter
    fun toGeneratedDocumentsListJson(checkoutFlowList: List<W369CheckoutFlowSteps>): String {
        val gson = Gson()
        val type = object : TypeToken<List<W369CheckoutFlowSteps>>() {}.type
        return gson.toJson(checkoutFlowList, type)
    }

    @TypeConverter
    fun fromPayLaterGeneratedDocumentsListJson(checkoutFlowListJson: String?): List<PayLaterGeneratedDocuments>? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterGeneratedDocuments>>() {}.type
        return gson.fromJson(checkoutFlowListJson, type)
    }

    @TypeConverter
    fun toPayLaterGeneratedDocumentsListJson(checkoutFlowList: List<PayLaterGeneratedDocuments>?): String? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterGeneratedDocuments>>() {}.type
        return gson.toJson(checkoutFlowList, type)
    }

    @TypeConverter
    fun fromPayLaterLoanSummaryListJson(listJson: String?): List<PayLaterLoanSummary>? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterLoanSummary>>() {}.type
        return gson.fromJson(listJson, type)
    }

    @TypeConverter
    fun toPayLaterLoanSummaryListJson(list: List<PayLaterLoanSummary>?): String? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterLoanSummary>>() {}.type
        return gson.toJson(list, type)
    }

    @TypeConverter
    fun fromPayLaterPaidDuringPurchaseListJson(listJson: String?): List<PayLaterPaidDuringPurchase>? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterPaidDuringPurchase>>() {}.type
        return gson.fromJson(listJson, type)
    }

    @TypeConverter
    fun toPayLaterPaidDuringPurchaseListJson(list: List<PayLaterPaidDuringPurchase>?): String? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterPaidDuringPurchase>>() {}.type
        return gson.toJson(list, type)
    }

    @TypeConverter
    fun fromPayLaterRepaymentScheduleListJson(listJson: String?): List<PayLaterRepaymentSchedule>? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterRepaymentSchedule>>() {}.type
        return gson.fromJson(listJson, type)
    }

    @TypeConverter
    fun toPayLaterRepaymentScheduleListJson(list: List<PayLaterRepaymentSchedule>?): String? {
        val gson = Gson()
        val type = object : TypeToken<List<PayLaterRepaymentSchedule>>() {}.type
        return gson.toJson(list, type)
    }
}
