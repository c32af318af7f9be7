/*
 * Carries the inputs of a registration call: free-form additional user data, app version, platform
 * string, a pair of boxed coordinates and the identifier of a backup request. Each setter returns
 * this, so the whole request can be built in one chain.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MW369LineRegistrationRequest {
    private String additionalUserData;
    private String appVersion;
    /**
     * Any string is accepted here; this class neither checks its format nor matches it against any
     * stored request identifier.
     */
    private String dayZeroBackupRequestUuid;
    /**
     * Latitude and longitude are boxed Doubles set independently, so one can be null while the
     * other holds a value, and no range check is made on either.
     */
    private Double lat;
    private Double lon;
    private String platform;

    public ApiW369MW369LineRegistrationRequest() {
    }

    public String getAdditionalUserData() {
        return this.additionalUserData;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getDayZeroBackupRequestUuid() {
        return this.dayZeroBackupRequestUuid;
    }

    public Double getLat() {
        return this.lat;
    }

    public Double getLon() {
        return this.lon;
    }

    public String getPlatform() {
        return this.platform;
    }

    public ApiW369MW369LineRegistrationRequest setAdditionalUserData(String additionalUserData) {
        this.additionalUserData = additionalUserData;
        return this;
    }

    public ApiW369MW369LineRegistrationRequest setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public ApiW369MW369LineRegistrationRequest setDayZeroBackupRequestUuid(String dayZeroBackupRequestUuid) {
        this.dayZeroBackupRequestUuid = dayZeroBackupRequestUuid;
        return this;
    }

    public ApiW369MW369LineRegistrationRequest setLat(Double lat) {
        this.lat = lat;
        return this;
    }

    public ApiW369MW369LineRegistrationRequest setLon(Double lon) {
        this.lon = lon;
        return this;
    }

    public ApiW369MW369LineRegistrationRequest setPlatform(String platform) {
        this.platform = platform;
        return this;
    }
}
