/*
 * Holds the transaction and device fields that Gson writes as the salt JSON of a credentials
 * request. The long constructor also sets the amount and the payer and payee addresses. The short
 * constructor leaves those null, and a default Gson instance skips null fields, so the short form
 * produces only txnId, deviceId, appId and mobileNumber.
 */
package com.garvanix.upisdk.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Salt {

    @SerializedName("txnId")
    @Expose
    private String txnId;

    @SerializedName("txnAmount")
    @Expose
    private String txnAmount;

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("appId")
    @Expose
    private String appId;

    @SerializedName("mobileNumber")
    @Expose
    private String mobileNumber;

    @SerializedName("payerAddr")
    @Expose
    private String payerAddr;

    @SerializedName("payeeAddr")
    @Expose
    private String payeeAddr;


    public Salt(String txnId, String txnAmount, String deviceId, String appId, String mobileNumber, String payerAddr, String payeeAddr) {
        this.txnId = txnId;
        this.txnAmount = txnAmount;
        this.deviceId = deviceId;
        this.appId = appId;
        this.mobileNumber = mobileNumber;
        this.payerAddr = payerAddr;
        this.payeeAddr = payeeAddr;
    }

    /**
     * CredentialsBuilder uses this form when the amount or either address is missing.
     */
    public Salt(String txnId, String deviceId, String appId, String mobileNumber) {
        this.txnId = txnId;
        this.deviceId = deviceId;
        this.appId = appId;
        this.mobileNumber = mobileNumber;
    }
}
