package com.appspot.walnut_backend_2014.walnut.model;

import java.util.List;

/**
 * Model definition for WalnutMTransaction.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMTransaction extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("added_by")
  private WalnutMSplitUser addedBy;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String category;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("creation_date")
  private Long creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean deleted;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long flags;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_uuid")
  private String groupUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_cross_group_settlement")
  private Boolean isCrossGroupSettlement;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_wpay_settled")
  private Boolean isWpaySettled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private WalnutMLocation location;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String notes;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("obj_type")
  private String objType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("obj_uuid")
  private String objUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private WalnutMSplitUser owner;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("place_id")
  private String placeId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("place_name")
  private String placeName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String posname;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private WalnutMSplitUser receiver;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("receiver_bank")
  private String receiverBank;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("receiver_bank_fast_fund_enabled")
  private Boolean receiverBankFastFundEnabled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("sender_bank")
  private String senderBank;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<WalnutMSplit> splits;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("txn_date")
  private Long txnDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("txn_uuid")
  private String txnUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("updated_at")
  private Long updatedAt;

  /**
   * @return value or {@code null} for none
   */
  public WalnutMSplitUser getAddedBy() {
    return addedBy;
  }

  /**
   * @param addedBy addedBy or {@code null} for none
   */
  public WalnutMTransaction setAddedBy(WalnutMSplitUser addedBy) {
    // Stores the reference as given. Passing null leaves added_by out of the serialized JSON
    // rather than writing a JSON null.
    this.addedBy = addedBy;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getAmount() {
    // Unlike the Long fields, amount has no JsonString, so it travels as a plain JSON number.
    return amount;
  }

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMTransaction setAmount(java.lang.Double amount) {
    this.amount = amount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getCategory() {
    return category;
  }

  /**
   * @param category category or {@code null} for none
   */
  public WalnutMTransaction setCategory(java.lang.String category) {
    this.category = category;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getCreationDate() {
    // There is no setter. creation_date is filled by parsing, or by set("creation_date", value)
    // with a Long. Because of JsonString, the JSON carries it as a string, e.g. "12" becomes 12L.
    return creationDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getDeleted() {
    // This has three states: null when the key is absent, true or false. Unboxing it straight into
    // a boolean throws NullPointerException when it is absent.
    return deleted;
  }

  /**
   * @param deleted deleted or {@code null} for none
   */
  public WalnutMTransaction setDeleted(java.lang.Boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  /**
   * There is no getter for device_uuid. To read it back, use get("device_uuid").
   */
  public WalnutMTransaction setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getFlags() {
    // Because of JsonString, flags is written as a string, e.g. 3L goes out as "3". Parsing needs
    // a quoted value, and a bare number throws.
    return flags;
  }

  /**
   * @param flags flags or {@code null} for none
   */
  public WalnutMTransaction setFlags(java.lang.Long flags) {
    this.flags = flags;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getGroupUuid() {
    return groupUuid;
  }

  /**
   * @param groupUuid groupUuid or {@code null} for none
   */
  public WalnutMTransaction setGroupUuid(String groupUuid) {
    this.groupUuid = groupUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsCrossGroupSettlement() {
    // This is read-only here, and like deleted it may be null when the key is absent.
    // is_wpay_settled below behaves the same.
    return isCrossGroupSettlement;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsWpaySettled() {
    return isWpaySettled;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMLocation getLocation() {
    return location;
  }

  /**
   * @param location location or {@code null} for none
   */
  public WalnutMTransaction setLocation(WalnutMLocation location) {
    this.location = location;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getNotes() {
    return notes;
  }

  /**
   * @param notes notes or {@code null} for none
   */
  public WalnutMTransaction setNotes(java.lang.String notes) {
    this.notes = notes;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getObjType() {
    return objType;
  }

  /**
   * @param objType objType or {@code null} for none
   */
  public WalnutMTransaction setObjType(String objType) {
    this.objType = objType;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getObjUuid() {
    return objUuid;
  }

  /**
   * @param objUuid objUuid or {@code null} for none
   */
  public WalnutMTransaction setObjUuid(String objUuid) {
    this.objUuid = objUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMSplitUser getOwner() {
    return owner;
  }

  /**
   * @param owner owner or {@code null} for none
   */
  public WalnutMTransaction setOwner(WalnutMSplitUser owner) {
    this.owner = owner;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getPlaceId() {
    return placeId;
  }

  /**
   * @param placeId placeId or {@code null} for none
   */
  public WalnutMTransaction setPlaceId(String placeId) {
    this.placeId = placeId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getPlaceName() {
    return placeName;
  }

  /**
   * @param placeName placeName or {@code null} for none
   */
  public WalnutMTransaction setPlaceName(String placeName) {
    this.placeName = placeName;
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
  public WalnutMTransaction setPosname(java.lang.String posname) {
    this.posname = posname;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMSplitUser getReceiver() {
    // receiver, receiver_bank, receiver_bank_fast_fund_enabled and sender_bank have no setters.
    // Only parsing or set(key, value) with those JSON keys fills them.
    return receiver;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getReceiverBank() {
    return receiverBank;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getReceiverBankFastFundEnabled() {
    return receiverBankFastFundEnabled;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getSenderBank() {
    return senderBank;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMSplit> getSplits() {
    return splits;
  }

  /**
   * @param splits splits or {@code null} for none
   */
  public WalnutMTransaction setSplits(java.util.List<WalnutMSplit> splits) {
    // The list is stored, not copied. Changes the caller makes to it later show up in what gets
    // serialized. An empty list is written as [], while null omits the key.
    this.splits = splits;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getTxnDate() {
    // Because of JsonString, txn_date is written and read as a JSON string, e.g. 9L goes out as
    // "9".
    return txnDate;
  }

  /**
   * @param txnDate txnDate or {@code null} for none
   */
  public WalnutMTransaction setTxnDate(java.lang.Long txnDate) {
    this.txnDate = txnDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getTxnUuid() {
    return txnUuid;
  }

  /**
   * @param txnUuid txnUuid or {@code null} for none
   */
  public WalnutMTransaction setTxnUuid(String txnUuid) {
    this.txnUuid = txnUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getUpdatedAt() {
    // There is no setter. updated_at is a JsonString value, so parsing expects it quoted.
    return updatedAt;
  }

  /**
   * Narrows the return type for chaining. Names are JSON keys such as "txn_uuid". The value must
   * already be of the field's type, e.g. a Long for "updated_at", or reflection throws
   * IllegalArgumentException.
   */
  @Override
  public WalnutMTransaction set(String fieldName, Object value) {
    return (WalnutMTransaction) super.set(fieldName, value);
  }

  @Override
  public WalnutMTransaction clone() {
    // GenericJson clones field values deeply, so the copy does not share its splits list with the
    // original. The cast holds because Object.clone keeps the runtime class.
    return (WalnutMTransaction) super.clone();
  }

}
