/*
 * Carries one device's client details as JSON: app and rule versions, a registration id, a
 * notification sync time and a free-form attributes string. Long values are sent as quoted numbers
 * through JsonString. appVersion and ruleVersion have no typed setter and are set with the
 * inherited set, using the keys app_version and rule_version.
 */
package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUserInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUserInfo extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key("app_version")
  @com.google.api.client.json.JsonString
  private Long appVersion;

  @com.google.api.client.util.Key
  private String attributes;

  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  @com.google.api.client.util.Key("notification_sync_time")
  @com.google.api.client.json.JsonString
  private Long notificationSyncTime;

  @com.google.api.client.util.Key("registration_id")
  private String registrationId;

  @com.google.api.client.util.Key("rule_version")
  @com.google.api.client.json.JsonString
  private Long ruleVersion;

  /**
   * The only value here with both a getter and a setter. It is kept as an opaque string that this
   * class does not parse.
   */
  public String getAttributes() {
    return attributes;
  }

  public WalnutMUserInfo setAttributes(String attributes) {
    this.attributes = attributes;
    return this;
  }

  public WalnutMUserInfo setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  public WalnutMUserInfo setNotificationSyncTime(Long notificationSyncTime) {
    this.notificationSyncTime = notificationSyncTime;
    return this;
  }

  public WalnutMUserInfo setRegistrationId(String registrationId) {
    this.registrationId = registrationId;
    return this;
  }

  @Override
  public WalnutMUserInfo set(String fieldName, Object value) {
    return (WalnutMUserInfo) super.set(fieldName, value);
  }

  @Override
  public WalnutMUserInfo clone() {
    return (WalnutMUserInfo) super.clone();
  }

}
