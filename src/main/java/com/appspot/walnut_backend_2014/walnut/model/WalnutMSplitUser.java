package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMSplitUser extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("mobile_number")
  private String mobileNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;

  /**
   * @return value or {@code null} for none
   */
  public String getMobileNumber() {
    // Kept as a String so leading zeros and a leading + survive, which a number type would drop.
    return mobileNumber;
  }

  /**
   * @param mobileNumber mobileNumber or {@code null} for none
   */
  public WalnutMSplitUser setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @param name name or {@code null} for none
   */
  public WalnutMSplitUser setName(String name) {
    // Either field may be null independently, and a null field leaves its key out of the JSON.
    this.name = name;
    return this;
  }

  @Override
  public WalnutMSplitUser set(String fieldName, Object value) {
    // fieldName is the JSON key, for example "mobile_number", not the Java name "mobileNumber".
    return (WalnutMSplitUser) super.set(fieldName, value);
  }

  @Override
  public WalnutMSplitUser clone() {
    return (WalnutMSplitUser) super.clone();
  }

}
