package com.appspot.walnut_backend_2014.walnut.model;

import java.util.List;

/**
 * Model definition for WalnutMPaymentDiscounts.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentDiscounts extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<WalnutMPaymentDiscount> discounts;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String error;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long status;

  /**
   * Null when the response had no "discounts" key, rather than an empty list, so check it before
   * iterating.
   */
  public List<WalnutMPaymentDiscount> getDiscounts() {
    return discounts;
  }

  public String getError() {
    return error;
  }

  /**
   * Parsed from a JSON string because of JsonString, so "200" becomes 200L. It is null when
   * absent.
   */
  public Long getStatus() {
    return status;
  }

  @Override
  public WalnutMPaymentDiscounts set(String fieldName, Object value) {
    return (WalnutMPaymentDiscounts) super.set(fieldName, value);
  }

  @Override
  public WalnutMPaymentDiscounts clone() {
    return (WalnutMPaymentDiscounts) super.clone();
  }

}
