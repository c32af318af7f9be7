package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMCalEMI.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMCalEMI extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean available;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long days;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("interest_free")
  private java.lang.Boolean interestFree;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_one_time_payment")
  private java.lang.Boolean isOneTimePayment;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String message;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("message_drawdown")
  private java.lang.String messageDrawdown;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long months;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getAmount() {
    // amount, days and months are whole Long values sent as JSON strings; for example, 12 months
    // arrives as "12". Fractional values cannot be held here.
    return amount;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getAvailable() {
    // The Boolean flags have three states: null means the key was absent, and callers must not
    // read that as false.
    return available;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getDays() {
    return days;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getInterestFree() {
    return interestFree;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsOneTimePayment() {
    return isOneTimePayment;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getMessage() {
    // message and messageDrawdown come from the separate keys "message" and "message_drawdown".
    return message;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getMessageDrawdown() {
    return messageDrawdown;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getMonths() {
    return months;
  }

  @Override
  public WalnutMCalEMI set(String fieldName, Object value) {
    return (WalnutMCalEMI) super.set(fieldName, value);
  }

  @Override
  public WalnutMCalEMI clone() {
    return (WalnutMCalEMI) super.clone();
  }

}
