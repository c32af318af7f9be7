/*
 * Wraps a list of ApiPfmMUserAccount records together with the device_uuid key, so Gson maps a
 * JSON object holding an accounts array and that id in one step. A missing accounts key leaves the
 * list null, not empty.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMUserAccounts {
    private List<ApiPfmMUserAccount> accounts;
    @SerializedName(value = "device_uuid")
    private String deviceUuid;

    public List<ApiPfmMUserAccount> getAccounts() {
        return accounts;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public ApiPfmMUserAccounts setAccounts(List<ApiPfmMUserAccount> accounts) {
        this.accounts = accounts;
        return this;
    }

    public ApiPfmMUserAccounts setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }
}
