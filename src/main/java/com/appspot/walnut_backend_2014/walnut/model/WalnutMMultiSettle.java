package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMMultiSettle.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMMultiSettle extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("group_settle")
  private java.util.List<WalnutMSettle> groupSettle;
  static {
    // explicitly references WalnutMSettle, which is otherwise only used as a type argument
    com.google.api.client.util.Data.nullOf(WalnutMSettle.class);
  }

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("settle_amount")
  private Double settleAmount;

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
   * @param groupSettle groupSettle or {@code null} for none
   */
  public WalnutMMultiSettle setGroupSettle(java.util.List<WalnutMSettle> groupSettle) {
    // The list is stored by reference. Each WalnutMSettle element is serialized as a nested JSON
    // object in the "group_settle" array.
    this.groupSettle = groupSettle;
    return this;
  }

  /**
   * @param settleAmount settleAmount or {@code null} for none
   */
  public WalnutMMultiSettle setSettleAmount(Double settleAmount) {
    // Sent as a plain JSON number.
    this.settleAmount = settleAmount;
    return this;
  }

  /**
   * @param settleFrom settleFrom or {@code null} for none
   */
  public WalnutMMultiSettle setSettleFrom(WalnutMSplitUser settleFrom) {
    // settleFrom and settleTo are separate fields. Passing the same instance to both serializes it
    // twice.
    this.settleFrom = settleFrom;
    return this;
  }

  /**
   * @param settleTo settleTo or {@code null} for none
   */
  public WalnutMMultiSettle setSettleTo(WalnutMSplitUser settleTo) {
    this.settleTo = settleTo;
    return this;
  }

  /**
   * Returns this class for chaining. Names outside the four keys become extra JSON properties.
   */
  @Override
  public WalnutMMultiSettle set(String fieldName, Object value) {
    return (WalnutMMultiSettle) super.set(fieldName, value);
  }

  @Override
  public WalnutMMultiSettle clone() {
    return (WalnutMMultiSettle) super.clone();
  }

}
