/*
 * Carries a list of ApiPfmMBackupObject under "data", along with device_uuid and mobile_number
 * strings. It uses the same record type and mobile_number key as ApiPfmMGetBackup, but has a
 * device uuid where that class has its cursor and more fields. Setters return this so they chain.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMSetBackup {
    private List<ApiPfmMBackupObject> data;

    @SerializedName("device_uuid")
    private String deviceUuid;

    @SerializedName("mobile_number")
    private String mobileNumber;

    public List<ApiPfmMBackupObject> getData() {
        return data;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public ApiPfmMSetBackup setData(List<ApiPfmMBackupObject> data) {
        this.data = data;
        return this;
    }

    public ApiPfmMSetBackup setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }

    public ApiPfmMSetBackup setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }
}
