package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUserAccounts.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUserAccounts extends com.google.api.client.json.GenericJson {

  static {
    // references the list element class WalnutMUserAccount
    com.google.api.client.util.Data.nullOf(WalnutMUserAccount.class);
  }

  /**
   * accounts has a setter but no getter. The static block above runs once, when this class is
   * first loaded, before any list is parsed or sent.
   */
  @com.google.api.client.util.Key
  private java.util.List<WalnutMUserAccount> accounts;

  @com.google.api.client.util.Key("device_uuid")
  private String deviceUuid;

  public WalnutMUserAccounts setAccounts(java.util.List<WalnutMUserAccount> accounts) {
    this.accounts = accounts;
    return this;
  }

  public WalnutMUserAccounts setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  @Override
  public WalnutMUserAccounts set(String fieldName, Object value) {
    return (WalnutMUserAccounts) super.set(fieldName, value);
  }

  @Override
  public WalnutMUserAccounts clone() {
    return (WalnutMUserAccounts) super.clone();
  }

}
