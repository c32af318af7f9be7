/*
 * Holds one name/value pair. CredentialsBuilder collects these in a list, which Gson writes as a
 * JSON array of objects with name and value keys.
 */
package com.garvanix.upisdk.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PayInfo {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("value")
    @Expose
    private String value;

    public PayInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
