package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMDrawDownPrepayment.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMDrawDownPrepayment extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("drawdown_uuid")
  private java.lang.String drawdownUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String message;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("prepayment_allowed")
  private java.lang.Boolean prepaymentAllowed;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("prepayment_amount")
  private java.lang.Long prepaymentAmount;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getMessage() {
    // drawdownUuid has no typed accessor, so it is written with set("drawdown_uuid", ...).
    return message;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getPrepaymentAllowed() {
    // Null means the key was absent, not that prepayment is refused.
    return prepaymentAllowed;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPrepaymentAmount() {
    // prepaymentAmount arrives as a quoted whole number; for example, "2500" reads as 2500L.
    return prepaymentAmount;
  }

  @Override
  public WalnutMDrawDownPrepayment set(String fieldName, Object value) {
    return (WalnutMDrawDownPrepayment) super.set(fieldName, value);
  }

  @Override
  public WalnutMDrawDownPrepayment clone() {
    return (WalnutMDrawDownPrepayment) super.clone();
  }

}
