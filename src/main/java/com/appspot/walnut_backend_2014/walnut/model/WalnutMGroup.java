package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMGroup.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMGroup extends GenericJson {

  /**
   * No setter: a group built on the client leaves creation_date and last_updated_at null, and both
   * are then omitted from the JSON.
   */
  @Key("creation_date")
  @JsonString
  private Long creationDate;

  @Key
  private Boolean deleted;

  @Key("device_uuid")
  private String deviceUuid;

  @Key("last_updated_at")
  @JsonString
  private Long lastUpdatedAt;

  /**
   * setMembers stores the caller's list itself, so changing that list afterwards changes what is
   * serialized.
   */
  @Key
  private List<WalnutMSplitUser> members;

  @Key
  private String name;

  @Key
  private WalnutMSplitUser owner;

  /**
   * The JSON key is "private"; the field is private__ because private is a Java keyword, and set()
   * needs "private", not "private__".
   */
  @Key("private")
  private Boolean private__;

  @Key
  private String uuid;

  /**
   * No accessors; use get("silent") or set("silent", value).
   */
  @Key
  private Boolean silent;

  /**
   * @return value or {@code null} for none
   */
  public Long getCreationDate() {
    return creationDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getDeleted() {
    return deleted;
  }

  /**
   * @param deleted deleted or {@code null} for none
   */
  public WalnutMGroup setDeleted(Boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMGroup setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastUpdatedAt() {
    return lastUpdatedAt;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMSplitUser> getMembers() {
    return members;
  }

  /**
   * @param members members or {@code null} for none
   */
  public WalnutMGroup setMembers(List<WalnutMSplitUser> members) {
    this.members = members;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @param name name or {@code null} for none
   */
  public WalnutMGroup setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMSplitUser getOwner() {
    return owner;
  }

  /**
   * @param owner owner or {@code null} for none
   */
  public WalnutMGroup setOwner(WalnutMSplitUser owner) {
    this.owner = owner;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getPrivate() {
    return private__;
  }

  /**
   * @param private__ private__ or {@code null} for none
   */
  public WalnutMGroup setPrivate(Boolean private__) {
    this.private__ = private__;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getUuid() {
    return uuid;
  }

  /**
   * @param uuid uuid or {@code null} for none
   */
  public WalnutMGroup setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  @Override
  public WalnutMGroup set(String fieldName, Object value) {
    return (WalnutMGroup) super.set(fieldName, value);
  }

  @Override
  public WalnutMGroup clone() {
    return (WalnutMGroup) super.clone();
  }

}
