package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMBSGenericObject.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMBSGenericObject extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private java.lang.String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_uuid")
  private java.lang.String groupUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("last_sync_time")
  private java.lang.Long lastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("mobile_number")
  private java.lang.String mobileNumber;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getGroupUuid() {
    // deviceUuid and mobileNumber have no typed accessors, so they are written with
    // set("device_uuid", ...) and set("mobile_number", ...).
    return groupUuid;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLastSyncTime() {
    // lastSyncTime travels as a quoted number; for example, "7" becomes 7L.
    return lastSyncTime;
  }

  @Override
  public WalnutMBSGenericObject set(String fieldName, Object value) {
    return (WalnutMBSGenericObject) super.set(fieldName, value);
  }

  @Override
  public WalnutMBSGenericObject clone() {
    return (WalnutMBSGenericObject) super.clone();
  }

}
