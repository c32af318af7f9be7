package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPingPong extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("ping_id")
  private String pingId;

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMPingPong setDeviceUuid(String deviceUuid) {
    // This class has no getters, so read values with get("device_uuid") or get("ping_id").
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @param pingId pingId or {@code null} for none
   */
  public WalnutMPingPong setPingId(String pingId) {
    // A null pingId leaves "ping_id" out of the JSON body instead of sending null.
    this.pingId = pingId;
    return this;
  }

  @Override
  public WalnutMPingPong set(String fieldName, Object value) {
    // Returns this class so chained calls keep access to the typed setters.
    return (WalnutMPingPong) super.set(fieldName, value);
  }

  @Override
  public WalnutMPingPong clone() {
    return (WalnutMPingPong) super.clone();
  }

}
