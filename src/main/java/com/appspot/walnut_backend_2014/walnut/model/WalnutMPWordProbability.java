package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPWordProbability.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPWordProbability extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double probability;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String uuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String word;

  /**
   * @return value or {@code null} for none
   */
  public Double getProbability() {
    // A plain JSON number; no range is enforced here.
    return probability;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getWord() {
    // uuid has no getter; read it with get("uuid").
    return word;
  }

  /**
   * Returns this class for chaining. Unmatched names become extra JSON properties.
   */
  @Override
  public WalnutMPWordProbability set(String fieldName, Object value) {
    return (WalnutMPWordProbability) super.set(fieldName, value);
  }

  @Override
  public WalnutMPWordProbability clone() {
    return (WalnutMPWordProbability) super.clone();
  }

}
