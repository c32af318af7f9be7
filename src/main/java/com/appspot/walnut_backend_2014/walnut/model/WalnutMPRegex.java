package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPRegex.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPRegex extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long order;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("r_type")
  private String rType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String regex;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("replace_strings")
  private String replaceStrings;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String uuid;

  /**
   * @return value or {@code null} for none
   */
  public Long getOrder() {
    // Read from a JSON string and parsed to Long, e.g. "3" becomes 3L. Null when the key is
    // absent.
    return order;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getRType() {
    // The field rType maps to the JSON key "r_type"; the getter name keeps the capital R.
    return rType;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getRegex() {
    return regex;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getReplaceStrings() {
    return replaceStrings;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getUuid() {
    // No setters exist. All five fields come from parsing or from set with the JSON key.
    return uuid;
  }

  @Override
  public WalnutMPRegex set(String fieldName, Object value) {
    return (WalnutMPRegex) super.set(fieldName, value);
  }

  @Override
  public WalnutMPRegex clone() {
    return (WalnutMPRegex) super.clone();
  }

}
