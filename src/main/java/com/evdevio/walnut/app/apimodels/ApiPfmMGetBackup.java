/*
 * Carries a page of backup records: a data list of ApiPfmMBackupObject, a cursor string, a more
 * flag, and two mobile-number strings under snake_case keys. Setters return this so a caller can
 * chain them. The getters hand back the stored references, so changes made to the returned list
 * show through this object.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMGetBackup {
    private String cursor;
    private List<ApiPfmMBackupObject> data;

    @SerializedName("mobile_number")
    private String mobileNumber;

    /**
     * This is a boxed Boolean, so an absent "more" key leaves it null; unboxing it into a plain
     * boolean would then throw NullPointerException.
     */
    private Boolean more;

    @SerializedName("upi_mobile_number")
    private String upiMobileNumber;

    public String getCursor() {
        return cursor;
    }

    public List<ApiPfmMBackupObject> getData() {
        return data;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public Boolean getMore() {
        return more;
    }

    public String getUpiMobileNumber() {
        return upiMobileNumber;
    }

    public ApiPfmMGetBackup setCursor(String cursor) {
        this.cursor = cursor;
        return this;
    }

    public ApiPfmMGetBackup setData(List<ApiPfmMBackupObject> data) {
        this.data = data;
        return this;
    }

    public ApiPfmMGetBackup setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }

    public ApiPfmMGetBackup setMore(Boolean more) {
        this.more = more;
        return this;
    }

    public ApiPfmMGetBackup setUpiMobileNumber(String upiMobileNumber) {
        this.upiMobileNumber = upiMobileNumber;
        return this;
    }
}
