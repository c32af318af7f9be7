/*
 * Maps one payment transaction record to and from JSON through GenericJson from the Google HTTP
 * client library. Each private field is bound to a JSON key by @Key, so the parser fills the
 * fields directly and the generator reads them back out. The class has no logic of its own beyond
 * accessors. Setters return the same instance, so a caller can chain them to build a request body.
 * Long fields marked @JsonString travel as quoted JSON strings, and payload keys that match no
 * field are kept in the inherited map rather than dropped.
 */
package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Extending GenericJson makes an instance both a typed bean and a key-value map, so any field can
 * be reached through its accessor or by its JSON key name, as in get("account_uuid").
 */
public final class WalnutMUPIPaymentTransaction extends GenericJson {

  @Key("account_uuid")
  private String accountUuid;

  @Key
  private Double amount;

  @JsonString
  @Key("completion_date")
  private Long completionDate;

  /**
   * This is a Boolean wrapper, so null stands for a key absent from the JSON. Unboxing it directly
   * in a condition throws NullPointerException, so test for null first.
   */
  @Key
  private Boolean deleted;

  @Key("device_uuid")
  private String deviceUuid;

  /**
   * Flags use the same quoted encoding as completionDate, so all 64 bits arrive intact.
   */
  @JsonString
  @Key
  private Long flags;

  /**
   * Elements are parsed into WalnutMPaymentTransactionGroup objects using the declared generic
   * type. The setter stores the caller's list reference as given, so later changes to that list
   * show up here.
   */
  @Key("group_details")
  private List<WalnutMPaymentTransactionGroup> groupDetails;

  @JsonString
  @Key("initiation_date")
  private Long initiationDate;

  @Key("is_payee_merchant")
  private Boolean isPayeeMerchant;

  @Key("is_payee_verified_merchant")
  private Boolean isPayeeVerifiedMerchant;

  @Key("network_reference_id")
  private String networkReferenceId;

  @Key("payee_arn")
  private String payeeArn;

  @Key("payer_arn")
  private String payerArn;

  @Key("payment_type")
  private String paymentType;

  @Key("paynimo_reference_id")
  private String paynimoReferenceId;

  @Key("paynimo_transaction_id")
  private String paynimoTransactionId;

  @Key("receiver_bank")
  private String receiverBank;

  @Key("receiver_email")
  private String receiverEmail;

  @Key("receiver_last_4_digits")
  private String receiverLast4Digits;

  @Key("receiver_name")
  private String receiverName;

  @Key("receiver_phone")
  private String receiverPhone;

  @Key("reply_message")
  private String replyMessage;

  /**
   * This is held separately from amount, and nothing in this class compares the two values or
   * derives one from the other.
   */
  @Key("requested_amount")
  private Double requestedAmount;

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

  @Key("status_message_json")
  private String statusMessageJson;

  @Key("transaction_uuid")
  private String transactionUuid;

  /**
   * The Java field type maps to the JSON key "type_" with a trailing underscore. A payload that
   * sends plain "type" lands in the inherited map instead, and getType() then returns null.
   */
  @Key("type_")
  private String type;

  @JsonString
  @Key("update_date")
  private Long updateDate;

  @Key("upi_account_uuid")
  private String upiAccountUuid;

  @Key("upi_collect_min_amount")
  private Double upiCollectMinAmount;

  @Key("upi_device_id")
  private String upiDeviceId;

  /**
   * This is a quoted Long like the date fields; the number is stored as sent, with no unit or time
   * base applied here.
   */
  @JsonString
  @Key("upi_expire_after")
  private Long upiExpireAfter;

  @Key("upi_note")
  private String upiNote;

  @Key("upi_payee_vpa")
  private String upiPayeeVpa;

  @Key("upi_payer_vpa")
  private String upiPayerVpa;

  @Key("upi_receiver_instrument_uuid")
  private String upiReceiverInstrumentUuid;

  @Key("upi_response")
  private String upiResponse;

  @Key("upi_response_code")
  private String upiResponseCode;

  @Key("upi_response_msg")
  private String upiResponseMsg;

  @Key("upi_rrn")
  private String upiRrn;

  @Key("upi_sender_instrument_uuid")
  private String upiSenderInstrumentUuid;

  @Key("upi_seq_no")
  private String upiSeqNo;

  @Key("upi_tran_log_id")
  private String upiTranLogId;

  @Key("user_message")
  private String userMessage;

  @Key("walnut_transaction_uuid")
  private String walnutTransactionUuid;

  public String getAccountUuid() {
    return accountUuid;
  }

  /**
   * Each setter assigns its field and returns this instance, as in new
   * WalnutMUPIPaymentTransaction().setAccountUuid(a).setAmount(100.0). Passing null clears the
   * field, which then drops out of the serialized JSON.
   */
  public WalnutMUPIPaymentTransaction setAccountUuid(String accountUuid) {
    this.accountUuid = accountUuid;
    return this;
  }

  public Double getAmount() {
    return amount;
  }

  public WalnutMUPIPaymentTransaction setAmount(Double amount) {
    this.amount = amount;
    return this;
  }

  public Long getCompletionDate() {
    return completionDate;
  }

  public WalnutMUPIPaymentTransaction setCompletionDate(Long completionDate) {
    this.completionDate = completionDate;
    return this;
  }

  public Boolean getDeleted() {
    return deleted;
  }

  public WalnutMUPIPaymentTransaction setDeleted(Boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  /**
   * There is no matching getter, so a value set here is read back through the inherited map as
   * get("device_uuid").
   */
  public WalnutMUPIPaymentTransaction setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  public Long getFlags() {
    return flags;
  }

  public WalnutMUPIPaymentTransaction setFlags(Long flags) {
    this.flags = flags;
    return this;
  }

  /**
   * This returns the stored list itself, not a copy, so adding or removing elements through it
   * changes this object.
   */
  public List<WalnutMPaymentTransactionGroup> getGroupDetails() {
    return groupDetails;
  }

  public WalnutMUPIPaymentTransaction setGroupDetails(List<WalnutMPaymentTransactionGroup> groupDetails) {
    this.groupDetails = groupDetails;
    return this;
  }

  public Long getInitiationDate() {
    return initiationDate;
  }

  public WalnutMUPIPaymentTransaction setInitiationDate(Long initiationDate) {
    this.initiationDate = initiationDate;
    return this;
  }

  public Boolean getIsPayeeMerchant() {
    return isPayeeMerchant;
  }

  public WalnutMUPIPaymentTransaction setIsPayeeMerchant(Boolean isPayeeMerchant) {
    this.isPayeeMerchant = isPayeeMerchant;
    return this;
  }

  public Boolean getIsPayeeVerifiedMerchant() {
    return isPayeeVerifiedMerchant;
  }

  public WalnutMUPIPaymentTransaction setIsPayeeVerifiedMerchant(Boolean isPayeeVerifiedMerchant) {
    this.isPayeeVerifiedMerchant = isPayeeVerifiedMerchant;
    return this;
  }

  /**
   * There is no setter for this field; it is filled by JSON parsing or by
   * set("network_reference_id", value).
   */
  public String getNetworkReferenceId() {
    return networkReferenceId;
  }

  public String getPayeeArn() {
    return payeeArn;
  }

  public WalnutMUPIPaymentTransaction setPayeeArn(String payeeArn) {
    this.payeeArn = payeeArn;
    return this;
  }

  public String getPayerArn() {
    return payerArn;
  }

  public WalnutMUPIPaymentTransaction setPayerArn(String payerArn) {
    this.payerArn = payerArn;
    return this;
  }

  public String getPaymentType() {
    return paymentType;
  }

  public WalnutMUPIPaymentTransaction setPaymentType(String paymentType) {
    this.paymentType = paymentType;
    return this;
  }

  public String getPaynimoReferenceId() {
    return paynimoReferenceId;
  }

  public String getPaynimoTransactionId() {
    return paynimoTransactionId;
  }

  public String getReceiverBank() {
    return receiverBank;
  }

  public WalnutMUPIPaymentTransaction setReceiverBank(String receiverBank) {
    this.receiverBank = receiverBank;
    return this;
  }

  public String getReceiverLast4Digits() {
    return receiverLast4Digits;
  }

  public WalnutMUPIPaymentTransaction setReceiverLast4Digits(String receiverLast4Digits) {
    this.receiverLast4Digits = receiverLast4Digits;
    return this;
  }

  public String getReceiverName() {
    return receiverName;
  }

  public WalnutMUPIPaymentTransaction setReceiverName(String receiverName) {
    this.receiverName = receiverName;
    return this;
  }

  public String getReceiverPhone() {
    return receiverPhone;
  }

  public WalnutMUPIPaymentTransaction setReceiverPhone(String receiverPhone) {
    this.receiverPhone = receiverPhone;
    return this;
  }

  public String getReplyMessage() {
    return replyMessage;
  }

  public String getSenderBank() {
    return senderBank;
  }

  public WalnutMUPIPaymentTransaction setSenderBank(String senderBank) {
    this.senderBank = senderBank;
    return this;
  }

  public String getSenderLast4Digits() {
    return senderLast4Digits;
  }

  public WalnutMUPIPaymentTransaction setSenderLast4Digits(String senderLast4Digits) {
    this.senderLast4Digits = senderLast4Digits;
    return this;
  }

  public String getSenderName() {
    return senderName;
  }

  public WalnutMUPIPaymentTransaction setSenderName(String senderName) {
    this.senderName = senderName;
    return this;
  }

  public String getSenderPhone() {
    return senderPhone;
  }

  public WalnutMUPIPaymentTransaction setSenderPhone(String senderPhone) {
    this.senderPhone = senderPhone;
    return this;
  }

  public Long getStatementDueDate() {
    return statementDueDate;
  }

  public WalnutMUPIPaymentTransaction setStatementDueDate(Long statementDueDate) {
    this.statementDueDate = statementDueDate;
    return this;
  }

  public String getStatementUuid() {
    return statementUuid;
  }

  public WalnutMUPIPaymentTransaction setStatementUuid(String statementUuid) {
    this.statementUuid = statementUuid;
    return this;
  }

  public String getStatus() {
    return status;
  }

  public WalnutMUPIPaymentTransaction setStatus(String status) {
    this.status = status;
    return this;
  }

  public String getStatusMessageJson() {
    return statusMessageJson;
  }

  public WalnutMUPIPaymentTransaction setStatusMessageJson(String statusMessageJson) {
    this.statusMessageJson = statusMessageJson;
    return this;
  }

  public String getTransactionUuid() {
    return transactionUuid;
  }

  public WalnutMUPIPaymentTransaction setTransactionUuid(String transactionUuid) {
    this.transactionUuid = transactionUuid;
    return this;
  }

  public String getType() {
    return type;
  }

  public WalnutMUPIPaymentTransaction setType(String type) {
    this.type = type;
    return this;
  }

  public Long getUpdateDate() {
    return updateDate;
  }

  public String getUpiAccountUuid() {
    return upiAccountUuid;
  }

  public WalnutMUPIPaymentTransaction setUpiAccountUuid(String upiAccountUuid) {
    this.upiAccountUuid = upiAccountUuid;
    return this;
  }

  public Double getUpiCollectMinAmount() {
    return upiCollectMinAmount;
  }

  public WalnutMUPIPaymentTransaction setUpiCollectMinAmount(Double upiCollectMinAmount) {
    this.upiCollectMinAmount = upiCollectMinAmount;
    return this;
  }

  public WalnutMUPIPaymentTransaction setUpiDeviceId(String upiDeviceId) {
    this.upiDeviceId = upiDeviceId;
    return this;
  }

  public Long getUpiExpireAfter() {
    return upiExpireAfter;
  }

  public WalnutMUPIPaymentTransaction setUpiExpireAfter(Long upiExpireAfter) {
    this.upiExpireAfter = upiExpireAfter;
    return this;
  }

  public String getUpiNote() {
    return upiNote;
  }

  public WalnutMUPIPaymentTransaction setUpiNote(String upiNote) {
    this.upiNote = upiNote;
    return this;
  }

  public String getUpiPayeeVpa() {
    return upiPayeeVpa;
  }

  public WalnutMUPIPaymentTransaction setUpiPayeeVpa(String upiPayeeVpa) {
    this.upiPayeeVpa = upiPayeeVpa;
    return this;
  }

  public String getUpiPayerVpa() {
    return upiPayerVpa;
  }

  public WalnutMUPIPaymentTransaction setUpiPayerVpa(String upiPayerVpa) {
    this.upiPayerVpa = upiPayerVpa;
    return this;
  }

  public String getUpiReceiverInstrumentUuid() {
    return upiReceiverInstrumentUuid;
  }

  public WalnutMUPIPaymentTransaction setUpiReceiverInstrumentUuid(String upiReceiverInstrumentUuid) {
    this.upiReceiverInstrumentUuid = upiReceiverInstrumentUuid;
    return this;
  }

  public String getUpiResponse() {
    return upiResponse;
  }

  public WalnutMUPIPaymentTransaction setUpiResponse(String upiResponse) {
    this.upiResponse = upiResponse;
    return this;
  }

  public String getUpiResponseCode() {
    return upiResponseCode;
  }

  public WalnutMUPIPaymentTransaction setUpiResponseCode(String upiResponseCode) {
    this.upiResponseCode = upiResponseCode;
    return this;
  }

  /**
   * There is no matching getter; read the value back as get("upi_response_msg").
   */
  public WalnutMUPIPaymentTransaction setUpiResponseMsg(String upiResponseMsg) {
    this.upiResponseMsg = upiResponseMsg;
    return this;
  }

  public String getUpiRrn() {
    return upiRrn;
  }

  public WalnutMUPIPaymentTransaction setUpiRrn(String upiRrn) {
    this.upiRrn = upiRrn;
    return this;
  }

  public String getUpiSenderInstrumentUuid() {
    return upiSenderInstrumentUuid;
  }

  public WalnutMUPIPaymentTransaction setUpiSenderInstrumentUuid(String upiSenderInstrumentUuid) {
    this.upiSenderInstrumentUuid = upiSenderInstrumentUuid;
    return this;
  }

  public String getUpiSeqNo() {
    return upiSeqNo;
  }

  public WalnutMUPIPaymentTransaction setUpiSeqNo(String upiSeqNo) {
    this.upiSeqNo = upiSeqNo;
    return this;
  }

  public String getUpiTranLogId() {
    return upiTranLogId;
  }

  public WalnutMUPIPaymentTransaction setUpiTranLogId(String upiTranLogId) {
    this.upiTranLogId = upiTranLogId;
    return this;
  }

  public String getUserMessage() {
    return userMessage;
  }

  public String getWalnutTransactionUuid() {
    return walnutTransactionUuid;
  }

  /**
   * This is distinct from transactionUuid, and each setter writes only its own field.
   */
  public WalnutMUPIPaymentTransaction setWalnutTransactionUuid(String walnutTransactionUuid) {
    this.walnutTransactionUuid = walnutTransactionUuid;
    return this;
  }

  @Override
  public WalnutMUPIPaymentTransaction set(
      String fieldName, Object value) {
    return (WalnutMUPIPaymentTransaction) super.set(fieldName, value);
  }

  /**
   * The cast holds because GenericJson.clone returns an object of this instance's runtime class,
   * which gives callers a typed copy with no cast of their own.
   */
  @Override
  public WalnutMUPIPaymentTransaction clone() {
    return (WalnutMUPIPaymentTransaction) super.clone();
  }

}
