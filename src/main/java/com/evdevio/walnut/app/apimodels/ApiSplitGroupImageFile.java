package com.evdevio.walnut.app.apimodels;

import com.google.common.io.BaseEncoding;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitGroupImageFile {

    @SerializedName("content_type")
    private String contentType;
    private String data;
    @SerializedName("file_name")
    private String fileName;
    @SerializedName("group_uuid")
    private String groupUuid;
    /**
     * The wire key is type_, with a trailing underscore rather than type, so the field name and
     * the key differ.
     */
    @SerializedName("type_")
    private String type;

    /**
     * @return the decoded data bytes or null if not set/null
     * @throws IllegalArgumentException
     *             if data is not a valid encoding
     */
    public byte[] decodeData() {
        if (null == data) {
            return null;
        } else {
            try {
                // The first attempt uses BaseEncoding.base64() on data exactly as stored, without
                // trimming.
                return BaseEncoding.base64().decode(data);
            } catch (IllegalArgumentException e) {
                // Only a failure caused by BaseEncoding.DecodingException falls back to
                // BaseEncoding.base64Url() on the trimmed string. Any other IllegalArgumentException is
                // rethrown, and one thrown by the fallback propagates as well.
                if (e.getCause() instanceof BaseEncoding.DecodingException) {
                    return BaseEncoding.base64Url().decode(data.trim());
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Sets the data bytes, base64 encoded.
     *
     * @param data
     *            The data bytes to be encoded
     * @return This instance, or null if data is null
     */
    public ApiSplitGroupImageFile encodeData(byte[] data) {
        // A null argument leaves the stored data untouched and returns null instead of this, so a
        // call chained after it cannot proceed.
        if (data == null)
            return null;
        else {
            BaseEncoding encoding = BaseEncoding.base64Url();
            // The encoded string overwrites whatever data held, including a value set through
            // setData.
            this.data = encoding.omitPadding().encode(data);
            return this;
        }
    }


    /**
     * @return contentType or null if not set yet
    */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return data or null if not set yet
    */
    public String getData() {
        return data;
    }

    /**
     * @return fileName or null if not set yet
    */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return groupUuid or null if not set yet
    */
    public String getGroupUuid() {
        return groupUuid;
    }

    /**
     * @return type or null if not set yet
    */
    public String getType() {
        return type;
    }

    public ApiSplitGroupImageFile setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ApiSplitGroupImageFile setData(String data) {
        this.data = data;
        return this;
    }

    public ApiSplitGroupImageFile setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ApiSplitGroupImageFile setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
        return this;
    }

    public ApiSplitGroupImageFile setType(String type) {
        this.type = type;
        return this;
    }
}
