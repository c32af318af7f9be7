package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPaymentConfig.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPaymentConfig extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("alias_id")
  private String aliasId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("bank_payment_flag")
  private Boolean bankPaymentFlag;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("bank_payment_suspended_message")
  private String bankPaymentSuspendedMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("bill_pay_limit")
  private Double billPayLimit;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("bill_pay_offer")
  private String billPayOffer;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("blocked_bins")
  private java.util.List<java.lang.Object> blockedBins;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("card_payment_flag")
  private Boolean cardPaymentFlag;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("card_payment_suspended_message")
  private String cardPaymentSuspendedMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("card_reg_pgm_id")
  private String cardRegPgmId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("direct_p2p_suspended_message")
  private String directP2pSuspendedMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean flag;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("gateway_token")
  private String gatewayToken;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_p2p_suspended_message")
  private String groupP2pSuspendedMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String identifier;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_suspended")
  private Boolean isSuspended;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("min_bill_pay_amount")
  private Double minBillPayAmount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("min_p2p_amount")
  private Double minP2pAmount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("p2p_limit")
  private Double p2pLimit;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("p2p_offer")
  private String p2pOffer;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("p2p_payment_flag")
  private Boolean p2pPaymentFlag;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("request_money_flag")
  private Boolean requestMoneyFlag;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("request_to_pay_flag")
  private Boolean requestToPayFlag;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("request_to_pay_suspended_message")
  private String requestToPaySuspendedMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("retry_message")
  private String retryMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("suspended_message")
  private String suspendedMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("temporary_failure_message")
  private String temporaryFailureMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("tnc_url")
  private String tncUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("txn_pgm_id")
  private String txnPgmId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String url;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("use_uat")
  private Boolean useUat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("user_id")
  private String userId;

  /**
   * No field here has a getter or setter, so every value is reached by its JSON key.
   * get("p2p_limit") reads one, and set("p2p_limit", 500.0) writes one. The value must match the
   * field type, e.g. a Double for amounts and limits. Flags such as "card_payment_flag" are
   * Boolean, so a missing key reads as null, not false. Names matching no key are stored as extra
   * JSON properties.
   */
  @Override
  public WalnutMPaymentConfig set(String fieldName, Object value) {
    return (WalnutMPaymentConfig) super.set(fieldName, value);
  }

  /**
   * The copy has the same runtime class, so the cast holds. blockedBins is a list of Object, so
   * its parsed elements are not given one Java type.
   */
  @Override
  public WalnutMPaymentConfig clone() {
    return (WalnutMPaymentConfig) super.clone();
  }

}
