/*
 * Holds one repayment entry of a drawdown, either a regular instalment or a prepayment, converted
 * from the server's EMI model by newInstance. Server status and repay type strings become small
 * integers, with unknown values defaulting to pending and to a regular EMI. The isPaid, isInvalid,
 * isEmi and isPrePayment checks read those integers, and LoanDrawDown uses them to filter its
 * schedule.
 */
package com.evdevio.walnut.app.loc.components;

import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMI;

public class LoanEMI {
    private static final String TAG = "LoanEMI";

    private int     _id;
    private String  mUUID;
    /**
     * UUID of the owning drawdown, supplied by the caller of newInstance rather than taken from
     * the server EMI.
     */
    private String  mDrawDownUUID;
    private long    mDueDate;
    private long    mPaymentDate;
    /**
     * Stored as a double, but newInstance only ever puts whole numbers here.
     */
    private double  mAmount;
    private String  mStmtUUID;
    private String  mTxnUUID;
    private int     mStatus;
    private int     mModifyCnt;
    /**
     * Holds one of the two private REPAY_TYPE codes when built by newInstance; outside code tests
     * it through isEmi and isPrePayment.
     */
    private int     mRepayType;
    private String  mPaymentMessage;
    private String  mPaymentLink;
    private String  mPaymentMethodExpected;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }

    public String getDrawDownUUID() {
        return mDrawDownUUID;
    }

    public void setDrawDownUUID(String mDrawDownUUID) {
        this.mDrawDownUUID = mDrawDownUUID;
    }

    public long getDueDate() {
        return mDueDate;
    }

    public void setDueDate(long mDueDate) {
        this.mDueDate = mDueDate;
    }

    public long getPaymentDate() {
        return mPaymentDate;
    }

    public void setPaymentDate(long mPaymentDate) {
        this.mPaymentDate = mPaymentDate;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double mAmount) {
        this.mAmount = mAmount;
    }

    public String getStmtUUID() {
        return mStmtUUID;
    }

    public void setStmtUUID(String mStmtUUID) {
        this.mStmtUUID = mStmtUUID;
    }

    public String getTxnUUID() {
        return mTxnUUID;
    }

    public void setTxnUUID(String mTxnUUID) {
        this.mTxnUUID = mTxnUUID;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    /**
     * Only STATUS_PAID counts, so delayed entries are treated as unpaid.
     */
    public boolean isPaid() {
        if (mStatus == STATUS_PAID)
            return true;
        else
            return false;
    }

    public boolean isInvalid() {
        if (mStatus == STATUS_INVALID)
            return true;
        else
            return false;
    }

    public boolean isPrePayment() {
        return mRepayType == REPAY_TYPE_PRE_PAYMENT;
    }

    public boolean isEmi() {
        return mRepayType == REPAY_TYPE_EMI;
    }

    public int getRepayType() {
        return mRepayType;
    }

    public void setRepayType(int mRepayType) {
        this.mRepayType = mRepayType;
    }

    public int getModifyCnt() {
        return mModifyCnt;
    }

    public void setModifyCnt(int mModifyCnt) {
        this.mModifyCnt = mModifyCnt;
    }

    public String getPaymentMessage() {
        return mPaymentMessage;
    }

    public void setPaymentMessage(String paymentMessage) {
        this.mPaymentMessage = paymentMessage;
    }

    public String getPaymentLink() {
        return mPaymentLink;
    }

    public void setPaymentLink(String paymentLink) {
        this.mPaymentLink = paymentLink;
    }

    public String getPaymentMethodExpected() {
        return mPaymentMethodExpected;
    }

    public void setPaymentMethodExpected(String paymentMethodExpected) {
        this.mPaymentMethodExpected = paymentMethodExpected;
    }

    public static final String SERVER_STATUS_PENDING = "pending";
    public static final String SERVER_STATUS_DELAYED = "delayed";
    public static final String SERVER_STATUS_PAID = "paid";
    public static final String SERVER_STATUS_INVALID = "invalid";

    /**
     * Local codes 0 to 3 matching the server strings above; pending is the fallback for anything
     * unknown.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_DELAYED = 1;
    public static final int STATUS_PAID = 2;
    public static final int STATUS_INVALID = 3;


    /**
     * Private, so callers test the type through isEmi and isPrePayment, though setRepayType still
     * accepts any int.
     */
    private static final int REPAY_TYPE_EMI = 0;
    private static final int REPAY_TYPE_PRE_PAYMENT = 1;

    public static final String SERVER_REPAY_TS_EMI = "emi";
    public static final String SERVER_REPAY_TY_PRE_PAYMENT = "prepayment";

    /**
     * Matching is exact and case sensitive; null or an unrecognized string gives STATUS_PENDING,
     * so such an entry counts as unpaid in LoanDrawDown.
     */
    public static int getFromServerStatus(String serverStatus) {
        if (TextUtils.equals(serverStatus, SERVER_STATUS_PENDING))
            return STATUS_PENDING;
        else if (TextUtils.equals(serverStatus, SERVER_STATUS_DELAYED))
            return STATUS_DELAYED;
        else if (TextUtils.equals(serverStatus, SERVER_STATUS_PAID))
            return STATUS_PAID;
        else if (TextUtils.equals(serverStatus, SERVER_STATUS_INVALID))
            return STATUS_INVALID;
        else
            return STATUS_PENDING;
    }

    /**
     * Null or an unrecognized string gives REPAY_TYPE_EMI, so the entry is treated as a regular
     * instalment.
     */
    public static int getFromServerRepayType(String serverRepayType) {
        if (TextUtils.equals(serverRepayType, SERVER_REPAY_TS_EMI))
            return REPAY_TYPE_EMI;
        else if (TextUtils.equals(serverRepayType, SERVER_REPAY_TY_PRE_PAYMENT))
            return REPAY_TYPE_PRE_PAYMENT;
        else
            return REPAY_TYPE_EMI;
    }

    /**
     * getEmiAmount and getDueDate must be non-null. The payment date, statement and transaction
     * UUIDs, modify count and _id stay at their defaults.
     */
    public static LoanEMI newInstance(String dDUUID, WalnutMEMI walnutEmi) {
        LoanEMI lEmi = new LoanEMI();
        lEmi.setUUID(walnutEmi.getEmiUuid());
        lEmi.setStatus(getFromServerStatus(walnutEmi.getStatus()));
        lEmi.setDrawDownUUID(dDUUID);
        // longValue drops any fraction before the value widens back to double, so for example
        // 1499.75 is stored as 1499.0.
        lEmi.setAmount(walnutEmi.getEmiAmount().longValue());
        lEmi.setRepayType(getFromServerRepayType(walnutEmi.getRepayType()));
        lEmi.setDueDate(walnutEmi.getDueDate().getValue());
        lEmi.setPaymentMessage(walnutEmi.getPaymentMessage());
        lEmi.setPaymentLink(walnutEmi.getPaymentLink());
        lEmi.setPaymentMethodExpected(walnutEmi.getPaymentMethodExpected());
        return lEmi;
    }

}
