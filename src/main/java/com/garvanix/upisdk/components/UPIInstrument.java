/*
 * Describes one payment instrument and carries it between components as a Parcelable. It holds an
 * address and its name, account number, IFSC, bank, branch, a name, a number, an id and an update
 * time. Only the UUID, address and address name have setters. The other fields are assigned only
 * in the Parcel constructor, so an object made with the no-argument constructor keeps them null or
 * zero. writeToParcel and the Parcel constructor share one field order.
 */
package com.garvanix.upisdk.components;

import android.os.Parcel;
import android.os.Parcelable;

public class UPIInstrument implements Parcelable{
    private long _id;
    private String UUID;
    private String name;
    private String number;
    private String vpa;
    private String vpaName;
    private String accountNumber;
    private String accountIFSC;
    private long updatedTime;
    private String branchAddress;
    private String bankName;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getVpaName() {
        return vpaName;
    }

    public void setVpaName(String vpaName) {
        this.vpaName = vpaName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountIFSC() {
        return accountIFSC;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Prints every field, including the account number.
     */
    @Override
    public String toString() {
        return "UPIInstrument{" +
                "_id=" + _id +
                ", UUID='" + UUID + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", vpa='" + vpa + '\'' +
                ", vpaName='" + vpaName + '\'' +
                ", accountNumber='" + accountNumber + '\'' +
                ", accountIFSC='" + accountIFSC + '\'' +
                ", updatedTime=" + updatedTime +
                ", branchAddress=" + branchAddress +
                ", bankName=" + bankName +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor must use exactly this order, with longs first and eighth and strings
     * in between. Reading in any other order shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        dest.writeString(this.UUID);
        dest.writeString(this.name);
        dest.writeString(this.number);
        dest.writeString(this.vpa);
        dest.writeString(this.vpaName);
        dest.writeString(this.accountNumber);
        dest.writeString(this.accountIFSC);
        dest.writeLong(this.updatedTime);
        dest.writeString(this.branchAddress);
        dest.writeString(this.bankName);
    }

    public UPIInstrument() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them. Apart from the setters, this is the only
     * place where fields are assigned.
     */
    public UPIInstrument(Parcel in) {
        this._id = in.readLong();
        this.UUID = in.readString();
        this.name = in.readString();
        this.number = in.readString();
        this.vpa = in.readString();
        this.vpaName = in.readString();
        this.accountNumber = in.readString();
        this.accountIFSC = in.readString();
        this.updatedTime = in.readLong();
        this.branchAddress = in.readString();
        this.bankName = in.readString();
    }

    /**
     * The platform uses this to recreate instances from a Parcel and to create typed arrays.
     */
    public static final Parcelable.Creator<UPIInstrument> CREATOR = new Parcelable.Creator<UPIInstrument>() {
        @Override
        public UPIInstrument createFromParcel(Parcel source) {
            return new UPIInstrument(source);
        }

        @Override
        public UPIInstrument[] newArray(int size) {
            return new UPIInstrument[size];
        }
    };

    public String getBranchAddress() {
        return branchAddress;
    }

    public String getBankName() {
        return bankName;
    }
}
