package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMBalance.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMBalance extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("m_from")
  private WalnutMSplitUser mFrom;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("m_to")
  private WalnutMSplitUser mTo;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getAmount() {
    // Null means no amount was sent, which is distinct from 0.0.
    return amount;
  }

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMBalance setAmount(java.lang.Double amount) {
    this.amount = amount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMSplitUser getMFrom() {
    // WalnutMSplitUser objects are parsed from "m_from" and "m_to". The getters return the held
    // instances, so edits made through them change this balance.
    return mFrom;
  }

  /**
   * @param mFrom mFrom or {@code null} for none
   */
  public WalnutMBalance setMFrom(WalnutMSplitUser mFrom) {
    // The given object is stored by reference, not copied.
    this.mFrom = mFrom;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMSplitUser getMTo() {
    return mTo;
  }

  /**
   * @param mTo mTo or {@code null} for none
   */
  public WalnutMBalance setMTo(WalnutMSplitUser mTo) {
    this.mTo = mTo;
    return this;
  }

  @Override
  public WalnutMBalance set(String fieldName, Object value) {
    return (WalnutMBalance) super.set(fieldName, value);
  }

  @Override
  public WalnutMBalance clone() {
    return (WalnutMBalance) super.clone();
  }

}
