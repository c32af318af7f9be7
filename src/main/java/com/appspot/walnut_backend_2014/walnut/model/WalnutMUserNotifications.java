/*
 * Wraps a notification sync response: the notification objects, the ids of deleted notifications,
 * a notification_sync_time, and account-level items such as mobile number, OTP status, payment and
 * referral configuration. The static block forces the list element class to be referenced so the
 * parser can build the elements. There are no typed setters, so instances are filled by parsing.
 * maxFreq and maxRec have no getters either.
 */
package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUserNotifications.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUserNotifications extends com.google.api.client.json.GenericJson {

  static {
    // references the list element class WalnutMUserNotification
    com.google.api.client.util.Data.nullOf(WalnutMUserNotification.class);
  }

  /**
   * Carries ids only, not full objects. An empty array gives an empty list, and an absent key
   * leaves the getter returning null.
   */
  @com.google.api.client.util.Key("deleted_notification_uuids")
  private java.util.List<String> deletedNotificationUuids;

  @com.google.api.client.util.Key("discounts_flag")
  private Boolean discountsFlag;

  /**
   * maxFreq and maxRec have no typed getters. Read them with the inherited get, using the keys
   * max_freq and max_rec; both arrive as quoted numbers.
   */
  @com.google.api.client.util.Key("max_freq")
  @com.google.api.client.json.JsonString
  private Long maxFreq;

  @com.google.api.client.util.Key("max_rec")
  @com.google.api.client.json.JsonString
  private Long maxRec;

  @com.google.api.client.util.Key("mobile_number")
  private String mobileNumber;

  @com.google.api.client.util.Key("new_promotions_flag")
  private Boolean newPromotionsFlag;

  @com.google.api.client.util.Key("notification_sync_time")
  @com.google.api.client.json.JsonString
  private Long notificationSyncTime;

  /**
   * The declared element type lets the parser turn each array entry into a
   * WalnutMUserNotification.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMUserNotification> objects;

  @com.google.api.client.util.Key("otp_validated")
  private Boolean otpValidated;

  /**
   * A nested object parsed into its own model class; it stays null when the response omits
   * payment_config.
   */
  @com.google.api.client.util.Key("payment_config")
  private WalnutMPaymentConfig paymentConfig;

  @com.google.api.client.util.Key("referral_info")
  private WalnutMReferralInfo referralInfo;

  @com.google.api.client.util.Key
  private Boolean reload;

  public java.util.List<String> getDeletedNotificationUuids() {
    return deletedNotificationUuids;
  }

  public Boolean getDiscountsFlag() {
    return discountsFlag;
  }

  public String getMobileNumber() {
    return mobileNumber;
  }

  public Long getNotificationSyncTime() {
    return notificationSyncTime;
  }

  public java.util.List<WalnutMUserNotification> getObjects() {
    return objects;
  }

  public Boolean getOtpValidated() {
    return otpValidated;
  }

  public WalnutMPaymentConfig getPaymentConfig() {
    return paymentConfig;
  }

  public WalnutMReferralInfo getReferralInfo() {
    return referralInfo;
  }

  /**
   * Boxed, so a response without reload gives null rather than false.
   */
  public Boolean getReload() {
    return reload;
  }

  @Override
  public WalnutMUserNotifications set(String fieldName, Object value) {
    return (WalnutMUserNotifications) super.set(fieldName, value);
  }

  @Override
  public WalnutMUserNotifications clone() {
    return (WalnutMUserNotifications) super.clone();
  }

}
