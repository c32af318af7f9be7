/*
 * Holds one passbook transaction entry, which Gson fills from JSON by the serialized names and
 * which can be passed through an Android Parcel. imageUrlLight and imageUrlDark have no serialized
 * name, so Gson matches them by field name. writeToParcel writes the fields in a fixed order and
 * CREATOR reads them back in exactly that order, so the two must change together. The
 * additional-info list is written as a flag, a count and then each item through
 * PlPassbookAdditionalInfo's own writer, and it is read back through that class's CREATOR.
 */
package com.evdevio.walnut.app.apimodels.personalLoan.database

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PlPassBookDetails(
    @SerializedName("txn_date")
    val txnDate: Long,
    @SerializedName("payment_type")
    val paymentType: String,
    @SerializedName("additional_info")
    val plPassbookAdditionalInfo: List<PlPassbookAdditionalInfo>?,
    @SerializedName("txn_amount")
    val txnAmount: Float?,
    @SerializedName("txn_status")
    val txnStatus: String?,
    @SerializedName("is_disbursed")
    val isDisbursed: Boolean,
    val imageUrlLight: String,
    val imageUrlDark: String
):Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlPassBookDetails> = object : Parcelable.Creator<PlPassBookDetails> {
            override fun newArray(size: Int): Array<PlPassBookDetails?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): PlPassBookDetails {
                val txnDate = source.readLong()
                // The `!!` throws if the parcel holds null here, because paymentType is non-null.
                val paymentType = source.readString()!!
                val hasPlPassbookAdditionalInfo = source.readInt()
                // A flag of 0 means the list was null. Otherwise a count follows and that many
                // items are read: flag 1 and count 2 give a two-item list.
                val plPassbookAdditionalInfo = if (hasPlPassbookAdditionalInfo == 0) null else {
                    val limit = source.readInt()
                    ArrayList<PlPassbookAdditionalInfo>(limit).also {
                        for(i in 0 until limit) {
                            it.add(PlPassbookAdditionalInfo.CREATOR.createFromParcel(source))
                        }
                    }
                }
                val hasTxnAmount = source.readInt()
                // The float is read only after a nonzero flag, matching the write side.
                val txnAmount = if (hasTxnAmount == 0) null else source.readFloat()
                val txnStatus = source.readString()
                // Any nonzero int reads as true. The writer only ever stores 1 or 0.
                val isDisbursed = source.readInt() != 0
                val imageUrlLight = source.readString()!!
                val imageUrlDark = source.readString()!!
                return PlPassBookDetails(txnDate,
                    paymentType,
                    plPassbookAdditionalInfo,
                    txnAmount,
                    txnStatus,
                    isDisbursed,
                    imageUrlLight,
                    imageUrlDark)
            }
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(txnDate)
        dest.writeString(paymentType)
        // Nullable values are preceded by a presence flag (1 = present, 0 = null)
        plPassbookAdditionalInfo?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            // Items carry no flag of their own, so the reader relies on the count to know where
            // the list ends.
            it.forEach {
                it.writeToParcel(dest, flags)
            }
        } ?: dest.writeInt(0)
        txnAmount?.let {
            dest.writeInt(1)
            dest.writeFloat(txnAmount)
        } ?: dest.writeInt(0)
        // writeString carries null itself, so txnStatus takes no presence flag.
        dest.writeString(txnStatus)
        dest.writeInt(if(isDisbursed) 1 else 0)
        dest.writeString(imageUrlLight)
        dest.writeString(imageUrlDark)
    }
}
