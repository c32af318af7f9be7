/*
 * Wraps the list of ApiPfmMRefundPosMapping found under "refund_pos_mappings". The getter returns
 * the stored list itself, and toString prints it through each element's toString.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMRefundPosMappings {

    /**
     * If the key is absent, Gson leaves this null rather than an empty list.
     */
    @SerializedName("refund_pos_mappings")
    private List<ApiPfmMRefundPosMapping> refundPosMappings;

    public List<ApiPfmMRefundPosMapping> getRefundPosMappings() {
        return refundPosMappings;
    }

    public ApiPfmMRefundPosMappings setRefundPosMappings(List<ApiPfmMRefundPosMapping> refundPosMappings) {
        this.refundPosMappings = refundPosMappings;
        return this;
    }

    @Override
    public String toString() {
        return "ApiPfmMRefundPosMappings{" +
                "refundPosMappings=" + refundPosMappings +
                '}';
    }
}
