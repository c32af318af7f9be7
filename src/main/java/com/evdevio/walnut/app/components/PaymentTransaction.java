/*
 * Mutable record of one payment transaction: parties, amounts, start and end times, a type code, a
 * status code and several identifiers, all set and read through plain accessors. Two static
 * methods translate between the integer status codes and the status strings used on the server
 * side. Each direction falls back to a fixed default for values it does not recognise, so not
 * every code survives a round trip. The type predicates and the display helpers getMessage and
 * getFormattedAmount only read instance fields, so no call order is required.
 */
package com.evdevio.walnut.app.components;

import android.text.TextUtils;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class PaymentTransaction {

    public static final String TAG = "PaymentTransaction";

    private long _id;
    private String UUID;
    private String message;
    private Double amount;
    private int paymentType;
    private String receiverName;
    private String receiverPhoneNo;
    private String receiverLastDigits;
    private String networkReferenceId;
    private String senderName;
    private String senderBank;
    private String senderLastDigits;
    private Double requestedAmount;
    private long startTime;
    private long endTime;
    /**
     * Expected to hold one of the PAYMENT_TXN_TYPE_* codes; isPush, isRequestFromMe, isRequestToMe
     * and isUPITxn compare against it, and any other value makes all four return false.
     */
    private int txnType;
    /**
     * Holds a PAYMENT_TXN_STATUS_* code; statusToServerStatus turns it into the server string and
     * serverStatusToStatus turns a server string back into a code.
     */
    private int txnStatus;
    private String walnutTxnUUID;
    private int flags;
    /**
     * Starts at 0 and changes only through setModifyCount; nothing in this class increments it.
     */
    private int modifyCount = 0;
    private String UPIAccountUuid;
    private String UPISenderInstrumentUuid;

    /**
     * Type codes run from 1 to 10; isUPITxn counts the last six (5 to 10) as UPI transactions.
     */
    public static final int PAYMENT_TXN_TYPE_PULL = 1;
    public static final int PAYMENT_TXN_TYPE_PUSH = 2;
    public static final int PAYMENT_TXN_TYPE_REQUEST_FROM_ME = 3;
    public static final int PAYMENT_TXN_TYPE_REQUEST_TO_ME = 4;
    public static final int PAYMENT_TXN_TYPE_PAY_FROM_ME = 5;
    public static final int PAYMENT_TXN_TYPE_PAY_TO_ME = 6;
    public static final int PAYMENT_TXN_TYPE_COLLECT_FROM_ME = 7;
    public static final int PAYMENT_TXN_TYPE_COLLECT_TO_ME = 8;
    public static final int PAYMENT_TXN_TYPE_COLLECT_PAY_FROM_ME = 9;
    public static final int PAYMENT_TXN_TYPE_COLLECT_PAY_TO_ME = 10;


    /**
     * Status codes run from 0 to 11; UNKNOWN (0) and PULL_SENDING_TO_SERVER (2) have no string
     * counterpart below, so statusToServerStatus sends them to its default.
     */
    public static final int PAYMENT_TXN_STATUS_UNKNOWN = 0;
    public static final int PAYMENT_TXN_STATUS_PULL_SUCCESS = 1;
    public static final int PAYMENT_TXN_STATUS_PULL_SENDING_TO_SERVER = 2;
    public static final int PAYMENT_TXN_STATUS_PULL_FAILURE = 3;
    public static final int PAYMENT_TXN_STATUS_PUSH_PENDING = 4;
    public static final int PAYMENT_TXN_STATUS_PUSH_SUCCESS = 5;
    public static final int PAYMENT_TXN_STATUS_PUSH_FAILURE = 6;
    public static final int PAYMENT_TXN_STATUS_PUSH_REVERSED = 7;
    public static final int PAYMENT_TXN_STATUS_PULL_INITIATED = 8;
    public static final int PAYMENT_TXN_STATUS_EMPTY = 9;
    public static final int PAYMENT_TXN_STATUS_REJECTED = 10;
    public static final int PAYMENT_TXN_STATUS_DEEMED = 11;

    /**
     * Private wire strings, used only by the two converters below.
     */
    private static final String PAYMENT_TXN_STATUS_PULL_SUCCESS_STR = "pull_success";
    private static final String PAYMENT_TXN_STATUS_PULL_FAILURE_STR = "pull_fail";
    private static final String PAYMENT_TXN_STATUS_PULL_INITIATED_STR = "pull_initiated";
    private static final String PAYMENT_TXN_STATUS_PUSH_PENDING_STR = "pending";
    private static final String PAYMENT_TXN_STATUS_PUSH_SUCCESS_STR = "success";
    private static final String PAYMENT_TXN_STATUS_PUSH_FAILURE_STR = "push_fail";
    private static final String PAYMENT_TXN_STATUS_PUSH_REVERSED_STR = "reversed";
    private static final String PAYMENT_TXN_STATUS_EMPTY_STR = "";
    private static final String PAYMENT_TXN_STATUS_REJECTED_STR = "rejected";
    private static final String PAYMENT_TXN_STATUS_DEEMED_STR = "deemed";

    /**
     * Compares the server string against each known status string in turn with TextUtils.equals,
     * which is case-sensitive. For example, "reversed" gives PUSH_REVERSED (7). A string that
     * matches none, such as "SUCCESS" in upper case, reaches the final else and is read as
     * PUSH_PENDING, not PAYMENT_TXN_STATUS_UNKNOWN.
     */
    public static int serverStatusToStatus(String serverStatus){
        if(TextUtils.equals(PAYMENT_TXN_STATUS_PULL_FAILURE_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_PULL_FAILURE;
        } else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_PULL_INITIATED_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_PULL_INITIATED;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_PULL_SUCCESS_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_PULL_SUCCESS;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_PUSH_PENDING_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_PUSH_PENDING;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_PUSH_SUCCESS_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_PUSH_SUCCESS;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_PUSH_FAILURE_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_PUSH_FAILURE;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_PUSH_REVERSED_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_PUSH_REVERSED;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_EMPTY_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_EMPTY;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_REJECTED_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_REJECTED;
        }else
        if(TextUtils.equals(PAYMENT_TXN_STATUS_DEEMED_STR, serverStatus)){
            return PAYMENT_TXN_STATUS_DEEMED;
        }else {
            // Fallback for any unmatched input, so callers always get a usable code instead of an
            // error.
            return PAYMENT_TXN_STATUS_PUSH_PENDING;
        }
    }

    /**
     * Inverse of serverStatusToStatus for the ten codes that have a string. UNKNOWN (0) and
     * PULL_SENDING_TO_SERVER (2) fall to the default and go out as "pull_success", which
     * serverStatusToStatus reads back as PULL_SUCCESS (1), so those two codes do not survive a
     * round trip.
     */
    public static String statusToServerStatus(int status){
        switch(status){
            case PAYMENT_TXN_STATUS_PULL_FAILURE:
                return PAYMENT_TXN_STATUS_PULL_FAILURE_STR;
            case PAYMENT_TXN_STATUS_PULL_INITIATED:
                return PAYMENT_TXN_STATUS_PULL_INITIATED_STR;
            case PAYMENT_TXN_STATUS_PULL_SUCCESS:
                return PAYMENT_TXN_STATUS_PULL_SUCCESS_STR;
            case PAYMENT_TXN_STATUS_PUSH_PENDING:
                return PAYMENT_TXN_STATUS_PUSH_PENDING_STR;
            case PAYMENT_TXN_STATUS_PUSH_SUCCESS:
                return PAYMENT_TXN_STATUS_PUSH_SUCCESS_STR;
            case PAYMENT_TXN_STATUS_PUSH_FAILURE:
                return PAYMENT_TXN_STATUS_PUSH_FAILURE_STR;
            case PAYMENT_TXN_STATUS_PUSH_REVERSED:
                return PAYMENT_TXN_STATUS_PUSH_REVERSED_STR;
            case PAYMENT_TXN_STATUS_EMPTY:
                return PAYMENT_TXN_STATUS_EMPTY_STR;
            case PAYMENT_TXN_STATUS_REJECTED:
                return PAYMENT_TXN_STATUS_REJECTED_STR;
            case PAYMENT_TXN_STATUS_DEEMED:
                return PAYMENT_TXN_STATUS_DEEMED_STR;
            default:
                // Default for every code without its own case.
                return PAYMENT_TXN_STATUS_PULL_SUCCESS_STR;
        }
    }

    public Double getAmount() {
        return amount;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Locale.ENGLISH fixes the decimal separator as a dot whatever the device locale, and "%.2f"
     * rounds half-up to two places with no grouping: 1234.5 gives "1234.50" and 9.999 gives
     * "10.00".
     */
    public String getFormattedAmount() {
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }

    /**
     * Callers never receive null: an unset message becomes an empty string and a set one is
     * trimmed of surrounding whitespace. The stored field itself stays untrimmed, which is what
     * toString prints.
     */
    public String getMessage() {
        String msg;
        if(message != null) msg = message.trim();
        else msg = "";
        return msg;
    }

    public int getModifyCount() { return modifyCount; }

    public String getNetworkReferenceId() {
        return networkReferenceId;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public String getReceiverLastDigits() {
        return receiverLastDigits;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhoneNo() {
        return receiverPhoneNo;
    }

    public Double getRequestedAmount() {
        return requestedAmount;
    }

    public String getSenderLastDigits() {
        return senderLastDigits;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTxnStatus() {
        return txnStatus;
    }

    public int getTxnType() {
        return txnType;
    }

    public String getUPIAccountUuid() { return UPIAccountUuid; }

    public String getUPISenderInstrumentUuid() { return UPISenderInstrumentUuid; }

    public String getUUID() {
        return UUID;
    }

    public String getWalnutTxnUUID() {
        return walnutTxnUUID;
    }

    public long get_id() {
        return _id;
    }

    /**
     * True only for PUSH (2); PULL, the request types and every UPI type report false.
     */
    public boolean isPush() {
        return txnType == PAYMENT_TXN_TYPE_PUSH;
    }

    /**
     * Matches only REQUEST_FROM_ME (3); REQUEST_TO_ME (4) is checked separately by isRequestToMe.
     */
    public boolean isRequestFromMe() {
        return txnType == PAYMENT_TXN_TYPE_REQUEST_FROM_ME;
    }

    public boolean isRequestToMe() {
        return txnType == PAYMENT_TXN_TYPE_REQUEST_TO_ME;
    }

    /**
     * True exactly for type codes 5 through 10; PULL, PUSH and both REQUEST types (1 to 4) return
     * false.
     */
    public boolean isUPITxn() {
        return txnType == PAYMENT_TXN_TYPE_PAY_FROM_ME
                || txnType == PAYMENT_TXN_TYPE_PAY_TO_ME
                || txnType == PAYMENT_TXN_TYPE_COLLECT_FROM_ME
                || txnType == PAYMENT_TXN_TYPE_COLLECT_TO_ME
                || txnType == PAYMENT_TXN_TYPE_COLLECT_PAY_FROM_ME
                || txnType == PAYMENT_TXN_TYPE_COLLECT_PAY_TO_ME;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setModifyCount(int modifyCount) { this.modifyCount = modifyCount;}

    public void setNetworkReferenceId(String networkReferenceId) {
        this.networkReferenceId = networkReferenceId;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setReceiverLastDigits(String receiverLastDigits) {
        this.receiverLastDigits = receiverLastDigits;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverPhoneNo(String receiverPhoneNo) {
        this.receiverPhoneNo = receiverPhoneNo;
    }

    public void setRequestedAmount(Double requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    /**
     * senderBank has only this setter in the class; its value is visible through toString.
     */
    public void setSenderBank(String senderBank) {
        this.senderBank = senderBank;
    }

    public void setSenderLastDigits(String senderLastDigits) {
        this.senderLastDigits = senderLastDigits;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTxnStatus(int txnStatus) {
        this.txnStatus = txnStatus;
    }

    public void setTxnType(int txnType) {
        this.txnType = txnType;
    }

    public void setUPIAccountUuid(String UPIAccountUuid) { this.UPIAccountUuid = UPIAccountUuid; }

    public void setUPISenderInstrumentUuid(String UPISenderInstrumentUuid) { this.UPISenderInstrumentUuid = UPISenderInstrumentUuid; }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public void setWalnutTxnUUID(String walnutTxnUUID) {
        this.walnutTxnUUID = walnutTxnUUID;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    /**
     * Public field, read and written directly with no accessors, and left out of toString.
     */
    public String groupName;

    @Override
    public String toString() {
        // Lists the private fields with string values in single quotes, so an unset string shows
        // as 'null'; networkReferenceId and groupName are not included.
        return "PaymentTransaction{" +
                "_id=" + _id +
                ", UUID='" + UUID + '\'' +
                ", message='" + message + '\'' +
                ", amount=" + amount +
                ", paymentType=" + paymentType +
                ", receiverName='" + receiverName + '\'' +
                ", receiverPhoneNo='" + receiverPhoneNo + '\'' +
                ", receiverLastDigits='" + receiverLastDigits + '\'' +
                ", senderName='" + senderName + '\'' +
                ", senderBank='" + senderBank + '\'' +
                ", senderLastDigits='" + senderLastDigits + '\'' +
                ", requestedAmount=" + requestedAmount +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", txnType=" + txnType +
                ", txnStatus=" + txnStatus +
                ", walnutTxnUUID='" + walnutTxnUUID + '\'' +
                ", flags=" + flags +
                ", modifyCount=" + modifyCount +
                ", UPIAccountUuid='" + UPIAccountUuid + '\'' +
                ", UPISenderInstrumentUuid='" + UPISenderInstrumentUuid + '\'' +
                '}';
    }
}
