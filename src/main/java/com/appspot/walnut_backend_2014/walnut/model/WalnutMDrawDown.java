package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMDrawDown.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMDrawDown extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("beneficiary_account_no")
  private java.lang.String beneficiaryAccountNo;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("beneficiary_account_type")
  private java.lang.String beneficiaryAccountType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("beneficiary_bank")
  private java.lang.String beneficiaryBank;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("beneficiary_ifsc")
  private java.lang.String beneficiaryIfsc;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("beneficiary_name")
  private java.lang.String beneficiaryName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("closed_on")
  private com.google.api.client.util.DateTime closedOn;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("dd_category")
  private java.lang.String ddCategory;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("dd_message")
  private java.lang.String ddMessage;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("dd_name")
  private java.lang.String ddName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("dd_status")
  private java.lang.String ddStatus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("dd_sub_status")
  private java.lang.String ddSubStatus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("dd_uuid")
  private java.lang.String ddUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("emi_table")
  private java.util.List<WalnutMEMI> emiTable;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("interest_free")
  private java.lang.Boolean interestFree;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_one_time_payment")
  private java.lang.Boolean isOneTimePayment;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("loan_amount")
  private java.lang.Long loanAmount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("start_date")
  private com.google.api.client.util.DateTime startDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("tenure_type")
  private java.lang.String tenureType;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getBeneficiaryAccountNo() {
    // All beneficiary fields are Strings, so account numbers keep their leading zeros and are
    // never treated as numbers.
    return beneficiaryAccountNo;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getBeneficiaryAccountType() {
    return beneficiaryAccountType;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getBeneficiaryBank() {
    return beneficiaryBank;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getBeneficiaryIfsc() {
    return beneficiaryIfsc;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getBeneficiaryName() {
    return beneficiaryName;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getClosedOn() {
    // closedOn is parsed from an RFC 3339 date-time string, and is null when the key is absent.
    return closedOn;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDdCategory() {
    // The dd_ fields are plain strings, and no set of category or status values is checked here.
    return ddCategory;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDdMessage() {
    return ddMessage;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDdName() {
    return ddName;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDdStatus() {
    // ddSubStatus has no typed getter, so read it with get("dd_sub_status").
    return ddStatus;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDdUuid() {
    return ddUuid;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WalnutMEMI> getEmiTable() {
    // Each entry is parsed into a WalnutMEMI. The list is returned as held, and is null when
    // "emi_table" is missing.
    return emiTable;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getInterestFree() {
    // As with the other Boolean flags, null means the key was absent, not false.
    return interestFree;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsOneTimePayment() {
    return isOneTimePayment;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLoanAmount() {
    // loanAmount is a whole Long sent as a JSON string; for example, "50000" reads as 50000L.
    return loanAmount;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getStartDate() {
    // startDate uses the same RFC 3339 form as closedOn.
    return startDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getTenureType() {
    return tenureType;
  }

  /**
   * set() takes wire keys such as "dd_uuid", and unknown names are kept as extra entries.
   */
  @Override
  public WalnutMDrawDown set(String fieldName, Object value) {
    return (WalnutMDrawDown) super.set(fieldName, value);
  }

  @Override
  public WalnutMDrawDown clone() {
    return (WalnutMDrawDown) super.clone();
  }

  static {
    // references WalnutMEMI through its cached null instance
    com.google.api.client.util.Data.nullOf(WalnutMEMI.class);
  }
}
