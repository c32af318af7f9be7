package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMSetBackup extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMBackupObject> data;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * @param data data or {@code null} for none
   */
  public WalnutMSetBackup setData(java.util.List<WalnutMBackupObject> data) {
    // The list is kept by reference, so later changes to it appear when this object is serialized.
    // Null omits "data"; an empty list is sent as [].
    this.data = data;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMSetBackup setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  @Override
  public WalnutMSetBackup set(String fieldName, Object value) {
    return (WalnutMSetBackup) super.set(fieldName, value);
  }

  @Override
  public WalnutMSetBackup clone() {
    return (WalnutMSetBackup) super.clone();
  }

}
