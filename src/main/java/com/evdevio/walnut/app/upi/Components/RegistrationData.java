/*
 * Holds the state gathered during UPI registration (chosen accounts, VPA, verified phone number,
 * SIM and progress flags) and lets it be passed between Android components as a Parcelable. The
 * protected constructor must read the same fields, in the same order, that writeToParcel writes.
 */
package com.evdevio.walnut.app.upi.Components;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdevio.walnut.app.components.SimUtil;

import io.reactivex.disposables.CompositeDisposable;

public class RegistrationData implements Parcelable {

    public UPIAccountProvider walnutAccount;
    public String walnutAccountLast4Digits;

    public UPIAccount account;
    public Vpa vpa;

    public String verifiedPhoneNo;
    public SimUtil.SIM currentSIM;

    public int initUPIState = 0;
    public boolean profileRestored = false;

    /**
     * Not written to the parcel: an instance rebuilt from a parcel gets a fresh, empty
     * CompositeDisposable, and mActionInt is 0.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    public int mActionInt;


    public RegistrationData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one side must be
     * mirrored in the other, or later fields are read from the wrong positions.
     */
    protected RegistrationData(Parcel in) {
        walnutAccount = in.readParcelable(UPIAccountProvider.class.getClassLoader());
        walnutAccountLast4Digits = in.readString();
        account = in.readParcelable(UPIAccount.class.getClassLoader());
        vpa = in.readParcelable(Vpa.class.getClassLoader());
        verifiedPhoneNo = in.readString();
        currentSIM = in.readParcelable(SimUtil.SIM.class.getClassLoader());
        initUPIState = in.readInt();
        profileRestored = in.readByte() != 0;
    }

    public static final Creator<RegistrationData> CREATOR = new Creator<RegistrationData>() {
        @Override
        public RegistrationData createFromParcel(Parcel in) {
            return new RegistrationData(in);
        }

        @Override
        public RegistrationData[] newArray(int size) {
            return new RegistrationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(walnutAccount, flags);
        dest.writeString(walnutAccountLast4Digits);
        dest.writeParcelable(account, flags);
        dest.writeParcelable(vpa, flags);
        dest.writeString(verifiedPhoneNo);
        dest.writeParcelable(currentSIM, flags);
        dest.writeInt(initUPIState);
        // The boolean is stored as a byte, 1 for true and 0 for false, matching the != 0 test on
        // read.
        dest.writeByte((byte) (profileRestored ? 1 : 0));
    }

    @Override
    public String toString() {
        // Leaves out walnutAccount, walnutAccountLast4Digits and initUPIState.
        return "RegistrationData{" +
                "account=" + account +
                ", vpa=" + vpa +
                ", verifiedPhoneNo='" + verifiedPhoneNo + '\'' +
                ", currentSIM=" + currentSIM +
                ", profileRestored = " + profileRestored +
                '}';
    }
}
