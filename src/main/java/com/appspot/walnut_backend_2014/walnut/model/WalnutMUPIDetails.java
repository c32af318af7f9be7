package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.util.Data;

/**
 * Model definition for WalnutMUPIDetails.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIDetails extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMUPIAccount> accounts;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_id")
  private java.lang.String deviceId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private java.lang.String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("upi_mobile_number")
  private java.lang.String upiMobileNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMUPIVpa> vpas;

  // Keeps the list element class referenced for the JSON data layer.
  static {
    // The same placeholder setup as in WalnutMUPIAccounts. It only covers WalnutMUPIAccount, and
    // creating it needs that class to have a no-argument constructor, or this class fails to
    // initialise.
    Data.nullOf(WalnutMUPIAccount.class);
  }

  /**
   * @param accounts accounts or {@code null} for none
   */
  public WalnutMUPIDetails setAccounts(java.util.List<WalnutMUPIAccount> accounts) {
    this.accounts = accounts;
    return this;
  }

  /**
   * @param deviceId deviceId or {@code null} for none
   */
  public WalnutMUPIDetails setDeviceId(String deviceId) {
    // device_id and device_uuid are separate JSON keys. Setting one leaves the other unchanged.
    this.deviceId = deviceId;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMUPIDetails setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @param upiMobileNumber upiMobileNumber or {@code null} for none
   */
  public WalnutMUPIDetails setUpiMobileNumber(String upiMobileNumber) {
    this.upiMobileNumber = upiMobileNumber;
    return this;
  }

  /**
   * @param vpas vpas or {@code null} for none
   */
  public WalnutMUPIDetails setVpas(java.util.List<WalnutMUPIVpa> vpas) {
    // The list is stored as given. Later changes to it by the caller show up on serialization, and
    // null omits the vpas key.
    this.vpas = vpas;
    return this;
  }

  /**
   * Every field here has a setter only. To read values back, use get with the JSON key, e.g.
   * get("upi_mobile_number"), since the field names do not match the keys.
   */
  @Override
  public WalnutMUPIDetails set(String fieldName, Object value) {
    return (WalnutMUPIDetails) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIDetails clone() {
    return (WalnutMUPIDetails) super.clone();
  }

}
