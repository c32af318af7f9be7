/*
 * Token, type and sub-type strings for an instrument's authentication block, each defaulting to
 * empty so Gson emits the keys even when unset.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Authentication {
    @Expose
    @SerializedName("token")
    private String token = "";
    @Expose
    @SerializedName("type")
    private String type = "";
    @Expose
    @SerializedName("subType")
    private String subType = "";
}
