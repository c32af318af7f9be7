package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMConversionRate.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMConversionRate extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String currency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double rate;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getCurrency() {
    // currency is a free string, and no code format is checked.
    return currency;
  }

  /**
   * @param currency currency or {@code null} for none
   */
  public WalnutMConversionRate setCurrency(java.lang.String currency) {
    this.currency = currency;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getRate() {
    // rate is a Double, so an absent rate (null) must be told apart from 0.0 before it is used in
    // arithmetic.
    return rate;
  }

  /**
   * @param rate rate or {@code null} for none
   */
  public WalnutMConversionRate setRate(java.lang.Double rate) {
    this.rate = rate;
    return this;
  }

  @Override
  public WalnutMConversionRate set(String fieldName, Object value) {
    return (WalnutMConversionRate) super.set(fieldName, value);
  }

  @Override
  public WalnutMConversionRate clone() {
    return (WalnutMConversionRate) super.clone();
  }

}
