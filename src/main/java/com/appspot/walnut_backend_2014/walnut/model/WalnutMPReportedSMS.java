package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPReportedSMS.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPReportedSMS extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String body;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("lower_threshold")
  private Double lowerThreshold;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("new_priority")
  private Double newPriority;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("obj_uuid")
  private String objUuid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("old_priority")
  private Double oldPriority;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String sender;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("upper_threshold")
  private Double upperThreshold;

  /**
   * @param body body or {@code null} for none
   */
  public WalnutMPReportedSMS setBody(String body) {
    // Only setters exist, so this object is built and sent. Read values back with get and the JSON
    // key.
    this.body = body;
    return this;
  }

  /**
   * @param lowerThreshold lowerThreshold or {@code null} for none
   */
  public WalnutMPReportedSMS setLowerThreshold(Double lowerThreshold) {
    // Both thresholds are sent as given; nothing here checks that lower is below upper.
    this.lowerThreshold = lowerThreshold;
    return this;
  }

  /**
   * @param newPriority newPriority or {@code null} for none
   */
  public WalnutMPReportedSMS setNewPriority(Double newPriority) {
    // Old and new priority are separate fields. Leaving one null drops only that key from the
    // JSON.
    this.newPriority = newPriority;
    return this;
  }

  /**
   * @param objUuid objUuid or {@code null} for none
   */
  public WalnutMPReportedSMS setObjUuid(String objUuid) {
    // Serialized under "obj_uuid".
    this.objUuid = objUuid;
    return this;
  }

  /**
   * @param oldPriority oldPriority or {@code null} for none
   */
  public WalnutMPReportedSMS setOldPriority(Double oldPriority) {
    this.oldPriority = oldPriority;
    return this;
  }

  /**
   * @param sender sender or {@code null} for none
   */
  public WalnutMPReportedSMS setSender(String sender) {
    this.sender = sender;
    return this;
  }

  /**
   * @param upperThreshold upperThreshold or {@code null} for none
   */
  public WalnutMPReportedSMS setUpperThreshold(Double upperThreshold) {
    this.upperThreshold = upperThreshold;
    return this;
  }

  /**
   * Returns this class for chaining. Names other than the seven keys are stored as extra JSON
   * properties.
   */
  @Override
  public WalnutMPReportedSMS set(String fieldName, Object value) {
    return (WalnutMPReportedSMS) super.set(fieldName, value);
  }

  @Override
  public WalnutMPReportedSMS clone() {
    return (WalnutMPReportedSMS) super.clone();
  }

}
