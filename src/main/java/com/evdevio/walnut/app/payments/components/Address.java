/*
 * Postal address as string fields that Gson serializes under the annotated keys. Each field starts
 * empty rather than null, so every key appears in the JSON even when unset.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Address {
    @Expose
    @SerializedName("country")
    private String country = "";
    @Expose
    @SerializedName("street")
    private String street = "";
    @Expose
    @SerializedName("state")
    private String state = "";
    @Expose
    @SerializedName("city")
    private String city = "";
    @Expose
    @SerializedName("zipCode")
    private String zipCode = "";
    @Expose
    @SerializedName("county")
    private String county = "";
}
