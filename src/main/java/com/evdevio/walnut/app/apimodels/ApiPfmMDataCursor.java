package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ApiPfmMDataCursor {

    @SerializedName("app_version")
    private String appVersion;
    private String cursor;
    @SerializedName("device_uuid")
    private String deviceUuid;
    /**
     * Has no annotation, so the JSON key is "otypes".
     */
    private List<String> otypes;

    public String getAppVersion() {
        return appVersion;
    }

    public String getCursor() {
        return cursor;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public List<String> getOtypes() {
        return otypes;
    }

    public ApiPfmMDataCursor setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public ApiPfmMDataCursor setCursor(String cursor) {
        this.cursor = cursor;
        return this;
    }

    public ApiPfmMDataCursor setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getOtypes.
     */
    public ApiPfmMDataCursor setOtypes(List<String> otypes) {
        this.otypes = otypes;
        return this;
    }
}
