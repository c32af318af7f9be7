package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMUPIInstruments.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIInstruments extends GenericJson {

  /**
   * This field has a setter but no getter. Read it back by its JSON key, e.g. get("device_uuid").
   */
  @Key("device_uuid")
  private String deviceUuid;

  /**
   * The list is stored as given. A null list is omitted from the JSON, while an empty list is
   * written as [].
   */
  @Key
  private List<WalnutMUPIInstrument> instruments;

  /**
   * The value may be {@code null}.
   */
  @Key("last_sync_time")
  @JsonString
  private Long lastSyncTime;

  /**
   * No accessor exists for this field. Reach it by key with get("reload_data") or
   * set("reload_data", true).
   */
  @Key("reload_data")
  private Boolean reloadData;

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMUPIInstruments setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMUPIInstrument> getInstruments() {
    return instruments;
  }

  /**
   * @param instruments instruments or {@code null} for none
   */
  public WalnutMUPIInstruments setInstruments(List<WalnutMUPIInstrument> instruments) {
    this.instruments = instruments;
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
  public WalnutMUPIInstruments setLastSyncTime(Long lastSyncTime) {
    // Sent as a quoted decimal string, like the other @JsonString Long fields.
    this.lastSyncTime = lastSyncTime;
    return this;
  }

  @Override
  public WalnutMUPIInstruments set(String fieldName, Object value) {
    return (WalnutMUPIInstruments) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIInstruments clone() {
    return (WalnutMUPIInstruments) super.clone();
  }

}
