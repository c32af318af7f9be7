/*
 * Tree of balance enquiry options. An AccountMiscInfo holds a GetBalanceInfo per account type, and
 * each of those holds BalanceContactInfo entries. Each entry says whether to send an SMS or place
 * a call, to which number, and with what message format. Lookups walk the lists in order and
 * return the first match, skipping null entries. They return null when nothing matches or no list
 * was set.
 */
package com.evdevio.walnut.app.components;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra information the parsing rules carry for a bank: how to ask it for a balance (an SMS
 * format or a number to call), per account type.
 */
public class AccountMiscInfo {
    /**
     * Stored as given, not copied; null means the bank has no enquiry entries.
     */
    private List<GetBalanceInfo> mGetBalanceInfo;

    public void setGetBalanceInfo(List<GetBalanceInfo> getBalanceInfo) {
        mGetBalanceInfo = getBalanceInfo;
    }

    /**
     * The balance enquiry entry for this account type, or null when the bank has none.
     */
    public GetBalanceInfo getGetBalanceInfo(int accountType) {
        if (mGetBalanceInfo == null) {
            return null;
        }
        for (GetBalanceInfo info : mGetBalanceInfo) {
            // If two entries share an account type, the earlier one in the list wins.
            if (info != null && info.getAccountType() == accountType) {
                return info;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AccountMiscInfo{" + mGetBalanceInfo + "}";
    }

    /**
     * Enquiry options for one account type.
     */
    public static class GetBalanceInfo {
        private int mAccountType;
        private ArrayList<BalanceContactInfo> mBalContactInfo;

        public int getAccountType() {
            return mAccountType;
        }

        public void setAccountType(int accountType) {
            mAccountType = accountType;
        }

        public void setBalContactInfo(ArrayList<BalanceContactInfo> balContactInfo) {
            mBalContactInfo = balContactInfo;
        }

        /**
         * The first contact of this type (0 : SMS, 1 : call), or null.
         */
        public BalanceContactInfo getBalanceContactInfo(int contactType) {
            if (mBalContactInfo == null) {
                return null;
            }
            // With entries [call, sms] and contactType 0, the sms entry is returned.
            for (BalanceContactInfo info : mBalContactInfo) {
                if (info != null && info.getContactType() == contactType) {
                    return info;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "GetBalanceInfo{" + mAccountType + ", " + mBalContactInfo + "}";
        }
    }

    /**
     * One way to ask the bank for a balance.
     */
    public static class BalanceContactInfo {
        /**
         * Numbers to message or call; getPrimaryContact uses only the first.
         */
        private String[] mContact;
        private int mContactType;
        private String mContactSmsFormat;
        private String mBalRefreshText;

        public void setContact(String[] contact) {
            mContact = contact;
        }

        /**
         * The first number given, or null when there is none.
         */
        public String getPrimaryContact() {
            // An empty array counts as no number.
            return (mContact != null && mContact.length > 0) ? mContact[0] : null;
        }

        public int getContactType() {
            return mContactType;
        }

        public void setContactType(int contactType) {
            mContactType = contactType;
        }

        /**
         * "call" gives 1; "sms" and anything else give 0.
         */
        public int getContactTypeInt(String type) {
            // An exact, case-sensitive match: "CALL" or null give 0, the SMS type.
            return TextUtils.equals(type, "call") ? 1 : 0;
        }

        public String getContactSmsFormat() {
            return mContactSmsFormat;
        }

        public void setContactSmsFormat(String contactSmsFormat) {
            mContactSmsFormat = contactSmsFormat;
        }

        public String getBalRefreshText() {
            return mBalRefreshText;
        }

        public void setBalRefreshText(String balRefreshText) {
            mBalRefreshText = balRefreshText;
        }

        @Override
        public String toString() {
            return "BalanceContactInfo{" + getPrimaryContact() + ", " + mContactType + ", " + mContactSmsFormat + "}";
        }
    }
}
