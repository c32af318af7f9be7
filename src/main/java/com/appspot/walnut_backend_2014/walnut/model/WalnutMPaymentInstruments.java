package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentInstruments extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMPaymentInstrument> instruments;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("last_sync_time")
  @com.google.api.client.json.JsonString
  private java.lang.Long lastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean reload;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMPaymentInstrument> getInstruments() {
    // This is null when the response had no "instruments" key, so check before iterating. An empty
    // list and an absent key are different cases.
    return instruments;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLastSyncTime() {
    // Because of @JsonString, the number arrives quoted; for example, "1500" parses to 1500L.
    return lastSyncTime;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getReload() {
    // Boxed, so null means no "reload" key was sent. Unboxing it directly throws
    // NullPointerException.
    return reload;
  }

  @Override
  public WalnutMPaymentInstruments set(String fieldName, Object value) {
    return (WalnutMPaymentInstruments) super.set(fieldName, value);
  }

  @Override
  public WalnutMPaymentInstruments clone() {
    return (WalnutMPaymentInstruments) super.clone();
  }

}
