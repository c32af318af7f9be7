package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.util.Data;

/**
 * Model definition for WalnutMUPIAccounts.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIAccounts extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMUPIAccount> accounts;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private java.lang.String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("last_sync_time")
  private Long lastSyncTime;

  // Keeps the list element class referenced for the JSON data layer.
  static {
    // Data.nullOf builds and caches the placeholder that stands for an explicit JSON null of this
    // type, and the result is dropped. Building it instantiates WalnutMUPIAccount reflectively, so
    // that class needs a no-argument constructor or this class fails to initialise.
    Data.nullOf(WalnutMUPIAccount.class);
  }

  /**
   * @param accounts accounts or {@code null} for none
   */
  public WalnutMUPIAccounts setAccounts(java.util.List<WalnutMUPIAccount> accounts) {
    // The list is stored as given, not copied. Null omits the accounts key and an empty list is
    // written as [].
    this.accounts = accounts;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMUPIAccounts setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLastSyncTime() {
    // Because of JsonString, last_sync_time is read from a JSON string, e.g. "8" becomes 8L.
    return lastSyncTime;
  }

  /**
   * @param lastSyncTime lastSyncTime or {@code null} for none
   */
  public WalnutMUPIAccounts setLastSyncTime(java.lang.Long lastSyncTime) {
    this.lastSyncTime = lastSyncTime;
    return this;
  }

  /**
   * accounts and device_uuid have setters only. Read them back with get("accounts") or
   * get("device_uuid").
   */
  @Override
  public WalnutMUPIAccounts set(String fieldName, Object value) {
    return (WalnutMUPIAccounts) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIAccounts clone() {
    return (WalnutMUPIAccounts) super.clone();
  }

}
