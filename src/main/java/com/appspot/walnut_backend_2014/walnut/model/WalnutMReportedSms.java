package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMReportedSms extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String content;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime date;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String group;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String sender;

  /**
   * @param content content or {@code null} for none
   */
  public WalnutMReportedSms setContent(String content) {
    // Stored unchanged; no length or encoding check is applied before serialization.
    this.content = content;
    return this;
  }

  /**
   * @param date date or {@code null} for none
   */
  public WalnutMReportedSms setDate(com.google.api.client.util.DateTime date) {
    // DateTime is written as an RFC 3339 string, so the time-zone offset it carries goes on the
    // wire too.
    this.date = date;
    return this;
  }

  /**
   * @param group group or {@code null} for none
   */
  public WalnutMReportedSms setGroup(String group) {
    this.group = group;
    return this;
  }

  /**
   * @param sender sender or {@code null} for none
   */
  public WalnutMReportedSms setSender(String sender) {
    // All four setters return this, and there are no getters, so read values back with
    // get("sender") and similar calls.
    this.sender = sender;
    return this;
  }

  @Override
  public WalnutMReportedSms set(String fieldName, Object value) {
    return (WalnutMReportedSms) super.set(fieldName, value);
  }

  @Override
  public WalnutMReportedSms clone() {
    return (WalnutMReportedSms) super.clone();
  }

}
