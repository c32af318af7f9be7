package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMMobileNumber.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMMobileNumber extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("mobile_number")
  private String mobileNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("payment_config")
  private WalnutMPaymentConfig paymentConfig;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("referral_info")
  private WalnutMReferralInfo referralInfo;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("response_msg")
  private String responseMsg;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean valid;

  /**
   * @return value or {@code null} for none
   */
  public String getMobileNumber() {
    // There are no setters, so values come from parsing a response or from set with the JSON key.
    return mobileNumber;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMPaymentConfig getPaymentConfig() {
    // Parsed into its own model class. Null when "payment_config" is absent.
    return paymentConfig;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMReferralInfo getReferralInfo() {
    return referralInfo;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getValid() {
    // Boolean, so a missing "valid" key gives null, not false. Check for null before unboxing.
    return valid;
  }

  /**
   * responseMsg has no getter; read it with get("response_msg"). Returns this class for chaining.
   */
  @Override
  public WalnutMMobileNumber set(String fieldName, Object value) {
    return (WalnutMMobileNumber) super.set(fieldName, value);
  }

  @Override
  public WalnutMMobileNumber clone() {
    return (WalnutMMobileNumber) super.clone();
  }

}
