/*
 * Response wrapper parsed by Gson that holds an aCS object, an error and a payment transaction.
 * The fields have no defaults, so any absent key leaves its getter returning null.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentMethod {
    @Expose
    @SerializedName("aCS")
    private ACS aCS;

    @Expose
    @SerializedName("error")
    private Error error;

    @Expose
    @SerializedName("paymentTransaction")
    private PaymentTransaction paymentTransaction;

    public ACS getACS() {
        return aCS;
    }

    public PaymentTransaction getPaymentTransaction() {
        return paymentTransaction;
    }

    public Error getError() {
        return error;
    }
}
