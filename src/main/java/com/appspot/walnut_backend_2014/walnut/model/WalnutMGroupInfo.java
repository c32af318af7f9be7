package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMGroupInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMGroupInfo extends GenericJson {

  @Key("caller_balances")
  private WalnutMPersonBalances callerBalances;

  /**
   * Elements are untyped, so each parses as a generic map or scalar rather than as a model class.
   */
  @Key
  private List<Object> contributions;

  /**
   * Plain JSON number, unlike the quoted Long timestamp in this class.
   */
  @Key("group_total")
  private Double groupTotal;

  @Key("last_sync_time")
  @JsonString
  private Long lastSyncTime;

  /**
   * Each typed list here is followed by a Data.nullOf block for its element class; a new typed
   * list field should follow the same pattern.
   */
  @Key("magic_balances")
  private List<WalnutMBalance> magicBalances;

  static {
    // force the element class to be loaded for list parsing
    Data.nullOf(WalnutMBalance.class);
  }

  /**
   * reload has no getter; read it via get("reload").
   */
  @Key
  private Boolean reload;

  @Key
  private List<WalnutMTransaction> transactions;

  static {
    // force the element class to be loaded for list parsing
    Data.nullOf(WalnutMTransaction.class);
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMPersonBalances getCallerBalances() {
    return callerBalances;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getGroupTotal() {
    return groupTotal;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastSyncTime() {
    return lastSyncTime;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMBalance> getMagicBalances() {
    return magicBalances;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMTransaction> getTransactions() {
    return transactions;
  }

  @Override
  public WalnutMGroupInfo set(String fieldName, Object value) {
    return (WalnutMGroupInfo) super.set(fieldName, value);
  }

  @Override
  public WalnutMGroupInfo clone() {
    return (WalnutMGroupInfo) super.clone();
  }

}
