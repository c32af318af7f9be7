package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMDrawDowns.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMDrawDowns extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMDrawDown> drawdowns;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMDrawDown> getDrawdowns() {
    // Each element parses as a WalnutMDrawDown. The list is null when "drawdowns" is absent and
    // empty when the array is empty.
    return drawdowns;
  }

  @Override
  public WalnutMDrawDowns set(String fieldName, Object value) {
    return (WalnutMDrawDowns) super.set(fieldName, value);
  }

  @Override
  public WalnutMDrawDowns clone() {
    return (WalnutMDrawDowns) super.clone();
  }

  static {
    // references WalnutMDrawDown through its cached null instance
    com.google.api.client.util.Data.nullOf(WalnutMDrawDown.class);
  }
}
