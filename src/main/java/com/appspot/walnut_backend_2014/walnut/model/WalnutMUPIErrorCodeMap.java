package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUPIErrorCodeMap.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIErrorCodeMap extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String api;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean delete;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("error_code")
  private java.lang.String errorCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long priority;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean retry;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("sub_text")
  private java.lang.String subText;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getApi() {
    return api;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getDelete() {
    // delete and retry may each be null, true or false. Unboxing either one into a boolean throws
    // NullPointerException when the key is absent.
    return delete;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getErrorCode() {
    return errorCode;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPriority() {
    // Because of JsonString, priority is read from a JSON string, e.g. "2" becomes 2L. A bare
    // number makes parsing throw.
    return priority;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getRetry() {
    return retry;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getSubText() {
    return subText;
  }

  /**
   * This class has getters only, so values come from parsing or from set with the JSON keys such
   * as "error_code" and "sub_text".
   */
  @Override
  public WalnutMUPIErrorCodeMap set(String fieldName, Object value) {
    return (WalnutMUPIErrorCodeMap) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIErrorCodeMap clone() {
    return (WalnutMUPIErrorCodeMap) super.clone();
  }

}
