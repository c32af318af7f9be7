/*
 * Identifies a user by mobile number and name. This is the user shape nested in groups,
 * transactions, settlements and reminders.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMSplitUser {

    @SerializedName("mobile_number")
    private String mobileNumber;

    private String name;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public ApiSplitgroupsMSplitUser setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }

    public ApiSplitgroupsMSplitUser setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Both strings are quoted, so a null field prints as name='null'. ApiSplitgroupsMTransaction's
     * toString relies on this for its addedBy, owner and receiver fields.
     */
    @Override
    public String toString() {
        return "ApiSplitgroupsMSplitUser{" +
                "mobileNumber='" + mobileNumber + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
