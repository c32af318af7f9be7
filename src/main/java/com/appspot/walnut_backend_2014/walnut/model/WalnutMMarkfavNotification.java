package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMMarkfavNotification.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMMarkfavNotification extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean favourite;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("sub_type")
  private String subType;

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMMarkfavNotification setDeviceUuid(String deviceUuid) {
    // No getters exist; read fields back with get and the JSON key, e.g. get("device_uuid").
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @param favourite favourite or {@code null} for none
   */
  public WalnutMMarkfavNotification setFavourite(Boolean favourite) {
    // Boolean rather than boolean, so the field can stay null and be left out of the JSON instead
    // of sending false.
    this.favourite = favourite;
    return this;
  }

  /**
   * @param subType subType or {@code null} for none
   */
  public WalnutMMarkfavNotification setSubType(String subType) {
    this.subType = subType;
    return this;
  }

  /**
   * Returns this class for chaining. Names other than the three keys are stored as extra JSON
   * properties.
   */
  @Override
  public WalnutMMarkfavNotification set(String fieldName, Object value) {
    return (WalnutMMarkfavNotification) super.set(fieldName, value);
  }

  @Override
  public WalnutMMarkfavNotification clone() {
    return (WalnutMMarkfavNotification) super.clone();
  }

}
