package com.appspot.walnut_backend_2014.walnut.model;

/**
 * <p>
 * This is a Java model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Walnut Backend 2014 for Mobile. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMRuleCounter extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("pattern_uid")
  @com.google.api.client.json.JsonString
  private java.lang.Long patternUid;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPatternUid() {
    // Because of @JsonString, the id travels quoted; "98765" parses to 98765L. Removing the
    // annotation would change the wire format to a bare number.
    return patternUid;
  }

  /**
   * @param patternUid patternUid or {@code null} for none
   */
  public WalnutMRuleCounter setPatternUid(java.lang.Long patternUid) {
    // A null value leaves "pattern_uid" out of the serialized JSON.
    this.patternUid = patternUid;
    return this;
  }

  @Override
  public WalnutMRuleCounter set(String fieldName, Object value) {
    return (WalnutMRuleCounter) super.set(fieldName, value);
  }

  @Override
  public WalnutMRuleCounter clone() {
    return (WalnutMRuleCounter) super.clone();
  }

}
