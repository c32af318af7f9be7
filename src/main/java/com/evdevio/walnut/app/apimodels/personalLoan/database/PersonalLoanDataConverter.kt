/*
 * Converts personal-loan tranche, repayment and passbook objects to and from JSON text so Room can
 * store each one in a single text column. Each to/from pair must stay inverse, so a change to a
 * type's JSON shape in one method needs the same change in its partner. Every call builds a fresh
 * Gson and passes a TypeToken type, which keeps the element type of the List parameters that
 * erasure would otherwise drop. Nullable pairs serve nullable columns and non-null pairs serve
 * non-null ones, because Room matches converters by exact parameter and return type.
 */
package com.evdevio.walnut.app.apimodels.personalLoan.database

import androidx.room.TypeConverter
import com.evdevio.walnut.app.apimodels.personalLoan.PlRepaymentSetup
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheDisbursedAmountBreakup
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheGeneratedDocuments
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheInsuranceDetails
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheNextEmiDetails
import com.evdevio.walnut.app.apimodels.personalLoan.PlTrancheRepaymentDuration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Holds no state, so any converter may be called in any order.
 */
class PersonalLoanDataConverter {

    /**
     * Non-null pair: the stored string must be a JSON object with the shape of
     * PlTrancheRepaymentDuration for the reader to rebuild it.
     */
    @TypeConverter
    fun toRepaymentDurationJson(repaymentDuration: PlTrancheRepaymentDuration): String {
        return Gson().toJson(repaymentDuration,
            object : TypeToken<PlTrancheRepaymentDuration>() {}.type)
    }

    @TypeConverter
    fun fromRepaymentDurationJson(repaymentDurationJson: String): PlTrancheRepaymentDuration {
        return Gson().fromJson(repaymentDurationJson,
            object : TypeToken<PlTrancheRepaymentDuration>() {}.type)
    }

    @TypeConverter
    fun toNextEmiDetailsJson(nextEmiDetails: PlTrancheNextEmiDetails?): String? {
        return Gson().toJson(nextEmiDetails,
            object : TypeToken<PlTrancheNextEmiDetails>() {}.type)
    }

    /**
     * Gson returns null for a null string, so a null column reads back as null; the cast fixes
     * Gson's generic result to the nullable type.
     */
    @TypeConverter
    fun fromNextEmiDetailsJson(nextEmiDetailsJson: String?): PlTrancheNextEmiDetails? {
        return Gson().fromJson(nextEmiDetailsJson,
            object : TypeToken<PlTrancheNextEmiDetails>() {}.type) as PlTrancheNextEmiDetails?
    }

    @TypeConverter
    fun toInsuranceDetailsJson(insuranceDetails: PlTrancheInsuranceDetails?): String? {
        return Gson().toJson(insuranceDetails,
            object : TypeToken<PlTrancheInsuranceDetails>() {}.type)
    }

    @TypeConverter
    fun fromInsuranceDetailsJson(insuranceDetailsJson: String?): PlTrancheInsuranceDetails? {
        return Gson().fromJson(insuranceDetailsJson,
            object : TypeToken<PlTrancheInsuranceDetails>() {}.type) as PlTrancheInsuranceDetails?
    }

    /**
     * The TypeToken keeps PlTrancheEmiItem as the element type, so a two-item list is stored as a
     * JSON array of two objects and read back as two PlTrancheEmiItem values rather than generic
     * maps.
     */
    @TypeConverter
    fun toTrancheEmiListJson(trancheEmiList: List<PlTrancheEmiItem>): String {
        return Gson().toJson(trancheEmiList,
            object : TypeToken<List<PlTrancheEmiItem>>() {}.type)
    }

    @TypeConverter
    fun fromTrancheEmiListJson(trancheEmiListJson: String): List<PlTrancheEmiItem> {
        return Gson().fromJson(trancheEmiListJson,
            object : TypeToken<List<PlTrancheEmiItem>>() {}.type)
    }

    /**
     * Same list round-trip as the EMI items, for the disbursed amount breakup rows of a tranche.
     */
    @TypeConverter
    fun toDisbursedAmountBreakupListJson(disbursedAmountBreakupList: List<PlTrancheDisbursedAmountBreakup>): String {
        return Gson().toJson(disbursedAmountBreakupList,
            object : TypeToken<List<PlTrancheDisbursedAmountBreakup>>() {}.type)
    }

    @TypeConverter
    fun fromDisbursedAmountBreakupListJson(disbursedAmountBreakupListJson: String): List<PlTrancheDisbursedAmountBreakup> {
        return Gson().fromJson(disbursedAmountBreakupListJson,
            object : TypeToken<List<PlTrancheDisbursedAmountBreakup>>() {}.type)
    }

    /**
     * Nullable list pair: a null column yields a null list, while a stored empty JSON array yields
     * an empty list.
     */
    @TypeConverter
    fun fromGeneratedDocumentsListJson(json: String?): List<PlTrancheGeneratedDocuments>? {
        return Gson().fromJson(json,
            object : TypeToken<List<PlTrancheGeneratedDocuments>>() {}.type)
                as List<PlTrancheGeneratedDocuments>?
    }

    @TypeConverter
    fun toGeneratedDocumentsListJson(additionalInfoList: List<PlTrancheGeneratedDocuments>?): String? {
        return Gson().toJson(additionalInfoList,
            object : TypeToken<List<PlTrancheGeneratedDocuments>>() {}.type)
    }

    /**
     * Both methods use List<PlTrancheSummaryItem>, the same type as PlAppDetails.allTranches, so
     * Room can pair them for such a column.
     */
    @TypeConverter
    fun toTrancheSummaryListJson(trancheSummary: List<PlTrancheSummaryItem>?): String? {
        return Gson().toJson(trancheSummary,
            object : TypeToken<List<PlTrancheSummaryItem>>() {}.type)
    }

    @TypeConverter
    fun fromTrancheSummaryListJson(trancheSummaryConfiguration: String?): List<PlTrancheSummaryItem>? {
        return Gson().fromJson(trancheSummaryConfiguration,
            object : TypeToken<List<PlTrancheSummaryItem>>() {}.type)
                as List<PlTrancheSummaryItem>?
    }

    @TypeConverter
    fun toRepaymentSetupJson(repaymentSetup: PlRepaymentSetup?): String? {
        return Gson().toJson(repaymentSetup,
            object : TypeToken<PlRepaymentSetup>() {}.type)
    }

    @TypeConverter
    fun fromRepaymentSetupJson(repaymentSetupJson: String?): PlRepaymentSetup? {
        return Gson().fromJson(repaymentSetupJson,
            object : TypeToken<PlRepaymentSetup>() {}.type) as PlRepaymentSetup?
    }

    @TypeConverter
    fun fromAdditionalInfoListJson(additionalInfoListJson: String?): List<PlPassbookAdditionalInfo>? {
        return Gson().fromJson(additionalInfoListJson,
            object : TypeToken<List<PlPassbookAdditionalInfo>>() {}.type)
                as List<PlPassbookAdditionalInfo>?
    }

    /**
     * Writer partner of fromAdditionalInfoListJson; both must keep the same
     * List<PlPassbookAdditionalInfo> type for Room to treat them as a pair.
     */
    @TypeConverter
    fun toAdditionalInfoListJson(additionalInfoList: List<PlPassbookAdditionalInfo>?): String? {
        return Gson().toJson(additionalInfoList,
            object : TypeToken<List<PlPassbookAdditionalInfo>>() {}.type)

    }
}
