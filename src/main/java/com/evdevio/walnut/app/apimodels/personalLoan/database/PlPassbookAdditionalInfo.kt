/*
 * Represents one titled value line in a passbook entry's extra details, with an order and a
 * copyable flag. Gson parses it from JSON, and it is parcelled as four values in a fixed order.
 * PlPassBookDetails calls writeToParcel and CREATOR directly for each item of its list.
 */
package com.evdevio.walnut.app.apimodels.personalLoan.database

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PlPassbookAdditionalInfo(
    @SerializedName("order")
    val order: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("value")
    val value: String,
    @SerializedName("is_copyable")
    val isCopyable: Boolean
): Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(order)
        parcel.writeString(title)
        parcel.writeString(value)
        parcel.writeInt(if (isCopyable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlPassbookAdditionalInfo> {
        /**
         * Arguments are evaluated left to right, so the reads follow the write order. A null title
         * or value throws at the `!!`.
         */
        override fun createFromParcel(parcel: Parcel): PlPassbookAdditionalInfo {
            return PlPassbookAdditionalInfo(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<PlPassbookAdditionalInfo?> {
            return arrayOfNulls(size)
        }
    }

}
