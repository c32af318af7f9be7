package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMATMs.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMATMs extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMATM> atms;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMATM> getAtms() {
    // Returns the held list, or null when the response had no "atms" key; an empty JSON array
    // gives an empty list instead.
    return atms;
  }

  @Override
  public WalnutMATMs set(String fieldName, Object value) {
    return (WalnutMATMs) super.set(fieldName, value);
  }

  @Override
  public WalnutMATMs clone() {
    return (WalnutMATMs) super.clone();
  }

}
