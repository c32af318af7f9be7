package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMLocConfig.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMLocConfig extends GenericJson {

  @Key("app_version")
  private String appVersion;

  /**
   * The suspension flags are boxed. Null means the key was absent, and unboxing null throws
   * NullPointerException.
   */
  @Key("application_suspended")
  private Boolean applicationSuspended;

  @Key("disbursal_suspended")
  private Boolean disbursalSuspended;

  @Key("document_bucket")
  private String documentBucket;

  @Key("is_drawdown_allowed")
  private Boolean isDrawdownAllowed;

  @JsonString
  @Key("last_sync_time")
  private Long lastSyncTime;

  /**
   * min_app_version is a string-encoded Long, but app_version is a free-form String. Comparing the
   * two needs an explicit conversion.
   */
  @JsonString
  @Key("min_app_version")
  private Long minAppVersion;

  @Key("offer_suspended")
  private Boolean offerSuspended;

  @Key("show_offer_countdown")
  private Boolean showOfferCountdown;

  /**
   * A single String, not a map. Its structure is not parsed here.
   */
  @Key
  private String strings;

  /**
   * @param appVersion appVersion or {@code null} for none
   */
  public WalnutMLocConfig setAppVersion(String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getApplicationSuspended() {
    return applicationSuspended;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getDisbursalSuspended() {
    return disbursalSuspended;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDocumentBucket() {
    return documentBucket;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsDrawdownAllowed() {
    return isDrawdownAllowed;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastSyncTime() {
    return lastSyncTime;
  }

  /**
   * @param lastSyncTime lastSyncTime or {@code null} for none
   */
  public WalnutMLocConfig setLastSyncTime(Long lastSyncTime) {
    this.lastSyncTime = lastSyncTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getMinAppVersion() {
    return minAppVersion;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getOfferSuspended() {
    return offerSuspended;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getShowOfferCountdown() {
    return showOfferCountdown;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStrings() {
    return strings;
  }

  /**
   * fieldName is the JSON key, and the override only narrows the return type for chaining.
   */
  @Override
  public WalnutMLocConfig set(String fieldName, Object value) {
    return (WalnutMLocConfig) super.set(fieldName, value);
  }

  @Override
  public WalnutMLocConfig clone() {
    return (WalnutMLocConfig) super.clone();
  }

}
