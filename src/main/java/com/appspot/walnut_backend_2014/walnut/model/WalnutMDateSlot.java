package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMDateSlot.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMDateSlot extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime date;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMSlot> slots;

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getDate() {
    // date is parsed from an RFC 3339 string into a DateTime, and is null when the key is absent.
    return date;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMSlot> getSlots() {
    // Returns the held list of WalnutMSlot, not a copy.
    return slots;
  }

  @Override
  public WalnutMDateSlot set(String fieldName, Object value) {
    return (WalnutMDateSlot) super.set(fieldName, value);
  }

  @Override
  public WalnutMDateSlot clone() {
    return (WalnutMDateSlot) super.clone();
  }

}
