/*
 * Carries one merchant's display data, uses the SerializedName keys for Gson field names, and is
 * passed between Android components as a Parcelable. writeToParcel and Creator.createFromParcel
 * work as a pair: fields go out and come back in one fixed order, the boolean travels as an int,
 * and a presence flag comes before the optional offer. viewType is declared outside the
 * constructor, so it is not parcelled and is left out of the data-class equals, hashCode and
 * toString.
 */
package com.evdevio.walnut.app.components.w369

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator
import com.google.gson.annotations.SerializedName

data class W369MerchantItem(
    @SerializedName("merchantId") val merchantId: String,
    @SerializedName("name") var name: String,
    var categoryName: String?,
    @SerializedName("logoLight") var logoLight: String,
    @SerializedName("logoDark") var logoDark: String,
    @SerializedName("isNoCost") var isNoCost: Boolean,
    @SerializedName("artworkLight") var artworkLight: String,
    @SerializedName("artworkDark") var artworkDark: String,
    @SerializedName("paymentGateway") var paymentGateway: String,
    @SerializedName("redirectUrl") var redirectUrl: String,
    @SerializedName("tagline") var tagline: String,
    @SerializedName("merchantRank") var merchantRank: String,
    @SerializedName("offer") var offer: W369MerchantOfferItem?
) : Parcelable {

    /**
     * Merchant rows keep the default of 1, and getDummyHeaderItem sets 0 for a header row. This
     * value is not written to the parcel, so an item rebuilt from a parcel always comes back with
     * 1.
     */
    var viewType: Int = 1

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcel machinery
         * looks for it when rebuilding items.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<W369MerchantItem> = Creator()
    }

    class Creator : Parcelable.Creator<W369MerchantItem> {
        override fun createFromParcel(parcel: Parcel): W369MerchantItem {
            // Arguments are read in constructor order, which must match writeToParcel exactly.
            // Changing one side without the other shifts every later read. Only categoryName is
            // read as nullable; every other string is asserted non-null.
            return W369MerchantItem(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcelableCreator<W369MerchantOfferItem>().createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<W369MerchantItem?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(merchantId)
        parcel.writeString(name)
        // writeString accepts null, and readString returns that null to the nullable categoryName.
        parcel.writeString(categoryName)
        parcel.writeString(logoLight)
        parcel.writeString(logoDark)
        // Written as 1 or 0 because the reader decodes it with readInt() != 0.
        parcel.writeInt(if (isNoCost) 1 else 0)
        parcel.writeString(artworkLight)
        parcel.writeString(artworkDark)
        parcel.writeString(paymentGateway)
        parcel.writeString(redirectUrl)
        parcel.writeString(tagline)
        parcel.writeString(merchantRank)

        // Presence flag for the optional offer, followed by the offer itself
        parcel.writeInt(if (offer != null) 1 else 0)
        // When offer is null nothing follows the 0 flag, so the reader returns null without
        // reading further.
        offer?.writeToParcel(parcel, flags)
    }
}
