package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMEMI.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMEMI extends GenericJson {

  /**
   * Parsed from an RFC 3339 date-time string; stays null when the response has no due_date key.
   */
  @Key("due_date")
  private DateTime dueDate;

  @Key("emi_amount")
  @JsonString
  private Long emiAmount;

  @Key("emi_uuid")
  private String emiUuid;

  @Key("payment_link")
  private String paymentLink;

  @Key("payment_message")
  private String paymentMessage;

  @Key("payment_method_expected")
  private String paymentMethodExpected;

  @Key("repay_type")
  private String repayType;

  @Key
  private String status;

  /**
   * @return value or {@code null} for none
   */
  public DateTime getDueDate() {
    return dueDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getEmiAmount() {
    return emiAmount;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEmiUuid() {
    return emiUuid;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPaymentLink() {
    return paymentLink;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPaymentMessage() {
    return paymentMessage;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPaymentMethodExpected() {
    return paymentMethodExpected;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getRepayType() {
    return repayType;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStatus() {
    return status;
  }

  @Override
  public WalnutMEMI set(String fieldName, Object value) {
    return (WalnutMEMI) super.set(fieldName, value);
  }

  @Override
  public WalnutMEMI clone() {
    return (WalnutMEMI) super.clone();
  }

  /**
   * None of these three has a getter; read them by JSON key through the inherited map view, e.g.
   * get("nach_bounce_fee").
   */
  @Key("nach_bounce_fee")
  @JsonString
  private Long nachBounceFee;

  @Key("nach_bounce_fee_date")
  private DateTime nachBounceFeeDate;

  @Key("nach_bounce_fee_status")
  private String nachBounceFeeStatus;

}
