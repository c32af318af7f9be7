package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMSettle extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Double amount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_uuid")
  private String groupUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("obj_uuid")
  private String objUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("settle_from")
  private WalnutMSplitUser settleFrom;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("settle_to")
  private WalnutMSplitUser settleTo;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("txn_date")
  @com.google.api.client.json.JsonString
  private java.lang.Long txnDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("txn_uuid")
  private String txnUuid;

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMSettle setAmount(java.lang.Double amount) {
    // There is no sign or range check here, and Double error applies; for example, 0.1 + 0.2 gives
    // 0.30000000000000004.
    this.amount = amount;
    return this;
  }

  /**
   * @param groupUuid groupUuid or {@code null} for none
   */
  public WalnutMSettle setGroupUuid(String groupUuid) {
    this.groupUuid = groupUuid;
    return this;
  }

  /**
   * @param objUuid objUuid or {@code null} for none
   */
  public WalnutMSettle setObjUuid(String objUuid) {
    this.objUuid = objUuid;
    return this;
  }

  /**
   * @param settleFrom settleFrom or {@code null} for none
   */
  public WalnutMSettle setSettleFrom(WalnutMSplitUser settleFrom) {
    // Stores the WalnutMSplitUser reference itself, so changes made to that object afterwards
    // appear in this object's JSON.
    this.settleFrom = settleFrom;
    return this;
  }

  /**
   * @param settleTo settleTo or {@code null} for none
   */
  public WalnutMSettle setSettleTo(WalnutMSplitUser settleTo) {
    // Nothing here stops settleFrom and settleTo from being the same user, or either from being
    // null.
    this.settleTo = settleTo;
    return this;
  }

  @Override
  public WalnutMSettle set(String fieldName, Object value) {
    // txn_date and txn_uuid have no setters. Fill them with set("txn_date", value) using the JSON
    // key, and pass a Long for txn_date.
    return (WalnutMSettle) super.set(fieldName, value);
  }

  @Override
  public WalnutMSettle clone() {
    return (WalnutMSettle) super.clone();
  }

}
