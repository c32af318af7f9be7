package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMUPIMobileNumber.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIMobileNumber extends GenericJson {

  /**
   * The class has no setters, and message and valid have no getters. Read those two with
   * get("message") and get("valid").
   */
  @Key
  private String message;

  @Key("mobile_number")
  private String mobileNumber;

  @Key("response_code")
  private String responseCode;

  /**
   * Arrives as a quoted number string, so "30" parses to 30L. It is null when the key is absent.
   */
  @Key("retry_after")
  @JsonString
  private Long retryAfter;

  @Key
  private String status;

  /**
   * Boxed, so a missing key is null. Check for null before unboxing.
   */
  @Key
  private Boolean valid;

  /**
   * @return value or {@code null} for none
   */
  public String getMobileNumber() {
    return mobileNumber;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getResponseCode() {
    return responseCode;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getRetryAfter() {
    return retryAfter;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStatus() {
    return status;
  }

  @Override
  public WalnutMUPIMobileNumber set(String fieldName, Object value) {
    return (WalnutMUPIMobileNumber) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIMobileNumber clone() {
    return (WalnutMUPIMobileNumber) super.clone();
  }

}
