package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMResolveVPA extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_on_bhim")
  private java.lang.Boolean isOnBhim;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("is_on_walnut")
  private java.lang.Boolean isOnWalnut;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String vpa;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("vpa_name")
  private String vpaName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("walnut_name")
  private String walnutName;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsOnBhim() {
    // The two flags are independent boxed values: both, one or neither may be true, and null means
    // the key was absent. Unboxing null throws NullPointerException.
    return isOnBhim;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsOnWalnut() {
    return isOnWalnut;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getVpa() {
    // There are no setters, so values come only from parsing or from set(...) with the JSON key.
    return vpa;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getVpaName() {
    // vpa_name and walnut_name are separate keys; they may differ, or either may be null.
    return vpaName;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getWalnutName() {
    return walnutName;
  }

  @Override
  public WalnutMResolveVPA set(String fieldName, Object value) {
    return (WalnutMResolveVPA) super.set(fieldName, value);
  }

  @Override
  public WalnutMResolveVPA clone() {
    return (WalnutMResolveVPA) super.clone();
  }

}
