package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMSyncSettings.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMSyncSettings extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("sync_count")
  private Long syncCount;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getSyncCount() {
    // Because of JsonString, sync_count is read from a JSON string, e.g. "5" becomes 5L. A bare
    // JSON number under this key makes parsing throw IllegalArgumentException.
    return syncCount;
  }

  /**
   * Narrows the return type for chaining. The name must be the JSON key "sync_count", not
   * "syncCount". Any other name lands among the extra keys.
   */
  @Override
  public WalnutMSyncSettings set(String fieldName, Object value) {
    return (WalnutMSyncSettings) super.set(fieldName, value);
  }

  @Override
  public WalnutMSyncSettings clone() {
    return (WalnutMSyncSettings) super.clone();
  }

}
