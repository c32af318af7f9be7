package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUPIAccount.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIAccount extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("account_color")
  private Long accountColor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_ifsc")
  private String accountIfsc;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_number")
  private String accountNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_provider")
  private String accountProvider;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_provider_id")
  private String accountProviderId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_provider_iin")
  private String accountProviderIin;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_ref_number")
  private String accountRefNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_type")
  private String accountType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_uuid")
  private String accountUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String aeba;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("bal_sync_time")
  private Long balSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double balance;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("creds_allowed")
  private String credsAllowed;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("default_credit")
  private String defaultCredit;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("default_debit")
  private String defaultDebit;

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
  @com.google.api.client.util.Key
  private String email;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long flags;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean invalid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_primary")
  private Boolean isPrimary;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String mbeba;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String mmid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("mpin_last_sync_time")
  private Long mpinLastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("mpin_set")
  private Boolean mpinSet;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("npci_last_sync_time")
  private Long npciLastSyncTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("reg_mob_format")
  private String regMobFormat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("updated_time")
  private Long updatedTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("upi_response")
  private String upiResponse;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("upi_response_code")
  private String upiResponseCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("upi_response_msg")
  private String upiResponseMsg;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("walnut_account_uuid")
  private String walnutAccountUuid;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getAccountColor() {
    // Because of JsonString, account_color is read from a JSON string, e.g. "16" becomes 16L. A
    // bare JSON number under this key makes parsing throw IllegalArgumentException.
    return accountColor;
  }

  /**
   * @param accountColor accountColor or {@code null} for none
   */
  public WalnutMUPIAccount setAccountColor(java.lang.Long accountColor) {
    // Passing null leaves account_color out of the serialized JSON instead of writing a JSON null.
    // Every setter in this class behaves the same way.
    this.accountColor = accountColor;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountIfsc() {
    return accountIfsc;
  }

  /**
   * @param accountIfsc accountIfsc or {@code null} for none
   */
  public WalnutMUPIAccount setAccountIfsc(String accountIfsc) {
    this.accountIfsc = accountIfsc;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountNumber() {
    return accountNumber;
  }

  /**
   * @param accountNumber accountNumber or {@code null} for none
   */
  public WalnutMUPIAccount setAccountNumber(String accountNumber) {
    this.accountNumber = accountNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountProvider() {
    return accountProvider;
  }

  /**
   * @param accountProvider accountProvider or {@code null} for none
   */
  public WalnutMUPIAccount setAccountProvider(String accountProvider) {
    this.accountProvider = accountProvider;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountProviderId() {
    return accountProviderId;
  }

  /**
   * @param accountProviderId accountProviderId or {@code null} for none
   */
  public WalnutMUPIAccount setAccountProviderId(String accountProviderId) {
    this.accountProviderId = accountProviderId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountProviderIin() {
    return accountProviderIin;
  }

  /**
   * @param accountProviderIin accountProviderIin or {@code null} for none
   */
  public WalnutMUPIAccount setAccountProviderIin(String accountProviderIin) {
    this.accountProviderIin = accountProviderIin;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountRefNumber() {
    return accountRefNumber;
  }

  /**
   * @param accountRefNumber accountRefNumber or {@code null} for none
   */
  public WalnutMUPIAccount setAccountRefNumber(String accountRefNumber) {
    this.accountRefNumber = accountRefNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountType() {
    return accountType;
  }

  /**
   * @param accountType accountType or {@code null} for none
   */
  public WalnutMUPIAccount setAccountType(String accountType) {
    this.accountType = accountType;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountUuid() {
    // account_uuid and walnut_account_uuid are separate keys. Nothing in this class keeps them in
    // step.
    return accountUuid;
  }

  /**
   * @param accountUuid accountUuid or {@code null} for none
   */
  public WalnutMUPIAccount setAccountUuid(String accountUuid) {
    this.accountUuid = accountUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAeba() {
    return aeba;
  }

  /**
   * @param aeba aeba or {@code null} for none
   */
  public WalnutMUPIAccount setAeba(String aeba) {
    this.aeba = aeba;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getCredsAllowed() {
    return credsAllowed;
  }

  /**
   * @param credsAllowed credsAllowed or {@code null} for none
   */
  public WalnutMUPIAccount setCredsAllowed(String credsAllowed) {
    this.credsAllowed = credsAllowed;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDefaultCredit() {
    return defaultCredit;
  }

  /**
   * @param defaultCredit defaultCredit or {@code null} for none
   */
  public WalnutMUPIAccount setDefaultCredit(String defaultCredit) {
    this.defaultCredit = defaultCredit;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDefaultDebit() {
    return defaultDebit;
  }

  /**
   * @param defaultDebit defaultDebit or {@code null} for none
   */
  public WalnutMUPIAccount setDefaultDebit(String defaultDebit) {
    this.defaultDebit = defaultDebit;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getDeleted() {
    // This has three states: null when absent, true or false. Unboxing it into a boolean throws
    // NullPointerException on null.
    return deleted;
  }

  /**
   * @param deleted deleted or {@code null} for none
   */
  public WalnutMUPIAccount setDeleted(java.lang.Boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getFlags() {
    // Because of JsonString, flags is written as a string, e.g. 4L goes out as "4".
    return flags;
  }

  /**
   * @param flags flags or {@code null} for none
   */
  public WalnutMUPIAccount setFlags(java.lang.Long flags) {
    this.flags = flags;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getInvalid() {
    // invalid is a separate key from deleted. Either may be null regardless of the other.
    return invalid;
  }

  /**
   * @param invalid invalid or {@code null} for none
   */
  public WalnutMUPIAccount setInvalid(java.lang.Boolean invalid) {
    this.invalid = invalid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getMbeba() {
    return mbeba;
  }

  /**
   * @param mbeba mbeba or {@code null} for none
   */
  public WalnutMUPIAccount setMbeba(String mbeba) {
    this.mbeba = mbeba;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getMmid() {
    return mmid;
  }

  /**
   * @param mmid mmid or {@code null} for none
   */
  public WalnutMUPIAccount setMmid(String mmid) {
    this.mmid = mmid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getMpinLastSyncTime() {
    // mpin_last_sync_time is a JsonString value. It is written quoted, and parsing rejects a bare
    // number.
    return mpinLastSyncTime;
  }

  /**
   * @param mpinLastSyncTime mpinLastSyncTime or {@code null} for none
   */
  public WalnutMUPIAccount setMpinLastSyncTime(java.lang.Long mpinLastSyncTime) {
    this.mpinLastSyncTime = mpinLastSyncTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getMpinSet() {
    // mpinSet may be null as well as true or false. Check for null before unboxing.
    return mpinSet;
  }

  /**
   * @param mpinSet mpinSet or {@code null} for none
   */
  public WalnutMUPIAccount setMpinSet(java.lang.Boolean mpinSet) {
    this.mpinSet = mpinSet;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getName() {
    return name;
  }

  /**
   * @param name name or {@code null} for none
   */
  public WalnutMUPIAccount setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getNpciLastSyncTime() {
    // npci_last_sync_time is a JsonString value, so "30" parses to 30L. It is independent of
    // mpin_last_sync_time and updated_time.
    return npciLastSyncTime;
  }

  /**
   * @param npciLastSyncTime npciLastSyncTime or {@code null} for none
   */
  public WalnutMUPIAccount setNpciLastSyncTime(java.lang.Long npciLastSyncTime) {
    this.npciLastSyncTime = npciLastSyncTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getRegMobFormat() {
    return regMobFormat;
  }

  /**
   * @param regMobFormat regMobFormat or {@code null} for none
   */
  public WalnutMUPIAccount setRegMobFormat(String regMobFormat) {
    this.regMobFormat = regMobFormat;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getUpdatedTime() {
    // updated_time is a JsonString value and is carried as a quoted number in the JSON.
    return updatedTime;
  }

  /**
   * @param updatedTime updatedTime or {@code null} for none
   */
  public WalnutMUPIAccount setUpdatedTime(java.lang.Long updatedTime) {
    this.updatedTime = updatedTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getUpiResponse() {
    // upi_response, upi_response_code and upi_response_msg are three independent keys. Setting one
    // leaves the other two unchanged.
    return upiResponse;
  }

  /**
   * @param upiResponse upiResponse or {@code null} for none
   */
  public WalnutMUPIAccount setUpiResponse(String upiResponse) {
    this.upiResponse = upiResponse;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getUpiResponseCode() {
    return upiResponseCode;
  }

  /**
   * @param upiResponseCode upiResponseCode or {@code null} for none
   */
  public WalnutMUPIAccount setUpiResponseCode(String upiResponseCode) {
    this.upiResponseCode = upiResponseCode;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getUpiResponseMsg() {
    return upiResponseMsg;
  }

  /**
   * @param upiResponseMsg upiResponseMsg or {@code null} for none
   */
  public WalnutMUPIAccount setUpiResponseMsg(String upiResponseMsg) {
    this.upiResponseMsg = upiResponseMsg;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getWalnutAccountUuid() {
    // This maps to the key walnut_account_uuid, which is distinct from account_uuid.
    return walnutAccountUuid;
  }

  /**
   * @param walnutAccountUuid walnutAccountUuid or {@code null} for none
   */
  public WalnutMUPIAccount setWalnutAccountUuid(String walnutAccountUuid) {
    this.walnutAccountUuid = walnutAccountUuid;
    return this;
  }

  /**
   * Narrows the return type for chaining. bal_sync_time, balance, device_uuid, email and
   * is_primary have no accessors, so set and get with those JSON keys are the only way to reach
   * them. The value must match the field type, e.g. 5L rather than 5 for "bal_sync_time", or
   * reflection throws IllegalArgumentException.
   */
  @Override
  public WalnutMUPIAccount set(String fieldName, Object value) {
    return (WalnutMUPIAccount) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIAccount clone() {
    // GenericJson clones field values deeply, so the copy is independent of the original. The cast
    // holds because Object.clone keeps the runtime class.
    return (WalnutMUPIAccount) super.clone();
  }

}
