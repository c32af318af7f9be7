/*
 * One cart line item as strings serialized by Gson, including the amount, which is stored as text
 * rather than a number. Fields default to empty; sKU has no setter and keeps its default unless
 * deserialized.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Item {

    @Expose
    @SerializedName("description")
    private String description = "";

    @Expose
    @SerializedName("providerIdentifier")
    private String providerIdentifier = "";

    @Expose
    @SerializedName("surchargeOrDiscountAmount")
    private String surchargeOrDiscountAmount = "";

    @Expose
    @SerializedName("amount")
    private String amount = "";

    @Expose
    @SerializedName("sKU")
    private String sKU = "";

    @Expose
    @SerializedName("reference")
    private String reference = "";

    @Expose
    @SerializedName("identifier")
    private String identifier = "";

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProviderIdentifier(String providerIdentifier) {
        this.providerIdentifier = providerIdentifier;
    }

    public void setSurchargeOrDiscountAmount(String surchargeOrDiscountAmount) {
        this.surchargeOrDiscountAmount = surchargeOrDiscountAmount;
    }

    /**
     * The payment builder passes String.valueOf of a double here, so a whole amount like 250
     * arrives as "250.0".
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
