package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMAccountProviders.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMAccountProviders extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_providers")
  private java.util.List<WalnutMAccountProvider> accountProviders;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("last_sync_time")
  private java.lang.Long lastSyncTime;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMAccountProvider> getAccountProviders() {
    // Null when the response omits "account_providers", so callers must check before iterating.
    return accountProviders;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLastSyncTime() {
    // lastSyncTime is sent as a JSON string holding the number; for example, "100" reads as 100L.
    return lastSyncTime;
  }

  @Override
  public WalnutMAccountProviders set(String fieldName, Object value) {
    return (WalnutMAccountProviders) super.set(fieldName, value);
  }

  @Override
  public WalnutMAccountProviders clone() {
    return (WalnutMAccountProviders) super.clone();
  }

}
