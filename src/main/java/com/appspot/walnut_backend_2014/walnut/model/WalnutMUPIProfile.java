/*
 * Holds a profile and settings payload read from JSON: boolean switches, numeric limits and
 * timeouts, display messages, a list of WalnutMUPIAccount entries and a list of code strings. The
 * class offers getters but no field setters, so the JSON parser or the inherited set() fills it.
 * Every field is a wrapper or reference type, so a key missing from the payload reads as null, not
 * false or zero.
 */
package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMUPIProfile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUPIProfile extends GenericJson {

  @Key("api_url")
  private String apiUrl;

  @Key("app_id")
  private String appId;

  @Key("channel_code")
  private String channelCode;

  /**
   * This field has no getter; read it as get("is_primary_validated"), which yields the parsed
   * Boolean or null.
   */
  @Key("is_primary_validated")
  private Boolean isPrimaryValidated;

  @Key("is_upi_validated")
  private Boolean isUpiValidated;

  @Key("seq_no_prefix")
  private String seqNoPrefix;

  @Key("sms_validation_number")
  private String smsValidationNumber;

  @Key("upi_access")
  private Boolean upiAccess;

  /**
   * Entries are parsed into WalnutMUPIAccount objects using the declared element type.
   * getUpiAccounts returns this same list, so edits to it change the profile.
   */
  @Key("upi_accounts")
  private List<WalnutMUPIAccount> upiAccounts;

  @Key("upi_app_lock_enable")
  private Boolean upiAppLockEnable;

  @Key("upi_bank_pay_enabled")
  private Boolean upiBankPayEnabled;

  /**
   * The quoted JSON string is decoded into a Long, so "3000" gives 3000L. No unit is applied or
   * checked in this class.
   */
  @JsonString
  @Key("upi_collect_req_animation_timeout")
  private Long upiCollectReqAnimationTimeout;

  @Key("upi_direct_p2p_enabled")
  private Boolean upiDirectP2pEnabled;

  @Key("upi_enable_add_vpa")
  private Boolean upiEnableAddVpa;

  @Key("upi_enable_balance_request")
  private Boolean upiEnableBalanceRequest;

  @Key("upi_group_p2p_disabled_message")
  private String upiGroupP2pDisabledMessage;

  @Key("upi_group_p2p_enabled")
  private Boolean upiGroupP2pEnabled;

  @JsonString
  @Key("upi_max_txn_limit")
  private Long upiMaxTxnLimit;

  @JsonString
  @Key("upi_max_vpa_limit")
  private Long upiMaxVpaLimit;

  @JsonString
  @Key("upi_min_app_version")
  private Long upiMinAppVersion;

  @Key("upi_payment_enabled")
  private Boolean upiPaymentEnabled;

  @JsonString
  @Key("upi_payment_request_expiry_minutes")
  private Long upiPaymentRequestExpiryMinutes;

  @Key("upi_payment_suspended_message")
  private String upiPaymentSuspendedMessage;

  @Key("upi_pnb_certificate_sha")
  private String upiPnbCertificateSha;

  @Key("upi_request_enabled")
  private Boolean upiRequestEnabled;

  /**
   * This is a JSON array of strings. It is null when the key is absent and an empty list when the
   * array is empty, so callers that care about both cases must check for each.
   */
  @Key("upi_show_pending_error_codes")
  private List<String> upiShowPendingErrorCodes;

  @Key("upi_update_app_to_use")
  private Boolean upiUpdateAppToUse;

  @Key("upi_walnut_handle")
  private String upiWalnutHandle;

  @Key("upi_walnut_ref_url")
  private String upiWalnutRefUrl;

  /**
   * This is stored as raw text and never compiled here. A caller that applies it with
   * java.util.regex.Pattern must handle a null value and a PatternSyntaxException from a malformed
   * expression.
   */
  @Key("vpa_exclude_regex")
  private String vpaExcludeRegex;

  public String getApiUrl() {
    return apiUrl;
  }

  public String getAppId() {
    return appId;
  }

  public String getChannelCode() {
    return channelCode;
  }

  public Boolean getIsUpiValidated() {
    return isUpiValidated;
  }

  public String getSeqNoPrefix() {
    return seqNoPrefix;
  }

  public String getSmsValidationNumber() {
    return smsValidationNumber;
  }

  /**
   * This returns the wrapper as parsed, so if (getUpiAccess()) throws NullPointerException when
   * the key was absent.
   */
  public Boolean getUpiAccess() {
    return upiAccess;
  }

  public List<WalnutMUPIAccount> getUpiAccounts() {
    return upiAccounts;
  }

  public Boolean getUpiAppLockEnable() {
    return upiAppLockEnable;
  }

  public Boolean getUpiBankPayEnabled() {
    return upiBankPayEnabled;
  }

  public Long getUpiCollectReqAnimationTimeout() {
    return upiCollectReqAnimationTimeout;
  }

  public Boolean getUpiDirectP2pEnabled() {
    return upiDirectP2pEnabled;
  }

  public Boolean getUpiEnableAddVpa() {
    return upiEnableAddVpa;
  }

  public Boolean getUpiEnableBalanceRequest() {
    return upiEnableBalanceRequest;
  }

  public String getUpiGroupP2pDisabledMessage() {
    return upiGroupP2pDisabledMessage;
  }

  public Boolean getUpiGroupP2pEnabled() {
    return upiGroupP2pEnabled;
  }

  public Long getUpiMaxTxnLimit() {
    return upiMaxTxnLimit;
  }

  public Long getUpiMaxVpaLimit() {
    return upiMaxVpaLimit;
  }

  public Long getUpiMinAppVersion() {
    return upiMinAppVersion;
  }

  public Boolean getUpiPaymentEnabled() {
    return upiPaymentEnabled;
  }

  public Long getUpiPaymentRequestExpiryMinutes() {
    return upiPaymentRequestExpiryMinutes;
  }

  public String getUpiPaymentSuspendedMessage() {
    return upiPaymentSuspendedMessage;
  }

  public String getUpiPnbCertificateSha() {
    return upiPnbCertificateSha;
  }

  public Boolean getUpiRequestEnabled() {
    return upiRequestEnabled;
  }

  public List<String> getUpiShowPendingErrorCodes() {
    return upiShowPendingErrorCodes;
  }

  public Boolean getUpiUpdateAppToUse() {
    return upiUpdateAppToUse;
  }

  public String getUpiWalnutHandle() {
    return upiWalnutHandle;
  }

  public String getUpiWalnutRefUrl() {
    return upiWalnutRefUrl;
  }

  public String getVpaExcludeRegex() {
    return vpaExcludeRegex;
  }

  /**
   * With no setters in this class, set is the typed way to assign a field by its JSON key, as in
   * set("upi_access", true), and it returns this class so calls chain.
   */
  @Override
  public WalnutMUPIProfile set(String fieldName, Object value) {
    return (WalnutMUPIProfile) super.set(fieldName, value);
  }

  /**
   * The cast holds because GenericJson.clone returns an object of the same runtime class.
   */
  @Override
  public WalnutMUPIProfile clone() {
    return (WalnutMUPIProfile) super.clone();
  }

  static {
    // keeps a static reference to the list element type
    Data.nullOf(WalnutMUPIAccount.class);
  }

}
