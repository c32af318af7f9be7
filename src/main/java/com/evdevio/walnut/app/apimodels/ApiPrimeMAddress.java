/*
 * Holds three address lines, city, state, pincode and two pincode status strings, exchanged as
 * JSON through Gson under snake_case keys. All eight fields are Strings and pass through
 * untouched: no trimming, format check or validation happens here, and missing keys leave nulls.
 * Setters chain by returning this, and toString renders every field.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMAddress {
    @SerializedName(value = "address_line_1")
    private String addressLine1;
    @SerializedName(value = "address_line_2")
    private String addressLine2;
    @SerializedName(value = "address_line_3")
    private String addressLine3;
    private String city;
    /**
     * The two pincode status fields are free-form strings, and this class enforces no set of
     * allowed values.
     */
    @SerializedName(value = "ic_pincode_status")
    private String icPincodeStatus;
    /**
     * Because pincode is a String, leading zeros and any non-digit characters survive exactly as
     * sent, which a numeric type would not preserve.
     */
    private String pincode;
    private String state;
    @SerializedName(value = "xb_pincode_status")
    private String xbPincodeStatus;

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public String getCity() {
        return city;
    }

    public String getIcPincodeStatus() {
        return icPincodeStatus;
    }

    public String getPincode() {
        return pincode;
    }

    public String getState() {
        return state;
    }

    public String getXbPincodeStatus() {
        return xbPincodeStatus;
    }

    public ApiPrimeMAddress setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
        return this;
    }

    public ApiPrimeMAddress setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
        return this;
    }

    public ApiPrimeMAddress setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
        return this;
    }

    public ApiPrimeMAddress setCity(String city) {
        this.city = city;
        return this;
    }

    public ApiPrimeMAddress setIcPincodeStatus(String icPincodeStatus) {
        this.icPincodeStatus = icPincodeStatus;
        return this;
    }

    public ApiPrimeMAddress setPincode(String pincode) {
        this.pincode = pincode;
        return this;
    }

    public ApiPrimeMAddress setState(String state) {
        this.state = state;
        return this;
    }

    public ApiPrimeMAddress setXbPincodeStatus(String xbPincodeStatus) {
        this.xbPincodeStatus = xbPincodeStatus;
        return this;
    }

    @Override
    public String toString() {
        // Builds the text by concatenation with each field in single quotes. A null field prints
        // as the word null inside the quotes, e.g. city='null', which looks the same as a city
        // whose value is literally null.
        return "ApiPrimeMAddress{" +
                "addressLine1='" + addressLine1 + '\'' +
                ", addressLine2='" + addressLine2 + '\'' +
                ", addressLine3='" + addressLine3 + '\'' +
                ", city='" + city + '\'' +
                ", icPincodeStatus='" + icPincodeStatus + '\'' +
                ", pincode='" + pincode + '\'' +
                ", state='" + state + '\'' +
                ", xbPincodeStatus='" + xbPincodeStatus + '\'' +
                '}';
    }
}
