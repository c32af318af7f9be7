/*
 * Transaction result read from a Gson-parsed response: amount, date-time, identifier, status code
 * and message as strings, plus the sender object. Nothing is initialized, so each getter returns
 * null when the response omits that key.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentTransaction {
    @Expose
    @SerializedName("amount")
    private String amount;
    @Expose
    @SerializedName("dateTime")
    private String dateTime;
    @Expose
    @SerializedName("identifier")
    private String identifier;
    @Expose
    @SerializedName("sender")
    private Sender sender;
    @Expose
    @SerializedName("statusCode")
    private String statusCode;
    @Expose
    @SerializedName("statusMessage")
    private String statusMessage;

    /**
     * The amount arrives as text, so callers parse it themselves if they need a number.
     */
    public String getAmount() {
        return amount;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Sender getSender() {
        return sender;
    }
}
