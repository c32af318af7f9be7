package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMGroups.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMGroups extends GenericJson {

  @Key
  private List<WalnutMGroup> groups;

  static {
    // force the element class to be loaded for list parsing
    Data.nullOf(WalnutMGroup.class);
  }

  /**
   * Quoted on the wire, held as a Long.
   */
  @Key("last_sync_time")
  @JsonString
  private Long lastSyncTime;

  /**
   * No getter; a null result from get("reload") means the key was absent.
   */
  @Key
  private Boolean reload;

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMGroup> getGroups() {
    // Null, not empty, when the response has no groups key.
    return groups;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastSyncTime() {
    return lastSyncTime;
  }

  @Override
  public WalnutMGroups set(String fieldName, Object value) {
    return (WalnutMGroups) super.set(fieldName, value);
  }

  @Override
  public WalnutMGroups clone() {
    return (WalnutMGroups) super.clone();
  }

}
