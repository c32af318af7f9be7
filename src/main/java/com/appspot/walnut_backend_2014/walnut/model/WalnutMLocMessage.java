package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMLocMessage.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMLocMessage extends GenericJson {

  @Key("app_version")
  private String appVersion;

  @Key("device_uuid")
  private String deviceUuid;

  @Key("first_call")
  private Boolean firstCall;

  /**
   * Sent as a JSON string, so 1700 is written as "1700". A bare number is rejected when parsing.
   */
  @JsonString
  @Key("last_sync_time")
  private Long lastSyncTime;

  @Key
  private Double lat;

  /**
   * Embeds a whole WalnutMLineOfCredit, so its own string-encoded Long fields follow their rules
   * inside this message.
   */
  @Key
  private WalnutMLineOfCredit loc;

  @Key
  private Double lon;

  @Key
  private String source;

  /**
   * @param appVersion appVersion or {@code null} for none
   */
  public WalnutMLocMessage setAppVersion(String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  /**
   * @param firstCall firstCall or {@code null} for none
   */
  public WalnutMLocMessage setFirstCall(Boolean firstCall) {
    this.firstCall = firstCall;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastSyncTime() {
    return lastSyncTime;
  }

  /**
   * @param lastSyncTime lastSyncTime or {@code null} for none
   */
  public WalnutMLocMessage setLastSyncTime(Long lastSyncTime) {
    this.lastSyncTime = lastSyncTime;
    return this;
  }

  /**
   * @param lat lat or {@code null} for none
   */
  public WalnutMLocMessage setLat(Double lat) {
    this.lat = lat;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMLineOfCredit getLoc() {
    return loc;
  }

  /**
   * @param loc loc or {@code null} for none
   */
  public WalnutMLocMessage setLoc(WalnutMLineOfCredit loc) {
    this.loc = loc;
    return this;
  }

  /**
   * @param lon lon or {@code null} for none
   */
  public WalnutMLocMessage setLon(Double lon) {
    this.lon = lon;
    return this;
  }

  /**
   * @param source source or {@code null} for none
   */
  public WalnutMLocMessage setSource(String source) {
    this.source = source;
    return this;
  }

  @Override
  public WalnutMLocMessage set(String fieldName, Object value) {
    return (WalnutMLocMessage) super.set(fieldName, value);
  }

  @Override
  public WalnutMLocMessage clone() {
    return (WalnutMLocMessage) super.clone();
  }

}
