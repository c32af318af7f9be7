/*
 * Maps a JSON object whose only key is acknowledgement_number to a String field with a chaining
 * setter. If the key is absent, the getter returns null.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMAcknowledgementNumber {
    @SerializedName(value = "acknowledgement_number")
    private String acknowledgementNumber;

    public String getAcknowledgementNumber() {
        return acknowledgementNumber;
    }

    public ApiPrimeMAcknowledgementNumber setAcknowledgementNumber(String acknowledgementNumber) {
        this.acknowledgementNumber = acknowledgementNumber;
        return this;
    }
}
