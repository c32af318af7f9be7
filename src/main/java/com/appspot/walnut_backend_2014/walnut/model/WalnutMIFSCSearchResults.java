package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMIFSCSearchResults.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMIFSCSearchResults extends GenericJson {

  @Key
  private List<WalnutMIfscSearchObject> results;

  /**
   * Null when the results key is missing; elements parse as WalnutMIfscSearchObject from the
   * field's generic type.
   */
  public List<WalnutMIfscSearchObject> getResults() {
    return results;
  }

  @Override
  public WalnutMIFSCSearchResults set(String fieldName, Object value) {
    return (WalnutMIFSCSearchResults) super.set(fieldName, value);
  }

  @Override
  public WalnutMIFSCSearchResults clone() {
    return (WalnutMIFSCSearchResults) super.clone();
  }

}
