package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMPReportedSMSList.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMPReportedSMSList extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("sms_list")
  private java.util.List<WalnutMPReportedSMS> smsList;
  static {
    // explicitly references WalnutMPReportedSMS, which is otherwise only used as a type argument
    com.google.api.client.util.Data.nullOf(WalnutMPReportedSMS.class);
  }

  /**
   * @param smsList smsList or {@code null} for none
   */
  public WalnutMPReportedSMSList setSmsList(java.util.List<WalnutMPReportedSMS> smsList) {
    // The list is kept by reference. Each element becomes a nested object in the "sms_list" array.
    this.smsList = smsList;
    return this;
  }

  /**
   * Returns this class for chaining. Other names become extra JSON properties.
   */
  @Override
  public WalnutMPReportedSMSList set(String fieldName, Object value) {
    return (WalnutMPReportedSMSList) super.set(fieldName, value);
  }

  @Override
  public WalnutMPReportedSMSList clone() {
    return (WalnutMPReportedSMSList) super.clone();
  }

}
