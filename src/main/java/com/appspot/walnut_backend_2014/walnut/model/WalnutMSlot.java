package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMSlot extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean available;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String slot;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getAvailable() {
    // Null means there was no "available" key, which is not the same as false. Unboxing null
    // throws NullPointerException.
    return available;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSlot() {
    // The slot is an opaque string that this class neither parses nor checks.
    return slot;
  }

  @Override
  public WalnutMSlot set(String fieldName, Object value) {
    return (WalnutMSlot) super.set(fieldName, value);
  }

  @Override
  public WalnutMSlot clone() {
    return (WalnutMSlot) super.clone();
  }

}
