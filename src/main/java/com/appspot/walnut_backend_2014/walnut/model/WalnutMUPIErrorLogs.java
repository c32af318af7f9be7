package com.appspot.walnut_backend_2014.walnut.model;

import java.util.List;

/**
 * Model definition for WalnutMUPIErrorLogs.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIErrorLogs extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<WalnutMUPIErrorLog> errors;

  /**
   * @param errors errors or {@code null} for none
   */
  public WalnutMUPIErrorLogs setErrors(java.util.List<WalnutMUPIErrorLog> errors) {
    // The list is stored, not copied. Null omits the errors key, and an empty list is written as
    // [].
    this.errors = errors;
    return this;
  }

  /**
   * Narrows the return type for chaining. The key is "errors", and any other name becomes an extra
   * key.
   */
  @Override
  public WalnutMUPIErrorLogs set(String fieldName, Object value) {
    return (WalnutMUPIErrorLogs) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIErrorLogs clone() {
    return (WalnutMUPIErrorLogs) super.clone();
  }

}
