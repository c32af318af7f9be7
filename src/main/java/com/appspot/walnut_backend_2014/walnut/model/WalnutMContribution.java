package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMContribution.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMContribution extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private WalnutMSplitUser member;

  /**
   * Narrows the return type so chained calls keep this class. A name with no matching key is kept
   * as an extra JSON entry instead of being rejected.
   */
  @Override
  public WalnutMContribution set(String fieldName, Object value) {
    return (WalnutMContribution) super.set(fieldName, value);
  }

  /**
   * The cast holds because the superclass clone keeps the runtime class.
   */
  @Override
  public WalnutMContribution clone() {
    return (WalnutMContribution) super.clone();
  }

}
