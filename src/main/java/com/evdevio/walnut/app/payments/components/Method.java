/*
 * Carries a payment request's method as two Gson-mapped strings, token and type. Both start null
 * and stay out of the JSON until a setter gives them a value.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The payment method of a request: the gateway's method token and its type ("C" for cards).
 */
public class Method {
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("type")
    private String type;

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(String type) {
        this.type = type;
    }
}
