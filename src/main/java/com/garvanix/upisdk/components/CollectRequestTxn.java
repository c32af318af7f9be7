/*
 * Holds one collect request, with its payee and payer addresses, ids, note, amounts, currency, URL
 * and QR flag, and carries it between Android components as a Parcelable. Values go in through the
 * setters or the twelve-argument constructor and come out through the getters. writeToParcel and
 * the Parcel constructor share one field order, and CREATOR rebuilds instances from that data.
 */
package com.garvanix.upisdk.components;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectRequestTxn implements Parcelable {
    private String mUUID;
    private String mPayeeVPA;
    private String mPayeeName;
    private String mMerchantCode;
    private String mTxnId;
    private String mTxnRefId;
    private String mNote;
    /**
     * Boxed, so a request can exist without an amount. writeToParcel unboxes it, so it has to be
     * set before the object is parceled.
     */
    private Double mAmount;
    private Double mMinAmount;
    private String mCurrencyCode;
    private String mUrl;
    private String mPayerVPA;
    /**
     * Neither constructor sets this, so it stays false until setIsQRPayment is called.
     */
    private boolean isQRPayment;

    public CollectRequestTxn() {
    }

    /**
     * Passes each argument through its setter. The QR flag is not a parameter and keeps its
     * default of false.
     */
    public CollectRequestTxn(String mUUID, String mPayeeVPA, String mPayeeName, String mMerchantCode, String mTxnId, String mTxnRefId, String mNote, Double mAmount, Double mMinAmount, String mCurrencyCode, String mUrl, String mPayerVPA) {
        setUUID(mUUID);
        setPayeeVPA(mPayeeVPA);
        setPayeeName(mPayeeName);
        setMerchantCode(mMerchantCode);
        setTxnId(mTxnId);
        setTxnRefId(mTxnRefId);
        setNote(mNote);
        setAmount(mAmount);
        setMinAmount(mMinAmount);
        setCurrencyCode(mCurrencyCode);
        setUrl(mUrl);
        setPayerVPA(mPayerVPA);
    }

    public void setPayeeName(String payeeName) {
        this.mPayeeName = payeeName;
    }

    public String getPayeeName() {
        return mPayeeName;
    }

    public String getPayeeVPA() {
        return mPayeeVPA;
    }

    public void setPayeeVPA(String payeeVPA) {
        this.mPayeeVPA = payeeVPA;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.mMerchantCode = merchantCode;
    }

    public String getTxnId() {
        return mTxnId;
    }

    public void setTxnId(String txnId) {
        this.mTxnId = txnId;
    }

    public String getTxnRefId() {
        return mTxnRefId;
    }

    public void setTxnRefId(String txnRefId) {
        this.mTxnRefId = txnRefId;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    public Double getAmount() {
        return mAmount;
    }

    public void setAmount(Double amount) {
        this.mAmount = amount;
    }

    public Double getMinAmount() {
        return mMinAmount;
    }

    public void setMinAmount(Double minAmount) {
        this.mMinAmount = minAmount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.mCurrencyCode = currencyCode;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }

    public String getPayerVPA() {
        return mPayerVPA;
    }

    public void setPayerVPA(String mPayerVPA) {
        this.mPayerVPA = mPayerVPA;
    }

    public boolean isQRPayment() {
        return this.isQRPayment;
    }

    public void setIsQRPayment(boolean isQRPayment) {
        this.isQRPayment = isQRPayment;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here is the parcel format. The Parcel constructor reads fields in
     * exactly this sequence, so adding or moving a field means changing both places together. The
     * boolean is written as a single byte, 1 for true and 0 for false.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUUID);
        dest.writeString(this.mPayeeVPA);
        dest.writeString(this.mPayeeName);
        dest.writeString(this.mMerchantCode);
        dest.writeString(this.mTxnId);
        dest.writeString(this.mTxnRefId);
        dest.writeString(this.mNote);
        // writeDouble takes a primitive, so mAmount and mMinAmount are unboxed here and both must
        // be non-null.
        dest.writeDouble(this.mAmount);
        dest.writeDouble(this.mMinAmount);
        dest.writeString(this.mCurrencyCode);
        dest.writeString(this.mUrl);
        dest.writeString(this.mPayerVPA);
        dest.writeByte(this.isQRPayment ? (byte) 1 : (byte) 0);
    }


    /**
     * Reads fields in the same order that writeToParcel wrote them. After a round trip both Double
     * fields are non-null, because readDouble returns a primitive.
     */
    public CollectRequestTxn(Parcel in) {
        this.mUUID = in.readString();
        this.mPayeeVPA = in.readString();
        this.mPayeeName = in.readString();
        this.mMerchantCode = in.readString();
        this.mTxnId = in.readString();
        this.mTxnRefId = in.readString();
        this.mNote = in.readString();
        this.mAmount = in.readDouble();
        this.mMinAmount = in.readDouble();
        this.mCurrencyCode = in.readString();
        this.mUrl = in.readString();
        this.mPayerVPA = in.readString();
        // Any nonzero byte is read back as true.
        this.isQRPayment = in.readByte() != 0;
    }

    /**
     * The platform uses this to rebuild instances from a Parcel and to create typed arrays.
     */
    public static final Creator<CollectRequestTxn> CREATOR = new Creator<CollectRequestTxn>() {
        @Override
        public CollectRequestTxn createFromParcel(Parcel source) {
            return new CollectRequestTxn(source);
        }

        @Override
        public CollectRequestTxn[] newArray(int size) {
            return new CollectRequestTxn[size];
        }
    };

    @Override
    public String toString() {
        super.toString();
        // Returns the fields as text with one name = value pair per line, ending with the URL.
        return "mUUID =" + mUUID + "\n" + "mPayeeVPA =" + mPayeeVPA + "\n" + "mPayeeName =" + mPayeeName + "\n" + "mMerchantCode =" + mMerchantCode + "\n" + "mTxnId =" + mTxnId +
                "\n" + "mTxnRefId =" + mTxnRefId + "\n" + "mNote =" + mNote + "\n" + "mAmount =" + mAmount + "\n" + "mMinAmount =" + mMinAmount + "\n" + "mCurrencyCode =" + mCurrencyCode +
                "\n" + "mUrl = " + mUrl;
    }
}
