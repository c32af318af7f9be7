package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMLocPincode.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMLocPincode extends GenericJson {

  @Key("app_version")
  private String appVersion;

  /**
   * Null means the response had no "available" key, which is distinct from false.
   */
  @Key
  private Boolean available;

  @Key("check_for")
  private String checkFor;

  /**
   * A String, so text like "012345" keeps its leading zero, which a numeric type would drop.
   */
  @Key
  private String pincode;

  /**
   * @param appVersion appVersion or {@code null} for none
   */
  public WalnutMLocPincode setAppVersion(String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getAvailable() {
    return available;
  }

  /**
   * @param checkFor checkFor or {@code null} for none
   */
  public WalnutMLocPincode setCheckFor(String checkFor) {
    this.checkFor = checkFor;
    return this;
  }

  /**
   * @param pincode pincode or {@code null} for none
   */
  public WalnutMLocPincode setPincode(String pincode) {
    this.pincode = pincode;
    return this;
  }

  @Override
  public WalnutMLocPincode set(String fieldName, Object value) {
    return (WalnutMLocPincode) super.set(fieldName, value);
  }

  @Override
  public WalnutMLocPincode clone() {
    return (WalnutMLocPincode) super.clone();
  }

}
