package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPaymentBlockedBin.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentBlockedBin extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String value;

  /**
   * Returns null when the JSON had no "value" key. There is no setter, so this field is filled
   * only by parsing or through set.
   */
  public String getValue() {
    return value;
  }

  /**
   * The name passed is the JSON key, so set("value", x) writes the field.
   */
  @Override
  public WalnutMPaymentBlockedBin set(String fieldName, Object value) {
    return (WalnutMPaymentBlockedBin) super.set(fieldName, value);
  }

  @Override
  public WalnutMPaymentBlockedBin clone() {
    return (WalnutMPaymentBlockedBin) super.clone();
  }

}
