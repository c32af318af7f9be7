/*
 * Models one payment or payment request as a mutable bean holding both parties' details, amounts,
 * start and end times, an integer type, status and payment-type code, a bit-flag word, gateway and
 * UPI reference fields, and an optional list of group-split links. Static tables turn those
 * integer codes into the server's strings and back. toWalnutMPaymentTransaction and
 * newInstanceFromWalnutPaymentTxn copy the fields to and from the server model, scaling times
 * between milliseconds and seconds on the way. The status message is kept as raw JSON and can also
 * be parsed into the nested PaymentTxnStatusMessage. The split list is stored through Gson as JSON
 * text. getUPIContactInfo lazily builds and caches counterparty display data from the local
 * database and the contacts. showMerchantCollectPayNotification posts a notification that opens
 * the payment details screen.
 */
package com.evdevio.walnut.app.payments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentTransactionGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.UPIPaymentDetailsActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is no explicit constructor, so every int and long field starts at 0. A txnType of 0
 * matches none of the TYPE_ constants, so every is... type predicate returns false until a type is
 * set.
 */
public class PaymentTransaction {

    private long _id;
    private String UUID;
    private String cardUUID;
    private String message;

    /**
     * Boxed, so it can be null; toWalnutMPaymentTransaction passes it on as is, and
     * getFormattedAmount formats whatever is here.
     */
    private Double amount;
    private int paymentType;
    private String receiverName;
    private String receiverPhoneNo;
    private String receiverCardUUID;
    private String receiverCardToken;
    private String receiverBank;
    private String receiverLastDigits;
    private String senderName;
    private String senderPhoneNo;
    private String senderBank;
    private String senderLastDigits;
    private String reverseCardUUID;
    private String reverseCardBankName;
    private String reverseCardLastDigits;

    private String userReplyMessage;

    private String requestRefUUID;
    private Double requestedAmount;
    private Double pullAmount;
    private long startTime;
    private long endTime;
    private int txnType;
    /**
     * Holds one of the TXN_ codes below; statusToServerStatus and serverStatusToStatus translate
     * it for the server.
     */
    private int txnStatus;
    private int txnSubStatus;
    private String txnStatusMsg;
    /**
     * Raw status JSON; it can be set without touching txnStatusMessage (see setTxnStatusMsgJson),
     * so the two can disagree.
     */
    private String txnStatusMessageJson;
    /**
     * Parsed form of txnStatusMessageJson, filled only by setTxnStatusMessage; stays null after a
     * server import until that method is called.
     */
    private PaymentTxnStatusMessage txnStatusMessage;
    private String walnutTxnUUID;
    private String walnutStmtUUID;
    private String walnutAccountUUID;
    /**
     * Bit set built from the TYPE_ mask constants further down, not from the txnType codes; each
     * setter below flips a single bit and leaves the others alone.
     */
    private int flags;

    private String paynimoTxnIdentifier;
    private String paynimoReferenceIdentifier;
    private String paynimoStatusCode;
    private String paynimoErrorDescription;
    private String paynimoResponse;

    private String networkReferenceId;
    private long walnutStmtDueDate;

    /**
     * Only read and written through its accessor pair and printed by toString; the conversion
     * methods in this class don't carry it to or from the server model.
     */
    private boolean isFastFundsTxn = false;
    private int modifyCount = 0;
    private String promotionUUID;
    private String gifUUID;
    private String gifUrl;
    private String promotionMessage;
    private PaymentDiscount discount;

    private String UPIAccountUuid;
    private String mRefURL;
    private String UPICollectTransLogId;
    private String UPINote;
    private String UPIPayeeVpa;
    private String UPIPayerVpa;
    private String UPISenderInstrumentUuid;
    private String UPIReceiverInstrumentUuid;
    private String UPISeqNo;
    private String UPIResponseCode;
    private String UPIResponseMsg;
    private Double UPICollectMinAmount;
    private String UPIResponse;
    private String MCC;
    /**
     * Copied to and from the server model unchanged, unlike startTime and endTime, which are
     * scaled by 1000 in each direction.
     */
    private long UPIExpireAfter;
    private String UPIPayeeARN;
    private String UPIPayerARN;

    public static final String TAG = "PaymentTransaction";
    /**
     * txnType codes. Codes 5 to 10 are the UPI kinds tested by isUPITxn, and their FROM_ME and
     * TO_ME halves split isUPIOutgoing from isUPIIncoming. Codes 1 to 4 fall outside both groups.
     */
    public static final int TYPE_PULL = 1;
    public static final int TYPE_PUSH = 2;
    public static final int TYPE_REQUEST_FROM_ME = 3;
    public static final int TYPE_REQUEST_TO_ME = 4;
    public static final int TYPE_PAY_FROM_ME = 5;
    public static final int TYPE_PAY_TO_ME = 6;
    public static final int TYPE_COLLECT_FROM_ME = 7;
    public static final int TYPE_COLLECT_TO_ME = 8;
    public static final int TYPE_COLLECT_PAY_FROM_ME = 9;
    public static final int TYPE_COLLECT_PAY_TO_ME = 10;

    /**
     * paymentType codes. serverPaymentTypeToPaymentType returns 0 for an unknown string, and 0
     * matches none of these.
     */
    public static final int PAYMENT_TYPE_GRP_P2P = 1;
    public static final int PAYMENT_TYPE_DIRECT_P2P = 2;
    public static final int PAYMENT_TYPE_BILL_PAY = 3;
    public static final int PAYMENT_TYPE_BANK_PAY = 4;
    public static final int PAYMENT_TYPE_UPI_GRP_P2P = 6;
    public static final int PAYMENT_TYPE_UPI_DIRECT_P2P = 7;
    public static final int PAYMENT_TYPE_UPI_BANK_PAY = 8;
    public static final int PAYMENT_TYPE_UPI_GRP_P2P_BANK_PAY = 9;
    public static final int PAYMENT_TYPE_UPI_DIRECT_P2P_QR = 10;
    public static final int PAYMENT_TYPE_UPI_BANK_PAY_QR = 11;

    /**
     * Status codes are not numbered in lifecycle order. When adding or changing one, update
     * serverStatusToStatus, statusToServerStatus and the checks in
     * showMerchantCollectPayNotification together.
     */
    public static final int TXN_PULL_FAILED = 3;
    public static final int TXN_PULL_INITIATED = 8;
    public static final int TXN_PULL_SUCCEEDED = 1;
    public static final int TXN_PULL_TIMEOUT = 2;
    public static final int TXN_PROCESSING = 4;
    public static final int TXN_SUCCEEDED = 5;
    public static final int TXN_PUSH_FAILED = 6;
    public static final int TXN_REVERSED = 7;
    public static final int TXN_PUSH_SUCCEEDED = 9;
    public static final int TXN_PUSH_REJECTED = 10;
    public static final int TXN_PUSH_PENDING_STATUS_ACCOUNT = 11;

    /**
     * Bit masks for the flags field. They share the TYPE_ prefix with the txnType codes but live
     * in a different field: TYPE_DELETED and TYPE_PULL are both 1, so the two sets must not be
     * mixed.
     */
    public static final int TYPE_DELETED = 0x00000001;
    public static final int TYPE_PAYMENT_ATTEMPTED = 0x00000008;
    public static final int TYPE_MERCHANT = 0x00000010;
    public static final int TYPE_MERCHANT_VERIFIED = 0x00000020;
    public static final int TYPE_NOTE_RECEIVED_FROM_REQUEST = 0x00000040;
    public static final int TYPE_OFFLINE_MERCHANT = 0x00000080;

    public String getMCC() {
        return MCC;
    }

    public void setMCC(String MCC) {
        this.MCC = MCC;
    }

    public String getRefURL() {
        return mRefURL;
    }

    public void setRefURL(String refURL) {
        mRefURL = refURL;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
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

    public String getCardUUID() {
        return cardUUID;
    }

    public void setCardUUID(String cardUUID) {
        this.cardUUID = cardUUID;
    }

    public String getMessage() {
        // The raw value is stored untrimmed, and trimming happens on read; toString prints the
        // untrimmed field.
        if (message != null) {
            return message.trim();
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Double getAmount() {
        return amount;
    }

    /**
     * Locale.ENGLISH keeps the decimal point a period whatever the device locale is. For example,
     * 12.5 becomes "12.50" and 3.456 rounds to "3.46". A null amount is formatted as the text
     * "null".
     */
    public String getFormattedAmount() {
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverPhoneNo() {
        return receiverPhoneNo;
    }

    public void setReceiverPhoneNo(String receiverPhoneNo) {
        this.receiverPhoneNo = receiverPhoneNo;
    }

    public String getReceiverLastDigits() {
        return receiverLastDigits;
    }

    public void setReceiverLastDigits(String receiverLastDigits) {
        this.receiverLastDigits = receiverLastDigits;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderLastDigits() {
        return senderLastDigits;
    }

    public void setSenderLastDigits(String senderLastDigits) {
        this.senderLastDigits = senderLastDigits;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPaynimoTxnIdentifier() {
        return paynimoTxnIdentifier;
    }

    public void setPaynimoTxnIdentifier(String paynimoTxnIdentifier) {
        this.paynimoTxnIdentifier = paynimoTxnIdentifier;
    }

    public String getPaynimoReferenceIdentifier() {
        return paynimoReferenceIdentifier;
    }

    public void setPaynimoReferenceIdentifier(String paynimoReferenceIdentifier) {
        this.paynimoReferenceIdentifier = paynimoReferenceIdentifier;
    }

    public String getPaynimoStatusCode() {
        return paynimoStatusCode;
    }

    public void setPaynimoStatusCode(String paynimoStatusCode) {
        this.paynimoStatusCode = paynimoStatusCode;
    }

    public int getTxnType() {
        return txnType;
    }

    public void setTxnType(int txnType) {
        this.txnType = txnType;
    }

    public int getTxnStatus() {
        return txnStatus;
    }

    public void setTxnStatus(int txnStatus) {
        this.txnStatus = txnStatus;
    }

    public int getTxnSubStatus() {
        return txnSubStatus;
    }

    public void setTxnSubStatus(int txnSubStatus) {
        this.txnSubStatus = txnSubStatus;
    }

    public String getTxnStatusMsg() {
        return txnStatusMsg;
    }

    public void setTxnStatusMsg(String txnStatusMsg) {
        this.txnStatusMsg = txnStatusMsg;
    }

    /**
     * Returns the raw JSON string, which may not match the parsed getTxnStatusMessage when it was
     * set through setTxnStatusMsgJson.
     */
    public String getTxnStatusMsgJson() {
        return txnStatusMessageJson;
    }

    /**
     * Stores the string only; it does not parse, so getTxnStatusMessage keeps its previous value.
     */
    public void setTxnStatusMsgJson(String txnStatusMsgJson) {
        this.txnStatusMessageJson = txnStatusMsgJson;
    }

    /**
     * A null or empty argument is ignored entirely and both the raw and the parsed message keep
     * their old values. The raw string is stored before parsing, so if parsing throws, the new
     * JSON is kept while the parsed object is left as it was, and the failure is only logged.
     */
    public void setTxnStatusMessage(String txnStatusMsgJson) {
        if(!TextUtils.isEmpty(txnStatusMsgJson)) {
            try {
                txnStatusMessageJson = txnStatusMsgJson;
                JSONObject json = new JSONObject(txnStatusMsgJson);
                txnStatusMessage = PaymentTxnStatusMessage.newInstance(json);
            } catch (JSONException e) {
                Log.d(TAG, "Exception : " + e + " txnStatusMsgJson : " + txnStatusMsgJson + " txn : " + this.toString());
            }
        }
    }

    public PaymentTxnStatusMessage getTxnStatusMessage() {
        return txnStatusMessage;
    }

    public String getWalnutTxnUUID() {
        return walnutTxnUUID;
    }

    public void setWalnutTxnUUID(String walnutTxnUUID) {
        this.walnutTxnUUID = walnutTxnUUID;
    }

    public int getModifyCount() {
        return modifyCount;
    }

    public void setModifyCount(int modifyCount) {
        this.modifyCount = modifyCount;
    }

    public String getSenderBank() {
        return senderBank;
    }

    public void setSenderBank(String senderBank) {
        this.senderBank = senderBank;
    }

    public String getSenderPhoneNo() {
        return senderPhoneNo;
    }

    public void setSenderPhoneNo(String senderPhoneNo) {
        this.senderPhoneNo = senderPhoneNo;
    }

    /**
     * Gson writes a null list as the text "null", which setWalnutSplitTxnMapJson turns back into a
     * null list.
     */
    public String getWalnutSplitTxnMapJson() {
        return new Gson().toJson(walnutSplitTxnMaps);
    }

    public ArrayList<PaymentTxnToSplitTxnMap> getWalnutSplitTxnMap() {
        return walnutSplitTxnMaps;
    }


    /**
     * Returns null rather than an empty list when no split map is set, so the server model sees
     * the same absence as this object. Each entry is converted by
     * PaymentTxnToSplitTxnMap.toWalnutPaymtTxnGrp, and the order is kept.
     */
    public ArrayList<WalnutMPaymentTransactionGroup> getWalnutSplitTxnMapServerFormat() {
        ArrayList<WalnutMPaymentTransactionGroup> paymentTransactionGroups = null;

        if(walnutSplitTxnMaps != null) {
            paymentTransactionGroups = new ArrayList<WalnutMPaymentTransactionGroup>();
            for(PaymentTxnToSplitTxnMap paymentTxnToSplitTxnMap : walnutSplitTxnMaps) {
                paymentTransactionGroups.add(paymentTxnToSplitTxnMap.toWalnutPaymtTxnGrp());
            }
        }

        return paymentTransactionGroups;
    }

    /**
     * Static inverse of getWalnutSplitTxnMapServerFormat: a null input list gives null, and each
     * server group becomes one PaymentTxnToSplitTxnMap in the same order.
     */
    public static ArrayList<PaymentTxnToSplitTxnMap> getWalnutSplitTxnMapAppFormat(List<WalnutMPaymentTransactionGroup> paymentTransactionGroups) {
        ArrayList<PaymentTxnToSplitTxnMap> paymentTxnToSplitTxnMaps = null;

        if(paymentTransactionGroups != null) {
            paymentTxnToSplitTxnMaps = new ArrayList<PaymentTxnToSplitTxnMap>();
            for(WalnutMPaymentTransactionGroup paymentTransactionGroup : paymentTransactionGroups) {
                paymentTxnToSplitTxnMaps.add(PaymentTxnToSplitTxnMap.newInstanceFromWalnutPaymtTxnGrp(paymentTransactionGroup));
            }
        }

        return paymentTxnToSplitTxnMaps;
    }

    public void setWalnutSplitTxnMapJson(String mapJson) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures the full generic type, so Gson builds
        // PaymentTxnToSplitTxnMap elements rather than generic maps. Malformed JSON makes Gson
        // throw its unchecked syntax exception, which is not caught here.
        walnutSplitTxnMaps = gson.fromJson(mapJson, new TypeToken<ArrayList<PaymentTxnToSplitTxnMap>>(){}.getType());
    }

    public void setWalnutSplitTxnMap(ArrayList<PaymentTxnToSplitTxnMap> walnutSplitTxnMaps) {
        this.walnutSplitTxnMaps = walnutSplitTxnMaps;
    }

    /**
     * Defaults to null, meaning no group split. It is read by the JSON, server-format and toString
     * helpers above.
     */
    private ArrayList<PaymentTxnToSplitTxnMap> walnutSplitTxnMaps;


    public String getReceiverCardUUID() {
        return receiverCardUUID;
    }

    public void setReceiverCardUUID(String receiverCardUUID) {
        this.receiverCardUUID = receiverCardUUID;
    }

    public String getReceiverBank() {
        return receiverBank;
    }

    public void setReceiverBank(String receiverBank) {
        this.receiverBank = receiverBank;
    }

    public boolean isFastFundsTxn() {
        return isFastFundsTxn;
    }

    public void setFastFundsTxn(boolean fastFundsTxn) {
        isFastFundsTxn = fastFundsTxn;
    }

    public String getPaynimoResponse() {
        return paynimoResponse;
    }

    public void setPaynimoResponse(String paynimoResponse) {
        this.paynimoResponse = paynimoResponse;
    }

    /**
     * Like the other type predicates, this compares txnType against a single code, so a
     * transaction satisfies at most one FROM_ME or TO_ME predicate.
     */
    public boolean isPull() {
        return (txnType == TYPE_PULL);
    }

    public boolean isPush() {
        return (txnType == TYPE_PUSH);
    }

    /**
     * Payments arriving to this user: plain UPI pay, a collect request aimed at this user, and the
     * payment that answers a collect.
     */
    public boolean isUPIIncoming() {

        return (txnType == TYPE_PAY_TO_ME || txnType == TYPE_COLLECT_TO_ME
                || txnType == TYPE_COLLECT_PAY_TO_ME);
    }

    /**
     * Payments leaving this user, the mirror of isUPIIncoming.
     */
    public boolean isUPIOutgoing() {

        return (txnType == TYPE_PAY_FROM_ME || txnType == TYPE_COLLECT_PAY_FROM_ME
                || txnType == TYPE_COLLECT_FROM_ME);
    }

    /**
     * Union of isUPIIncoming and isUPIOutgoing, codes 5 to 10. toWalnutMPaymentTransaction uses it
     * to decide where the sender name comes from.
     */
    public boolean isUPITxn() {

        return (txnType == TYPE_PAY_FROM_ME || txnType == TYPE_PAY_TO_ME
                || txnType == TYPE_COLLECT_FROM_ME || txnType == TYPE_COLLECT_TO_ME
                || txnType == TYPE_COLLECT_PAY_FROM_ME || txnType == TYPE_COLLECT_PAY_TO_ME);
    }

    public boolean isUPIPayFromMe() {
        return txnType == TYPE_PAY_FROM_ME;
    }

    public boolean isUPIPayToMe() {
        return (txnType == TYPE_PAY_TO_ME);
    }

    public boolean isUPICollectFromMe() {
        return (txnType == TYPE_COLLECT_FROM_ME);
    }

    public boolean isUPICollectToMe() {
        return (txnType == TYPE_COLLECT_TO_ME);
    }

    public boolean isUPICollectPayFromMe() {
        return (txnType == TYPE_COLLECT_PAY_FROM_ME);
    }

    public boolean isUPICollectPayToMe() {
        return (txnType == TYPE_COLLECT_PAY_TO_ME);
    }

    public boolean isRequestToMe() {
        return (txnType == TYPE_REQUEST_TO_ME);
    }

    public boolean isRequestFromMe() {
        return (txnType == TYPE_REQUEST_FROM_ME);
    }

    public String getWalnutStmtUUID() {
        return walnutStmtUUID;
    }

    public void setWalnutStmtUUID(String walnutStmtUUID) {
        this.walnutStmtUUID = walnutStmtUUID;
    }

    public long getWalnutStmtDueDate() {
        return walnutStmtDueDate;
    }

    public void setWalnutStmtDueDate(long walnutStmtDueDate) {
        this.walnutStmtDueDate = walnutStmtDueDate;
    }

    public String getWalnutAccountUUID() {
        return walnutAccountUUID;
    }

    public void setWalnutAccountUUID(String walnutAccountUUID) {
        this.walnutAccountUUID = walnutAccountUUID;
    }

    public String getPaynimoErrorDescription() {
        return paynimoErrorDescription;
    }

    public void setPaynimoErrorDescription(String paynimoErrorDescription) {
        this.paynimoErrorDescription = paynimoErrorDescription;
    }

    public String getReverseCardUUID() {
        return reverseCardUUID;
    }

    public void setReverseCardUUID(String reverseCardUUID) {
        this.reverseCardUUID = reverseCardUUID;
    }

    public String getReverseCardBankName() {
        return reverseCardBankName;
    }

    public void setReverseCardBankName(String reverseCardBankName) {
        this.reverseCardBankName = reverseCardBankName;
    }

    public String getReverseCardLastDigits() {
        return reverseCardLastDigits;
    }

    public void setReverseCardLastDigits(String reverseCardLastDigits) {
        this.reverseCardLastDigits = reverseCardLastDigits;
    }

    public String getUserReplyMessage() {
        if (userReplyMessage != null) {
            return userReplyMessage.trim();
        }
        // Same trim-on-read rule as getMessage, and null passes through.
        return userReplyMessage;
    }

    public void setUserReplyMessage(String userReplyMessage) {
        this.userReplyMessage = userReplyMessage;
    }

    public String getRequestRefUUID() {
        return requestRefUUID;
    }

    public void setRequestRefUUID(String requestRefUUID) {
        this.requestRefUUID = requestRefUUID;
    }

    public Double getRequestedAmount() {
        return requestedAmount;
    }

    public void setRequestedAmount(Double requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public Double getPullAmount() {
        return pullAmount;
    }

    public void setPullAmount(Double pullAmount) {
        this.pullAmount = pullAmount;
    }

    public boolean isDeleted() {
        // Masks out one bit. For example, with flags 0x19 this returns true, and with 0x18 it
        // returns false.
        return ((flags & TYPE_DELETED) == TYPE_DELETED);
    }

    /**
     * Sets or clears only the deleted bit. For example, 0x18 with true becomes 0x19, and 0x19 with
     * false becomes 0x18 again, keeping the other bits.
     */
    public void setDeleted(boolean mark) {
        if (mark) {
            flags |= TYPE_DELETED;
        } else {
            flags &= ~TYPE_DELETED;
        }
    }


    /**
     * The same mask-and-compare pattern as isDeleted, applied to bit 0x08.
     */
    public boolean isPaymentAttempted() {
        return ((flags & PaymentTransaction.TYPE_PAYMENT_ATTEMPTED) == PaymentTransaction.TYPE_PAYMENT_ATTEMPTED);
    }

    public void setPaymentAttempted(boolean attempted) {
        if (attempted) {
            flags |= PaymentTransaction.TYPE_PAYMENT_ATTEMPTED;
        } else {
            flags &= ~PaymentTransaction.TYPE_PAYMENT_ATTEMPTED;
        }
    }

    /**
     * Offline-merchant bit 0x80. It travels to the server only inside the raw flags value, with no
     * boolean of its own there.
     */
    public boolean isOfflineMerchant() {
        return ((flags & TYPE_OFFLINE_MERCHANT) == TYPE_OFFLINE_MERCHANT);
    }

    public void setOfflineMerchant(boolean bool) {
        if (bool) {
            flags |= TYPE_OFFLINE_MERCHANT;
        } else {
            flags &= ~TYPE_OFFLINE_MERCHANT;
        }
    }

    /**
     * The merchant and verified-merchant bits are sent twice by toWalnutMPaymentTransaction:
     * inside flags and as separate booleans.
     */
    public boolean isPayeeMerchant() {
        return ((flags & PaymentTransaction.TYPE_MERCHANT) == PaymentTransaction.TYPE_MERCHANT);
    }

    public void setPayeeMerchant(boolean merchant) {
        if (merchant) {
            flags |= PaymentTransaction.TYPE_MERCHANT;
        } else {
            flags &= ~PaymentTransaction.TYPE_MERCHANT;
        }
    }

    public boolean isPayeeVerifiedMerchant() {
        return ((flags & PaymentTransaction.TYPE_MERCHANT_VERIFIED) == PaymentTransaction.TYPE_MERCHANT_VERIFIED);
    }

    public void setPayeeVerifiedMerchant(boolean merchantVerified) {
        if (merchantVerified) {
            flags |= TYPE_MERCHANT_VERIFIED;
        } else {
            flags &= ~TYPE_MERCHANT_VERIFIED;
        }
    }

    /**
     * Bit 0x40. Like the other bits, it is kept only in flags.
     */
    public boolean isNoteFromRequest() {
        return ((flags & PaymentTransaction.TYPE_NOTE_RECEIVED_FROM_REQUEST) == PaymentTransaction.TYPE_NOTE_RECEIVED_FROM_REQUEST);
    }

    public void setNoteFromRequest(boolean noteFromRequest) {
        if (noteFromRequest) {
            flags |= PaymentTransaction.TYPE_NOTE_RECEIVED_FROM_REQUEST;
        } else {
            flags &= ~PaymentTransaction.TYPE_NOTE_RECEIVED_FROM_REQUEST;
        }
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public String getPromotionUUID() {
        return promotionUUID;
    }

    public void setPromotionUUID(String promotionUUID) {
        this.promotionUUID = promotionUUID;
    }

    public String getGifUUID() {
        return gifUUID;
    }

    public void setGifUUID(String gifUUID) {
        this.gifUUID = gifUUID;
    }

    /**
     * Covers only the non-UPI bank-pay code 4. The UPI bank-pay variants are tested separately by
     * isPaymentTypeUPIBankPay.
     */
    public boolean isPaymentTypeBankPay() {

        return (paymentType == PAYMENT_TYPE_BANK_PAY);
    }

    /**
     * True for codes 8, 9 and 11: plain UPI bank pay, group bank pay and QR bank pay. It is not
     * true for the UPI P2P codes 6, 7 and 10. getUPIContactInfo uses it to fall back to an account
     * number.
     */
    public boolean isPaymentTypeUPIBankPay() {
        return (paymentType == PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY
                || paymentType == PaymentTransaction.PAYMENT_TYPE_UPI_GRP_P2P_BANK_PAY
                || paymentType == PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY_QR);

    }

    public String getGifUrl() {
        return gifUrl;
    }

    public void setGifUrl(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getPromotionMessage() {
        return promotionMessage;
    }

    public void setPromotionMessage(String promotionMessage) {
        this.promotionMessage = promotionMessage;
    }

    public String getNetworkReferenceId() {
        return networkReferenceId;
    }

    public void setNetworkReferenceId(String networkReferenceId) {
        this.networkReferenceId = networkReferenceId;
    }

    public String getUPIAccountUuid() {
        return UPIAccountUuid;
    }

    public void setUPIAccountUuid(String UPIAccountUuid) {
        this.UPIAccountUuid = UPIAccountUuid;
    }

    public String getUPICollectTransLogId() {
        return UPICollectTransLogId;
    }

    public void setUPICollectTransLogId(String UPICollectTransLogId) {
        this.UPICollectTransLogId = UPICollectTransLogId;
    }

    public String getUPINote() {
        return UPINote;
    }

    public void setUPINote(String UPINote) {
        this.UPINote = UPINote;
    }

    public String getUPIPayeeVpa() {
        return UPIPayeeVpa;
    }

    public void setUPIPayeeVPA(String UPIPayeeVpa) {
        this.UPIPayeeVpa = UPIPayeeVpa;
    }

    public String getUPIPayerVpa() {
        return UPIPayerVpa;
    }

    public void setUPIPayerVpa(String UPIPayerVpa) {
        this.UPIPayerVpa = UPIPayerVpa;
    }

    public String getUPIReceiverInstrumentUuid() {
        return UPIReceiverInstrumentUuid;
    }

    public void setUPIReceiverInstrumentUuid(String UPIReceiverInstrumentUuid) {
        this.UPIReceiverInstrumentUuid = UPIReceiverInstrumentUuid;
    }

    public String getUPISenderInstrumentUuid() {
        return UPISenderInstrumentUuid;
    }

    public void setUPISenderInstrumentUuid(String UPISenderInstrumentUuid) {
        this.UPISenderInstrumentUuid = UPISenderInstrumentUuid;
    }

    public String getUPIPayerARN() {
        return UPIPayerARN;
    }

    public void setUPIPayerARN(String UPIPayerARN) {
        this.UPIPayerARN = UPIPayerARN;
    }

    public String getUPIPayeeARN() {
        return UPIPayeeARN;
    }

    public void setUPIPayeeARN(String UPIPayeeARN) {
        this.UPIPayeeARN = UPIPayeeARN;
    }

    public String getUPISeqNo() {
        return UPISeqNo;
    }

    public void setUPISeqNo(String UPISeqNo) {
        this.UPISeqNo = UPISeqNo;
    }

    public long getUPIExpireAfter() {
        return UPIExpireAfter;
    }

    public void setUPIExpireAfter(long UPIExpireAfter) {
        this.UPIExpireAfter = UPIExpireAfter;
    }

    public String getUPIResponse() {
        return UPIResponse;
    }

    public void setUPIResponse(String UPIResponse) {
        this.UPIResponse = UPIResponse;
    }

    public String getUPIResponseCode() {
        return UPIResponseCode;
    }

    public void setUPIResponseCode(String UPIResponseCode) {
        this.UPIResponseCode = UPIResponseCode;
    }

    public String getUPIResponseMsg() {
        return UPIResponseMsg;
    }

    public void setUPIResponseMsg(String UPIResponseMsg) {
        this.UPIResponseMsg = UPIResponseMsg;
    }

    public Double getUPICollectMinAmount() {
        return UPICollectMinAmount;
    }

    public void setUPICollectMinAmount(Double UPICollectMinAmount) {
        this.UPICollectMinAmount = UPICollectMinAmount;
    }

    /**
     * TextUtils.equals is null-safe, so a null or unknown string falls through and returns 0. Note
     * the asymmetry with paymentTypeToServerPaymentType, which sends 0 as "directp2p", so 0 comes
     * back as PAYMENT_TYPE_DIRECT_P2P (2) after a round trip.
     */
    public static int serverPaymentTypeToPaymentType(String serverPaymentType) {
        if (TextUtils.equals("groupp2p", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_GRP_P2P;
        } else if (TextUtils.equals("directp2p", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_DIRECT_P2P;
        } else if (TextUtils.equals("billpay", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_BILL_PAY;
        } else if (TextUtils.equals("bankpay", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_BANK_PAY;
        } else if (TextUtils.equals("upi_groupp2p", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_UPI_GRP_P2P;
        } else if (TextUtils.equals("upi_directp2p", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P;
        } else if (TextUtils.equals("upi_bankpay", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY;
        } else if (TextUtils.equals("upi_groupp2p_bankpay", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_UPI_GRP_P2P_BANK_PAY;
        } else if (TextUtils.equals("upi_bankpay_qr", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY_QR;
        } else if (TextUtils.equals("upi_directp2p_qr", serverPaymentType)) {
            return PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P_QR;
        }

        return 0;
    }

    public PaymentDiscount getDiscount() {
        return discount;
    }

    public void setDiscount(PaymentDiscount discount) {
        this.discount = discount;
    }


    /**
     * Null or any unrecognised string falls through to TXN_PROCESSING, so an unexpected server
     * status shows as still in progress rather than failing.
     */
    public static int serverStatusToStatus(String serverStatus) {
        if (TextUtils.equals("pull_fail", serverStatus)) {
            return PaymentTransaction.TXN_PULL_FAILED;
        } else if (TextUtils.equals("pull_initiated", serverStatus)) {
            return PaymentTransaction.TXN_PULL_INITIATED;
        } else if (TextUtils.equals("pull_success", serverStatus)) {
            return PaymentTransaction.TXN_PULL_SUCCEEDED;
        } else if (TextUtils.equals("pending", serverStatus)) {
            return PaymentTransaction.TXN_PROCESSING;
        } else if (TextUtils.equals("success", serverStatus)) {
            return PaymentTransaction.TXN_SUCCEEDED;
        } else if (TextUtils.equals("push_fail", serverStatus)) {
            return PaymentTransaction.TXN_PUSH_FAILED;
        } else if (TextUtils.equals("reversed", serverStatus)) {
            return PaymentTransaction.TXN_REVERSED;
        } else if (TextUtils.equals("", serverStatus)) {
            return PaymentTransaction.TXN_PUSH_SUCCEEDED;
        } else if (TextUtils.equals("rejected", serverStatus)) {
            return PaymentTransaction.TXN_PUSH_REJECTED;
        } else if (TextUtils.equals("deemed", serverStatus)) {
            return PaymentTransaction.TXN_PUSH_PENDING_STATUS_ACCOUNT;
        }

        return PaymentTransaction.TXN_PROCESSING;
    }

    /**
     * Builds the server model field by field. The context is used only for the Otp verification
     * check. For non-UPI types, the sender name comes from the signed-in profile, and only when
     * verification is not required. For UPI types, senderName is used only if it is non-empty. The
     * request types then set senderName again below, even when it is null. A txnType with no
     * matching branch leaves the type unset.
     */
    public WalnutMUPIPaymentTransaction toWalnutMPaymentTransaction(Context context) {
        WalnutMUPIPaymentTransaction walnutMPaymentTransaction = new WalnutMUPIPaymentTransaction();
        walnutMPaymentTransaction.setTransactionUuid(UUID);
        walnutMPaymentTransaction.setAmount(amount);
        // The receiver phone is set only when present, so the server model's own default stays in
        // place otherwise. The other string fields are passed through even when null.
        if (receiverPhoneNo != null) {
            walnutMPaymentTransaction.setReceiverPhone(receiverPhoneNo);
        }
        walnutMPaymentTransaction.setReceiverName(receiverName);
        walnutMPaymentTransaction.setReceiverBank(receiverBank);
        walnutMPaymentTransaction.setReceiverLast4Digits(receiverLastDigits);
        walnutMPaymentTransaction.setSenderPhone(senderPhoneNo);
        if(!isUPITxn()) {
            if (!Otp.isVerificationRequired(context)) {
                walnutMPaymentTransaction.setSenderName(Otp.getSelf().name);
            }
        } else {
            if(!TextUtils.isEmpty(senderName)) {
                walnutMPaymentTransaction.setSenderName(senderName);
            }
        }
        walnutMPaymentTransaction.setSenderBank(senderBank);
        walnutMPaymentTransaction.setSenderLast4Digits(senderLastDigits);
        // Milliseconds become whole seconds by integer division. For example, 1234567 ms sends
        // 1234, and newInstanceFromWalnutPaymentTxn turns that back into 1234000, so sub-second
        // precision is lost on a round trip.
        walnutMPaymentTransaction.setInitiationDate(startTime / 1000);
        walnutMPaymentTransaction.setCompletionDate(endTime / 1000);

        if (txnType == TYPE_PULL) {
            walnutMPaymentTransaction.setType("pull");
        } else if (txnType == TYPE_PUSH) {
            walnutMPaymentTransaction.setType("push");
        } else if (txnType == TYPE_REQUEST_FROM_ME) {
            walnutMPaymentTransaction.setType("request_from_me");
            walnutMPaymentTransaction.setSenderName(senderName);
        } else if (txnType == TYPE_REQUEST_TO_ME) {
            walnutMPaymentTransaction.setType("request_to_me");
            walnutMPaymentTransaction.setSenderName(senderName);
        } else if (txnType == TYPE_PAY_FROM_ME) {
            walnutMPaymentTransaction.setType("pay_from_me");
        } else if (txnType == TYPE_PAY_TO_ME) {
            walnutMPaymentTransaction.setType("pay_to_me");
        } else if (txnType == TYPE_COLLECT_FROM_ME) {
            walnutMPaymentTransaction.setType("collect_from_me");
        } else if (txnType == TYPE_COLLECT_TO_ME) {
            walnutMPaymentTransaction.setType("collect_to_me");
        } else if (txnType == TYPE_COLLECT_PAY_FROM_ME) {
            walnutMPaymentTransaction.setType("collectpay_from_me");
        } else if (txnType == TYPE_COLLECT_PAY_TO_ME) {
            walnutMPaymentTransaction.setType("collectpay_to_me");
        }

        // These lines must stay in step with newInstanceFromWalnutPaymentTxn, which reads the same
        // server fields back into this class.
        walnutMPaymentTransaction.setStatus(statusToServerStatus(txnStatus));
        walnutMPaymentTransaction.setStatusMessageJson(txnStatusMessageJson);
        walnutMPaymentTransaction.setWalnutTransactionUuid(walnutTxnUUID);
        walnutMPaymentTransaction.setGroupDetails(getWalnutSplitTxnMapServerFormat());
        walnutMPaymentTransaction.setStatementUuid(getWalnutStmtUUID());
        walnutMPaymentTransaction.setAccountUuid(getWalnutAccountUUID());
        // The raw bits are widened to long and sent. The merchant, verified-merchant and deleted
        // booleans are derived from the same bits, so all of them agree at the moment of sending.
        walnutMPaymentTransaction.setFlags((long) flags);
        walnutMPaymentTransaction.setIsPayeeMerchant(isPayeeMerchant());
        walnutMPaymentTransaction.setIsPayeeVerifiedMerchant(isPayeeVerifiedMerchant());
        walnutMPaymentTransaction.setDeleted(isDeleted());
        walnutMPaymentTransaction.setPaymentType(paymentTypeToServerPaymentType(getPaymentType()));
        // A due date of 0 counts as unset and is not sent; otherwise it is sent in seconds, the
        // same way as the start and end times.
        if (getWalnutStmtDueDate() > 0) {
            walnutMPaymentTransaction.setStatementDueDate(getWalnutStmtDueDate() / 1000);
        }
        // networkReferenceId is sent as the UPI RRN. On import, newInstanceFromWalnutPaymentTxn
        // lets that field override the separate network reference id.
        walnutMPaymentTransaction.setUpiRrn(getNetworkReferenceId());
        walnutMPaymentTransaction.setUpiAccountUuid(getUPIAccountUuid());
        walnutMPaymentTransaction.setUpiTranLogId(getUPICollectTransLogId());
        walnutMPaymentTransaction.setUpiNote(getUPINote());
        walnutMPaymentTransaction.setUpiPayeeVpa(getUPIPayeeVpa());
        walnutMPaymentTransaction.setUpiPayerVpa(getUPIPayerVpa());
        walnutMPaymentTransaction.setUpiReceiverInstrumentUuid(getUPIReceiverInstrumentUuid());
        walnutMPaymentTransaction.setUpiSenderInstrumentUuid(getUPISenderInstrumentUuid());
        walnutMPaymentTransaction.setUpiSeqNo(getUPISeqNo());
        walnutMPaymentTransaction.setUpiExpireAfter(getUPIExpireAfter());
        walnutMPaymentTransaction.setUpiResponse(getUPIResponse());
        walnutMPaymentTransaction.setUpiResponseCode(getUPIResponseCode());
        walnutMPaymentTransaction.setUpiResponseMsg(getUPIResponseMsg());
        walnutMPaymentTransaction.setPayeeArn(getUPIPayeeARN());
        walnutMPaymentTransaction.setPayerArn(getUPIPayerARN());

        // The minimum amount is boxed and sent only when present, so a null never overwrites the
        // server model's default.
        if (getUPICollectMinAmount() != null) {
            walnutMPaymentTransaction.setUpiCollectMinAmount(getUPICollectMinAmount());
        }

        return walnutMPaymentTransaction;
    }

    /**
     * Exact inverse of serverPaymentTypeToPaymentType for the ten defined codes. Any other value,
     * including 0, is sent as "directp2p".
     */
    public static String paymentTypeToServerPaymentType(int paymentType) {
        switch (paymentType) {
            case PAYMENT_TYPE_GRP_P2P:
                return "groupp2p";
            case PAYMENT_TYPE_DIRECT_P2P:
                return "directp2p";
            case PAYMENT_TYPE_BILL_PAY:
                return "billpay";
            case PAYMENT_TYPE_BANK_PAY:
                return "bankpay";
            case PAYMENT_TYPE_UPI_GRP_P2P:
                return "upi_groupp2p";
            case PAYMENT_TYPE_UPI_DIRECT_P2P:
                return "upi_directp2p";
            case PAYMENT_TYPE_UPI_BANK_PAY:
                return "upi_bankpay";
            case PAYMENT_TYPE_UPI_GRP_P2P_BANK_PAY:
                return "upi_groupp2p_bankpay";
            case PAYMENT_TYPE_UPI_BANK_PAY_QR:
                return "upi_bankpay_qr";
            case PAYMENT_TYPE_UPI_DIRECT_P2P_QR:
                return "upi_directp2p_qr";
            default:
                return "directp2p";
        }
    }

    /**
     * Each case here pairs with a branch in serverStatusToStatus, so a new TXN_ code needs a case
     * in both methods.
     */
    public static String statusToServerStatus(int txnStatus) {
        switch (txnStatus) {
            case TXN_PULL_FAILED:
                return "pull_fail";
            case TXN_PULL_INITIATED:
                return "pull_initiated";
            case TXN_PULL_SUCCEEDED:
                return "pull_success";
            case TXN_PULL_TIMEOUT:
                return "pull_success";
            case TXN_PROCESSING:
                return "pending";
            case TXN_SUCCEEDED:
                return "success";
            case TXN_PUSH_FAILED:
                return "push_fail";
            case TXN_REVERSED:
                return "reversed";
            case TXN_PUSH_SUCCEEDED:
                return "";
            case TXN_PUSH_REJECTED:
                return "rejected";
            case TXN_PUSH_PENDING_STATUS_ACCOUNT:
                return "deemed";
            default:
                return "pull_success";
        }
    }

    /**
     * A new request, from this user, for money from contact. It starts as initiated (8) until
     * the server has it.
     */
    public static PaymentTransaction newPaymentRequestTxn(double amount, String message, Contact contact) {
        PaymentTransaction paymentTxn = new PaymentTransaction();
        // The UUID is generated on the device, so the request has an identity before the server
        // has seen it.
        paymentTxn.setUUID(java.util.UUID.randomUUID().toString());
        paymentTxn.setAmount(amount);
        // amount and requestedAmount both start at the same value, so later changes to amount can
        // be compared with what was asked for.
        paymentTxn.setRequestedAmount(amount);
        paymentTxn.setMessage(message);
        paymentTxn.setTxnType(TYPE_REQUEST_FROM_ME);
        paymentTxn.setPaymentType(PAYMENT_TYPE_DIRECT_P2P);
        paymentTxn.setTxnStatus(TXN_PULL_INITIATED);
        paymentTxn.setStartTime(System.currentTimeMillis());
        // The contact is the one who will pay, so it fills the sender fields, and contact must be
        // non-null. This user is the receiver; if there is no signed-in profile, the receiver
        // fields stay null.
        paymentTxn.setSenderName(contact.getDisplayName());
        paymentTxn.setSenderPhoneNo(contact.getPhoneNo());
        if (Otp.getSelf() != null) {
            paymentTxn.setReceiverName(Otp.getSelf().name);
            paymentTxn.setReceiverPhoneNo(Otp.getSelf().number);
        }
        return paymentTxn;
    }

    public static PaymentTransaction newInstanceFromWalnutPaymentTxn(WalnutMUPIPaymentTransaction walnutPaymentTxn) {
        PaymentTransaction paymentTxn = new PaymentTransaction();

        paymentTxn.setUUID(walnutPaymentTxn.getTransactionUuid());
        paymentTxn.setAmount(walnutPaymentTxn.getAmount());
        paymentTxn.setReceiverName(walnutPaymentTxn.getReceiverName());
        // receiverCardUUID is filled from the UPI receiver instrument id, and the same id is also
        // copied into UPIReceiverInstrumentUuid further down.
        paymentTxn.setReceiverCardUUID(walnutPaymentTxn.getUpiReceiverInstrumentUuid());
        paymentTxn.setReceiverBank(walnutPaymentTxn.getReceiverBank());
        paymentTxn.setReceiverLastDigits(walnutPaymentTxn.getReceiverLast4Digits());
        paymentTxn.setSenderName(walnutPaymentTxn.getSenderName());
        paymentTxn.setSenderBank(walnutPaymentTxn.getSenderBank());
        paymentTxn.setSenderLastDigits(walnutPaymentTxn.getSenderLast4Digits());
        paymentTxn.setSenderPhoneNo(walnutPaymentTxn.getSenderPhone());
        // Seconds from the server become milliseconds. A missing completion date leaves endTime at
        // 0.
        paymentTxn.setStartTime(walnutPaymentTxn.getInitiationDate() * 1000);
        if (walnutPaymentTxn.getCompletionDate() != null) {
            paymentTxn.setEndTime(walnutPaymentTxn.getCompletionDate() * 1000);
        }
        paymentTxn.setPaynimoTxnIdentifier(walnutPaymentTxn.getPaynimoTransactionId());
        paymentTxn.setPaynimoReferenceIdentifier(walnutPaymentTxn.getPaynimoReferenceId());

        // For push, the receiver phone is taken from the signed-in profile instead of the server.
        // Every other known type copies the server's receiver phone. An unrecognised type string
        // leaves txnType at 0 and receiverPhoneNo null.
        if (TextUtils.equals(walnutPaymentTxn.getType(), "pull")) {
            paymentTxn.setTxnType(TYPE_PULL);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "push")) {
            paymentTxn.setTxnType(TYPE_PUSH);
            if (Otp.getSelf() != null) {
                paymentTxn.setReceiverPhoneNo(Otp.getSelf().number);
            }
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "request_from_me")) {
            paymentTxn.setTxnType(TYPE_REQUEST_FROM_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "request_to_me")) {
            paymentTxn.setTxnType(TYPE_REQUEST_TO_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "pay_to_me")) {
            paymentTxn.setTxnType(TYPE_PAY_TO_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "pay_from_me")) {
            paymentTxn.setTxnType(TYPE_PAY_FROM_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "collect_from_me")) {
            paymentTxn.setTxnType(TYPE_COLLECT_FROM_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "collect_to_me")) {
            paymentTxn.setTxnType(TYPE_COLLECT_TO_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "collectpay_from_me")) {
            paymentTxn.setTxnType(TYPE_COLLECT_PAY_FROM_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        } else if (TextUtils.equals(walnutPaymentTxn.getType(), "collectpay_to_me")) {
            paymentTxn.setTxnType(TYPE_COLLECT_PAY_TO_ME);
            paymentTxn.setReceiverPhoneNo(walnutPaymentTxn.getReceiverPhone());
        }

        // An unknown or null server status becomes TXN_PROCESSING through serverStatusToStatus.
        paymentTxn.setTxnStatus(serverStatusToStatus(walnutPaymentTxn.getStatus()));
        // Only the raw JSON is stored, with no parsing, so getTxnStatusMessage returns null on a
        // freshly imported transaction until setTxnStatusMessage is called with that JSON.
        if(!TextUtils.isEmpty(walnutPaymentTxn.getStatusMessageJson())) {
            paymentTxn.setTxnStatusMsgJson(walnutPaymentTxn.getStatusMessageJson());
        }
        paymentTxn.setWalnutTxnUUID(walnutPaymentTxn.getWalnutTransactionUuid());
        paymentTxn.setWalnutSplitTxnMap(getWalnutSplitTxnMapAppFormat(walnutPaymentTxn.getGroupDetails()));
        paymentTxn.setWalnutStmtUUID(walnutPaymentTxn.getStatementUuid());
        paymentTxn.setWalnutAccountUUID(walnutPaymentTxn.getAccountUuid());
        // The order matters here. The raw flags are copied first, then the explicit merchant,
        // verified-merchant and deleted booleans are applied on top. When the two disagree, the
        // booleans win for those three bits.
        if (walnutPaymentTxn.getFlags() != null) {
            paymentTxn.setFlags(walnutPaymentTxn.getFlags().intValue());
        }
        if (walnutPaymentTxn.getIsPayeeMerchant() != null) {
            paymentTxn.setPayeeMerchant(walnutPaymentTxn.getIsPayeeMerchant());
        }
        if (walnutPaymentTxn.getIsPayeeVerifiedMerchant() != null) {
            paymentTxn.setPayeeVerifiedMerchant(walnutPaymentTxn.getIsPayeeVerifiedMerchant());
        }
        if (walnutPaymentTxn.getDeleted() != null) {
            paymentTxn.setDeleted(walnutPaymentTxn.getDeleted());
        }
        if (walnutPaymentTxn.getUserMessage() != null) {
            paymentTxn.setMessage(walnutPaymentTxn.getUserMessage());
        }
        if (walnutPaymentTxn.getReplyMessage() != null) {
            paymentTxn.setUserReplyMessage(walnutPaymentTxn.getReplyMessage());
        }
        // When the server omits the payment type, paymentType stays 0.
        if (walnutPaymentTxn.getPaymentType() != null) {
            paymentTxn.setPaymentType(PaymentTransaction.serverPaymentTypeToPaymentType(walnutPaymentTxn.getPaymentType()));
        }
        if (walnutPaymentTxn.getStatementDueDate() != null) {
            paymentTxn.setWalnutStmtDueDate(walnutPaymentTxn.getStatementDueDate() * 1000);
        }
        // This is set from the network reference id when non-empty, then replaced below by the UPI
        // RRN whenever that is non-null. So if the server sends both, the RRN wins, matching how
        // toWalnutMPaymentTransaction sends networkReferenceId as the RRN.
        if (!TextUtils.isEmpty(walnutPaymentTxn.getNetworkReferenceId())) {
            paymentTxn.setNetworkReferenceId(walnutPaymentTxn.getNetworkReferenceId());
        }
        paymentTxn.setUPIAccountUuid(walnutPaymentTxn.getUpiAccountUuid());
        paymentTxn.setUPICollectTransLogId(walnutPaymentTxn.getUpiTranLogId());
        paymentTxn.setUPINote(walnutPaymentTxn.getUpiNote());
        paymentTxn.setUPIPayeeVPA(walnutPaymentTxn.getUpiPayeeVpa());
        paymentTxn.setUPIPayerVpa(walnutPaymentTxn.getUpiPayerVpa());
        paymentTxn.setUPIReceiverInstrumentUuid(walnutPaymentTxn.getUpiReceiverInstrumentUuid());
        paymentTxn.setUPISenderInstrumentUuid(walnutPaymentTxn.getUpiSenderInstrumentUuid());
        paymentTxn.setUPISeqNo(walnutPaymentTxn.getUpiSeqNo());
        if (walnutPaymentTxn.getUpiExpireAfter() != null) {
            paymentTxn.setUPIExpireAfter(walnutPaymentTxn.getUpiExpireAfter());
        }
        paymentTxn.setUPIResponse(walnutPaymentTxn.getUpiResponse());
        paymentTxn.setUPIResponseCode(walnutPaymentTxn.getUpiResponseCode());
        if (walnutPaymentTxn.getUpiCollectMinAmount() != null) {
            paymentTxn.setUPICollectMinAmount(walnutPaymentTxn.getUpiCollectMinAmount());
        }

        if (walnutPaymentTxn.getUpiRrn() != null) {
            paymentTxn.setNetworkReferenceId(walnutPaymentTxn.getUpiRrn());
        }

        // Empty ARNs are skipped, leaving the fields null rather than an empty string.
        if (!TextUtils.isEmpty(walnutPaymentTxn.getPayeeArn())) {
            paymentTxn.setUPIPayeeARN(walnutPaymentTxn.getPayeeArn());
        }

        if (!TextUtils.isEmpty(walnutPaymentTxn.getPayerArn())) {
            paymentTxn.setUPIPayerARN(walnutPaymentTxn.getPayerArn());
        }

        return paymentTxn;
    }

    /**
     * Returns the same type strings that toWalnutMPaymentTransaction sends. Pull, push and any
     * unknown code return null.
     */
    public static String getTxnTypeString(int txnType) {

        switch (txnType) {
            case TYPE_REQUEST_FROM_ME:
                return "request_from_me";
            case TYPE_REQUEST_TO_ME:
                return "request_to_me";
            case TYPE_PAY_FROM_ME:
                return "pay_from_me";
            case TYPE_PAY_TO_ME:
                return "pay_to_me";
            case TYPE_COLLECT_FROM_ME:
                return "collect_from_me";
            case TYPE_COLLECT_TO_ME:
                return "collect_to_me";
            case TYPE_COLLECT_PAY_FROM_ME:
                return "collectpay_from_me";
            case TYPE_COLLECT_PAY_TO_ME:
                return "collectpay_to_me";
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        // Prints raw fields, not the trimming getters, plus the split list as JSON, which is
        // "null" when there is none. setTxnStatusMessage writes this text into its debug log when
        // parsing fails.
        return "PaymentTransaction{" +
                "_id=" + _id +
                ", UUID='" + UUID + '\'' +
                ", cardUUID='" + cardUUID + '\'' +
                ", message='" + message + '\'' +
                ", amount=" + amount +
                ", paymentType=" + paymentType +
                ", receiverName='" + receiverName + '\'' +
                ", receiverPhoneNo='" + receiverPhoneNo + '\'' +
                ", receiverCardUUID='" + receiverCardUUID + '\'' +
                ", receiverCardToken='" + receiverCardToken + '\'' +
                ", receiverBank='" + receiverBank + '\'' +
                ", receiverLastDigits='" + receiverLastDigits + '\'' +
                ", senderName='" + senderName + '\'' +
                ", txnStatusMessageJson='" + txnStatusMessageJson + '\'' +
                ", senderPhoneNo='" + senderPhoneNo + '\'' +
                ", senderBank='" + senderBank + '\'' +
                ", senderLastDigits='" + senderLastDigits + '\'' +
                ", reverseCardUUID='" + reverseCardUUID + '\'' +
                ", reverseCardBankName='" + reverseCardBankName + '\'' +
                ", reverseCardLastDigits='" + reverseCardLastDigits + '\'' +
                ", userReplyMessage='" + userReplyMessage + '\'' +
                ", requestRefUUID='" + requestRefUUID + '\'' +
                ", requestedAmount=" + requestedAmount +
                ", pullAmount=" + pullAmount +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", txnType=" + txnType +
                ", txnStatus=" + txnStatus +
                ", txnSubStatus=" + txnSubStatus +
                ", txnStatusMsg='" + txnStatusMsg + '\'' +
                ", txnStatusMessageJson='" + txnStatusMessageJson + '\'' +
                ", walnutTxnUUID='" + walnutTxnUUID + '\'' +
                ", walnutStmtUUID='" + walnutStmtUUID + '\'' +
                ", walnutAccountUUID='" + walnutAccountUUID + '\'' +
                ", flags=" + flags +
                ", isFastFundsTxn=" + isFastFundsTxn +
                ", modifyCount=" + modifyCount +
                ", UPIAccountUuid='" + UPIAccountUuid + '\'' +
                ", mRefURL='" + mRefURL + '\'' +
                ", UPICollectTransLogId='" + UPICollectTransLogId + '\'' +
                ", UPINote='" + UPINote + '\'' +
                ", UPIPayeeVpa='" + UPIPayeeVpa + '\'' +
                ", UPIPayerVpa='" + UPIPayerVpa + '\'' +
                ", UPISenderInstrumentUuid='" + UPISenderInstrumentUuid + '\'' +
                ", UPIReceiverInstrumentUuid='" + UPIReceiverInstrumentUuid + '\'' +
                ", UPISeqNo='" + UPISeqNo + '\'' +
                ", UPIResponseMsg='" + UPIResponseMsg + '\'' +
                ", UPICollectMinAmount='" + UPICollectMinAmount + '\'' +
                ", MCC='" + MCC + '\'' +
                ", mMap='" + getWalnutSplitTxnMapJson() + '\'' +
                ", ExpiryTime='" + UPIExpireAfter + '\'' +
                ", UPIPayeeARN='" + UPIPayeeARN + '\'' +
                ", UPIPayerARN='" + UPIPayerARN + '\'' +
                '}';
    }

    /**
     * Loads the card-payment transactions once, then for each Statement in the list rebuilds its
     * linked list from scratch: an existing list is cleared rather than replaced. Entries that are
     * not Statements are skipped. The work is statements times transactions. The same transaction
     * object is added to every statement whose UUID equals its walnutStmtUUID, and
     * TextUtils.equals also matches two nulls.
     */
    public static void linkPaymentTxnsToStmts(DBHelper helper, ArrayList<ShortSms> statementsArray) {
        ArrayList<PaymentTransaction> paymentTransactions = helper.getPaymentTxnsForCardPayments();
        for (ShortSms statementsList : statementsArray) {
            if (statementsList instanceof Statement) {
                Statement statement = (Statement) statementsList;

                if (statement.mLinkedPaymentTxns == null) {
                    statement.mLinkedPaymentTxns = new ArrayList<>();
                } else {
                    statement.mLinkedPaymentTxns.clear();
                }

                for (PaymentTransaction paymentTxn : paymentTransactions) {
                    if (TextUtils.equals(paymentTxn.getWalnutStmtUUID(), statement.getUUID())) {
                        // Each linked transaction takes on the statement's colour index. If
                        // several statements match, the last one in the list sets the value.
                        paymentTxn.accountColorIndex = statement.getAccountColorIndex();
                        statement.mLinkedPaymentTxns.add(paymentTxn);
                    }
                }
            }
        }
    }


    /**
     * Parsed status text. Both keys are static but not final, and newInstance and updateTxnMessage
     * read them by name.
     */
    public static class PaymentTxnStatusMessage {
        public static String KEY_MESSAGE = "message";
        public static String KEY_SUB_TEXT = "sub_text";

        public String statusMessage;
        public String statusSubMessage;

        public String getStatusMessage() {
            return this.statusMessage;
        }
        public String getStatusSubMessage() {
            return this.statusSubMessage;
        }

        public static PaymentTxnStatusMessage newInstance(JSONObject txnStatusMsgJson) throws JSONException{
            PaymentTxnStatusMessage txnStatusMessage = new PaymentTxnStatusMessage();
            // optString yields an empty string, not null, for a missing key. So a JSON object
            // without sub_text gives statusSubMessage "".
            txnStatusMessage.statusMessage = txnStatusMsgJson.optString(KEY_MESSAGE);
            txnStatusMessage.statusSubMessage = txnStatusMsgJson.optString(KEY_SUB_TEXT);
            return txnStatusMessage;
        }
    }

    /**
     * One link between this payment and a group split. splitTxnUUID is not a constructor argument
     * and must be set separately, as newInstanceFromWalnutPaymtTxnGrp does. The class is
     * Serializable, and it is also stored as Gson JSON by the outer class.
     */
    public static class PaymentTxnToSplitTxnMap implements Serializable {
        public String groupUUID;
        public String splitTxnUUID;
        public Double amount;
        public String senderPhone;
        public String receiverPhone;

        public PaymentTxnToSplitTxnMap(String groupUUID, Double amount, String senderPhone, String receiverPhone) {
            this.groupUUID = groupUUID;
            this.amount = amount;
            this.senderPhone = senderPhone;
            this.receiverPhone = receiverPhone;
        }

        /**
         * A field-for-field copy into the server group model, including splitTxnUUID.
         */
        public WalnutMPaymentTransactionGroup toWalnutPaymtTxnGrp() {
            WalnutMPaymentTransactionGroup paymentTransactionGroup = new WalnutMPaymentTransactionGroup();
            paymentTransactionGroup.setAmount(amount);
            paymentTransactionGroup.setGroupUuid(groupUUID);
            paymentTransactionGroup.setSplitTransactionUuid(splitTxnUUID);
            paymentTransactionGroup.setReceiverPhone(receiverPhone);
            paymentTransactionGroup.setSenderPhone(senderPhone);

            return paymentTransactionGroup;
        }

        public static PaymentTxnToSplitTxnMap newInstanceFromWalnutPaymtTxnGrp(WalnutMPaymentTransactionGroup paymentTransactionGroup) {
            PaymentTxnToSplitTxnMap paymentTxnToSplitTxnMap = new PaymentTxnToSplitTxnMap(
                    paymentTransactionGroup.getGroupUuid(), paymentTransactionGroup.getAmount(),
                    paymentTransactionGroup.getSenderPhone(), paymentTransactionGroup.getReceiverPhone());

            paymentTxnToSplitTxnMap.splitTxnUUID = paymentTransactionGroup.getSplitTransactionUuid();

            return paymentTxnToSplitTxnMap;
        }

        @Override
        public String toString() {
            // The phone numbers are left out of this text; only the group UUID, split UUID and
            // amount are printed.
            return "groupUUID : " + groupUUID + " splitTxnUUID " + splitTxnUUID + " amount " + amount;
        }
    }

    /**
     * Filled from outside this class. Neither this field nor accountColorIndex is sent to the
     * server by toWalnutMPaymentTransaction.
     */
    public String groupName;
    /**
     * -1 until linkPaymentTxnsToStmts copies in the colour index of a matching statement.
     */
    public int accountColorIndex = -1;

    /**
     * Cache for getUPIContactInfo. Once set, the method returns it without looking at the current
     * names or instruments again, so resetting it to null forces a rebuild.
     */
    public ContactInfo mUPIContactInfo = null;
    /**
     * Builds display data for the other party, once. For a pay or collect-pay from this user, and
     * for a collect aimed at this user, the other party is on the receiver instrument; otherwise
     * it is on the sender instrument. That instrument's number is looked up in the local database
     * and then among the device contacts. Missing names and icons are filled from the stored
     * names, the payee VPA or an account number. Each known UPI type ends with a direction prefix;
     * non-UPI types get no prefix.
     */
    public ContactInfo getUPIContactInfo(Context context) {
        if(mUPIContactInfo == null) {

            String contactNumber = null;
            String instrumentUUID;

            if(isUPIPayFromMe() || isUPICollectPayFromMe() || isUPICollectToMe()) {
                instrumentUUID = getUPIReceiverInstrumentUuid();
            } else {
                instrumentUUID = getUPISenderInstrumentUuid();
            }

            if(!TextUtils.isEmpty(instrumentUUID)) {
                UPIInstrument upiInstrument = WalnutApp.getInstance().getDbHelper().getUPIInstrumentByUUID(instrumentUUID);
                if(upiInstrument != null) {
                    contactNumber = upiInstrument.getNumber();
                }
            }

            ContactInfo contactInfo = null;
            if(!TextUtils.isEmpty(contactNumber)) {
                contactInfo = ContactInfo.getInstanceIfExist(context, contactNumber);
            }

            // Works on the result of copy() when a contact exists, and otherwise on a blank
            // ContactInfo. That way, the name and icon filled in below go into the cached object
            // only.
            if (contactInfo != null) {
                mUPIContactInfo = contactInfo.copy();
            } else {
                mUPIContactInfo = new ContactInfo();
            }
            // Outgoing pay: a receiver name is preferred. For a collect-pay, the payee VPA is used
            // next. Then, for the UPI bank-pay types, the account number of the receiver
            // instrument is used. A name already taken from the device contact is never
            // overwritten in the first two cases.
            if (isUPIPayFromMe() || isUPICollectPayFromMe()) {
                if (!TextUtils.isEmpty(getReceiverName())) {
                    if (mUPIContactInfo.thumbnail == null) {
                        mUPIContactInfo.thumbnail = ContactInfo.getIcon(context, getReceiverName());
                    }
                    if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                        mUPIContactInfo.displayName = Util.toCamelCaseName(getReceiverName());
                    }
                } else if ((isUPICollectPayFromMe()) && !TextUtils.isEmpty(getUPIPayeeVpa())) {
                    if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                        mUPIContactInfo.displayName = getUPIPayeeVpa();
                    }
                    if (mUPIContactInfo.thumbnail == null) {
                        mUPIContactInfo.thumbnail = ContactInfo.getIcon(context, getUPIPayeeVpa());
                    }
                } else if (isPaymentTypeUPIBankPay()) {

                    // Without a receiver name, fall back to the receiver instrument's account number.
                    UPIInstrument instrument = null;

                    if (getUPIReceiverInstrumentUuid() != null) {
                        instrument = WalnutApp.getInstance().getDbHelper().getUPIInstrumentByUUID(getUPIReceiverInstrumentUuid());
                    }

                    if (instrument != null) {
                        // This getter-driven path writes the account number into receiverName on
                        // the transaction itself, so later reads of getReceiverName return it.
                        setReceiverName(instrument.getAccountNumber());

                        if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                            mUPIContactInfo.displayName = Util.toCamelCaseName(getReceiverName());
                        }
                        if (mUPIContactInfo.thumbnail == null) {
                            mUPIContactInfo.thumbnail = ContactInfo.getIcon(context, getReceiverName());
                        }

                    } else {
                        mUPIContactInfo.displayName = "FIXME 0";
                    }

                } else {
                    mUPIContactInfo.displayName = "FIXME 1";
                }
                mUPIContactInfo.prefix = "To";
            } else if (isUPIPayToMe() || isUPICollectPayToMe()) {
                if (!TextUtils.isEmpty(getSenderName())) {
                    if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                        mUPIContactInfo.displayName = Util.toCamelCaseName(getSenderName());
                    }
                    if (mUPIContactInfo.thumbnail == null) {
                        mUPIContactInfo.thumbnail = ContactInfo.getIcon(context, getSenderName());
                    }
                } else if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                    mUPIContactInfo.displayName = "FIXME2";
                }

                mUPIContactInfo.prefix = "From";
            } else if (isUPICollectToMe()) {
                if (!TextUtils.isEmpty(getReceiverName())) {
                    if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                        mUPIContactInfo.displayName = Util.toCamelCaseName(getReceiverName());
                    }
                    if (mUPIContactInfo.thumbnail == null) {
                        mUPIContactInfo.thumbnail = ContactInfo.getIcon(context, getReceiverName());
                    }
                } else if (isUPICollectToMe() && !TextUtils.isEmpty(getUPIPayeeVpa())) {
                    if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                        mUPIContactInfo.displayName = getUPIPayeeVpa();
                    }
                    if (mUPIContactInfo.thumbnail == null) {
                        mUPIContactInfo.thumbnail = ContactInfo.getIcon(context, getUPIPayeeVpa());
                    }
                } else {
                    mUPIContactInfo.displayName = "FIXME 3";
                }
                mUPIContactInfo.prefix = "Request From";
            } else if (isUPICollectFromMe()) {
                if (!TextUtils.isEmpty(getSenderName())) {
                    if (TextUtils.isEmpty(mUPIContactInfo.displayName)) {
                        mUPIContactInfo.displayName = Util.toCamelCaseName(getSenderName());
                    }
                    if (mUPIContactInfo.thumbnail == null) {
                        mUPIContactInfo.thumbnail = ContactInfo.getIcon(context, getSenderName());
                    }
                } else {
                    mUPIContactInfo.displayName = "FIXME 4";
                }
                mUPIContactInfo.prefix = "Request To";
            }
        }

        return mUPIContactInfo;
    }

    /**
     * Builds {"message": txnMessage} and adds "sub_text" only when subMessage is non-empty. The
     * result is then passed through setTxnStatusMessage, so the raw JSON and the parsed object are
     * both refreshed. For example, ("Paid", null) gives {"message":"Paid"}, and the parsed
     * statusSubMessage is "".
     */
    public void updateTxnMessage(String txnMessage, String subMessage) {

        Log.d("adaddd", " message : " + txnMessage + " subMessage : " + subMessage);
        try {
            JSONObject msgJson = new JSONObject();
            msgJson.put(PaymentTxnStatusMessage.KEY_MESSAGE, txnMessage);
            if(!TextUtils.isEmpty(subMessage)) {
                msgJson.put(PaymentTxnStatusMessage.KEY_SUB_TEXT, subMessage);
            }
            setTxnStatusMessage(msgJson.toString());

        } catch (JSONException e) {
        }
    }

    /**
     * Picks the body text from the status: TXN_SUCCEEDED gives the success text, TXN_PUSH_FAILED
     * gives the failure text, and every other status, including processing, gives the pending
     * text. Tapping the notification opens the details screen for this transaction's UUID.
     */
    public void showMerchantCollectPayNotification(Context context) {

        String supportMessage;

        if(getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED) {
            supportMessage = UPIStrings.get(context, "upi_collect_pay_success_message");
        } else if (getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED) {
            supportMessage = UPIStrings.get(context, "upi_collect_pay_failure_message");
        } else {
            supportMessage = UPIStrings.get(context, "upi_collect_pay_pending_message");
        }

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("TabName", "payments");

        // A random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // replace the extras of an earlier notification's intent.
        int requestId = (new Random()).nextInt(Integer.MAX_VALUE);

        Intent paymentDetailsIntent = UPIPaymentDetailsActivity.launchIntent(context, getUUID(), true);
        // The tap starts a fresh task holding only the details screen, replacing whatever task was
        // on top.
        paymentDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent paymentDetailsPendingIntent = PendingIntent.getActivity(context, requestId,
                paymentDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1014");

        // PRIORITY_MAX and DEFAULT_ALL ask for heads-up display with the default sound, vibration
        // and lights where the platform honours them.
        mBuilder.setSmallIcon(R.drawable.ic_payment_notification)
                .setColor(ContextCompat.getColor(context, R.color.color_walnut_app_theme))
                .setContentTitle("Walnut")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(supportMessage))
                .setContentText(supportMessage)
                .setContentIntent(paymentDetailsPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // The UUID is the tag and the id is fixed. A later call for the same transaction replaces
        // its notification, while different transactions get separate notifications.
        notificationManager.notify(getUUID(), 5012, mBuilder.build());
    }
}
