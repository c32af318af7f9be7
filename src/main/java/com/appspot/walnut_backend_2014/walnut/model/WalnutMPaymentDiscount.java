package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPaymentDiscount.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentDiscount extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("coupon_code")
  private String couponCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("coupon_frequency")
  private Long couponFrequency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("coupon_user_frequency")
  private Long couponUserFrequency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String description;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("discount_absolute_amount")
  private Double discountAbsoluteAmount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("discount_for")
  private String discountFor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("discount_id")
  private String discountId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("discount_type")
  private String discountType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("discount_value")
  private Double discountValue;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("enable_after_name")
  private String enableAfterName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("enable_after_number")
  private String enableAfterNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("end_date")
  private Long endDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("max_discount_amount")
  private Double maxDiscountAmount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("min_transaction_amount")
  private Double minTransactionAmount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("payment_type")
  private String paymentType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("policy_type")
  private String policyType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String status;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("terms_and_conditions")
  private String termsAndConditions;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String title;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("transaction_number")
  private Long transactionNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("valid_for")
  private String validFor;

  /**
   * Every setter returns this so calls can be chained. A getter returns null when the key was
   * absent from the JSON, so unboxing one can throw.
   */
  public Double getAmount() {
    return amount;
  }

  public WalnutMPaymentDiscount setAmount(Double amount) {
    this.amount = amount;
    return this;
  }

  /**
   * Maps to the JSON key "coupon_code". Renaming the Java field keeps the wire name, but changing
   * the Key string breaks parsing of existing payloads.
   */
  public String getCouponCode() {
    return couponCode;
  }

  public WalnutMPaymentDiscount setCouponCode(String couponCode) {
    this.couponCode = couponCode;
    return this;
  }

  /**
   * JsonString makes this Long travel as a JSON string, so 3 is written as "3". The same holds for
   * couponUserFrequency, endDate and transactionNumber.
   */
  public Long getCouponFrequency() {
    return couponFrequency;
  }

  public WalnutMPaymentDiscount setCouponFrequency(Long couponFrequency) {
    this.couponFrequency = couponFrequency;
    return this;
  }

  public Long getCouponUserFrequency() {
    return couponUserFrequency;
  }

  public WalnutMPaymentDiscount setCouponUserFrequency(Long couponUserFrequency) {
    this.couponUserFrequency = couponUserFrequency;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public WalnutMPaymentDiscount setDescription(String description) {
    this.description = description;
    return this;
  }

  public String getDeviceUuid() {
    return deviceUuid;
  }

  public WalnutMPaymentDiscount setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * Held apart from amount, discountValue and maxDiscountAmount. This class enforces no relation
   * between them, so any capping or choice between absolute and relative values happens elsewhere.
   */
  public Double getDiscountAbsoluteAmount() {
    return discountAbsoluteAmount;
  }

  public WalnutMPaymentDiscount setDiscountAbsoluteAmount(Double discountAbsoluteAmount) {
    this.discountAbsoluteAmount = discountAbsoluteAmount;
    return this;
  }

  public String getDiscountFor() {
    return discountFor;
  }

  public WalnutMPaymentDiscount setDiscountFor(String discountFor) {
    this.discountFor = discountFor;
    return this;
  }

  public String getDiscountId() {
    return discountId;
  }

  public WalnutMPaymentDiscount setDiscountId(String discountId) {
    this.discountId = discountId;
    return this;
  }

  public String getDiscountType() {
    return discountType;
  }

  public WalnutMPaymentDiscount setDiscountType(String discountType) {
    this.discountType = discountType;
    return this;
  }

  public Double getDiscountValue() {
    return discountValue;
  }

  public WalnutMPaymentDiscount setDiscountValue(Double discountValue) {
    this.discountValue = discountValue;
    return this;
  }

  /**
   * Quoted on the wire like the other JsonString fields, so 1500 is sent as "1500". Set a Long,
   * not a String.
   */
  public Long getEndDate() {
    return endDate;
  }

  public WalnutMPaymentDiscount setEndDate(Long endDate) {
    this.endDate = endDate;
    return this;
  }

  public Double getMaxDiscountAmount() {
    return maxDiscountAmount;
  }

  public WalnutMPaymentDiscount setMaxDiscountAmount(Double maxDiscountAmount) {
    this.maxDiscountAmount = maxDiscountAmount;
    return this;
  }

  public Double getMinTransactionAmount() {
    return minTransactionAmount;
  }

  public WalnutMPaymentDiscount setMinTransactionAmount(Double minTransactionAmount) {
    this.minTransactionAmount = minTransactionAmount;
    return this;
  }

  public String getPaymentType() {
    return paymentType;
  }

  public WalnutMPaymentDiscount setPaymentType(String paymentType) {
    this.paymentType = paymentType;
    return this;
  }

  public String getPolicyType() {
    return policyType;
  }

  public WalnutMPaymentDiscount setPolicyType(String policyType) {
    this.policyType = policyType;
    return this;
  }

  public String getStatus() {
    return status;
  }

  public WalnutMPaymentDiscount setStatus(String status) {
    this.status = status;
    return this;
  }

  public String getTermsAndConditions() {
    return termsAndConditions;
  }

  public WalnutMPaymentDiscount setTermsAndConditions(String termsAndConditions) {
    this.termsAndConditions = termsAndConditions;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public WalnutMPaymentDiscount setTitle(String title) {
    this.title = title;
    return this;
  }

  public Long getTransactionNumber() {
    return transactionNumber;
  }

  public WalnutMPaymentDiscount setTransactionNumber(Long transactionNumber) {
    this.transactionNumber = transactionNumber;
    return this;
  }

  public String getValidFor() {
    return validFor;
  }

  public WalnutMPaymentDiscount setValidFor(String validFor) {
    this.validFor = validFor;
    return this;
  }

  /**
   * The name passed is the JSON key, not the Java field name. set("coupon_code", v) fills
   * couponCode, while set("couponCode", v) only adds an extra entry.
   */
  @Override
  public WalnutMPaymentDiscount set(String fieldName, Object value) {
    return (WalnutMPaymentDiscount) super.set(fieldName, value);
  }

  /**
   * The cast holds because the superclass clone keeps the runtime class.
   */
  @Override
  public WalnutMPaymentDiscount clone() {
    return (WalnutMPaymentDiscount) super.clone();
  }

}
