package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMLocRepaymentDetails.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMLocRepaymentDetails extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_number")
  private String accountNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("drawdown_uuid")
  private String drawdownUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("payment_date")
  private com.google.api.client.util.DateTime paymentDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("payment_mode")
  private String paymentMode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("payment_type")
  private String paymentType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String remark;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("transaction_reference_number")
  private String transactionReferenceNumber;

  /**
   * @param accountNumber accountNumber or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setAccountNumber(String accountNumber) {
    // No getters exist, so read values back with get and the JSON key, e.g. get("account_number").
    // A field left null is omitted from the serialized JSON.
    this.accountNumber = accountNumber;
    return this;
  }

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setAmount(Double amount) {
    // Sent as a plain JSON number, not as a string.
    this.amount = amount;
    return this;
  }

  /**
   * @param drawdownUuid drawdownUuid or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setDrawdownUuid(String drawdownUuid) {
    this.drawdownUuid = drawdownUuid;
    return this;
  }

  /**
   * @param paymentDate paymentDate or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setPaymentDate(com.google.api.client.util.DateTime paymentDate) {
    // Serialized as an RFC 3339 date-time string under the key "payment_date".
    this.paymentDate = paymentDate;
    return this;
  }

  /**
   * @param paymentMode paymentMode or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setPaymentMode(String paymentMode) {
    this.paymentMode = paymentMode;
    return this;
  }

  /**
   * @param paymentType paymentType or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setPaymentType(String paymentType) {
    this.paymentType = paymentType;
    return this;
  }

  /**
   * @param remark remark or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setRemark(String remark) {
    this.remark = remark;
    return this;
  }

  /**
   * @param transactionReferenceNumber transactionReferenceNumber or {@code null} for none
   */
  public WalnutMLocRepaymentDetails setTransactionReferenceNumber(String transactionReferenceNumber) {
    // Stored under "transaction_reference_number". Returns this so setter calls can be chained.
    this.transactionReferenceNumber = transactionReferenceNumber;
    return this;
  }

  /**
   * Returns this class, so calls can be chained after the setters. A name matching a key such as
   * "payment_mode" sets that field. Any other name is kept as an extra JSON property.
   */
  @Override
  public WalnutMLocRepaymentDetails set(String fieldName, Object value) {
    return (WalnutMLocRepaymentDetails) super.set(fieldName, value);
  }

  /**
   * The copy has the same runtime class, so the cast holds.
   */
  @Override
  public WalnutMLocRepaymentDetails clone() {
    return (WalnutMLocRepaymentDetails) super.clone();
  }

}
