package com.evdevio.walnut.app.upi.Components;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evdevio.walnut.app.components.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class QrPaymentData {
    private static final String TAG = "QrPaymentData";
    /**
     * Top-level tags whose values are read; any other tag is skipped by its own length.
     */
    private static final ArrayList<String> TAGS = new ArrayList<>(Arrays.asList("08", "26", "27", "52", "53", "54", "59", "62"));
    /**
     * Subtags walked inside tag 26; TR_URL_SUBTAGS holds the same pair for tag 27.
     */
    private static final ArrayList<String> PA_MAM_SUBTAGS = new ArrayList<>(Arrays.asList("01", "02"));
    private static final ArrayList<String> TR_URL_SUBTAGS = new ArrayList<>(Arrays.asList("01", "02"));

    /**
     * Every field stays null unless the scanned data supplies it, except mTxnId, which both parse
     * paths assign.
     */
    private String mAccountNumber, mIfsc, mVpa, mMinAmount, mTxnRef, mTxnId, mUrl, mMerchantCode,
            mCurrencyCode, mAmount, mPayeeName, mTxnNote;

    /**
     * Throws for blank input and for input in neither format; the format check reads the first six
     * characters, so non-URI input shorter than six characters fails in substring with an index
     * exception instead.
     */
    public QrPaymentData(String data, Context context) throws Exception {
        data = data.trim();
        if (TextUtils.isEmpty(data)) {
            throw new Exception("Not UPI or Bharat QR");
        }

        if (data.startsWith("upi://pay")) {
            fromUpiUri(Uri.parse(data), context);
        } else {
            String str = data.substring(0, 6);
            if (str.equals("000201")) {
                fromBharatQR(data, context);
            } else {
                throw new Exception("Not UPI or Bharat QR");
            }
        }
        // Logs every parsed field through toString once parsing has succeeded.
        Log.p(TAG, this.toString());
    }

    /**
     * Absent parameters leave their fields null; the payee name comes from the raw query through
     * getVpaName rather than from getQueryParameter.
     */
    private void fromUpiUri(Uri uri, Context context) {
        mVpa = uri.getQueryParameter("pa");
        mPayeeName = getVpaName(uri);
        mAmount = uri.getQueryParameter("am");
        mMerchantCode = uri.getQueryParameter("mc");
        mTxnRef = uri.getQueryParameter("tr");
        mTxnNote = uri.getQueryParameter("tn");
        mMinAmount = uri.getQueryParameter("mam");
        mCurrencyCode = uri.getQueryParameter("cu");
        mUrl = uri.getQueryParameter("url");

        mTxnId = uri.getQueryParameter("tid");
        // A tid in the URI is kept; otherwise a new sequence number is taken from UPIUtil.
        if (TextUtils.isEmpty(mTxnId)) {
            mTxnId = UPIUtil.getNextSeqNo(context);
        }
    }

    /**
     * Returns the pn value from the still-encoded query: null when there is no query or no pn key,
     * and an empty string when pn has no equals sign. Each pair runs from start to the next
     * ampersand, so for pa=a@b&pn=Shop%20One the first pass checks pa, then start moves past the
     * ampersand and pn yields Shop One.
     */
    private String getVpaName(Uri uri) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        String encodedName = Uri.encode("pn", null);
        int start = 0;
        int length = query.length();
        int end;

        int nextAmpersand;
        int equals;
        String value;
        do {
            nextAmpersand = query.indexOf('&', start);
            end = nextAmpersand != -1 ? nextAmpersand : length;
            equals = query.indexOf('=', start);
            // An equals sign beyond this pair's end belongs to a later pair, so the key is taken
            // to span the whole pair.
            if (equals > end || equals == -1) {
                equals = end;
            }

            if (equals - start == encodedName.length() && query.regionMatches(start, encodedName, 0, encodedName.length())) {
                if (equals == end) {
                    return "";
                }

                value = query.substring(equals + 1, end);
                // Only %20 is decoded; any other percent sign becomes a space and the characters
                // after it are left as they are.
                value = value.replaceAll("%20", " ");
                value = value.replaceAll("%", " ");
                return value;
            }

            if (nextAmpersand == -1) {
                return null;
            }

            start = nextAmpersand + 1;
        } while (true);
    }

    private void fromBharatQR(String data, Context context) throws Exception {
        // Each entry is a 2 digit tag, a 2 digit length and the value; the loop step skips the length digits
        for (int i = 0; i < data.length(); i += 2) {
            int tagEnd = i + 2;
            String tag = data.substring(i, tagEnd);
            // For a known tag, i moves four ahead to the value, the two digits between tagEnd and
            // i give the length, and i is left at tagEnd plus length so that the loop's +2 lands
            // on the next tag.
            if (TAGS.contains(tag)) {
                i += 4;
                int dataSize = parseLength(
                        String.valueOf(
                                data.substring(tagEnd, i)
                        )
                );
                String tagData = data.substring(i, i + dataSize);
                setBharatQRParameter(tag, tagData);
                i = tagEnd + dataSize;
            } else if (i + 3 < data.length()) {
                i = nextTag(i, data);
            }
        }

        // No transaction id is read from Bharat QR data, so a new sequence number is always used.
        mTxnId = UPIUtil.getNextSeqNo(context);
        // A VPA alone is enough. Without one, the scan is rejected unless it has a merchant code
        // other than 0000 and a transaction reference.
        if (mVpa != null) {
            return;
        }
        if (TextUtils.isEmpty(mMerchantCode) || TextUtils.equals(mMerchantCode, "0000")) {
            Log.e(TAG, "mcc 0000 or not present & no VPA");
            throw new Exception("Not a valid Bharat QR");
        } else if (TextUtils.isEmpty(mTxnRef)) {
            Log.e(TAG, "vpa is not present and merchant valid but no TR");
            throw new Exception("Not a valid Bharat QR");
        }
    }

    private void setBharatQRParameter(String tag, String tagData) {
        switch (tag) {
            case "08":
                // Account number and IFSC: the first 11 characters are the IFSC, the rest the account number
                mIfsc = tagData.substring(0, 11);
                // A value shorter than 11 characters makes the IFSC substring above throw before
                // this line runs.
                mAccountNumber = tagData.substring(11, tagData.length());
                break;
            case "26":
                // Payee VPA and minimum amount: needs further breakdown into subtags
                setSubtag(tag, tagData, PA_MAM_SUBTAGS, "01", "02");
                break;
            case "27":
                // Transaction reference and URL: needs further breakdown into subtags
                setSubtag(tag, tagData, TR_URL_SUBTAGS, "01", "02");
                break;
            case "52":
                // Merchant Category Code (MCC)
                mMerchantCode = tagData;
                break;
            case "53":
                // ISO Currency Code
                mCurrencyCode = tagData;
                break;
            case "54":
                // Amount
                mAmount = tagData;
                break;
            case "59":
                // Payee Name
                mPayeeName = tagData;
                break;
            case "62":
                // Additional Info: subtag 08 holds the transaction note
                setSubtag(tag, tagData, new ArrayList<String>(Arrays.asList("08")), "08", "");
                break;
        }
    }

    /**
     * For an entry at index i with length L, its value ends at i+4+L; this returns i+2+L, two
     * short, because the caller's loop then adds 2.
     */
    private static int nextTag(int indexToSearch, String qrData) {
        return indexToSearch + 2 + parseLength(qrData.substring(indexToSearch + 2, indexToSearch + 4));
    }

    private static int parseLength(String length) {
        // Integer.parseInt throws NumberFormatException for non-digit text, and that exception
        // propagates out of the constructor; a negative length such as -1 is rejected here.
        int size = Integer.parseInt(length);
        if (size < 0) {
            throw new IllegalArgumentException("Invalid length " + length);
        }
        return size;
    }

    /**
     * Walks the nested entries in tagData with the same index arithmetic as fromBharatQR. Entries
     * listed in filterList are decoded, others are skipped by length, and only values for subtag1
     * or subtag2 are stored.
     */
    private void setSubtag(String tag, String tagData, ArrayList<String> filterList, String subtag1, String subtag2) {
        for (int i = 0; i < tagData.length(); i += 2) {
            int subTagEnd = i + 2;
            String subTag = tagData.substring(i, subTagEnd);
            if (filterList.contains(subTag)) {
                i += 4;
                int dataSize = parseLength(
                        tagData.substring(subTagEnd, i)
                );
                if (subtag1.equals(subTag) || subtag2.equals(subTag)) {
                    setValueForSubTag(tag, subTag, tagData.substring(i, i + dataSize));
                }
                i = subTagEnd + dataSize;
            } else if (i + 3 < tagData.length()) {
                i = nextTag(i, tagData);
            }
        }
    }

    private void setValueForSubTag(String tag, String subTag, String tagData) {
        // Joins the outer and inner tags into one key, so tag 26 with subtag 01 becomes 2601 and
        // sets the VPA; unmatched pairs are ignored.
        switch (tag + subTag) {
            case "2601":
                mVpa = tagData;
                break;
            case "2602":
                mMinAmount = tagData;
                break;
            case "2701":
                mTxnRef = tagData;
                break;
            case "2702":
                mUrl = tagData;
                break;
            case "6208":
                mTxnNote = tagData;
                break;
        }
    }

    @Override
    public String toString() {
        // Used for the constructor's log line; null fields print as null.
        return mAccountNumber + " = mAccountNumber;\n"
                + mIfsc + " = mIfsc;\n"
                + mVpa + " = mVpa;\n"
                + mMinAmount + " = mMinAmount;\n"
                + mTxnRef + " = mTxnRef;\n"
                + mTxnId + " = mTxnId;\n"
                + mUrl + " = mUrl;\n"
                + mMerchantCode + " = mMerchantCode;\n"
                + mCurrencyCode + " = mCurrencyCode;\n"
                + mAmount + " = mAmount;\n"
                + mPayeeName + " = mPayeeName;\n"
                + mTxnNote + " = mTxnNote";
    }

    public String getVpa() {
        return mVpa;
    }

    public String getTxnRef() {
        return mTxnRef;
    }

    public String getTxnId() {
        return mTxnId;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public String getIfsc() {
        return mIfsc;
    }

    public String getMinAmount() {
        return mMinAmount;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getPayeeName() {
        return mPayeeName;
    }

    public String getTxnNote() {
        return mTxnNote;
    }
}
