package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPaymentInstrumentDelete.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentInstrumentDelete extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String error;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("payment_instrument_uuid")
  private String paymentInstrumentUuid;

  /**
   * deviceUuid can be set but has no getter, so read it back with get("device_uuid").
   */
  public WalnutMPaymentInstrumentDelete setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * Only filled from a parsed response, since there is no setter. Null means the key was absent.
   */
  public String getError() {
    return error;
  }

  public String getPaymentInstrumentUuid() {
    return paymentInstrumentUuid;
  }

  public WalnutMPaymentInstrumentDelete setPaymentInstrumentUuid(String paymentInstrumentUuid) {
    this.paymentInstrumentUuid = paymentInstrumentUuid;
    return this;
  }

  /**
   * The name passed is the JSON key, so set("payment_instrument_uuid", v) writes the field, while
   * a camel-case name adds an extra entry.
   */
  @Override
  public WalnutMPaymentInstrumentDelete set(String fieldName, Object value) {
    return (WalnutMPaymentInstrumentDelete) super.set(fieldName, value);
  }

  @Override
  public WalnutMPaymentInstrumentDelete clone() {
    return (WalnutMPaymentInstrumentDelete) super.clone();
  }

}
