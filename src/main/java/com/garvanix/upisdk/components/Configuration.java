/*
 * Holds a payer bank name and a resend-OTP feature value. Gson writes them as a JSON object under
 * those two keys, and CredentialsBuilder sends that JSON as the configuration string of a
 * credentials request.
 */
package com.garvanix.upisdk.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Configuration {

    @SerializedName("payerBankName")
    @Expose
    private String payerBankName;

    @SerializedName("resendOTPFeature")
    @Expose
    private String resendOTPFeature;

    public Configuration(String payerBankName, String resendOTPFeature) {
        this.payerBankName = payerBankName;
        this.resendOTPFeature = resendOTPFeature;
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "payerBankName='" + payerBankName + '\'' +
                ", resendOTPFeature='" + resendOTPFeature + '\'' +
                '}';
    }
}
