package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUserProfiles.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUserProfiles extends com.google.api.client.json.GenericJson {

  /**
   * There is no setter, so the list comes from parsing or set("user_profiles", ...); it is null
   * when that key is absent.
   */
  @com.google.api.client.util.Key("user_profiles")
  private java.util.List<WalnutMUserProfile> userProfiles;

  public java.util.List<WalnutMUserProfile> getUserProfiles() {
    return userProfiles;
  }

  @Override
  public WalnutMUserProfiles set(String fieldName, Object value) {
    return (WalnutMUserProfiles) super.set(fieldName, value);
  }

  @Override
  public WalnutMUserProfiles clone() {
    return (WalnutMUserProfiles) super.clone();
  }

}
