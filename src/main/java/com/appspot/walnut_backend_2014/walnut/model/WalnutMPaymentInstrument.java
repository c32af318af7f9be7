package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentInstrument extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("ac_uuid")
  private String acUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String bank;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("bank_account_number")
  private String bankAccountNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("bank_ifsc")
  private String bankIfsc;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("card_hash")
  private String cardHash;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("card_name")
  private String cardName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("card_token_number")
  private String cardTokenNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("enabled_for_moneyreceive")
  private java.lang.Boolean enabledForMoneyreceive;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("enabled_for_moneysend")
  private java.lang.Boolean enabledForMoneysend;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("expiry_month")
  @com.google.api.client.json.JsonString
  private java.lang.Long expiryMonth;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("expiry_year")
  @com.google.api.client.json.JsonString
  private java.lang.Long expiryYear;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("fast_fund_enabled")
  private java.lang.Boolean fastFundEnabled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private java.lang.Long flags;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("instrument_uuid")
  private String instrumentUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_active")
  private java.lang.Boolean isActive;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String label;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("last_4_digits")
  private String last4Digits;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String network;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("owner_mobile_number")
  private String ownerMobileNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("paynimo_alias_id")
  private String paynimoAliasId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("paynimo_error")
  private String paynimoError;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("paynimo_request")
  private String paynimoRequest;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("paynimo_response")
  private String paynimoResponse;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("paynimo_status")
  private String paynimoStatus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("receive_default")
  private java.lang.Boolean receiveDefault;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("send_default")
  private java.lang.Boolean sendDefault;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String subtype;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("type_")
  private String type;

  /**
   * @return value or {@code null} for none
   */
  public String getAcUuid() {
    // Holds whatever arrived under the JSON key "ac_uuid". It stays null when a parsed response
    // had no such key.
    return acUuid;
  }

  /**
   * @param acUuid acUuid or {@code null} for none
   */
  public WalnutMPaymentInstrument setAcUuid(String acUuid) {
    // Returns this so setters can be chained. A null value is left out of the serialized JSON
    // rather than sent as null.
    this.acUuid = acUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBank() {
    return bank;
  }

  /**
   * @param bank bank or {@code null} for none
   */
  public WalnutMPaymentInstrument setBank(String bank) {
    this.bank = bank;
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
  public WalnutMPaymentInstrument setBankAccountNumber(String bankAccountNumber) {
    this.bankAccountNumber = bankAccountNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBankIfsc() {
    return bankIfsc;
  }

  /**
   * @param bankIfsc bankIfsc or {@code null} for none
   */
  public WalnutMPaymentInstrument setBankIfsc(String bankIfsc) {
    // Stored exactly as given under the key "bank_ifsc". Renaming the Java field keeps the wire
    // name, but editing the @Key value changes it.
    this.bankIfsc = bankIfsc;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCardName() {
    return cardName;
  }

  /**
   * @param cardName cardName or {@code null} for none
   */
  public WalnutMPaymentInstrument setCardName(String cardName) {
    this.cardName = cardName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCardTokenNumber() {
    return cardTokenNumber;
  }

  /**
   * @param cardTokenNumber cardTokenNumber or {@code null} for none
   */
  public WalnutMPaymentInstrument setCardTokenNumber(String cardTokenNumber) {
    this.cardTokenNumber = cardTokenNumber;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMPaymentInstrument setDeviceUuid(String deviceUuid) {
    // There is no getter, so read the value back with get("device_uuid"), which looks fields up by
    // JSON key, not by Java name.
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getEnabledForMoneyreceive() {
    // A boxed Boolean keeps three states: true, false, and null for an absent key. Unboxing null
    // into a boolean throws NullPointerException, so test for null first.
    return enabledForMoneyreceive;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getEnabledForMoneysend() {
    // There is no setter. To change the value, call set("enabled_for_moneysend", value) with the
    // JSON key name.
    return enabledForMoneysend;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getExpiryMonth() {
    // Because of @JsonString, the month travels as a JSON string. For example, 7 is written as "7"
    // and read back from that quoted form.
    return expiryMonth;
  }

  /**
   * @param expiryMonth expiryMonth or {@code null} for none
   */
  public WalnutMPaymentInstrument setExpiryMonth(java.lang.Long expiryMonth) {
    this.expiryMonth = expiryMonth;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getExpiryYear() {
    // The year is also a @JsonString Long, so the number is quoted on the wire just like the
    // month.
    return expiryYear;
  }

  /**
   * @param expiryYear expiryYear or {@code null} for none
   */
  public WalnutMPaymentInstrument setExpiryYear(java.lang.Long expiryYear) {
    this.expiryYear = expiryYear;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getFastFundEnabled() {
    return fastFundEnabled;
  }

  /**
   * @param fastFundEnabled fastFundEnabled or {@code null} for none
   */
  public WalnutMPaymentInstrument setFastFundEnabled(java.lang.Boolean fastFundEnabled) {
    this.fastFundEnabled = fastFundEnabled;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getFlags() {
    // The value is quoted on the wire because of @JsonString. This class gives the number no
    // meaning of its own; it is stored and returned as received.
    return flags;
  }

  /**
   * @param flags flags or {@code null} for none
   */
  public WalnutMPaymentInstrument setFlags(java.lang.Long flags) {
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
  public WalnutMPaymentInstrument setInstrumentUuid(String instrumentUuid) {
    this.instrumentUuid = instrumentUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsActive() {
    // This is null, not false, when the response lacked "is_active". Code that treats absence as
    // inactive must map null itself.
    return isActive;
  }

  /**
   * @param isActive isActive or {@code null} for none
   */
  public WalnutMPaymentInstrument setIsActive(java.lang.Boolean isActive) {
    this.isActive = isActive;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getLabel() {
    return label;
  }

  /**
   * @param label label or {@code null} for none
   */
  public WalnutMPaymentInstrument setLabel(String label) {
    this.label = label;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getLast4Digits() {
    // Kept as a String so leading zeros survive; as a number, "0042" would become 42.
    return last4Digits;
  }

  /**
   * @param last4Digits last4Digits or {@code null} for none
   */
  public WalnutMPaymentInstrument setLast4Digits(String last4Digits) {
    this.last4Digits = last4Digits;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNetwork() {
    return network;
  }

  /**
   * @param network network or {@code null} for none
   */
  public WalnutMPaymentInstrument setNetwork(String network) {
    this.network = network;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getOwnerMobileNumber() {
    // This is a free string; this class checks no format.
    return ownerMobileNumber;
  }

  /**
   * @param ownerMobileNumber ownerMobileNumber or {@code null} for none
   */
  public WalnutMPaymentInstrument setOwnerMobileNumber(String ownerMobileNumber) {
    this.ownerMobileNumber = ownerMobileNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPaynimoAliasId() {
    // All four paynimo_* fields are plain strings, and this class does not parse any structure
    // inside them.
    return paynimoAliasId;
  }

  /**
   * @param paynimoAliasId paynimoAliasId or {@code null} for none
   */
  public WalnutMPaymentInstrument setPaynimoAliasId(String paynimoAliasId) {
    this.paynimoAliasId = paynimoAliasId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPaynimoError() {
    return paynimoError;
  }

  /**
   * @param paynimoError paynimoError or {@code null} for none
   */
  public WalnutMPaymentInstrument setPaynimoError(String paynimoError) {
    this.paynimoError = paynimoError;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPaynimoRequest() {
    return paynimoRequest;
  }

  /**
   * @param paynimoRequest paynimoRequest or {@code null} for none
   */
  public WalnutMPaymentInstrument setPaynimoRequest(String paynimoRequest) {
    this.paynimoRequest = paynimoRequest;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPaynimoResponse() {
    return paynimoResponse;
  }

  /**
   * @param paynimoResponse paynimoResponse or {@code null} for none
   */
  public WalnutMPaymentInstrument setPaynimoResponse(String paynimoResponse) {
    this.paynimoResponse = paynimoResponse;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getReceiveDefault() {
    // receiveDefault and sendDefault are separate flags. Nothing here stops both being true, or
    // several instruments claiming the same default.
    return receiveDefault;
  }

  /**
   * @param receiveDefault receiveDefault or {@code null} for none
   */
  public WalnutMPaymentInstrument setReceiveDefault(java.lang.Boolean receiveDefault) {
    this.receiveDefault = receiveDefault;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getSendDefault() {
    return sendDefault;
  }

  /**
   * @param sendDefault sendDefault or {@code null} for none
   */
  public WalnutMPaymentInstrument setSendDefault(java.lang.Boolean sendDefault) {
    this.sendDefault = sendDefault;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSubtype() {
    return subtype;
  }

  /**
   * @param subtype subtype or {@code null} for none
   */
  public WalnutMPaymentInstrument setSubtype(String subtype) {
    this.subtype = subtype;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getType() {
    // The wire key is "type_" with a trailing underscore, and only the Java field drops it. JSON
    // built by hand must use "type_".
    return type;
  }

  /**
   * @param type type or {@code null} for none
   */
  public WalnutMPaymentInstrument setType(String type) {
    this.type = type;
    return this;
  }

  /**
   * Narrows the return type so set(...) chains like the typed setters.
   */
  @Override
  public WalnutMPaymentInstrument set(String fieldName, Object value) {
    // fieldName is the JSON key, for example "bank_ifsc". A name that matches no @Key field is
    // kept as an extra key and still serialized.
    return (WalnutMPaymentInstrument) super.set(fieldName, value);
  }

  /**
   * Returns this class so callers need no cast. Assigning a field on the copy does not change this
   * object.
   */
  @Override
  public WalnutMPaymentInstrument clone() {
    return (WalnutMPaymentInstrument) super.clone();
  }

}
