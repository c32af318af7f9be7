/*
 * Carries one device profile as JSON: device identity, platform, a push registration id, external
 * payment identifiers, activity counters and a sync timestamp. The counters are Longs sent as
 * quoted strings through JsonString, while sync_time is a DateTime. Outgoing instances are built
 * with chained setters. Several fields have no typed accessor and are reached through the
 * inherited get and set by JSON key: device_id, the two paynimo identifiers and shortsms_count.
 * gcm_registration_id and platform are set-only, and sync_time is read-only.
 */
package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUserProfile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUserProfile extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key("device_id")
  private String deviceId;

  @com.google.api.client.util.Key("device_name")
  private String deviceName;

  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The counters are quoted in the JSON, so an eventCount of 42 is written as "42" and parsed back
   * from the same string.
   */
  @com.google.api.client.util.Key("event_count")
  @com.google.api.client.json.JsonString
  private Long eventCount;

  @com.google.api.client.util.Key("gcm_registration_id")
  private String gcmRegistrationId;

  @com.google.api.client.util.Key("paynimo_alias_id")
  private String paynimoAliasId;

  @com.google.api.client.util.Key("paynimo_user_id")
  private String paynimoUserId;

  @com.google.api.client.util.Key
  private String platform;

  @com.google.api.client.util.Key("profile_attrs")
  private String profileAttrs;

  @com.google.api.client.util.Key("shortsms_count")
  @com.google.api.client.json.JsonString
  private Long shortsmsCount;

  @com.google.api.client.util.Key("statement_count")
  @com.google.api.client.json.JsonString
  private Long statementCount;

  /**
   * DateTime is written as an RFC 3339 timestamp string rather than as a quoted Long. It has only
   * a getter, so it is filled from a parsed response or through set("sync_time", ...).
   */
  @com.google.api.client.util.Key("sync_time")
  private com.google.api.client.util.DateTime syncTime;

  @com.google.api.client.util.Key("transaction_count")
  @com.google.api.client.json.JsonString
  private Long transactionCount;

  public String getDeviceName() {
    return deviceName;
  }

  public WalnutMUserProfile setDeviceName(String deviceName) {
    this.deviceName = deviceName;
    return this;
  }

  public String getDeviceUuid() {
    return deviceUuid;
  }

  public WalnutMUserProfile setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  public Long getEventCount() {
    return eventCount;
  }

  public WalnutMUserProfile setEventCount(Long eventCount) {
    this.eventCount = eventCount;
    return this;
  }

  /**
   * Write-only from Java; read it back through get("gcm_registration_id").
   */
  public WalnutMUserProfile setGcmRegistrationId(String gcmRegistrationId) {
    this.gcmRegistrationId = gcmRegistrationId;
    return this;
  }

  /**
   * Also write-only; get("platform") reads it back.
   */
  public WalnutMUserProfile setPlatform(String platform) {
    this.platform = platform;
    return this;
  }

  public String getProfileAttrs() {
    return profileAttrs;
  }

  public WalnutMUserProfile setProfileAttrs(String profileAttrs) {
    this.profileAttrs = profileAttrs;
    return this;
  }

  public Long getStatementCount() {
    return statementCount;
  }

  public WalnutMUserProfile setStatementCount(Long statementCount) {
    this.statementCount = statementCount;
    return this;
  }

  public com.google.api.client.util.DateTime getSyncTime() {
    return syncTime;
  }

  public Long getTransactionCount() {
    return transactionCount;
  }

  public WalnutMUserProfile setTransactionCount(Long transactionCount) {
    this.transactionCount = transactionCount;
    return this;
  }

  /**
   * A name that matches a declared key, such as "device_id", fills a field that has no typed
   * setter; any other name is kept as an unknown key.
   */
  @Override
  public WalnutMUserProfile set(String fieldName, Object value) {
    return (WalnutMUserProfile) super.set(fieldName, value);
  }

  /**
   * The inherited clone returns the same runtime class, so the downcast holds.
   */
  @Override
  public WalnutMUserProfile clone() {
    return (WalnutMUserProfile) super.clone();
  }

}
