package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMStatus.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMStatus extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String error;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String message;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long status;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getMessage() {
    return message;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getStatus() {
    // Because of JsonString this is read from a JSON string, e.g. "7" becomes 7L.
    return status;
  }

  /**
   * Narrows the return type so calls can be chained. The name is the JSON key, so set("error", v)
   * reaches the error field, which has no getter here. An unknown name is kept as an extra key.
   */
  @Override
  public WalnutMStatus set(String fieldName, Object value) {
    return (WalnutMStatus) super.set(fieldName, value);
  }

  @Override
  public WalnutMStatus clone() {
    return (WalnutMStatus) super.clone();
  }

}
