package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Base64;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMFile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMFile extends GenericJson {

  @Key("content_type")
  private String contentType;

  /**
   * Holds Base64 text, not raw bytes; go through encodeData and decodeData instead of treating it
   * as file content.
   */
  @Key
  private String data;

  @Key("file_name")
  private String fileName;

  /**
   * The trailing underscores are part of the wire keys; type_ has no accessors and is reachable
   * only through get("type_").
   */
  @Key("id_")
  private String id;

  @Key("type_")
  private String type;

  /**
   * @return value or {@code null} for none
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * @param contentType contentType or {@code null} for none
   */
  public WalnutMFile setContentType(String contentType) {
    this.contentType = contentType;
    return this;
  }

  /**
   * Returns the decoded Base64 data
   */
  public byte[] decodeData() {
    return Base64.decodeBase64(data);
  }

  /**
   * Encodes the input byte[] to Base64 data and sets to this class
   *
   * @param data data to Base64 Encode
   */
  public WalnutMFile encodeData(byte[] data) {
    // Uses the URL-safe alphabet ('-' and '_' in place of '+' and '/') without padding, so the
    // receiver must accept that form.
    this.data = Base64.encodeBase64URLSafeString(data);
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * @param fileName fileName or {@code null} for none
   */
  public WalnutMFile setFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getId() {
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public WalnutMFile setId(String id) {
    this.id = id;
    return this;
  }

  @Override
  public WalnutMFile set(String fieldName, Object value) {
    return (WalnutMFile) super.set(fieldName, value);
  }

  @Override
  public WalnutMFile clone() {
    return (WalnutMFile) super.clone();
  }

}
