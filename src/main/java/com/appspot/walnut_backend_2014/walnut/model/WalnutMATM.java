package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMATM.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMATM extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double accuracy;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String address;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("app_version")
  private java.lang.String appVersion;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("bank_name")
  private java.lang.String bankName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("has_accurate_date")
  private java.lang.Boolean hasAccurateDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_location_accurate")
  private java.lang.Boolean isLocationAccurate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("last_seen")
  private java.lang.Long lastSeen;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double lat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("likely_bank_name")
  private java.lang.String likelyBankName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("loc_url")
  private java.lang.String locUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("location_date")
  private java.lang.Long locationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double lon;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("no_location")
  private java.lang.Boolean noLocation;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> notes;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String posname;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long priority;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String provider;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String queue;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String sender;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("txn_date")
  private java.lang.Long txnDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("txn_uuid")
  private java.lang.String txnUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String uuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean verified;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("verified_count")
  private java.lang.String verifiedCount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long version;

  /**
   * @param accuracy accuracy or {@code null} for none
   */
  public WalnutMATM setAccuracy(java.lang.Double accuracy) {
    // Fields map to the snake_case JSON keys named in their @Key, so changing a key string changes
    // the wire format while renaming a Java field does not. A field left null is omitted from the
    // written JSON, which is not the same as sending zero or false.
    this.accuracy = accuracy;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAddress() {
    // Address has only a getter; it can still be written with set("address", value).
    return address;
  }

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMATM setAmount(java.lang.Double amount) {
    // Amount is a floating-point Double here, while other models carry amounts as whole Long
    // values, so mixing them needs an explicit conversion.
    this.amount = amount;
    return this;
  }

  /**
   * @param appVersion appVersion or {@code null} for none
   */
  public WalnutMATM setAppVersion(java.lang.String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getBankName() {
    return bankName;
  }

  /**
   * @param bankName bankName or {@code null} for none
   */
  public WalnutMATM setBankName(java.lang.String bankName) {
    this.bankName = bankName;
    return this;
  }

  /**
   * @param hasAccurateDate hasAccurateDate or {@code null} for none
   */
  public WalnutMATM setHasAccurateDate(java.lang.Boolean hasAccurateDate) {
    this.hasAccurateDate = hasAccurateDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLastSeen() {
    // lastSeen is a Long marked @JsonString, so it travels as a quoted number: 1500 is written as
    // "1500" and read back from that form.
    return lastSeen;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getLat() {
    // Null means no latitude was sent, which is not the same as 0.0, a real coordinate.
    return lat;
  }

  /**
   * @param lat lat or {@code null} for none
   */
  public WalnutMATM setLat(java.lang.Double lat) {
    this.lat = lat;
    return this;
  }

  /**
   * @param locationDate locationDate or {@code null} for none
   */
  public WalnutMATM setLocationDate(java.lang.Long locationDate) {
    this.locationDate = locationDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getLon() {
    return lon;
  }

  /**
   * @param lon lon or {@code null} for none
   */
  public WalnutMATM setLon(java.lang.Double lon) {
    this.lon = lon;
    return this;
  }

  /**
   * @param noLocation noLocation or {@code null} for none
   */
  public WalnutMATM setNoLocation(java.lang.Boolean noLocation) {
    // noLocation has three states: null leaves the key out, and false sends an explicit false.
    this.noLocation = noLocation;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.String> getNotes() {
    // Returns the held list itself, not a copy, so changes made through it alter this object.
    return notes;
  }

  /**
   * @param notes notes or {@code null} for none
   */
  public WalnutMATM setNotes(java.util.List<java.lang.String> notes) {
    // Stores the caller's list by reference, so later edits to that list show up in anything
    // serialized afterwards.
    this.notes = notes;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getPosname() {
    return posname;
  }

  /**
   * @param posname posname or {@code null} for none
   */
  public WalnutMATM setPosname(java.lang.String posname) {
    this.posname = posname;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPriority() {
    // priority is also written as a JSON string; for example, 2 goes out as "2".
    return priority;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getQueue() {
    return queue;
  }

  /**
   * @param queue queue or {@code null} for none
   */
  public WalnutMATM setQueue(java.lang.String queue) {
    this.queue = queue;
    return this;
  }

  /**
   * @param sender sender or {@code null} for none
   */
  public WalnutMATM setSender(java.lang.String sender) {
    this.sender = sender;
    return this;
  }

  /**
   * @param txnDate txnDate or {@code null} for none
   */
  public WalnutMATM setTxnDate(java.lang.Long txnDate) {
    this.txnDate = txnDate;
    return this;
  }

  /**
   * @param txnUuid txnUuid or {@code null} for none
   */
  public WalnutMATM setTxnUuid(java.lang.String txnUuid) {
    this.txnUuid = txnUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getUuid() {
    return uuid;
  }

  /**
   * @param uuid uuid or {@code null} for none
   */
  public WalnutMATM setUuid(java.lang.String uuid) {
    this.uuid = uuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getVerified() {
    return verified;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getVerifiedCount() {
    // verifiedCount is a String, not a number, so it comes back exactly as received and any
    // numeric use needs parsing.
    return verifiedCount;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getVersion() {
    return version;
  }

  @Override
  public WalnutMATM set(String fieldName, Object value) {
    return (WalnutMATM) super.set(fieldName, value);
  }

  /**
   * The cast holds because the superclass copy keeps the runtime class of this object.
   */
  @Override
  public WalnutMATM clone() {
    return (WalnutMATM) super.clone();
  }

}
