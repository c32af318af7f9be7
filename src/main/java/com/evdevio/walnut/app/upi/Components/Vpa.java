/*
 * Holds one UPI virtual payment address record: the address, a UUID, a local id, UI selection
 * flags, status, flags, a primary marker, an update time, a modify count and the last UPI response
 * fields. It is Parcelable so it can be passed between Android components, and the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. toWalnutUPIVpa
 * copies the record into the backend model type when it has to be sent.
 */
package com.evdevio.walnut.app.upi.Components;

import android.os.Parcel;
import android.os.Parcelable;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpa;

public class Vpa implements Parcelable {

    /**
     * Android looks up this static CREATOR by name to rebuild Vpa objects and arrays from a
     * Parcel; createFromParcel delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Vpa> CREATOR = new Parcelable.Creator<Vpa>() {
        public Vpa createFromParcel(Parcel source) {
            return new Vpa(source);
        }

        public Vpa[] newArray(int size) {
            return new Vpa[size];
        }
    };
    /**
     * Any value above zero counts as primary for isPrimary, but toWalnutUPIVpa treats only exactly
     * 1 as primary, so 2 reads as primary locally and is sent as false.
     */
    private int mPrimary = 0;
    private int _id;
    private boolean isSelected;
    private boolean inProgress;
    private String mUUID;
    private String mVirtualAddress;
    private int mFlags = 0;
    private long mUpdatedTime = 0;
    private int mStatus = 0;


    private int mModifyCount;
    private String mUpiResponse;
    private String mUpiResponseCode;
    private String mUpiResponseMsg;

    public Vpa() {
    }

    public Vpa(String mVirtualAddress) {
        this.mVirtualAddress = mVirtualAddress;
    }

    /**
     * Goes through the setters rather than assigning fields, so any logic added to a setter also
     * applies here.
     */
    public Vpa(String mUUID, String mVirtualAddress, long mUpdatedTime, int mPrimary) {
        setUUID(mUUID);
        setVirtualAddress(mVirtualAddress);
        setUpdatedTime(mUpdatedTime);
        setPrimary(mPrimary);
    }

    /* Parcel Implementation**/
    protected Vpa(Parcel in) {
        this._id = in.readInt();
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        this.isSelected = in.readByte() != 0;
        this.inProgress = in.readByte() != 0;
        // Parcel strings may be null, so a Vpa with no UUID or response text survives the round
        // trip as null.
        this.mUUID = in.readString();
        this.mVirtualAddress = in.readString();
        this.mFlags = in.readInt();
        this.mUpdatedTime = in.readLong();
        this.mStatus = in.readInt();
        this.mPrimary = in.readInt();
        mModifyCount = in.readInt();
        mUpiResponse = in.readString();
        mUpiResponseCode = in.readString();
        mUpiResponseMsg = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes _id, the two flag bytes, UUID, address, flags, updated time, status, primary,
        // modify count and the three response strings, in the order the Parcel constructor reads
        // them back.
        dest.writeInt(this._id);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.inProgress ? (byte) 1 : (byte) 0);
        dest.writeString(this.mUUID);
        dest.writeString(this.mVirtualAddress);
        dest.writeInt(this.mFlags);
        dest.writeLong(this.mUpdatedTime);
        dest.writeInt(this.mStatus);
        dest.writeInt(this.mPrimary);
        dest.writeInt(mModifyCount);
        dest.writeString(mUpiResponse);
        dest.writeString(mUpiResponseCode);
        dest.writeString(mUpiResponseMsg);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public int getPrimary() {
        return mPrimary;
    }

    public boolean isPrimary() {
        return mPrimary > 0;
    }

    public void setPrimary(int mPrimary) {
        this.mPrimary = mPrimary;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public long getUpdatedTime() {
        return mUpdatedTime;
    }

    public void setUpdatedTime(long mUpdatedTime) {
        this.mUpdatedTime = mUpdatedTime;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int mFlags) {
        this.mFlags = mFlags;
    }

    public String getVirtualAddress() {
        return mVirtualAddress;
    }

    public void setVirtualAddress(String mVirtualAddress) {
        this.mVirtualAddress = mVirtualAddress;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getModifyCount() {
        return mModifyCount;
    }

    public void setModifyCount(int mModifyCount) {
        this.mModifyCount = mModifyCount;
    }

    public String getUpiResponse() {
        return mUpiResponse;
    }

    public void setUpiResponse(String mUpiResponse) {
        this.mUpiResponse = mUpiResponse;
    }

    public String getUpiResponseCode() {
        return mUpiResponseCode;
    }

    public void setUpiResponseCode(String mUpiResponseCode) {
        this.mUpiResponseCode = mUpiResponseCode;
    }

    public String getUpiResponseMsg() {
        return mUpiResponseMsg;
    }

    public void setUpiResponseMsg(String mUpiResponseMsg) {
        this.mUpiResponseMsg = mUpiResponseMsg;
    }

    /**
     * Builds a fresh backend model each call, so later changes to this Vpa are not reflected in an
     * earlier result.
     */
    public WalnutMUPIVpa toWalnutUPIVpa() {
        WalnutMUPIVpa walnutMUPIVpa = new WalnutMUPIVpa();
        // The local status value is carried over as the model's deleted field, widened to long.
        walnutMUPIVpa.setDeleted((long) this.mStatus);
        walnutMUPIVpa.setFlags((long) this.mFlags);
        walnutMUPIVpa.setUpiResponse(this.mUpiResponse);
        walnutMUPIVpa.setUpiResponseCode(this.mUpiResponseCode);
        walnutMUPIVpa.setUpiResponseMsg(this.mUpiResponseMsg);
        walnutMUPIVpa.setIsPrimary(this.mPrimary == 1);
        walnutMUPIVpa.setVpa(this.mVirtualAddress);
        walnutMUPIVpa.setUuid(this.mUUID);
        // The stored update time is multiplied by 1000 on the way out, so a stored 1700 is sent as
        // 1700000.
        walnutMUPIVpa.setUpdatedTime(this.mUpdatedTime * 1000);
        return walnutMUPIVpa;
    }
}
