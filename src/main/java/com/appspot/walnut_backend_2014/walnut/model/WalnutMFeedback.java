package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMFeedback.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMFeedback extends GenericJson {

  /**
   * Write-only like the other request models: no getters, and a null field is dropped from the
   * JSON rather than sent as null.
   */
  @Key("app_version")
  private String appVersion;

  @Key("device_uuid")
  private String deviceUuid;

  /**
   * The wire keys here are plain lat and lon, unlike user_loc_lat elsewhere; a rename must keep
   * these keys.
   */
  @Key
  private Double lat;

  @Key
  private Double lon;

  @Key("option_selected")
  private String optionSelected;

  /**
   * Maps to optional_text; leaving it unset omits the key entirely.
   */
  @Key("optional_text")
  private String optionalText;

  @Key
  private String screen;

  /**
   * @param appVersion appVersion or {@code null} for none
   */
  public WalnutMFeedback setAppVersion(String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMFeedback setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @param lat lat or {@code null} for none
   */
  public WalnutMFeedback setLat(Double lat) {
    this.lat = lat;
    return this;
  }

  /**
   * @param lon lon or {@code null} for none
   */
  public WalnutMFeedback setLon(Double lon) {
    this.lon = lon;
    return this;
  }

  /**
   * @param optionSelected optionSelected or {@code null} for
   *     none
   */
  public WalnutMFeedback setOptionSelected(String optionSelected) {
    this.optionSelected = optionSelected;
    return this;
  }

  /**
   * @param optionalText optionalText or {@code null} for none
   */
  public WalnutMFeedback setOptionalText(String optionalText) {
    this.optionalText = optionalText;
    return this;
  }

  /**
   * @param screen screen or {@code null} for none
   */
  public WalnutMFeedback setScreen(String screen) {
    this.screen = screen;
    return this;
  }

  @Override
  public WalnutMFeedback set(String fieldName, Object value) {
    return (WalnutMFeedback) super.set(fieldName, value);
  }

  @Override
  public WalnutMFeedback clone() {
    return (WalnutMFeedback) super.clone();
  }

}
