/*
 * Holds one UPI virtual-address record as it is exchanged in JSON. Each Key annotation binds a
 * private field to a JSON key, and GenericJson does the parsing and serializing from those
 * bindings. Setters return the same instance, so a request body can be built in one chained
 * expression. Of the mapped values only uuid has a typed getter; the others are read back through
 * the inherited get, using their JSON key.
 */
package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUPIVpa.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUPIVpa extends com.google.api.client.json.GenericJson {

  /**
   * JsonString makes this Long travel as a quoted JSON string, so 5 is written as "5", and a
   * quoted number is parsed back into a Long.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long deleted;

  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long flags;

  /**
   * Boxed Boolean, so an absent key stays null and is not read as false.
   */
  @com.google.api.client.util.Key("is_primary")
  private Boolean isPrimary;

  @com.google.api.client.util.Key("updated_time")
  @com.google.api.client.json.JsonString
  private Long updatedTime;

  @com.google.api.client.util.Key("upi_response")
  private String upiResponse;

  @com.google.api.client.util.Key("upi_response_code")
  private String upiResponseCode;

  @com.google.api.client.util.Key("upi_response_msg")
  private String upiResponseMsg;

  @com.google.api.client.util.Key
  private String uuid;

  @com.google.api.client.util.Key
  private String vpa;

  public WalnutMUPIVpa setDeleted(Long deleted) {
    this.deleted = deleted;
    return this;
  }

  public WalnutMUPIVpa setFlags(Long flags) {
    this.flags = flags;
    return this;
  }

  public WalnutMUPIVpa setIsPrimary(Boolean isPrimary) {
    this.isPrimary = isPrimary;
    return this;
  }

  public WalnutMUPIVpa setUpdatedTime(Long updatedTime) {
    this.updatedTime = updatedTime;
    return this;
  }

  public WalnutMUPIVpa setUpiResponse(String upiResponse) {
    this.upiResponse = upiResponse;
    return this;
  }

  public WalnutMUPIVpa setUpiResponseCode(String upiResponseCode) {
    this.upiResponseCode = upiResponseCode;
    return this;
  }

  public WalnutMUPIVpa setUpiResponseMsg(String upiResponseMsg) {
    this.upiResponseMsg = upiResponseMsg;
    return this;
  }

  public String getUuid() {
    return uuid;
  }

  public WalnutMUPIVpa setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public WalnutMUPIVpa setVpa(String vpa) {
    this.vpa = vpa;
    return this;
  }

  /**
   * A name that matches no declared key is stored among the unknown keys instead of a field. The
   * cast only narrows the return type for chaining.
   */
  @Override
  public WalnutMUPIVpa set(String fieldName, Object value) {
    return (WalnutMUPIVpa) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIVpa clone() {
    return (WalnutMUPIVpa) super.clone();
  }

}
