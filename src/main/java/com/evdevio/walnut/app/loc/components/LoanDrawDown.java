/*
 * Holds one loan drawdown and its repayment schedule, built from the server's drawdown model by
 * newInstance. newInstance converts each server EMI through LoanEMI.newInstance and records the
 * count of real instalments as the tenure. Status strings from the server map to small integers
 * and back, with unknown values falling to the initialized state. The schedule queries all walk
 * mLoanEmiList, skip entries marked invalid and mostly skip prepayments, so that list drives the
 * counts, the nearest due instalment and the closed check. Two boolean properties share the mFlags
 * bit field.
 */
package com.evdevio.walnut.app.loc.components;

import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDown;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMI;
import com.evdevio.walnut.app.components.ShortSms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LoanDrawDown {
    private static final String TAG = "LoanDrawDown";

    private int     _id;
    private String  mUUID;
    private long    mInitiationTime;
    private long    mCompletionTime;
    private long    mAmount;
    /**
     * newInstance sets this to the number of EMIs that are neither invalid nor prepayments, so it
     * matches getTotalEmiCount for a freshly built drawdown; it stays 0 when the server sends no
     * EMI table.
     */
    private long    mTenure;
    private String  mTenureType;
    /**
     * newInstance never sets this, so it stays 0 unless a caller sets it.
     */
    private long    mEmiAmount;
    private int     mModifyCnt;
    private long    mUpdateTime;
    private String  mName;
    private String  mCategory;
    private int     mStatus;
    private int     mSubStatus;
    private String  mStatusMsg;

    /**
     * Bit field where 0x1 marks a zero-interest drawdown and 0x2 a one-time payment; the two flag
     * setters leave every other bit untouched.
     */
    private int     mFlags;

    private String  mPrePaymentName;
    private String  mPrePaymentAccNo;
    private String  mPrePaymentAccType;
    private String  mPrePaymentBank;
    private String  mPrePaymentIFSC;

    /**
     * Null when no EMI table came from the server; every schedule method treats null and empty
     * alike.
     */
    private ArrayList<LoanEMI> mLoanEmiList;
    private ShortSms mShortSms;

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

    public long getInitiationTime() {
        return mInitiationTime;
    }

    public void setInitiationTime(long mInitiationTime) {
        this.mInitiationTime = mInitiationTime;
    }

    public long getCompletionTime() {
        return mCompletionTime;
    }

    public void setCompletionTime(long mCompletionTime) {
        this.mCompletionTime = mCompletionTime;
    }

    public long getAmount() {
        return mAmount;
    }

    public void setAmount(long mAmount) {
        this.mAmount = mAmount;
    }

    public long getTenure() {
        return mTenure;
    }

    public void setTenure(long mTenure) {
        this.mTenure = mTenure;
    }

    public long getEmiAmount() {
        return mEmiAmount;
    }

    public void setEmiAmount(long mEmiAmount) {
        this.mEmiAmount = mEmiAmount;
    }

    public ArrayList<LoanEMI> getLoanEmiList() {
        return mLoanEmiList;
    }

    public void setLoanEmiList(ArrayList<LoanEMI> mLoanEmiList) {
        this.mLoanEmiList = mLoanEmiList;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long mUpdateTime) {
        this.mUpdateTime = mUpdateTime;
    }

    public int getModifyCnt() {
        return mModifyCnt;
    }

    public void setModifyCnt(int mModifyCnt) {
        this.mModifyCnt = mModifyCnt;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getStatusMsg() {
        return mStatusMsg;
    }

    public void setStatusMsg(String mStatusMsg) {
        this.mStatusMsg = mStatusMsg;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    public int getSubStatus() {
        return mSubStatus;
    }

    public void setSubStatus(int mSubStatus) {
        this.mSubStatus = mSubStatus;
    }

    public String getPrePaymentName() {
        return mPrePaymentName;
    }

    public void setPrePaymentName(String mPrePaymentName) {
        this.mPrePaymentName = mPrePaymentName;
    }

    public String getPrePaymentAccNo() {
        return mPrePaymentAccNo;
    }

    public void setPrePaymentAccNo(String mPrePaymentAccNo) {
        this.mPrePaymentAccNo = mPrePaymentAccNo;
    }

    public String getPrePaymentAccType() {
        return mPrePaymentAccType;
    }

    public void setPrePaymentAccType(String mPrePaymentAccType) {
        this.mPrePaymentAccType = mPrePaymentAccType;
    }

    public String getPrePaymentBank() {
        return mPrePaymentBank;
    }

    public void setPrePaymentBank(String mPrePaymentBank) {
        this.mPrePaymentBank = mPrePaymentBank;
    }

    public String getPrePaymentIFSC() {
        return mPrePaymentIFSC;
    }

    public void setPrePaymentIFSC(String mPrePaymentIFSC) {
        this.mPrePaymentIFSC = mPrePaymentIFSC;
    }

    public ShortSms getShortSms() {
        return mShortSms;
    }

    public void setShortSms(ShortSms mShortSms) {
        this.mShortSms = mShortSms;
    }

    /**
     * Wire values of the drawdown status; each pairs with the STATUS_ int of the same suffix
     * below, and the two mapping methods convert between them.
     */
    public static final String SERVER_STATUS_INIT = "initialized";
    public static final String SERVER_STATUS_TRIGGERED = "triggered";
    public static final String SERVER_STATUS_IN_PROCESS = "in_process";
    public static final String SERVER_STATUS_SUCCESS = "success";
    public static final String SERVER_STATUS_REPAID = "repaid";
    public static final String SERVER_STATUS_REPAID_SEEN = "repaid_seen";
    public static final String SERVER_STATUS_ERROR = "error";
    public static final String SERVER_STATUS_ERROR_SEEN = "error_seen";
    public static final String SERVER_STATUS_FAILED = "failed";

    /**
     * Local status codes 0 to 8, in the same order as the server strings above.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_TRIGGERED = 1;
    public static final int STATUS_IN_PROCESS = 2;
    public static final int STATUS_SUCCESS = 3;
    public static final int STATUS_REPAID = 4;
    public static final int STATUS_REPAID_SEEN = 5;
    public static final int STATUS_ERROR = 6;
    public static final int STATUS_ERROR_SEEN = 7;
    public static final int STATUS_FAILED = 8;

    /**
     * Comparison is exact and case sensitive, and null or any unrecognized string yields
     * STATUS_INIT, so an unexpected value from the server reads as initialized.
     */
    public static int getFromServerStatus(String serverStatus) {
        if (TextUtils.equals(SERVER_STATUS_INIT, serverStatus)) {
            return STATUS_INIT;
        }else if (TextUtils.equals(SERVER_STATUS_TRIGGERED, serverStatus)) {
            return STATUS_TRIGGERED;
        }else if (TextUtils.equals(SERVER_STATUS_IN_PROCESS, serverStatus)) {
            return STATUS_IN_PROCESS;
        }else if (TextUtils.equals(SERVER_STATUS_SUCCESS, serverStatus)) {
            return STATUS_SUCCESS;
        }else if (TextUtils.equals(SERVER_STATUS_REPAID, serverStatus)) {
            return STATUS_REPAID;
        }else if (TextUtils.equals(SERVER_STATUS_REPAID_SEEN, serverStatus)) {
            return STATUS_REPAID_SEEN;
        }else if (TextUtils.equals(SERVER_STATUS_ERROR, serverStatus)) {
            return STATUS_ERROR;
        }else if (TextUtils.equals(SERVER_STATUS_ERROR_SEEN, serverStatus)) {
            return STATUS_ERROR_SEEN;
        }else if (TextUtils.equals(SERVER_STATUS_FAILED, serverStatus)) {
            return STATUS_FAILED;
        } else {
            return STATUS_INIT;
        }
    }

    /**
     * Inverse of getFromServerStatus for the current mStatus; a code outside 0 to 8 is reported as
     * initialized, so a round trip returns mStatus only for known codes.
     */
    public String getServerStatus() {
        if (mStatus == STATUS_INIT) {
            return SERVER_STATUS_INIT;
        }else if (mStatus == STATUS_TRIGGERED) {
            return SERVER_STATUS_TRIGGERED;
        }else if (mStatus == STATUS_IN_PROCESS) {
            return SERVER_STATUS_IN_PROCESS;
        }else if (mStatus == STATUS_SUCCESS) {
            return SERVER_STATUS_SUCCESS;
        }else if (mStatus == STATUS_REPAID) {
            return SERVER_STATUS_REPAID;
        }else if (mStatus == STATUS_REPAID_SEEN) {
            return SERVER_STATUS_REPAID_SEEN;
        }else if (mStatus == STATUS_ERROR) {
            return SERVER_STATUS_ERROR;
        }else if (mStatus == STATUS_ERROR_SEEN) {
            return SERVER_STATUS_ERROR_SEEN;
        }else if (mStatus == STATUS_FAILED) {
            return SERVER_STATUS_FAILED;
        } else {
            return SERVER_STATUS_INIT;
        }
    }

    /**
     * Finds the instalment whose due date lies closest to now, in the past or the future, ignoring
     * invalid entries and prepayments; returns null when none qualify.
     */
    public LoanEMI getMostRecentEMI() {
        LoanEMI loanEMI = null;
        if (mLoanEmiList != null && mLoanEmiList.size() > 0) {
            // The best distance starts at the current time in millis, so an instalment is picked
            // only if it lies closer to now than the epoch does; a due date of 0 is never chosen.
            long dueDateDelta, currTime = Calendar.getInstance().getTimeInMillis();
            dueDateDelta = currTime;

            Iterator<LoanEMI> it = mLoanEmiList.iterator();
            while (it.hasNext()) {
                LoanEMI lEmi = it.next();
                // Strict comparison keeps the earlier list entry on a tie. Example: with now at
                // 1000 and due dates 700 and 1200, the distances are 300 and 200, so the 1200
                // entry wins.
                if (!lEmi.isInvalid() && !lEmi.isPrePayment() && Math.abs(lEmi.getDueDate() - currTime) < dueDateDelta) {
                    dueDateDelta = Math.abs(lEmi.getDueDate() - currTime);
                    loanEMI = lEmi;
                }
            }

        }
        return loanEMI;
    }

    /**
     * Same nearest-to-now search as getMostRecentEMI, but paid entries are dropped too, so only
     * pending and delayed instalments can be returned; null if none qualify.
     */
    public LoanEMI getMostRecentUnpaidEMI() {
        LoanEMI loanEMI = null;
        if (mLoanEmiList != null && mLoanEmiList.size() > 0) {
            long dueDateDelta, currTime = Calendar.getInstance().getTimeInMillis();
            dueDateDelta = currTime;

            Iterator<LoanEMI> it = mLoanEmiList.iterator();
            while (it.hasNext()) {
                LoanEMI lEmi = it.next();
                if (!lEmi.isInvalid() && !lEmi.isPrePayment() && !lEmi.isPaid() && Math.abs(lEmi.getDueDate() - currTime) < dueDateDelta) {
                    dueDateDelta = Math.abs(lEmi.getDueDate() - currTime);
                    loanEMI = lEmi;
                }
            }

        }
        return loanEMI;
    }

    /**
     * Counts instalments still owed, meaning not invalid, not a prepayment and not paid; returns 0
     * for a null or empty list.
     */
    public int getUnPaidEmiCount() {
        int count = 0;
        if (mLoanEmiList != null && mLoanEmiList.size() > 0) {
            Iterator<LoanEMI> it = mLoanEmiList.iterator();
            while (it.hasNext()) {
                LoanEMI lEmi = it.next();
                if (lEmi.isInvalid() || lEmi.isPrePayment() || lEmi.isPaid())
                    continue;
                count++;
            }

        }
        return count;
    }

    /**
     * Counts every real instalment, paid or not, with the same filter newInstance uses for the
     * tenure.
     */
    public int getTotalEmiCount() {
        int count = 0;
        if (mLoanEmiList != null && mLoanEmiList.size() > 0) {
            Iterator<LoanEMI> it = mLoanEmiList.iterator();
            while (it.hasNext()) {
                LoanEMI lEmi = it.next();
                if (lEmi.isInvalid() || lEmi.isPrePayment())
                    continue;
                count++;
            }

        }
        return count;
    }

    /**
     * Starts as closed, so a null or empty schedule counts as closed; the first valid, unpaid
     * entry of EMI type makes it open and stops the scan.
     */
    public boolean isDrawDownClosed() {
        boolean closed = true;
        if (mLoanEmiList != null && mLoanEmiList.size() > 0) {
            Iterator<LoanEMI> it = mLoanEmiList.iterator();
            while (it.hasNext()) {
                LoanEMI lEmi = it.next();
                // Filters on the repay type not being EMI rather than on isPrePayment, so any
                // repay type other than EMI is ignored here.
                if (lEmi.isInvalid() || !lEmi.isEmi())
                    continue;
                if (!lEmi.isPaid()) {
                    closed = false;
                    break;
                }
            }

        }
        return closed;
    }

    /**
     * getStartDate must be non-null, while a null getClosedOn leaves the completion time at 0. The
     * _id, EMI amount, modify count, update time, sub-status and short SMS are not filled here.
     */
    public static LoanDrawDown newInstance(WalnutMDrawDown walnutDD) {
        int emiCount = 0;
        LoanDrawDown lDD = new LoanDrawDown();
        lDD.setUUID(walnutDD.getDdUuid());
        lDD.setAmount(walnutDD.getLoanAmount());

        lDD.setInitiationTime(walnutDD.getStartDate().getValue());
        if (walnutDD.getClosedOn() != null)
            lDD.setCompletionTime(walnutDD.getClosedOn().getValue());

        lDD.setName(walnutDD.getDdName());
        lDD.setCategory(walnutDD.getDdCategory());
        lDD.setStatus(getFromServerStatus(walnutDD.getDdStatus()));
        lDD.setStatusMsg(walnutDD.getDdMessage());

        // When the EMI table is null or empty, the list stays null and the tenure stays 0.
        if (walnutDD.getEmiTable() != null && walnutDD.getEmiTable().size() > 0) {
            ArrayList<LoanEMI> lEmis = new ArrayList<>(walnutDD.getEmiTable().size());
            Iterator<WalnutMEMI> it = walnutDD.getEmiTable().iterator();
            while (it.hasNext()) {
                // Each EMI is tagged with this drawdown's UUID; invalid entries and prepayments
                // are still stored but do not count toward the tenure.
                LoanEMI lEmi = LoanEMI.newInstance(walnutDD.getDdUuid(), it.next());
                lEmis.add(lEmi);
                if (!lEmi.isInvalid() && !lEmi.isPrePayment())
                    emiCount++;
            }
            lDD.setLoanEmiList(lEmis);
            lDD.setTenure(emiCount);
        }

        lDD.setPrePaymentName(walnutDD.getBeneficiaryName());
        lDD.setPrePaymentAccNo(walnutDD.getBeneficiaryAccountNo());
        lDD.setPrePaymentAccType(walnutDD.getBeneficiaryAccountType());
        lDD.setPrePaymentBank(walnutDD.getBeneficiaryBank());
        lDD.setPrePaymentIFSC(walnutDD.getBeneficiaryIfsc());
        // The flag setters run on a fresh object whose mFlags is 0, so mFlags ends up holding just
        // these two bits.
        lDD.setZeroInterestDrawDown(walnutDD.getInterestFree());
        lDD.setOneTimePayment(walnutDD.getIsOneTimePayment());
        lDD.setTenureType(walnutDD.getTenureType());
        return lDD;
    }

    /**
     * True if any entry is not invalid; unlike the count methods, prepayments count here.
     */
    public boolean hasValidEmis () {
        boolean hasEmis = false;
        if (mLoanEmiList != null && mLoanEmiList.size() > 0) {
            Iterator<LoanEMI> it = mLoanEmiList.iterator();
            while (it.hasNext()) {
                LoanEMI emi = it.next();
                if (!emi.isInvalid()) {
                    hasEmis = true;
                    break;
                }
            }
        }
        return hasEmis;
    }

    @Override
    public String toString() {
        // Leaves out the prepayment beneficiary fields, flags, EMI amount, tenure type and short
        // SMS.
        return "LoanDrawDown{" +
                "_id=" + _id +
                ", mUUID='" + mUUID + '\'' +
                ", mInitiationTime=" + mInitiationTime +
                ", mCompletionTime=" + mCompletionTime +
                ", mAmount=" + mAmount +
                ", mTenure=" + mTenure +
                ", mLoanEmiList=" + mLoanEmiList +
                ", mUpdateTime=" + mUpdateTime +
                ", mModifyCnt=" + mModifyCnt +
                ", mName='" + mName + '\'' +
                ", mCateogry='" + mCategory + '\'' +
                ", mStatus=" + mStatus +
                ", mSubStatus=" + mSubStatus +
                ", mStatusMsg='" + mStatusMsg + '\'' +
                '}';
    }

    /* Flag 0x1: zero interest drawdown */
    public boolean isZeroInterestDrawDown() {
        // Tests bit 0x1 only; the other bits in mFlags do not affect the result.
        return (mFlags & 0x1) == 0x1;
    }

    /**
     * Sets or clears only bit 0x1. Example: flags of 0x2 become 0x3 on true and stay 0x2 on false.
     */
    public void setZeroInterestDrawDown(boolean zeroInterestDrawDown) {
        if (zeroInterestDrawDown)
            this.mFlags |= 0x1;
        else
            this.mFlags &= ~0x1;
    }

    /* Flag 0x2: one time payment */
    public boolean isOneTimePayment() {
        // Tests bit 0x2 only.
        return (mFlags & 0x2) == 0x2;
    }

    /**
     * Sets or clears only bit 0x2, leaving the zero-interest bit as it was.
     */
    public void setOneTimePayment(boolean oneTimePayment) {
        if (oneTimePayment)
            this.mFlags |= 0x2;
        else
            this.mFlags &= ~0x2;
    }

    /**
     * Replaces every bit at once, so it overrides anything the two flag setters stored before it.
     */
    public void setFlags(int mFlags) {
        this.mFlags = mFlags;
    }

    public int getFlags() {
        return mFlags;
    }

    public String getTenureType() {
        return mTenureType;
    }

    public void setTenureType(String mTenureType) {
        this.mTenureType = mTenureType;
    }
}
