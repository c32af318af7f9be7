package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMUPIPaymentTransactions.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMUPIPaymentTransactions extends GenericJson {

  /**
   * Travels as a quoted decimal string and is read back as a Long.
   */
  @JsonString
  @Key("last_sync_time")
  private Long lastSyncTime;

  @Key
  private Boolean reload;

  @Key
  private List<WalnutMUPIPaymentTransaction> transactions;

  /**
   * Returns the stored list itself, or null when the response had no transactions member.
   */
  public List<WalnutMUPIPaymentTransaction> getTransactions() {
    return transactions;
  }

  /**
   * Narrows the return type of GenericJson.set so chained calls keep this class.
   */
  @Override
  public WalnutMUPIPaymentTransactions set(String fieldName, Object value) {
    return (WalnutMUPIPaymentTransactions) super.set(fieldName, value );
  }

  @Override
  public WalnutMUPIPaymentTransactions clone() {
    return (WalnutMUPIPaymentTransactions) super.clone();
  }

  static {
    // keeps a static reference to the list element type
    Data.nullOf(WalnutMUPIPaymentTransaction.class);
  }

}
