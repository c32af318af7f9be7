package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMIfscSearch.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMIfscSearch extends GenericJson {

  /**
   * Request-only: the single field has a setter and no getter; a null search_string is omitted, so
   * with nothing set the body is an empty JSON object.
   */
  @Key("search_string")
  private String searchString;

  public WalnutMIfscSearch setSearchString(String searchString) {
    this.searchString = searchString;
    return this;
  }

  @Override
  public WalnutMIfscSearch set(String fieldName, Object value) {
    return (WalnutMIfscSearch) super.set(fieldName, value);
  }

  @Override
  public WalnutMIfscSearch clone() {
    return (WalnutMIfscSearch) super.clone();
  }

}
