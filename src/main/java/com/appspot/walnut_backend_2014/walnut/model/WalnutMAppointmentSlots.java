package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMAppointmentSlots.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMAppointmentSlots extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("app_version")
  private java.lang.String appVersion;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String city;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String pincode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMDateSlot> slots;

  /**
   * @param appVersion appVersion or {@code null} for none
   */
  public WalnutMAppointmentSlots setAppVersion(java.lang.String appVersion) {
    // appVersion, city and pincode can only be written, while slots has only a getter and is
    // filled by parsing.
    this.appVersion = appVersion;
    return this;
  }

  /**
   * @param city city or {@code null} for none
   */
  public WalnutMAppointmentSlots setCity(java.lang.String city) {
    this.city = city;
    return this;
  }

  /**
   * @param pincode pincode or {@code null} for none
   */
  public WalnutMAppointmentSlots setPincode(java.lang.String pincode) {
    this.pincode = pincode;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMDateSlot> getSlots() {
    // Each entry groups WalnutMSlot values under one date. Null when "slots" is absent.
    return slots;
  }

  @Override
  public WalnutMAppointmentSlots set(String fieldName, Object value) {
    return (WalnutMAppointmentSlots) super.set(fieldName, value);
  }

  @Override
  public WalnutMAppointmentSlots clone() {
    return (WalnutMAppointmentSlots) super.clone();
  }

}
