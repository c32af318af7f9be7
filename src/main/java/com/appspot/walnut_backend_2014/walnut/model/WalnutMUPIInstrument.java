package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMUPIInstrument.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIInstrument extends GenericJson {

  /**
   * Every field is boxed, so a key missing from the JSON stays null rather than becoming false or
   * 0. Null fields are left out when the object is serialized.
   */
  @Key("account_ifsc")
  private String accountIfsc;

  @Key("bank_account_number")
  private String bankAccountNumber;

  @Key("bank_name")
  private String bankName;

  @Key("branch_address")
  private String branchAddress;

  @Key
  @JsonString
  private Long flags;

  @Key("instrument_uuid")
  private String instrumentUuid;

  /**
   * Three states: true, false, and null when the server sent nothing. Unboxing null into a plain
   * boolean throws NullPointerException.
   */
  @Key("is_payee_merchant")
  private Boolean isPayeeMerchant;

  @Key("is_payee_verified_merchant")
  private Boolean isPayeeVerifiedMerchant;

  @Key("last_used_time")
  @JsonString
  private Long lastUsedTime;

  @Key
  private String name;

  @Key
  private String number;

  @Key
  private String state;

  @Key("updated_time")
  @JsonString
  private Long updatedTime;

  /**
   * Parsed from a string, so a JSON value of "12" becomes 12L.
   */
  @Key("used_count")
  @JsonString
  private Long usedCount;

  @Key
  private String vpa;

  @Key("vpa_name")
  private String vpaName;

  /**
   * @return value or {@code null} for none
   */
  public String getAccountIfsc() {
    return accountIfsc;
  }

  /**
   * @param accountIfsc accountIfsc or {@code null} for none
   */
  public WalnutMUPIInstrument setAccountIfsc(String accountIfsc) {
    this.accountIfsc = accountIfsc;
    // Setters return this so calls chain, e.g. new WalnutMUPIInstrument().setVpa(v).setName(n).
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBankAccountNumber() {
    return bankAccountNumber;
  }

  /**
   * @param bankAccountNumber bankAccountNumber or {@code null} for none
   */
  public WalnutMUPIInstrument setBankAccountNumber(String bankAccountNumber) {
    this.bankAccountNumber = bankAccountNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBankName() {
    return bankName;
  }

  /**
   * @param bankName bankName or {@code null} for none
   */
  public WalnutMUPIInstrument setBankName(String bankName) {
    this.bankName = bankName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBranchAddress() {
    return branchAddress;
  }

  /**
   * @param branchAddress branchAddress or {@code null} for none
   */
  public WalnutMUPIInstrument setBranchAddress(String branchAddress) {
    this.branchAddress = branchAddress;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getFlags() {
    return flags;
  }

  /**
   * @param flags flags or {@code null} for none
   */
  public WalnutMUPIInstrument setFlags(Long flags) {
    this.flags = flags;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getInstrumentUuid() {
    return instrumentUuid;
  }

  /**
   * @param instrumentUuid instrumentUuid or {@code null} for none
   */
  public WalnutMUPIInstrument setInstrumentUuid(String instrumentUuid) {
    this.instrumentUuid = instrumentUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getIsPayeeMerchant() {
    return isPayeeMerchant;
  }

  /**
   * @param isPayeeMerchant isPayeeMerchant or {@code null} for none
   */
  public WalnutMUPIInstrument setIsPayeeMerchant(Boolean isPayeeMerchant) {
    this.isPayeeMerchant = isPayeeMerchant;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getIsPayeeVerifiedMerchant() {
    return isPayeeVerifiedMerchant;
  }

  /**
   * @param isPayeeVerifiedMerchant isPayeeVerifiedMerchant or {@code null} for none
   */
  public WalnutMUPIInstrument setIsPayeeVerifiedMerchant(Boolean isPayeeVerifiedMerchant) {
    this.isPayeeVerifiedMerchant = isPayeeVerifiedMerchant;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastUsedTime() {
    return lastUsedTime;
  }

  /**
   * @param lastUsedTime lastUsedTime or {@code null} for none
   */
  public WalnutMUPIInstrument setLastUsedTime(Long lastUsedTime) {
    this.lastUsedTime = lastUsedTime;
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
  public WalnutMUPIInstrument setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNumber() {
    return number;
  }

  /**
   * @param number number or {@code null} for none
   */
  public WalnutMUPIInstrument setNumber(String number) {
    this.number = number;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getState() {
    return state;
  }

  /**
   * @param state state or {@code null} for none
   */
  public WalnutMUPIInstrument setState(String state) {
    this.state = state;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getUpdatedTime() {
    return updatedTime;
  }

  /**
   * @param updatedTime updatedTime or {@code null} for none
   */
  public WalnutMUPIInstrument setUpdatedTime(Long updatedTime) {
    this.updatedTime = updatedTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getUsedCount() {
    return usedCount;
  }

  /**
   * @param usedCount usedCount or {@code null} for none
   */
  public WalnutMUPIInstrument setUsedCount(Long usedCount) {
    this.usedCount = usedCount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getVpa() {
    return vpa;
  }

  /**
   * @param vpa vpa or {@code null} for none
   */
  public WalnutMUPIInstrument setVpa(String vpa) {
    this.vpa = vpa;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getVpaName() {
    return vpaName;
  }

  /**
   * @param vpaName vpaName or {@code null} for none
   */
  public WalnutMUPIInstrument setVpaName(String vpaName) {
    this.vpaName = vpaName;
    return this;
  }

  @Override
  public WalnutMUPIInstrument set(String fieldName, Object value) {
    return (WalnutMUPIInstrument) super.set(fieldName, value);
  }

  /**
   * Covariant override so callers get this type without a cast.
   */
  @Override
  public WalnutMUPIInstrument clone() {
    return (WalnutMUPIInstrument) super.clone();
  }

}
