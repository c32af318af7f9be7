package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPWordProbabilities.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPWordProbabilities extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String cursor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("last_sync_time")
  @com.google.api.client.json.JsonString
  private Long lastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean more;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMPWordProbability> words;

  /**
   * @return value or {@code null} for none
   */
  public String getCursor() {
    // Fields here are filled only by parsing or by set; each is null when its key is absent.
    return cursor;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastSyncTime() {
    // Read from a JSON string into Long, e.g. "12" gives 12L.
    return lastSyncTime;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getMore() {
    // Boolean, so a missing "more" key gives null rather than false.
    return more;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMPWordProbability> getWords() {
    // Returns the parsed list itself. Null when "words" is absent.
    return words;
  }

  @Override
  public WalnutMPWordProbabilities set(String fieldName, Object value) {
    return (WalnutMPWordProbabilities) super.set(fieldName, value);
  }

  @Override
  public WalnutMPWordProbabilities clone() {
    return (WalnutMPWordProbabilities) super.clone();
  }

}
