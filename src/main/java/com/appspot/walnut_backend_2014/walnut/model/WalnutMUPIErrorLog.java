package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMUPIErrorLog.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIErrorLog extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("api_name")
  private String apiName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("err_code")
  private String errCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("error_timestamp")
  private Long errorTimestamp;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String requestresponse;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("transaction_uuid")
  private String transactionUuid;

  /**
   * @param apiName apiName or {@code null} for none
   */
  public WalnutMUPIErrorLog setApiName(String apiName) {
    this.apiName = apiName;
    return this;
  }

  /**
   * @param errCode errCode or {@code null} for none
   */
  public WalnutMUPIErrorLog setErrCode(String errCode) {
    this.errCode = errCode;
    return this;
  }

  /**
   * @param errorTimestamp errorTimestamp or {@code null} for none
   */
  public WalnutMUPIErrorLog setErrorTimestamp(Long errorTimestamp) {
    // Because of JsonString, error_timestamp is serialized as a string, e.g. 1234L goes out as
    // "1234". Passing null drops the key.
    this.errorTimestamp = errorTimestamp;
    return this;
  }

  /**
   * @param requestresponse requestresponse or {@code null} for none
   */
  public WalnutMUPIErrorLog setRequestresponse(String requestresponse) {
    // @Key has no argument here, so the JSON key is the field name requestresponse exactly.
    this.requestresponse = requestresponse;
    return this;
  }

  /**
   * @param transactionUuid transactionUuid or {@code null} for none
   */
  public WalnutMUPIErrorLog setTransactionUuid(String transactionUuid) {
    this.transactionUuid = transactionUuid;
    return this;
  }

  /**
   * Every field has a setter only. Read a value back with get and its JSON key, e.g.
   * get("err_code"), not the Java field name.
   */
  @Override
  public WalnutMUPIErrorLog set(String fieldName, Object value) {
    return (WalnutMUPIErrorLog) super.set(fieldName, value);
  }

  @Override
  public WalnutMUPIErrorLog clone() {
    return (WalnutMUPIErrorLog) super.clone();
  }

}
