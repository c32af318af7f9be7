package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPersonBalances extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("you_contributed")
  private java.lang.Double youContributed;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("you_owe")
  private java.lang.Double youOwe;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("you_received")
  private java.lang.Double youReceived;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("you_settled")
  private java.lang.Double youSettled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("your_share")
  private java.lang.Double yourShare;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getYouContributed() {
    // All five balances are read-only here and each may be null independently. A missing key does
    // not mean zero.
    return youContributed;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getYouOwe() {
    // Combining these Double values can leave small errors; for example, 0.1 + 0.2 is
    // 0.30000000000000004. Round before display or equality checks.
    return youOwe;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getYouReceived() {
    return youReceived;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getYouSettled() {
    return youSettled;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getYourShare() {
    return yourShare;
  }

  @Override
  public WalnutMPersonBalances set(String fieldName, Object value) {
    // This is the only way to write a balance; pass its JSON key, such as "you_owe".
    return (WalnutMPersonBalances) super.set(fieldName, value);
  }

  @Override
  public WalnutMPersonBalances clone() {
    return (WalnutMPersonBalances) super.clone();
  }

}
