package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMMerchant.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMMerchant extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double accuracy;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<String> categories;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("confidence_flag")
  private Boolean confidenceFlag;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("conflict_counter")
  @com.google.api.client.json.JsonString
  private Long conflictCounter;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_upi_txn")
  private Boolean isUpiTxn;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_walnut_upi_txn")
  private Boolean isWalnutUpiTxn;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double lat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double lon;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("mark_expense")
  private String markExpense;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("merchant_id")
  @com.google.api.client.json.JsonString
  private Long merchantId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean online;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String placeid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String posname;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String source;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String vicinity;

  /**
   * @param accuracy accuracy or {@code null} for none
   */
  public WalnutMMerchant setAccuracy(Double accuracy) {
    // accuracy has a setter but no getter; read it back with get("accuracy").
    this.accuracy = accuracy;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<String> getCategories() {
    // Returns the stored list itself, so changes made through it alter this object. Null when
    // "categories" was absent.
    return categories;
  }

  /**
   * @param categories categories or {@code null} for none
   */
  public WalnutMMerchant setCategories(java.util.List<String> categories) {
    // The list is stored by reference, not copied, so later changes by the caller show up in what
    // is serialized.
    this.categories = categories;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getConfidenceFlag() {
    // Boolean, so a missing "confidence_flag" key gives null, not false. Check for null before
    // unboxing.
    return confidenceFlag;
  }

  /**
   * @param confidenceFlag confidenceFlag or {@code null} for none
   */
  public WalnutMMerchant setConfidenceFlag(Boolean confidenceFlag) {
    this.confidenceFlag = confidenceFlag;
    return this;
  }

  /**
   * @param isUpiTxn isUpiTxn or {@code null} for none
   */
  public WalnutMMerchant setIsUpiTxn(Boolean isUpiTxn) {
    // Stored under "is_upi_txn". No getter exists; read it back with get("is_upi_txn").
    this.isUpiTxn = isUpiTxn;
    return this;
  }

  /**
   * @param isWalnutUpiTxn isWalnutUpiTxn or {@code null} for none
   */
  public WalnutMMerchant setIsWalnutUpiTxn(Boolean isWalnutUpiTxn) {
    this.isWalnutUpiTxn = isWalnutUpiTxn;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLat() {
    return lat;
  }

  /**
   * @param lat lat or {@code null} for none
   */
  public WalnutMMerchant setLat(Double lat) {
    // lat and lon are plain JSON numbers, and each is nullable on its own.
    this.lat = lat;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLon() {
    return lon;
  }

  /**
   * @param lon lon or {@code null} for none
   */
  public WalnutMMerchant setLon(Double lon) {
    this.lon = lon;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMarkExpense() {
    return markExpense;
  }

  /**
   * @param markExpense markExpense or {@code null} for none
   */
  public WalnutMMerchant setMarkExpense(String markExpense) {
    this.markExpense = markExpense;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getMerchantId() {
    // merchantId is a Long sent as a JSON string, e.g. 42 is written as "42". This keeps ids above
    // 2^53 exact, where a JSON number read as a double would round.
    return merchantId;
  }

  /**
   * @param merchantId merchantId or {@code null} for none
   */
  public WalnutMMerchant setMerchantId(Long merchantId) {
    this.merchantId = merchantId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @param name name or {@code null} for none
   */
  public WalnutMMerchant setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getOnline() {
    return online;
  }

  /**
   * @param online online or {@code null} for none
   */
  public WalnutMMerchant setOnline(Boolean online) {
    this.online = online;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPlaceid() {
    return placeid;
  }

  /**
   * @param placeid placeid or {@code null} for none
   */
  public WalnutMMerchant setPlaceid(String placeid) {
    this.placeid = placeid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPosname() {
    return posname;
  }

  /**
   * @param posname posname or {@code null} for none
   */
  public WalnutMMerchant setPosname(String posname) {
    this.posname = posname;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSource() {
    return source;
  }

  /**
   * @param source source or {@code null} for none
   */
  public WalnutMMerchant setSource(String source) {
    this.source = source;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getVicinity() {
    return vicinity;
  }

  /**
   * @param vicinity vicinity or {@code null} for none
   */
  public WalnutMMerchant setVicinity(String vicinity) {
    this.vicinity = vicinity;
    return this;
  }

  /**
   * conflictCounter has no getter or setter, so set("conflict_counter", value) with a Long is the
   * only way to write it from Java. Like merchantId, it travels as a JSON string. Other unmatched
   * names become extra JSON properties.
   */
  @Override
  public WalnutMMerchant set(String fieldName, Object value) {
    return (WalnutMMerchant) super.set(fieldName, value);
  }

  /**
   * The copy has the same runtime class, so the cast holds.
   */
  @Override
  public WalnutMMerchant clone() {
    return (WalnutMMerchant) super.clone();
  }

}
