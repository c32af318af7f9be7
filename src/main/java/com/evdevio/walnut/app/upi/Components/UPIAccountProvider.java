/*
 * Holds one UPI account provider record. Fields with @Expose and @SerializedName map the
 * provider's JSON keys, and the other fields carry local identity and display state. Instances
 * come from Gson, from the backend WalnutMAccountProvider model or from a UPIAccount through the
 * static factories, and they travel between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.evdevio.walnut.app.upi.Components;

import android.os.Parcel;
import android.os.Parcelable;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMAccountProvider;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UPIAccountProvider implements Parcelable {
    @Expose
    @SerializedName("reg-mob-format")
    private String regMobFormat;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("iin")
    private String iin;
    @Expose
    @SerializedName("ifsc")
    private String ifsc;
    @Expose
    @SerializedName("account-provider")
    private String accountProvider;
    /**
     * Selection state for a list. It is parcelled but has no JSON annotation.
     */
    public boolean isSelected;

    /**
     * Local identity and timestamp fields with no JSON annotation. They are filled by
     * fromWalnutMAccountProvider, a setter or the Parcel constructor.
     */
    private long _id;
    private String UUID;
    private long updatedTime;

    /**
     * Nullable, so it is parcelled behind a presence byte instead of as a bare int.
     */
    public Integer resId;
    private String walnutAccountName;

    public UPIAccountProvider() {

    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one method must be mirrored
     * in the other or every later value shifts. Example: with resId null, writeToParcel emits byte
     * 0 and no int, so the next read here is the isSelected byte.
     */
    protected UPIAccountProvider(Parcel in) {
        _id = in.readLong();
        UUID = in.readString();
        updatedTime = in.readLong();
        if (in.readByte() == 0) {
            resId = null;
        } else {
            resId = in.readInt();
        }
        isSelected = in.readByte() != 0;
        regMobFormat = in.readString();
        id = in.readString();
        iin = in.readString();
        accountProvider = in.readString();
        ifsc = in.readString();
        walnutAccountName = in.readString();
    }



    /**
     * Android uses this to rebuild instances, including arrays, from a Parcel.
     */
    public static final Creator<UPIAccountProvider> CREATOR = new Creator<UPIAccountProvider>() {
        @Override
        public UPIAccountProvider createFromParcel(Parcel in) {
            return new UPIAccountProvider(in);
        }

        @Override
        public UPIAccountProvider[] newArray(int size) {
            return new UPIAccountProvider[size];
        }
    };

    public String getRegMobFormat() {
        return regMobFormat;
    }

    public void setRegMobFormat(String regMobFormat) {
        this.regMobFormat = regMobFormat;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getAccountProvider() {
        return accountProvider;
    }

    public void setAccountProvider(String accountProvider) {
        this.accountProvider = accountProvider;
    }

    public String getIFSC() {
        return ifsc;
    }

    public void setWalnutAccountName(String walnutAccountName) {
        this.walnutAccountName = walnutAccountName;
    }

    public String getWalnutAccountName() {
        return walnutAccountName;
    }

    public void setIFSC(String ifsc) {
        this.ifsc = ifsc;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Prints only the five JSON-mapped fields and leaves out the local identity fields.
     */
    @Override
    public String toString() {
        return "Provider{" +
                "regMobFormat='" + regMobFormat + '\'' +
                ", id='" + id + '\'' +
                ", iin='" + iin + '\'' +
                ", ifsc='" + ifsc + '\'' +
                ", accountProvider='" + accountProvider + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is _id, UUID, updatedTime, then the resId presence byte and the int only when the byte
     * is 1, then isSelected as 0 or 1, then the six strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(UUID);
        dest.writeLong(updatedTime);
        if (resId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(resId);
        }
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(regMobFormat);
        dest.writeString(id);
        dest.writeString(iin);
        dest.writeString(accountProvider);
        dest.writeString(ifsc);
        dest.writeString(walnutAccountName);
    }

    /**
     * Copies eight fields from the backend model. _id stays 0, resId stays null and isSelected
     * stays false.
     */
    public static UPIAccountProvider fromWalnutMAccountProvider(WalnutMAccountProvider walnutMAccountProvider){
        UPIAccountProvider upiAccountProvider = new UPIAccountProvider();
        upiAccountProvider.setId(walnutMAccountProvider.getProviderId());
        upiAccountProvider.setAccountProvider(walnutMAccountProvider.getAccountProvider());
        upiAccountProvider.setIin(walnutMAccountProvider.getProviderIin());
        upiAccountProvider.setRegMobFormat(walnutMAccountProvider.getRegMobFormat());
        upiAccountProvider.setUUID(walnutMAccountProvider.getProviderUuid());
        upiAccountProvider.setUpdatedTime(walnutMAccountProvider.getUpdatedTime());
        upiAccountProvider.setWalnutAccountName(walnutMAccountProvider.getWalnutAccountName());
        upiAccountProvider.setIFSC(walnutMAccountProvider.getIfsc());

        return upiAccountProvider;
    }

    /**
     * Copies only id, provider name, IIN, mobile format and IFSC. UUID, updatedTime and
     * walnutAccountName stay null or 0.
     */
    public static UPIAccountProvider fromUPIAccount(UPIAccount upiAccount){
        UPIAccountProvider upiAccountProvider = new UPIAccountProvider();
        upiAccountProvider.setId(upiAccount.getAccountProviderId());
        upiAccountProvider.setAccountProvider(upiAccount.getAccountProvider());
        upiAccountProvider.setIin(upiAccount.getIin());
        upiAccountProvider.setRegMobFormat(upiAccount.getRegMobFormat());
        upiAccountProvider.setIFSC(upiAccount.getIfsc());

        return upiAccountProvider;
    }
}
