package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMAcknowledgementNumber.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMAcknowledgementNumber extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("acknowledgement_number")
  private java.lang.String acknowledgementNumber;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAcknowledgementNumber() {
    // This is the only mapped field, read from "acknowledgement_number". It is null when the
    // response has no such key, so callers must check it before use.
    return acknowledgementNumber;
  }

  @Override
  public WalnutMAcknowledgementNumber set(String fieldName, Object value) {
    return (WalnutMAcknowledgementNumber) super.set(fieldName, value);
  }

  @Override
  public WalnutMAcknowledgementNumber clone() {
    return (WalnutMAcknowledgementNumber) super.clone();
  }

}
