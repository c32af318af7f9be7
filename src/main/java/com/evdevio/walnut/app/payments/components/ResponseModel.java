/*
 * Wraps a JSON response whose only mapped key, "paymentMethod", Gson parses into a PaymentMethod.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseModel {
    @Expose
    @SerializedName("paymentMethod")
    private PaymentMethod paymentMethod;

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public static ResponseModel newInstance(String jsonString){
        Gson gson=new Gson();
        ResponseModel responseModel=gson.fromJson(jsonString,ResponseModel.class);
        return responseModel;
    }
}
