package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMMerchants.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMMerchants extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMMerchant> merchants;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMMerchant> getMerchants() {
    // Returns the stored list, not a copy. Null when the JSON had no "merchants" key.
    return merchants;
  }

  /**
   * @param merchants merchants or {@code null} for none
   */
  public WalnutMMerchants setMerchants(java.util.List<WalnutMMerchant> merchants) {
    this.merchants = merchants;
    return this;
  }

  /**
   * Returns this class for chaining. Names other than "merchants" become extra JSON properties.
   */
  @Override
  public WalnutMMerchants set(String fieldName, Object value) {
    return (WalnutMMerchants) super.set(fieldName, value);
  }

  @Override
  public WalnutMMerchants clone() {
    return (WalnutMMerchants) super.clone();
  }

}
