/*
 * Carries the body of a payment transaction for Gson, with setters filling the request fields and
 * a nested Payment holding the payment details. Only the error description and the payment can be
 * read back through getters. Every field except payment starts non-null, so default Gson
 * serialization writes each of those keys even when it is never set.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Transaction {

    /**
     * Starts null, and a plain Gson instance omits null fields, so no "payment" key is written
     * until setPayment receives a value.
     */
    @Expose
    @SerializedName("payment")
    private Payment payment;

    @Expose
    @SerializedName("deviceIdentifier")
    private String deviceIdentifier="";

    @Expose
    @SerializedName("channelType")
    private String channelType ="";

    @Expose
    @SerializedName("channelName")
    private String channelName="";

    @Expose
    @SerializedName("smsSending")
    private String smsSending="";

    /**
     * Is a boxed Double defaulting to 0.0, so an unset amount serializes as 0.0. Passing null to
     * setAmount makes default Gson drop the key entirely.
     */
    @Expose
    @SerializedName("amount")
    private Double amount=0.0;

    @Expose
    @SerializedName("type")
    private String type="";

    @Expose
    @SerializedName("description")
    private String description="";

    @Expose
    @SerializedName("currency")
    private String currency="";

    @Expose
    @SerializedName("isRegistration")
    private String isRegistration="";

    @Expose
    @SerializedName("identifier")
    private String identifier="";

    @Expose
    @SerializedName("dateTime")
    private String dateTime="";

    /**
     * Neither token nor txnErrorCode has an accessor in this class, so only reflective binding
     * such as Gson sets them.
     */
    @Expose
    @SerializedName("token")
    private String token="";

    @Expose
    @SerializedName("txnErrorDesc")
    private String txnErrorDesc="";

    @Expose
    @SerializedName("txnErrorCode")
    private String txnErrorCode="";

    @Expose
    @SerializedName("subType")
    private String subType="";

    @Expose
    @SerializedName("requestType")
    private String requestType="";

    @Expose
    @SerializedName("action")
    private String action="";

    @Expose
    @SerializedName("reference")
    private String reference="";

    @Expose
    @SerializedName("forced3DSCall")
    private String forced3DSCall="";


    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setSmsSending(String smsSending) {
        this.smsSending = smsSending;
    }

    /**
     * Stores the amount as given, with no rounding or scaling; 99.5 is written as the JSON number
     * 99.5.
     */
    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setIsRegistration(String isRegistration) {
        this.isRegistration = isRegistration;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getTxnErrorDesc() {
        return txnErrorDesc;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public void setForced3DSCall(String forced3DSCall){
        this.forced3DSCall = forced3DSCall;
    }

}
