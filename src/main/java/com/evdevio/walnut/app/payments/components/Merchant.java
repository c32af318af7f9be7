/*
 * Merchant section of the payment request: webhook and response endpoints, identifiers and gateway
 * ids, all strings that default to empty and are serialized by Gson. The payment builder fills the
 * identifier, both gateway ids and the master id with defaults at construction. Callers can later
 * override these and the response endpoint through the builder.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Merchant {


    /**
     * No setter exists for the webhook fields, response type or description, so they serialize as
     * empty strings unless deserialized.
     */
    @Expose
    @SerializedName("webhookEndpointURL")
    private String webhookEndpointURL = "";
    @Expose
    @SerializedName("responseType")
    private String responseType = "";
    @Expose
    @SerializedName("responseEndpointURL")
    private String responseEndpointURL = "";
    @Expose
    @SerializedName("description")
    private String description = "";
    @Expose
    @SerializedName("identifier")
    private String identifier = "";
    @Expose
    @SerializedName("webhookType")
    private String webhookType = "";
    @Expose
    @SerializedName("cardRegPGMID")
    private String cardRegPGMID = "";
    @Expose
    @SerializedName("txnPGMID")
    private String txnPGMID = "";
    @Expose
    @SerializedName("aspMasterId")
    private String aspMasterId = "";

    public void setResponseEndpointURL(String responseEndpointURL) {
        this.responseEndpointURL = responseEndpointURL;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCardRegPGMID(String cardRegPGMID) {
    /*payment gateway master id*/
        this.cardRegPGMID = cardRegPGMID;
    }

    public void setTxnPGMID(String txnPGMID) {
    /*payment gateway master id*/
        this.txnPGMID = txnPGMID;
    }

    public void setAspMasterId(String aspMasterId) {
        this.aspMasterId = aspMasterId;
    }
}
