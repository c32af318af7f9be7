/*
 * Holds one payment transaction as a typed JSON record that the Google HTTP client JSON layer
 * fills when parsing a response and reads when serializing a request. Each field is matched to the
 * snake_case key named in its @Key annotation. Callers read values through the getters and build
 * or edit a record through the setters, each of which returns this so calls can be chained. Fields
 * without a typed accessor, and any JSON keys the class does not declare, stay reachable through
 * the inherited map-style get and the overridden set. Group entries are held as a list of
 * WalnutMPaymentTransactionGroup records, and a static initializer touches that element type once
 * when the class is initialized.
 */
package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMPaymentTransaction.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMPaymentTransaction extends GenericJson
{
    /**
     * Every field is a boxed type, so null means either that the key was absent from the parsed
     * JSON or that it was never set. The serializer leaves null fields out of its output rather
     * than writing a JSON null.
     */
    @Key("account_uuid")
    private String accountUuid;

    /**
     * Amounts are binary doubles parsed from JSON numbers, so a value such as 0.1 is held only
     * approximately, and a sum such as 0.1 + 0.2 comes out as 0.30000000000000004.
     */
    @Key
    private Double amount;

    /**
     * cashback_id has no typed getter or setter in this class. Read it with get("cashback_id") and
     * write it with set("cashback_id", value), using the JSON key rather than the Java field name.
     */
    @Key("cashback_id")
    private String cashbackId;

    @JsonString
    @Key("completion_date")
    private Long completionDate;

    @Key
    private Boolean deleted;

    /**
     * device_uuid can be written with setDeviceUuid but has no typed getter; read it back with
     * get("device_uuid"), which returns an Object that must be cast to String.
     */
    @Key("device_uuid")
    private String deviceUuid;

    @Key("discount_absolute_amount")
    private Double discountAbsoluteAmount;

    @Key("discount_error_message")
    private String discountErrorMessage;

    @Key("discount_for")
    private String discountFor;

    @Key("discount_id")
    private String discountId;

    @Key("discount_object")
    private String discountObject;

    /**
     * Like the date fields, this code is exchanged as a quoted string, so a value of 3 appears in
     * the JSON as "3" and not as the bare number 3.
     */
    @JsonString
    @Key("discount_status_code")
    private Long discountStatusCode;

    @Key("discount_type")
    private String discountType;

    /**
     * discounted has a setter but no typed getter; read it with get("discounted") and treat a null
     * result as an absent key.
     */
    @Key
    private Boolean discounted;

    @Key("fast_fund_enabled")
    private Boolean fastFundEnabled;

    /**
     * flags is a single Long sent as a quoted string. This class does no bit-level decoding of it,
     * so any meaning given to its individual bits lives with the callers.
     */
    @JsonString
    @Key
    private Long flags;

    /**
     * When parsing, the element type of this list is taken from the field's generic parameter, so
     * each JSON array entry is built as a WalnutMPaymentTransactionGroup.
     */
    @Key("group_details")
    private java.util.List<WalnutMPaymentTransactionGroup> groupDetails;

    @Key("image_url")
    private String imageUrl;

    @Key("image_uuid")
    private String imageUuid;

    @JsonString
    @Key("initiation_date")
    private Long initiationDate;

    @Key("instrument_uuid")
    private String instrumentUuid;

    @Key("network_reference_id")
    private String networkReferenceId;

    @Key("payment_details_text")
    private String paymentDetailsText;

    @Key("payment_type")
    private String paymentType;

    @Key("paynimo_error")
    private String paynimoError;

    @Key("paynimo_reference_id")
    private String paynimoReferenceId;

    @Key("paynimo_response")
    private String paynimoResponse;

    @Key("paynimo_status")
    private String paynimoStatus;

    @Key("paynimo_transaction_id")
    private String paynimoTransactionId;

    /**
     * pg_reversal_id has no typed accessors and is reached only through get and set with its JSON
     * key.
     */
    @Key("pg_reversal_id")
    private String pgReversalId;

    @Key("promotion_uuid")
    private String promotionUuid;

    /**
     * The class keeps amount, requested_amount, pull_amount and discount_absolute_amount as
     * independent values and derives none from another. Any consistency between them depends
     * entirely on whoever fills the record.
     */
    @Key("pull_amount")
    private Double pullAmount;

    @Key("receiver_bank")
    private String receiverBank;

    /**
     * receiver_email has no typed accessors and is reached only through get("receiver_email") and
     * set("receiver_email", value).
     */
    @Key("receiver_email")
    private String receiverEmail;

    @Key("receiver_instrument_card_token")
    private String receiverInstrumentCardToken;

    @Key("receiver_instrument_uuid")
    private String receiverInstrumentUuid;

    /**
     * The last four digits are held as a String, which keeps leading zeros: "0042" stays four
     * characters, whereas a numeric type would reduce it to 42.
     */
    @Key("receiver_last_4_digits")
    private String receiverLast4Digits;

    @Key("receiver_name")
    private String receiverName;

    @Key("receiver_phone")
    private String receiverPhone;

    @Key("reply_message")
    private String replyMessage;

    @Key("request_reference_id")
    private String requestReferenceId;

    @Key("requested_amount")
    private Double requestedAmount;

    @Key("reverse_bank")
    private String reverseBank;

    /**
     * reverse_fast_fund_enabled has no typed accessors and is reached only through get and set
     * with its JSON key.
     */
    @Key("reverse_fast_fund_enabled")
    private Boolean reverseFastFundEnabled;

    @Key("reverse_instrument_uuid")
    private String reverseInstrumentUuid;

    @Key("reverse_last_4_digits")
    private String reverseLast4Digits;

    @Key("sender_bank")
    private String senderBank;

    @Key("sender_last_4_digits")
    private String senderLast4Digits;

    @Key("sender_name")
    private String senderName;

    @Key("sender_phone")
    private String senderPhone;

    @JsonString
    @Key("statement_due_date")
    private Long statementDueDate;

    @Key("statement_uuid")
    private String statementUuid;

    @Key
    private String status;

    @Key("status_message")
    private String statusMessage;

    /**
     * This field is kept as a plain String. The parser copies the JSON string value as is and does
     * not decode any JSON text it may contain, so callers must parse that text themselves.
     */
    @Key("status_message_json")
    private String statusMessageJson;

    @Key("sub_status")
    private String subStatus;

    @Key("transaction_uuid")
    private String transactionUuid;

    /**
     * The JSON key is type_ with a trailing underscore, while the Java field and its accessors use
     * type. Lookups through get or set must use "type_", and a plain "type" is stored as a
     * separate unknown key.
     */
    @Key("type_")
    private String type;

    /**
     * update_date has a getter but no typed setter. To change it, use set("update_date", value)
     * with a Long, which is still written out as a quoted string.
     */
    @JsonString
    @Key("update_date")
    private Long updateDate;

    @Key("user_message")
    private String userMessage;

    @Key("walnut_transaction_uuid")
    private String walnutTransactionUuid;

    public String getAccountUuid()
    {
        return accountUuid;
    }

    /**
     * Each setter stores its argument unchanged, without validation, and returns this, so a record
     * can be built as new WalnutMPaymentTransaction().setAccountUuid(a).setAmount(12.5). Passing
     * null clears the field, so it is omitted when the record is serialized.
     */
    public WalnutMPaymentTransaction setAccountUuid(String accountUuid)
    {
        this.accountUuid = accountUuid;
        return this;
    }

    public Double getAmount()
    {
        return amount;
    }

    public WalnutMPaymentTransaction setAmount(Double amount)
    {
        this.amount = amount;
        return this;
    }

    /**
     * Getters return the stored value as is. When the key was absent, an unboxing such as long d =
     * getCompletionDate() throws NullPointerException, so check the result for null before
     * converting it to a primitive.
     */
    public Long getCompletionDate()
    {
        return completionDate;
    }

    public WalnutMPaymentTransaction setCompletionDate(Long completionDate)
    {
        this.completionDate = completionDate;
        return this;
    }

    /**
     * A missing deleted key yields null rather than false, so writing if (getDeleted()) throws
     * NullPointerException for records that lack the key.
     */
    public Boolean getDeleted()
    {
        return deleted;
    }

    public WalnutMPaymentTransaction setDeleted(Boolean deleted)
    {
        this.deleted = deleted;
        return this;
    }

    public WalnutMPaymentTransaction setDeviceUuid(String deviceUuid)
    {
        this.deviceUuid = deviceUuid;
        return this;
    }

    public Double getDiscountAbsoluteAmount()
    {
        return discountAbsoluteAmount;
    }

    public WalnutMPaymentTransaction setDiscountAbsoluteAmount(Double discountAbsoluteAmount)
    {
        this.discountAbsoluteAmount = discountAbsoluteAmount;
        return this;
    }

    public String getDiscountErrorMessage()
    {
        return discountErrorMessage;
    }

    public WalnutMPaymentTransaction setDiscountErrorMessage(String discountErrorMessage)
    {
        this.discountErrorMessage = discountErrorMessage;
        return this;
    }

    public String getDiscountFor()
    {
        return discountFor;
    }

    public WalnutMPaymentTransaction setDiscountFor(String discountFor)
    {
        this.discountFor = discountFor;
        return this;
    }

    public String getDiscountId()
    {
        return discountId;
    }

    public WalnutMPaymentTransaction setDiscountId(String discountId)
    {
        this.discountId = discountId;
        return this;
    }

    public String getDiscountObject()
    {
        return discountObject;
    }

    public WalnutMPaymentTransaction setDiscountObject(String discountObject)
    {
        this.discountObject = discountObject;
        return this;
    }

    public Long getDiscountStatusCode()
    {
        return discountStatusCode;
    }

    public WalnutMPaymentTransaction setDiscountStatusCode(Long discountStatusCode)
    {
        this.discountStatusCode = discountStatusCode;
        return this;
    }

    public String getDiscountType()
    {
        return discountType;
    }

    public WalnutMPaymentTransaction setDiscountType(String discountType)
    {
        this.discountType = discountType;
        return this;
    }

    public WalnutMPaymentTransaction setDiscounted(Boolean discounted)
    {
        this.discounted = discounted;
        return this;
    }

    public Boolean getFastFundEnabled()
    {
        return fastFundEnabled;
    }

    public WalnutMPaymentTransaction setFastFundEnabled(Boolean fastFundEnabled)
    {
        this.fastFundEnabled = fastFundEnabled;
        return this;
    }

    public Long getFlags()
    {
        return flags;
    }

    public WalnutMPaymentTransaction setFlags(Long flags)
    {
        this.flags = flags;
        return this;
    }

    /**
     * Returns the stored list reference itself, so adding or removing elements through it changes
     * this record and whatever it serializes next.
     */
    public java.util.List<WalnutMPaymentTransactionGroup> getGroupDetails()
    {
        return groupDetails;
    }

    /**
     * Stores the caller's list reference, so changes the caller later makes to that list show up
     * in this record.
     */
    public WalnutMPaymentTransaction setGroupDetails(java.util.List<WalnutMPaymentTransactionGroup> groupDetails)
    {
        this.groupDetails = groupDetails;
        return this;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public WalnutMPaymentTransaction setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getImageUuid()
    {
        return imageUuid;
    }

    public WalnutMPaymentTransaction setImageUuid(String imageUuid)
    {
        this.imageUuid = imageUuid;
        return this;
    }

    public Long getInitiationDate()
    {
        return initiationDate;
    }

    public WalnutMPaymentTransaction setInitiationDate(Long initiationDate)
    {
        this.initiationDate = initiationDate;
        return this;
    }

    public String getInstrumentUuid()
    {
        return instrumentUuid;
    }

    public WalnutMPaymentTransaction setInstrumentUuid(String instrumentUuid)
    {
        this.instrumentUuid = instrumentUuid;
        return this;
    }

    public String getNetworkReferenceId()
    {
        return networkReferenceId;
    }

    public WalnutMPaymentTransaction setNetworkReferenceId(String networkReferenceId)
    {
        this.networkReferenceId = networkReferenceId;
        return this;
    }

    public String getPaymentDetailsText()
    {
        return paymentDetailsText;
    }

    public WalnutMPaymentTransaction setPaymentDetailsText(String paymentDetailsText)
    {
        this.paymentDetailsText = paymentDetailsText;
        return this;
    }

    public String getPaymentType()
    {
        return paymentType;
    }

    public WalnutMPaymentTransaction setPaymentType(String paymentType)
    {
        this.paymentType = paymentType;
        return this;
    }

    public String getPaynimoError()
    {
        return paynimoError;
    }

    public WalnutMPaymentTransaction setPaynimoError(String paynimoError)
    {
        this.paynimoError = paynimoError;
        return this;
    }

    public String getPaynimoReferenceId()
    {
        return paynimoReferenceId;
    }

    public WalnutMPaymentTransaction setPaynimoReferenceId(String paynimoReferenceId)
    {
        this.paynimoReferenceId = paynimoReferenceId;
        return this;
    }

    public String getPaynimoResponse()
    {
        return paynimoResponse;
    }

    public WalnutMPaymentTransaction setPaynimoResponse(String paynimoResponse)
    {
        this.paynimoResponse = paynimoResponse;
        return this;
    }

    public String getPaynimoStatus()
    {
        return paynimoStatus;
    }

    public WalnutMPaymentTransaction setPaynimoStatus(String paynimoStatus)
    {
        this.paynimoStatus = paynimoStatus;
        return this;
    }

    public String getPaynimoTransactionId()
    {
        return paynimoTransactionId;
    }

    public WalnutMPaymentTransaction setPaynimoTransactionId(String paynimoTransactionId)
    {
        this.paynimoTransactionId = paynimoTransactionId;
        return this;
    }

    public String getPromotionUuid()
    {
        return promotionUuid;
    }

    public WalnutMPaymentTransaction setPromotionUuid(String promotionUuid)
    {
        this.promotionUuid = promotionUuid;
        return this;
    }

    public Double getPullAmount()
    {
        return pullAmount;
    }

    public WalnutMPaymentTransaction setPullAmount(Double pullAmount)
    {
        this.pullAmount = pullAmount;
        return this;
    }

    public String getReceiverBank()
    {
        return receiverBank;
    }

    public WalnutMPaymentTransaction setReceiverBank(String receiverBank)
    {
        this.receiverBank = receiverBank;
        return this;
    }

    public String getReceiverInstrumentCardToken()
    {
        return receiverInstrumentCardToken;
    }

    public WalnutMPaymentTransaction setReceiverInstrumentCardToken(String receiverInstrumentCardToken)
    {
        this.receiverInstrumentCardToken = receiverInstrumentCardToken;
        return this;
    }

    public String getReceiverInstrumentUuid()
    {
        return receiverInstrumentUuid;
    }

    public WalnutMPaymentTransaction setReceiverInstrumentUuid(String receiverInstrumentUuid)
    {
        this.receiverInstrumentUuid = receiverInstrumentUuid;
        return this;
    }

    public String getReceiverLast4Digits()
    {
        return receiverLast4Digits;
    }

    public WalnutMPaymentTransaction setReceiverLast4Digits(String receiverLast4Digits)
    {
        this.receiverLast4Digits = receiverLast4Digits;
        return this;
    }

    public String getReceiverName()
    {
        return receiverName;
    }

    public WalnutMPaymentTransaction setReceiverName(String receiverName)
    {
        this.receiverName = receiverName;
        return this;
    }

    public String getReceiverPhone()
    {
        return receiverPhone;
    }

    public WalnutMPaymentTransaction setReceiverPhone(String receiverPhone)
    {
        this.receiverPhone = receiverPhone;
        return this;
    }

    public String getReplyMessage()
    {
        return replyMessage;
    }

    public WalnutMPaymentTransaction setReplyMessage(String replyMessage)
    {
        this.replyMessage = replyMessage;
        return this;
    }

    public String getRequestReferenceId()
    {
        return requestReferenceId;
    }

    public WalnutMPaymentTransaction setRequestReferenceId(String requestReferenceId)
    {
        this.requestReferenceId = requestReferenceId;
        return this;
    }

    public Double getRequestedAmount()
    {
        return requestedAmount;
    }

    public WalnutMPaymentTransaction setRequestedAmount(Double requestedAmount)
    {
        this.requestedAmount = requestedAmount;
        return this;
    }

    public String getReverseBank()
    {
        return reverseBank;
    }

    public WalnutMPaymentTransaction setReverseBank(String reverseBank)
    {
        this.reverseBank = reverseBank;
        return this;
    }

    public String getReverseInstrumentUuid()
    {
        return reverseInstrumentUuid;
    }

    public WalnutMPaymentTransaction setReverseInstrumentUuid(String reverseInstrumentUuid)
    {
        this.reverseInstrumentUuid = reverseInstrumentUuid;
        return this;
    }

    public String getReverseLast4Digits()
    {
        return reverseLast4Digits;
    }

    public WalnutMPaymentTransaction setReverseLast4Digits(String reverseLast4Digits)
    {
        this.reverseLast4Digits = reverseLast4Digits;
        return this;
    }

    public String getSenderBank()
    {
        return senderBank;
    }

    public WalnutMPaymentTransaction setSenderBank(String senderBank)
    {
        this.senderBank = senderBank;
        return this;
    }

    public String getSenderLast4Digits()
    {
        return senderLast4Digits;
    }

    public WalnutMPaymentTransaction setSenderLast4Digits(String senderLast4Digits)
    {
        this.senderLast4Digits = senderLast4Digits;
        return this;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public WalnutMPaymentTransaction setSenderName(String senderName)
    {
        this.senderName = senderName;
        return this;
    }

    public String getSenderPhone()
    {
        return senderPhone;
    }

    public WalnutMPaymentTransaction setSenderPhone(String senderPhone)
    {
        this.senderPhone = senderPhone;
        return this;
    }

    public Long getStatementDueDate()
    {
        return statementDueDate;
    }

    public WalnutMPaymentTransaction setStatementDueDate(Long statementDueDate)
    {
        this.statementDueDate = statementDueDate;
        return this;
    }

    public String getStatementUuid()
    {
        return statementUuid;
    }

    public WalnutMPaymentTransaction setStatementUuid(String statementUuid)
    {
        this.statementUuid = statementUuid;
        return this;
    }

    public String getStatus()
    {
        return status;
    }

    public WalnutMPaymentTransaction setStatus(String status)
    {
        this.status = status;
        return this;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public WalnutMPaymentTransaction setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
        return this;
    }

    public String getStatusMessageJson()
    {
        return statusMessageJson;
    }

    public WalnutMPaymentTransaction setStatusMessageJson(String statusMessageJson)
    {
        this.statusMessageJson = statusMessageJson;
        return this;
    }

    public String getSubStatus()
    {
        return subStatus;
    }

    public WalnutMPaymentTransaction setSubStatus(String subStatus)
    {
        this.subStatus = subStatus;
        return this;
    }

    public String getTransactionUuid()
    {
        return transactionUuid;
    }

    public WalnutMPaymentTransaction setTransactionUuid(String transactionUuid)
    {
        this.transactionUuid = transactionUuid;
        return this;
    }

    public String getType()
    {
        return type;
    }

    public WalnutMPaymentTransaction setType(String type)
    {
        this.type = type;
        return this;
    }

    public Long getUpdateDate()
    {
        return updateDate;
    }

    public String getUserMessage()
    {
        return userMessage;
    }

    public WalnutMPaymentTransaction setUserMessage(String userMessage)
    {
        this.userMessage = userMessage;
        return this;
    }

    public String getWalnutTransactionUuid()
    {
        return walnutTransactionUuid;
    }

    public WalnutMPaymentTransaction setWalnutTransactionUuid(String walnutTransactionUuid)
    {
        this.walnutTransactionUuid = walnutTransactionUuid;
        return this;
    }

    @Override
    public WalnutMPaymentTransaction set(String fieldName, Object value)
    {
        return (WalnutMPaymentTransaction) super.set(fieldName, value);
    }

    /**
     * Delegates to GenericJson.clone and narrows the result. The cast holds because the inherited
     * clone produces an object of the same runtime class.
     */
    @Override
    public WalnutMPaymentTransaction clone()
    {
        return (WalnutMPaymentTransaction) super.clone();
    }

    /**
     * Runs once, when the class is first initialized. The call's return value is discarded, so its
     * only effect is inside Data, which builds and caches the placeholder instance for that class.
     */
    static
    {
        // registers the null placeholder for the group element type
        Data.nullOf(WalnutMPaymentTransactionGroup.class);
    }
}
