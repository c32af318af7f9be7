package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUPIVpas.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUPIVpas extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  @com.google.api.client.util.Key("last_sync_time")
  @com.google.api.client.json.JsonString
  private Long lastSyncTime;

  /**
   * Parsed elements are built as WalnutMUPIVpa from the list's generic type; an absent vpas key
   * leaves this null, not an empty list.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMUPIVpa> vpas;

  public WalnutMUPIVpas setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  public Long getLastSyncTime() {
    return lastSyncTime;
  }

  public WalnutMUPIVpas setLastSyncTime(Long lastSyncTime) {
    this.lastSyncTime = lastSyncTime;
    return this;
  }

  /**
   * Returns the held list itself, so changes made by the caller show up in this object and in its
   * next serialization.
   */
  public java.util.List<WalnutMUPIVpa> getVpas() {
    return vpas;
  }

  public WalnutMUPIVpas setVpas(java.util.List<WalnutMUPIVpa> vpas) {
    this.vpas = vpas;
    return this;
  }

  @Override
  public WalnutMUPIVpas set(String fieldName, Object value) {
    return (WalnutMUPIVpas) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIVpas clone() {
    return (WalnutMUPIVpas) super.clone();
  }

}
