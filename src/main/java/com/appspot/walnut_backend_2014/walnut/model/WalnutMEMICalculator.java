package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMEMICalculator.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMEMICalculator extends GenericJson {

  @Key
  private List<WalnutMCalEMI> emis;

  /**
   * Held as a plain Long, not a DateTime, so no date parsing happens here; it arrives as a quoted
   * number.
   */
  @Key("first_emi_date")
  @JsonString
  private Long firstEmiDate;

  /**
   * Parsed like firstEmiDate but has no getter; read it with get("loan_amount").
   */
  @Key("loan_amount")
  @JsonString
  private Long loanAmount;

  @Key
  private String message;

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMCalEMI> getEmis() {
    return emis;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getFirstEmiDate() {
    return firstEmiDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMessage() {
    return message;
  }

  @Override
  public WalnutMEMICalculator set(String fieldName, Object value) {
    return (WalnutMEMICalculator) super.set(fieldName, value);
  }

  @Override
  public WalnutMEMICalculator clone() {
    return (WalnutMEMICalculator) super.clone();
  }

}
