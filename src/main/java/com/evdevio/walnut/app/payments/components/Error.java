/*
 * Error code and description read from a Gson-parsed response; with no initializers, either stays
 * null when its key is absent.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Error {
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("desc")
    private String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
