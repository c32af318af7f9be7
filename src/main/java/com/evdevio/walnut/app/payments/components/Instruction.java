/*
 * Payment instruction block serialized by Gson, with schedule, amount, limit and validity values
 * kept as strings that default to empty. Only the action can be changed after construction: the
 * payment builder sets it to "N", and a later setTarCall clears it back to empty.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Instruction {

    @Expose
    @SerializedName("occurrence")
    private String occurrence = "";
    @Expose
    @SerializedName("amount")
    private String amount = "";
    @Expose
    @SerializedName("frequency")
    private String frequency = "";
    @Expose
    @SerializedName("type")
    private String type = "";
    @Expose
    @SerializedName("description")
    private String description = "";
    @Expose
    @SerializedName("action")
    private String action = "";
    @Expose
    @SerializedName("limit")
    private String limit = "";
    @Expose
    @SerializedName("endDateTime")
    private String endDateTime = "";
    @Expose
    @SerializedName("identifier")
    private String identifier = "";
    @Expose
    @SerializedName("reference")
    private String reference = "";
    @Expose
    @SerializedName("startDateTime")
    private String startDateTime = "";
    @Expose
    @SerializedName("validity")
    private String validity = "";

    /**
     * Accepts any string without checking; the builder relies on this to blank the value.
     */
    public void setAction(String action) {
        this.action = action;
    }
}
