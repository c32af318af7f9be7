package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMBackupObject.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 */
public final class WalnutMBackupObject extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String attrs;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("modify_count")
  private java.lang.Long modifyCount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String otype;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String uuid;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getAttrs() {
    // attrs is a single string on the wire, and any structure inside it is not parsed by this
    // class.
    return attrs;
  }

  /**
   * @param attrs attrs or {@code null} for none
   */
  public WalnutMBackupObject setAttrs(java.lang.String attrs) {
    this.attrs = attrs;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getModifyCount() {
    // modifyCount uses the quoted-number form, so 5L is written as "5".
    return modifyCount;
  }

  /**
   * @param modifyCount modifyCount or {@code null} for none
   */
  public WalnutMBackupObject setModifyCount(java.lang.Long modifyCount) {
    // Null leaves "modify_count" out of the output, which differs from sending "0".
    this.modifyCount = modifyCount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getOtype() {
    // otype is kept as an opaque string, and no allowed values are checked.
    return otype;
  }

  /**
   * @param otype otype or {@code null} for none
   */
  public WalnutMBackupObject setOtype(java.lang.String otype) {
    this.otype = otype;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getUuid() {
    return uuid;
  }

  /**
   * @param uuid uuid or {@code null} for none
   */
  public WalnutMBackupObject setUuid(java.lang.String uuid) {
    this.uuid = uuid;
    return this;
  }

  @Override
  public WalnutMBackupObject set(String fieldName, Object value) {
    return (WalnutMBackupObject) super.set(fieldName, value);
  }

  @Override
  public WalnutMBackupObject clone() {
    return (WalnutMBackupObject) super.clone();
  }

}
