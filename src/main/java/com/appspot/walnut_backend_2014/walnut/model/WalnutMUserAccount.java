/*
 * Carries one user account record as JSON between client and backend: balances, start and end
 * dates, display data and sync bookkeeping. Each field is bound to its key by Key. Long fields
 * marked JsonString are sent as quoted numbers, while the two balance amounts are bare Double
 * numbers. Values go in through chained setters that return this. Only modifyCount and uuid have
 * typed getters, so the other fields are read back through the inherited get, using their JSON
 * key. The set and clone overrides narrow the inherited return types to this class.
 */
package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUserAccount.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUserAccount extends com.google.api.client.json.GenericJson {

  /**
   * The value is numeric but is carried as a JSON string, so 3 becomes "3" on output and "3"
   * becomes 3L on input.
   */
  @com.google.api.client.util.Key("account_color")
  @com.google.api.client.json.JsonString
  private Long accountColor;

  @com.google.api.client.util.Key("acct_type")
  @com.google.api.client.json.JsonString
  private Long acctType;

  @com.google.api.client.util.Key("bal_last_sync_time")
  @com.google.api.client.json.JsonString
  private Long balLastSyncTime;

  /**
   * No JsonString here, so the value is written as a bare JSON number such as 1250.5, unlike the
   * quoted Long fields around it.
   */
  @com.google.api.client.util.Key
  private Double balance;

  @com.google.api.client.util.Key("card_issuer")
  private String cardIssuer;

  @com.google.api.client.util.Key("display_name")
  private String displayName;

  @com.google.api.client.util.Key("display_pan")
  private String displayPan;

  @com.google.api.client.util.Key
  private Boolean enabled;

  /**
   * Quoted like the other Long values. Nothing in this class checks that start_date comes before
   * end_date.
   */
  @com.google.api.client.util.Key("end_date")
  @com.google.api.client.json.JsonString
  private Long endDate;

  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long flags;

  @com.google.api.client.util.Key("merge_uuid")
  private String mergeUuid;

  /**
   * One of only two values with a typed getter, so callers can read it straight from a parsed
   * response.
   */
  @com.google.api.client.util.Key("modify_count")
  @com.google.api.client.json.JsonString
  private Long modifyCount;

  @com.google.api.client.util.Key
  private String name;

  @com.google.api.client.util.Key("obal_last_sync_time")
  @com.google.api.client.json.JsonString
  private Long obalLastSyncTime;

  @com.google.api.client.util.Key("outstanding_balance")
  private Double outstandingBalance;

  @com.google.api.client.util.Key
  private String pan;

  @com.google.api.client.util.Key("recursion_flag")
  @com.google.api.client.json.JsonString
  private Long recursionFlag;

  @com.google.api.client.util.Key("start_date")
  @com.google.api.client.json.JsonString
  private Long startDate;

  @com.google.api.client.util.Key("updated_time")
  @com.google.api.client.json.JsonString
  private Long updatedTime;

  @com.google.api.client.util.Key
  private String uuid;

  /**
   * Each setter stores the given reference and returns this. Passing null clears the field, and a
   * null field is left out when the object is serialized.
   */
  public WalnutMUserAccount setAccountColor(Long accountColor) {
    this.accountColor = accountColor;
    return this;
  }

  public WalnutMUserAccount setAcctType(Long acctType) {
    this.acctType = acctType;
    return this;
  }

  public WalnutMUserAccount setBalLastSyncTime(Long balLastSyncTime) {
    this.balLastSyncTime = balLastSyncTime;
    return this;
  }

  public WalnutMUserAccount setBalance(Double balance) {
    this.balance = balance;
    return this;
  }

  public WalnutMUserAccount setCardIssuer(String cardIssuer) {
    this.cardIssuer = cardIssuer;
    return this;
  }

  public WalnutMUserAccount setDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public WalnutMUserAccount setDisplayPan(String displayPan) {
    this.displayPan = displayPan;
    return this;
  }

  public WalnutMUserAccount setEnabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public WalnutMUserAccount setEndDate(Long endDate) {
    this.endDate = endDate;
    return this;
  }

  public WalnutMUserAccount setFlags(Long flags) {
    this.flags = flags;
    return this;
  }

  public WalnutMUserAccount setMergeUuid(String mergeUuid) {
    this.mergeUuid = mergeUuid;
    return this;
  }

  public Long getModifyCount() {
    return modifyCount;
  }

  public WalnutMUserAccount setModifyCount(Long modifyCount) {
    this.modifyCount = modifyCount;
    return this;
  }

  public WalnutMUserAccount setName(String name) {
    this.name = name;
    return this;
  }

  public WalnutMUserAccount setObalLastSyncTime(Long obalLastSyncTime) {
    this.obalLastSyncTime = obalLastSyncTime;
    return this;
  }

  public WalnutMUserAccount setOutstandingBalance(Double outstandingBalance) {
    this.outstandingBalance = outstandingBalance;
    return this;
  }

  public WalnutMUserAccount setPan(String pan) {
    this.pan = pan;
    return this;
  }

  public WalnutMUserAccount setRecursionFlag(Long recursionFlag) {
    this.recursionFlag = recursionFlag;
    return this;
  }

  public WalnutMUserAccount setStartDate(Long startDate) {
    this.startDate = startDate;
    return this;
  }

  public WalnutMUserAccount setUpdatedTime(Long updatedTime) {
    this.updatedTime = updatedTime;
    return this;
  }

  public String getUuid() {
    return uuid;
  }

  public WalnutMUserAccount setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  /**
   * A name matching a declared key, such as "acct_type", sets that field; any other name is kept
   * as an unknown key.
   */
  @Override
  public WalnutMUserAccount set(String fieldName, Object value) {
    return (WalnutMUserAccount) super.set(fieldName, value);
  }

  /**
   * The inherited clone builds an object of the same runtime class, so the downcast holds.
   */
  @Override
  public WalnutMUserAccount clone() {
    return (WalnutMUserAccount) super.clone();
  }

}
