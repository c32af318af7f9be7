package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMSplitSettleReminder extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_uuid")
  private String groupUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_uuids")
  private java.util.List<String> groupUuids;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("reminder_from")
  private WalnutMSplitUser reminderFrom;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("reminder_to")
  private WalnutMSplitUser reminderTo;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("user_message")
  private String userMessage;

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMSplitSettleReminder setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @param groupUuid groupUuid or {@code null} for none
   */
  public WalnutMSplitSettleReminder setGroupUuid(String groupUuid) {
    // group_uuid and group_uuids are separate keys. Setting one does not set or clear the other,
    // so both can be sent together.
    this.groupUuid = groupUuid;
    return this;
  }

  /**
   * @param groupUuids groupUuids or {@code null} for none
   */
  public WalnutMSplitSettleReminder setGroupUuids(java.util.List<String> groupUuids) {
    // Keeps the caller's list reference, so later edits to that list change what is serialized.
    // Null omits the key; an empty list is sent as [].
    this.groupUuids = groupUuids;
    return this;
  }

  /**
   * @param reminderFrom reminderFrom or {@code null} for none
   */
  public WalnutMSplitSettleReminder setReminderFrom(WalnutMSplitUser reminderFrom) {
    this.reminderFrom = reminderFrom;
    return this;
  }

  /**
   * @param reminderTo reminderTo or {@code null} for none
   */
  public WalnutMSplitSettleReminder setReminderTo(WalnutMSplitUser reminderTo) {
    // reminderFrom and reminderTo may be the same user, or either may be null; no check happens
    // here.
    this.reminderTo = reminderTo;
    return this;
  }

  /**
   * @param userMessage userMessage or {@code null} for none
   */
  public WalnutMSplitSettleReminder setUserMessage(String userMessage) {
    // Sent as given, with no length or content check.
    this.userMessage = userMessage;
    return this;
  }

  @Override
  public WalnutMSplitSettleReminder set(String fieldName, Object value) {
    return (WalnutMSplitSettleReminder) super.set(fieldName, value);
  }

  @Override
  public WalnutMSplitSettleReminder clone() {
    return (WalnutMSplitSettleReminder) super.clone();
  }

}
