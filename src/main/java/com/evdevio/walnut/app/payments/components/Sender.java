/*
 * Holds the sender-side payment fields that Gson binds to the listed JSON keys. Each defaults to
 * an empty string, so a key absent from the JSON reads back as "" instead of null.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Sender {


    @Expose
    @SerializedName("paynimoSenderAliasToken")
    private String paynimoSenderAliasToken="";

    @Expose
    @SerializedName("paynimoSenderName")
    private String paynimoSenderName="";

    @Expose
    @SerializedName("paynimoSenderInstrumentToken")
    private String paynimoSenderInstrumentToken="";

    @Expose
    @SerializedName("paynimoSenderInstrumentNumber")
    private String paynimoSenderInstrumentNumber="";

    @Expose
    @SerializedName("paynimoSendTxnID")
    private String paynimoSendTxnID="";

    @Expose
    @SerializedName("paynimoSendTxnStatus")
    private String paynimoSendTxnStatus="";


    /**
     * Five of the six fields have getters, but only the alias token, name and instrument token
     * have setters. The instrument number and send transaction ID are filled only by reflective
     * binding, and the send transaction status has no accessor here.
     */
    public String getPaynimoSenderAliasToken() {
        return paynimoSenderAliasToken;
    }

    public void setPaynimoSenderAliasToken(String paynimoSenderAliasToken) {
        this.paynimoSenderAliasToken = paynimoSenderAliasToken;
    }

    public String getPaynimoSenderName() {
        return paynimoSenderName;
    }

    public void setPaynimoSenderName(String paynimoSenderName) {
        this.paynimoSenderName = paynimoSenderName;
    }

    public String getPaynimoSenderInstrumentToken() {
        return paynimoSenderInstrumentToken;
    }

    /**
     * Stores the value as given, null included, which replaces the "" default.
     */
    public void setPaynimoSenderInstrumentToken(String paynimoSenderInstrumentToken) {

        this.paynimoSenderInstrumentToken = paynimoSenderInstrumentToken;
    }

    public String getPaynimoSenderInstrumentNumber() {
        return paynimoSenderInstrumentNumber;
    }

    public String getPaynimoSendTxnID() {
        return paynimoSendTxnID;
    }


}
