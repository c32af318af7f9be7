/*
 * Describes one notification or promotion as received from the backend: display text, images,
 * timing windows, priorities and flags. Every field has a getter and none has a typed setter, so
 * instances are filled by the JSON parser, which maps the snake_case keys onto the fields. Long
 * values arrive as quoted strings and are converted through JsonString. The Boolean and Long
 * fields are boxed, so a key missing from the response reads as null, and callers must check
 * before unboxing.
 */
package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUserNotification.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUserNotification extends com.google.api.client.json.GenericJson {

  /**
   * Unboxing this when it is null, as in if (n.getCancellable()) on a response without the key,
   * throws NullPointerException.
   */
  @com.google.api.client.util.Key
  private Boolean cancellable;

  @com.google.api.client.util.Key("card_bg_color")
  private String cardBgColor;

  @com.google.api.client.util.Key("cardholder_title")
  private String cardholderTitle;

  /**
   * Kept as a raw string; any structure inside it is left for the caller to parse.
   */
  @com.google.api.client.util.Key
  private String data;

  /**
   * Quoted in the JSON, so "1500" parses into 1500L. This class does not fix the unit of its time
   * values.
   */
  @com.google.api.client.util.Key("expiry_time")
  @com.google.api.client.json.JsonString
  private Long expiryTime;

  @com.google.api.client.util.Key
  private Boolean favourite;

  /**
   * fromTime and toTime are separate fields, and nothing here checks that from_time comes before
   * to_time.
   */
  @com.google.api.client.util.Key("from_time")
  @com.google.api.client.json.JsonString
  private Long fromTime;

  @com.google.api.client.util.Key("icon_url")
  private String iconUrl;

  @com.google.api.client.util.Key("image_url")
  private String imageUrl;

  @com.google.api.client.util.Key("long_desc")
  private String longDesc;

  /**
   * The priority, index and position values arrive as quoted strings and are parsed into Long.
   * What their order means is decided by the callers.
   */
  @com.google.api.client.util.Key("main_screen_priority")
  @com.google.api.client.json.JsonString
  private Long mainScreenPriority;

  /**
   * Parsed like the other quoted Longs; the class itself does not compare this with any running
   * version.
   */
  @com.google.api.client.util.Key("max_app_version")
  @com.google.api.client.json.JsonString
  private Long maxAppVersion;

  @com.google.api.client.util.Key("notification_image_url")
  private String notificationImageUrl;

  @com.google.api.client.util.Key("notification_info")
  private String notificationInfo;

  @com.google.api.client.util.Key("notification_sub_type")
  private String notificationSubType;

  @com.google.api.client.util.Key("notification_time")
  @com.google.api.client.json.JsonString
  private Long notificationTime;

  @com.google.api.client.util.Key("notification_type")
  private String notificationType;

  @com.google.api.client.util.Key("notification_uuid")
  private String notificationUuid;

  @com.google.api.client.util.Key("policy_type")
  private String policyType;

  @com.google.api.client.util.Key("promotion_index")
  @com.google.api.client.json.JsonString
  private Long promotionIndex;

  @com.google.api.client.util.Key("promotion_position")
  @com.google.api.client.json.JsonString
  private Long promotionPosition;

  @com.google.api.client.util.Key("promotion_priority")
  @com.google.api.client.json.JsonString
  private Long promotionPriority;

  @com.google.api.client.util.Key("promotion_type")
  private String promotionType;

  @com.google.api.client.util.Key("share_desc")
  private String shareDesc;

  @com.google.api.client.util.Key("share_image_url")
  private String shareImageUrl;

  @com.google.api.client.util.Key("short_desc")
  private String shortDesc;

  @com.google.api.client.util.Key("show_notification")
  private Boolean showNotification;

  @com.google.api.client.util.Key("show_on_main_screen")
  private Boolean showOnMainScreen;

  @com.google.api.client.util.Key("silent_update")
  private Boolean silentUpdate;

  @com.google.api.client.util.Key
  private String title;

  @com.google.api.client.util.Key("to_time")
  @com.google.api.client.json.JsonString
  private Long toTime;

  @com.google.api.client.util.Key
  private String url;

  /**
   * Each getter returns the stored reference, or null when the key was absent from the parsed
   * JSON.
   */
  public Boolean getCancellable() {
    return cancellable;
  }

  public String getCardBgColor() {
    return cardBgColor;
  }

  public String getCardholderTitle() {
    return cardholderTitle;
  }

  public String getData() {
    return data;
  }

  public Long getExpiryTime() {
    return expiryTime;
  }

  public Boolean getFavourite() {
    return favourite;
  }

  public Long getFromTime() {
    return fromTime;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getLongDesc() {
    return longDesc;
  }

  public Long getMainScreenPriority() {
    return mainScreenPriority;
  }

  public Long getMaxAppVersion() {
    return maxAppVersion;
  }

  public String getNotificationImageUrl() {
    return notificationImageUrl;
  }

  public String getNotificationInfo() {
    return notificationInfo;
  }

  public String getNotificationSubType() {
    return notificationSubType;
  }

  public Long getNotificationTime() {
    return notificationTime;
  }

  public String getNotificationType() {
    return notificationType;
  }

  public String getNotificationUuid() {
    return notificationUuid;
  }

  public String getPolicyType() {
    return policyType;
  }

  public Long getPromotionIndex() {
    return promotionIndex;
  }

  public Long getPromotionPosition() {
    return promotionPosition;
  }

  public Long getPromotionPriority() {
    return promotionPriority;
  }

  public String getPromotionType() {
    return promotionType;
  }

  public String getShareDesc() {
    return shareDesc;
  }

  public String getShareImageUrl() {
    return shareImageUrl;
  }

  public String getShortDesc() {
    return shortDesc;
  }

  public Boolean getShowNotification() {
    return showNotification;
  }

  public Boolean getShowOnMainScreen() {
    return showOnMainScreen;
  }

  public Boolean getSilentUpdate() {
    return silentUpdate;
  }

  public String getTitle() {
    return title;
  }

  public Long getToTime() {
    return toTime;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Lets a caller place a value by JSON key, such as "promotion_type", since this class has no
   * typed setters.
   */
  @Override
  public WalnutMUserNotification set(String fieldName, Object value) {
    return (WalnutMUserNotification) super.set(fieldName, value);
  }

  /**
   * Returns a copy of the same concrete type, so a caller can change the copy without a cast.
   */
  @Override
  public WalnutMUserNotification clone() {
    return (WalnutMUserNotification) super.clone();
  }

}
