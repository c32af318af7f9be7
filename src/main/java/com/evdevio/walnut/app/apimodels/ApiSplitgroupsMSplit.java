/*
 * Pairs an amount with a mobile number stored under the mobile_number key; a list of these forms
 * the splits field of ApiSplitgroupsMTransaction. The class has no toString override, so a
 * transaction's toString prints each split as Object's default class-name-and-hash text.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMSplit {

    private Double amount ;

    @SerializedName("mobile_number")
    private String mobileNumber;

    public Double getAmount() {
        return amount;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public ApiSplitgroupsMSplit setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public ApiSplitgroupsMSplit setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }
}
