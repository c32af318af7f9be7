/*
 * Carries one page of payment transactions parsed from JSON, together with paging state: a more
 * flag and two independent cursor strings, plus the sync time and reload flag. Only getters are
 * offered, so values come in through the JSON parser or set().
 */
package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Same as WalnutMUPIPaymentTransactions, except it supports cursor-based pagination.
 */
public final class WalnutMUPIPaymentTransactionsPaging extends GenericJson {

  @JsonString
  @Key("last_sync_time")
  private Long lastSyncTime;

  /**
   * This is null when the key is absent, so test it with Boolean.TRUE.equals(getMore()) rather
   * than by unboxing.
   */
  @Key
  private Boolean more;

  @Key("paynimo_cursor")
  private String paynimoCursor;

  @Key
  private Boolean reload;

  @Key
  private List<WalnutMUPIPaymentTransaction> transactions;

  /**
   * This is kept separate from paynimoCursor, and each cursor is returned exactly as received.
   */
  @Key("upi_cursor")
  private String upiCursor;

  public Long getLastSyncTime() {
    return lastSyncTime;
  }

  public Boolean getMore() {
    return more;
  }

  public String getPaynimoCursor() {
    return paynimoCursor;
  }

  public Boolean getReload() {
    return reload;
  }

  public List<WalnutMUPIPaymentTransaction> getTransactions() {
    return transactions;
  }

  public String getUpiCursor() {
    return upiCursor;
  }

  @Override
  public WalnutMUPIPaymentTransactionsPaging set(String fieldName, Object value) {
    return (WalnutMUPIPaymentTransactionsPaging) super.set(fieldName, value );
  }

  @Override
  public WalnutMUPIPaymentTransactionsPaging clone() {
    return (WalnutMUPIPaymentTransactionsPaging) super.clone();
  }

  static {
    // keeps a static reference to the list element type
    Data.nullOf(WalnutMUPIPaymentTransaction.class);
  }

}
