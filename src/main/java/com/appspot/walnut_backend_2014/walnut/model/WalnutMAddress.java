package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMAddress.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMAddress extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("address_line_1")
  private java.lang.String addressLine1;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("address_line_2")
  private java.lang.String addressLine2;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("address_line_3")
  private java.lang.String addressLine3;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String city;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("ic_pincode_status")
  private java.lang.String icPincodeStatus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String pincode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String state;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("xb_pincode_status")
  private java.lang.String xbPincodeStatus;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAddressLine1() {
    // Each line maps to its own numbered key, "address_line_1" to "address_line_3". A null line is
    // left out of the request rather than sent as an empty string.
    return addressLine1;
  }

  /**
   * @param addressLine1 addressLine1 or {@code null} for none
   */
  public WalnutMAddress setAddressLine1(java.lang.String addressLine1) {
    // Returns this so setters can be chained while building the object.
    this.addressLine1 = addressLine1;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAddressLine2() {
    return addressLine2;
  }

  /**
   * @param addressLine2 addressLine2 or {@code null} for none
   */
  public WalnutMAddress setAddressLine2(java.lang.String addressLine2) {
    this.addressLine2 = addressLine2;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAddressLine3() {
    return addressLine3;
  }

  /**
   * @param addressLine3 addressLine3 or {@code null} for none
   */
  public WalnutMAddress setAddressLine3(java.lang.String addressLine3) {
    this.addressLine3 = addressLine3;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getCity() {
    return city;
  }

  /**
   * @param city city or {@code null} for none
   */
  public WalnutMAddress setCity(java.lang.String city) {
    this.city = city;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getIcPincodeStatus() {
    return icPincodeStatus;
  }

  /**
   * @param icPincodeStatus icPincodeStatus or {@code null} for none
   */
  public WalnutMAddress setIcPincodeStatus(java.lang.String icPincodeStatus) {
    // Both pincode status fields are plain strings, and no set of allowed values is checked here.
    this.icPincodeStatus = icPincodeStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getPincode() {
    // pincode is text, so leading zeros are preserved and no numeric range is enforced.
    return pincode;
  }

  /**
   * @param pincode pincode or {@code null} for none
   */
  public WalnutMAddress setPincode(java.lang.String pincode) {
    this.pincode = pincode;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getState() {
    return state;
  }

  /**
   * @param state state or {@code null} for none
   */
  public WalnutMAddress setState(java.lang.String state) {
    this.state = state;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getXbPincodeStatus() {
    return xbPincodeStatus;
  }

  /**
   * @param xbPincodeStatus xbPincodeStatus or {@code null} for none
   */
  public WalnutMAddress setXbPincodeStatus(java.lang.String xbPincodeStatus) {
    this.xbPincodeStatus = xbPincodeStatus;
    return this;
  }

  /**
   * Keys for set() are the wire names, such as "address_line_2", not the Java field names.
   */
  @Override
  public WalnutMAddress set(String fieldName, Object value) {
    return (WalnutMAddress) super.set(fieldName, value);
  }

  /**
   * The cast holds because the superclass copy keeps the runtime class.
   */
  @Override
  public WalnutMAddress clone() {
    return (WalnutMAddress) super.clone();
  }

}
