package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMDataCursor.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMDataCursor extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String cursor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private java.lang.String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> otypes;

  /**
   * @param cursor cursor or {@code null} for none
   */
  public WalnutMDataCursor setCursor(java.lang.String cursor) {
    // Only setters exist, so the caller builds this object and serializes it. A null cursor leaves
    // the "cursor" key out.
    this.cursor = cursor;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMDataCursor setDeviceUuid(java.lang.String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @param otypes otypes or {@code null} for none
   */
  public WalnutMDataCursor setOtypes(java.util.List<java.lang.String> otypes) {
    // The list is stored by reference, so edits made after this call change what gets sent.
    this.otypes = otypes;
    return this;
  }

  @Override
  public WalnutMDataCursor set(String fieldName, Object value) {
    return (WalnutMDataCursor) super.set(fieldName, value);
  }

  @Override
  public WalnutMDataCursor clone() {
    return (WalnutMDataCursor) super.clone();
  }

}
