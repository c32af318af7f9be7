package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMSplit extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("mobile_number")
  private String mobileNumber;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getAmount() {
    // This may be null and is subject to Double error; for example, 100.0 / 3 is
    // 33.333333333333336. Round shares before display.
    return amount;
  }

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMSplit setAmount(java.lang.Double amount) {
    this.amount = amount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMobileNumber() {
    return mobileNumber;
  }

  /**
   * @param mobileNumber mobileNumber or {@code null} for none
   */
  public WalnutMSplit setMobileNumber(String mobileNumber) {
    // There is no format check; the value is stored as given and sent under "mobile_number".
    this.mobileNumber = mobileNumber;
    return this;
  }

  @Override
  public WalnutMSplit set(String fieldName, Object value) {
    return (WalnutMSplit) super.set(fieldName, value);
  }

  @Override
  public WalnutMSplit clone() {
    return (WalnutMSplit) super.clone();
  }

}
