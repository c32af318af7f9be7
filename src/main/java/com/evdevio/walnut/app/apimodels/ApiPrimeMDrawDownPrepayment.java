/*
 * Maps a prepayment record for one draw-down from JSON: the draw-down uuid, a message, whether
 * prepayment is allowed and the amount. All fields are wrappers, so missing keys give null, and
 * the setters chain by returning this.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMDrawDownPrepayment {
    @SerializedName(value = "drawdown_uuid")
    private String drawdownUuid;
    private String message;
    @SerializedName(value = "prepayment_allowed")
    private Boolean prepaymentAllowed;
    /**
     * prepayment_amount is a Long. A whole-number JSON value such as 12000 or 12000.0 parses, but
     * 12000.5 makes Gson throw.
     */
    @SerializedName(value = "prepayment_amount")
    private Long prepaymentAmount;

    public String getDrawdownUuid() {
        return drawdownUuid;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getPrepaymentAllowed() {
        return prepaymentAllowed;
    }

    public Long getPrepaymentAmount() {
        return prepaymentAmount;
    }

    public ApiPrimeMDrawDownPrepayment setDrawdownUuid(String drawdownUuid) {
        this.drawdownUuid = drawdownUuid;
        return this;
    }

    public ApiPrimeMDrawDownPrepayment setMessage(String message) {
        this.message = message;
        return this;
    }

    public ApiPrimeMDrawDownPrepayment setPrepaymentAllowed(Boolean prepaymentAllowed) {
        this.prepaymentAllowed = prepaymentAllowed;
        return this;
    }

    public ApiPrimeMDrawDownPrepayment setPrepaymentAmount(Long prepaymentAmount) {
        this.prepaymentAmount = prepaymentAmount;
        return this;
    }
}
