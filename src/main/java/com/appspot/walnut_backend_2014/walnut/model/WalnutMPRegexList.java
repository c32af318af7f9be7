package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPRegexList.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPRegexList extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("last_sync_time")
  @com.google.api.client.json.JsonString
  private Long lastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("regex_list")
  private java.util.List<WalnutMPRegex> regexList;

  /**
   * @return value or {@code null} for none
   */
  public Long getLastSyncTime() {
    // Read from a JSON string into Long, e.g. "12" gives 12L. Null when absent.
    return lastSyncTime;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMPRegex> getRegexList() {
    // Returns the parsed list itself. It is null, not empty, when "regex_list" is missing.
    return regexList;
  }

  @Override
  public WalnutMPRegexList set(String fieldName, Object value) {
    return (WalnutMPRegexList) super.set(fieldName, value);
  }

  @Override
  public WalnutMPRegexList clone() {
    return (WalnutMPRegexList) super.clone();
  }

}
