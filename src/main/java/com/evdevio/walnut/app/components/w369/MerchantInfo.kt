package com.evdevio.walnut.app.components.w369

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds display details for one merchant so they can be passed inside a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the five strings in the same order, because a Parcel stores
 * values by position, not by field name.
 */
data class MerchantInfo(
    val categoryName: String,
    val merchantName: String,
    val merchantDesc: String,
    val merchantLogoLight: String?,
    val merchantLogoDark: String?
) : Parcelable {

    /**
     * 0 means the parcel carries no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(categoryName)
        out.writeString(merchantName)
        out.writeString(merchantDesc)
        out.writeString(merchantLogoLight)
        out.writeString(merchantLogoDark)
    }

    companion object CREATOR : Parcelable.Creator<MerchantInfo> {
        override fun createFromParcel(parcel: Parcel): MerchantInfo {
            // The first three fields are non-null, so !! throws NullPointerException if the parcel
            // holds null in those slots; the two logo fields stay nullable.
            return MerchantInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<MerchantInfo?> {
            return arrayOfNulls(size)
        }
    }
}
