package com.appspot.walnut_backend_2014.walnut.model;

import java.util.List;

/**
 * Model definition for WalnutMUPIErrorCodeMaps.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIErrorCodeMaps extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("last_sync_time")
  private Long lastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("reload_map")
  private Boolean reloadMap;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("upi_error_code_maps")
  private List<WalnutMUPIErrorCodeMap> upiErrorCodeMaps;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLastSyncTime() {
    // last_sync_time is a JsonString value, so "3" parses to 3L and a bare number is rejected.
    return lastSyncTime;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getReloadMap() {
    // reloadMap may be null as well as true or false. Check for null before unboxing.
    return reloadMap;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMUPIErrorCodeMap> getUpiErrorCodeMaps() {
    // This returns the stored list itself, so edits to it change this object's content.
    return upiErrorCodeMaps;
  }

  @Override
  public WalnutMUPIErrorCodeMaps set(String fieldName, Object value) {
    return (WalnutMUPIErrorCodeMaps) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIErrorCodeMaps clone() {
    return (WalnutMUPIErrorCodeMaps) super.clone();
  }

}
