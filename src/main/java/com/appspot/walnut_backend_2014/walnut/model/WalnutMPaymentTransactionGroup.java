package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentTransactionGroup extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_uuid")
  private String groupUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("receiver_phone")
  private String receiverPhone;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("sender_phone")
  private String senderPhone;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("split_transaction_uuid")
  private String splitTransactionUuid;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getAmount() {
    // The amount is a binary floating-point Double, so 0.1 + 0.2 gives 0.30000000000000004. Round
    // before comparing or showing.
    return amount;
  }

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMPaymentTransactionGroup setAmount(java.lang.Double amount) {
    // Stored as given, with no sign or range check. Passing null drops "amount" from the
    // serialized JSON.
    this.amount = amount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getGroupUuid() {
    return groupUuid;
  }

  /**
   * @param groupUuid groupUuid or {@code null} for none
   */
  public WalnutMPaymentTransactionGroup setGroupUuid(String groupUuid) {
    this.groupUuid = groupUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getReceiverPhone() {
    // Both phone fields are free strings. This class checks no format and does not require them to
    // differ.
    return receiverPhone;
  }

  /**
   * @param receiverPhone receiverPhone or {@code null} for none
   */
  public WalnutMPaymentTransactionGroup setReceiverPhone(String receiverPhone) {
    this.receiverPhone = receiverPhone;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSenderPhone() {
    return senderPhone;
  }

  /**
   * @param senderPhone senderPhone or {@code null} for none
   */
  public WalnutMPaymentTransactionGroup setSenderPhone(String senderPhone) {
    this.senderPhone = senderPhone;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSplitTransactionUuid() {
    return splitTransactionUuid;
  }

  /**
   * @param splitTransactionUuid splitTransactionUuid or {@code null} for none
   */
  public WalnutMPaymentTransactionGroup setSplitTransactionUuid(String splitTransactionUuid) {
    // Serialized under "split_transaction_uuid"; the server sees that key, not this Java name.
    this.splitTransactionUuid = splitTransactionUuid;
    return this;
  }

  @Override
  public WalnutMPaymentTransactionGroup set(String fieldName, Object value) {
    // fieldName must be the JSON key, such as "group_uuid". Unknown names are kept as extra keys.
    return (WalnutMPaymentTransactionGroup) super.set(fieldName, value);
  }

  @Override
  public WalnutMPaymentTransactionGroup clone() {
    return (WalnutMPaymentTransactionGroup) super.clone();
  }

}
