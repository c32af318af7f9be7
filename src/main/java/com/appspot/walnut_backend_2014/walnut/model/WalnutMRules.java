package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMRules extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String rules;

  /**
   * @return value or {@code null} for none
   */
  public String getRules() {
    // Returned as one raw string that this class does not parse. Null means the response had no
    // "rules" key.
    return rules;
  }

  @Override
  public WalnutMRules set(String fieldName, Object value) {
    return (WalnutMRules) super.set(fieldName, value);
  }

  @Override
  public WalnutMRules clone() {
    return (WalnutMRules) super.clone();
  }

}
