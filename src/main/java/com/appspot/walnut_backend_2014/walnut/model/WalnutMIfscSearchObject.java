package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMIfscSearchObject.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMIfscSearchObject extends GenericJson {

  /**
   * Response-only: every field is a string with a getter and no setter; any missing key reads as
   * null, so callers must check before use.
   */
  @Key
  private String address;

  @Key
  private String bank;

  @Key
  private String branch;

  @Key
  private String city;

  /**
   * The key is lowercase "ifsc"; the value is kept as sent, with no case or format normalisation
   * here.
   */
  @Key
  private String ifsc;

  @Key
  private String state;

  /**
   * @return value or {@code null} for none
   */
  public String getAddress() {
    return address;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBank() {
    return bank;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBranch() {
    return branch;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCity() {
    return city;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getIfsc() {
    return ifsc;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getState() {
    return state;
  }

  @Override
  public WalnutMIfscSearchObject set(String fieldName, Object value) {
    return (WalnutMIfscSearchObject) super.set(fieldName, value);
  }

  @Override
  public WalnutMIfscSearchObject clone() {
    return (WalnutMIfscSearchObject) super.clone();
  }

}
