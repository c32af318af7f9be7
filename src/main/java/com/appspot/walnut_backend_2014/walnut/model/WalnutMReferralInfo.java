package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMReferralInfo extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("referral_code")
  private String referralCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("referral_code_information")
  private String referralCodeInformation;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("referral_code_share_information")
  private String referralCodeShareInformation;

  /**
   * @return value or {@code null} for none
   */
  public String getReferralCode() {
    // These fields have no setters. To fill one, for example in tests, call set("referral_code",
    // value) with the JSON key.
    return referralCode;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getReferralCodeInformation() {
    // Plain strings kept as received. This class neither trims nor checks them, and each may be
    // null on its own.
    return referralCodeInformation;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getReferralCodeShareInformation() {
    return referralCodeShareInformation;
  }

  @Override
  public WalnutMReferralInfo set(String fieldName, Object value) {
    return (WalnutMReferralInfo) super.set(fieldName, value);
  }

  @Override
  public WalnutMReferralInfo clone() {
    return (WalnutMReferralInfo) super.clone();
  }

}
