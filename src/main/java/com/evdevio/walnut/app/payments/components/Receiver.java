/*
 * Holds the receiver-side payment fields that Gson binds to the JSON keys shown. Each field starts
 * as an empty string, so a JSON object missing a key leaves "" rather than null. Because default
 * Gson serialization omits only null fields, all seven keys are written unless a setter stores
 * null.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Receiver {

    @Expose
    @SerializedName("paynimoReceiverAliasToken")
    private String paynimoReceiverAliasToken="";

    @Expose
    @SerializedName("paynimoBeneficiaryName")
    private String paynimoBeneficiaryName="";

    @Expose
    @SerializedName("paynimoBeneficiaryInstrumentToken")
    private String paynimoBeneficiaryInstrumentToken="";

    @Expose
    @SerializedName("paynimoBeneficiaryInstrumentNumber")
    private String paynimoBeneficiaryInstrumentNumber="";

    @Expose
    @SerializedName("paynimoSenderSourceOfFunds")
    private String paynimoSenderSourceOfFunds="";

    @Expose
    @SerializedName("paynimoReceiveTxnID")
    private String paynimoReceiveTxnID="";

    @Expose
    @SerializedName("paynimoReceiveTxnStatus")
    private String paynimoReceiveTxnStatus="";

    /**
     * Only the alias token and the source of funds have setters. The other five fields have no
     * accessor in this class, so only reflective binding such as Gson can change them.
     */
    public void setPaynimoReceiverAliasToken(String paynimoReceiverAliasToken) {
        this.paynimoReceiverAliasToken=paynimoReceiverAliasToken;
    }

    public void setPaynimoSenderSourceOfFunds(String paynimoSenderSourceOfFunds) {
        this.paynimoSenderSourceOfFunds=paynimoSenderSourceOfFunds;
    }
}
