package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPConfig.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPConfig extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("last_sync_time")
  @com.google.api.client.json.JsonString
  private Long lastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("lower_threshold")
  private Double lowerThreshold;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("min_app_version")
  @com.google.api.client.json.JsonString
  private Long minAppVersion;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String strings;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("super_spam_threshold")
  private Double superSpamThreshold;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("upper_threshold")
  private Double upperThreshold;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("words_file_url")
  private String wordsFileUrl;

  /**
   * @return value or {@code null} for none
   */
  public Double getLowerThreshold() {
    // Only five fields have getters. lastSyncTime and minAppVersion must be read with
    // get("last_sync_time") or get("min_app_version").
    return lowerThreshold;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStrings() {
    // A single JSON string, not a list.
    return strings;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getSuperSpamThreshold() {
    return superSpamThreshold;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getUpperThreshold() {
    // The lower and upper thresholds are independent nullable numbers; nothing here keeps lower
    // below upper.
    return upperThreshold;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getWordsFileUrl() {
    return wordsFileUrl;
  }

  @Override
  public WalnutMPConfig set(String fieldName, Object value) {
    // When writing a Long field by name, pass a Long, e.g. set("min_app_version", 12L). On the
    // wire it appears as the string "12".
    return (WalnutMPConfig) super.set(fieldName, value);
  }

  @Override
  public WalnutMPConfig clone() {
    return (WalnutMPConfig) super.clone();
  }

}
