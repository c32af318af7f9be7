package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMEditATM.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMEditATM extends GenericJson {

  /**
   * Request body only: every field has a setter and none a getter, and fields left null are
   * omitted from the serialized JSON.
   */
  @Key
  private Double accuracy;

  @Key("atm_uuid")
  private String atmUuid;

  @Key
  private String option;

  /**
   * Latitude and longitude are separate boxed values; setting one without the other sends only
   * that one key.
   */
  @Key("user_loc_lat")
  private Double userLocLat;

  @Key("user_loc_lon")
  private Double userLocLon;

  @Key("value_selected")
  private String valueSelected;

  /**
   * @param accuracy accuracy or {@code null} for none
   */
  public WalnutMEditATM setAccuracy(Double accuracy) {
    this.accuracy = accuracy;
    return this;
  }

  /**
   * @param atmUuid atmUuid or {@code null} for none
   */
  public WalnutMEditATM setAtmUuid(String atmUuid) {
    this.atmUuid = atmUuid;
    return this;
  }

  /**
   * @param option option or {@code null} for none
   */
  public WalnutMEditATM setOption(String option) {
    this.option = option;
    return this;
  }

  /**
   * @param userLocLat userLocLat or {@code null} for none
   */
  public WalnutMEditATM setUserLocLat(Double userLocLat) {
    this.userLocLat = userLocLat;
    return this;
  }

  /**
   * @param userLocLon userLocLon or {@code null} for none
   */
  public WalnutMEditATM setUserLocLon(Double userLocLon) {
    this.userLocLon = userLocLon;
    return this;
  }

  /**
   * @param valueSelected valueSelected or {@code null} for none
   */
  public WalnutMEditATM setValueSelected(String valueSelected) {
    this.valueSelected = valueSelected;
    return this;
  }

  @Override
  public WalnutMEditATM set(String fieldName, Object value) {
    return (WalnutMEditATM) super.set(fieldName, value);
  }

  @Override
  public WalnutMEditATM clone() {
    return (WalnutMEditATM) super.clone();
  }

}
