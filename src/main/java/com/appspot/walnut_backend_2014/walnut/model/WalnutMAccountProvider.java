package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMAccountProvider.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMAccountProvider extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("account_provider")
  private java.lang.String accountProvider;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String ifsc;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("provider_id")
  private java.lang.String providerId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("provider_iin")
  private java.lang.String providerIin;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("provider_uuid")
  private java.lang.String providerUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("reg_mob_format")
  private java.lang.String regMobFormat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("updated_time")
  private java.lang.Long updatedTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("walnut_account_name")
  private java.lang.String walnutAccountName;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAccountProvider() {
    // Every field here has only a getter, so instances are filled by JSON parsing; writing a value
    // needs set() with the snake_case key, such as "provider_id".
    return accountProvider;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getIfsc() {
    return ifsc;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getProviderId() {
    return providerId;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getProviderIin() {
    // Kept as a String, so leading zeros in the identifier survive a round trip.
    return providerIin;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getProviderUuid() {
    return providerUuid;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getRegMobFormat() {
    return regMobFormat;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getUpdatedTime() {
    // updatedTime arrives as a quoted number; for example, "42" parses to 42L.
    return updatedTime;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getWalnutAccountName() {
    // Null when the response carries no "walnut_account_name" key.
    return walnutAccountName;
  }

  @Override
  public WalnutMAccountProvider set(String fieldName, Object value) {
    return (WalnutMAccountProvider) super.set(fieldName, value);
  }

  @Override
  public WalnutMAccountProvider clone() {
    return (WalnutMAccountProvider) super.clone();
  }

}
