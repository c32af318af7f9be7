package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMGetBackup.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMGetBackup extends GenericJson {

  /**
   * cursor and more come back together; both are read-only here, since the class has no setters.
   */
  @Key
  private String cursor;

  @Key
  private List<WalnutMBackupObject> data;

  static {
    // force the element class to be loaded for list parsing
    Data.nullOf(WalnutMBackupObject.class);
  }

  /**
   * Neither mobile number has a getter; read them with get("mobile_number") and
   * get("upi_mobile_number").
   */
  @Key("mobile_number")
  private String mobileNumber;

  @Key
  private Boolean more;

  @Key("upi_mobile_number")
  private String upiMobileNumber;

  /**
   * @return value or {@code null} for none
   */
  public String getCursor() {
    return cursor;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMBackupObject> getData() {
    return data;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getMore() {
    // Null when the key is absent; Boolean.TRUE.equals(getMore()) avoids an unboxing failure.
    return more;
  }

  @Override
  public WalnutMGetBackup set(String fieldName, Object value) {
    return (WalnutMGetBackup) super.set(fieldName, value);
  }

  @Override
  public WalnutMGetBackup clone() {
    return (WalnutMGetBackup) super.clone();
  }

}
