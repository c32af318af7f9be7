package com.evdevio.walnut.app.apimodels;

import com.google.common.io.BaseEncoding;
import com.google.gson.annotations.SerializedName;

public final class ApiPfmMFile {

    @SerializedName("content_type")
    private String contentType;
    private String data;
    @SerializedName("file_name")
    private String fileName;
    /**
     * The JSON keys for id and type carry a trailing underscore.
     */
    @SerializedName("id_")
    private String id;
    @SerializedName("type_")
    private String type;

    /**
     * Returns null when no data is set. A DecodingException cause from the first decoder triggers
     * one retry with the second decoder on the trimmed text; any other IllegalArgumentException is
     * rethrown.
     */
    public byte[] decodeData() {
        if (data == null)
            return null;
        byte[] decoded;
        try {
            decoded = BaseEncoding.base64().decode(data);
        } catch (IllegalArgumentException iae) {
            if (iae.getCause() instanceof BaseEncoding.DecodingException) {
                decoded = BaseEncoding.base64Url().decode(data.trim());
            } else throw iae;
        }
        return decoded;
    }

    /**
     * Null input returns null instead of this and leaves the stored data unchanged, so callers
     * chaining on the result must handle null.
     */
    public ApiPfmMFile encodeData(byte[] data) {
        if(data == null) {
            return null;
        }
        BaseEncoding encoding = BaseEncoding.base64Url();
        // Encode without padding characters
        String encoded = encoding.omitPadding().encode(data);
        this.data = encoded;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public String getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public ApiPfmMFile setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ApiPfmMFile setData(String data) {
        this.data = data;
        return this;
    }

    public ApiPfmMFile setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ApiPfmMFile setId(String id) {
        this.id = id;
        return this;
    }

    public ApiPfmMFile setType(String type) {
        this.type = type;
        return this;
    }
}
