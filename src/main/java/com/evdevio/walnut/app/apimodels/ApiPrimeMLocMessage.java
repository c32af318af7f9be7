/*
 * Wraps an ApiPrimeMLineOfCredit object in loc together with request context: an app version, a
 * first-call flag, a last sync time, coordinates, a mobile number and a source, all mapped by
 * Gson. Setters return this for chaining, and toString nests the text of loc inside its summary.
 */
package com.evdevio.walnut.app.apimodels;


import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMLocMessage {

    @SerializedName("app_version")
    private String appVersion;
    /**
     * firstCall is a Boolean object and is null when the key is absent, so unboxing it without a
     * check throws NullPointerException.
     */
    @SerializedName("first_call")
    private Boolean firstCall;
    @SerializedName("last_sync_time")
    private Long lastSyncTime;
    /**
     * lat and lon have no annotation, so their JSON keys are lat and lon. As Double objects, each
     * stays null when its value is not supplied, so check them separately.
     */
    private Double lat;
    /**
     * Gson deserializes the nested loc object recursively, using the field mappings of
     * ApiPrimeMLineOfCredit.
     */
    private ApiPrimeMLineOfCredit loc;
    private Double lon;
    @SerializedName("mobile_number")
    private String mobileNumber;
    private String source;

    public String getAppVersion() {
        return appVersion;
    }

    public Boolean getFirstCall() {
        return firstCall;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public Double getLat() {
        return lat;
    }

    public ApiPrimeMLineOfCredit getLoc() {
        return loc;
    }

    public Double getLon() {
        return lon;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getSource() {
        return source;
    }

    public ApiPrimeMLocMessage setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public ApiPrimeMLocMessage setFirstCall(Boolean firstCall) {
        this.firstCall = firstCall;
        return this;
    }

    public ApiPrimeMLocMessage setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public ApiPrimeMLocMessage setLat(Double lat) {
        this.lat = lat;
        return this;
    }

    public ApiPrimeMLocMessage setLoc(ApiPrimeMLineOfCredit apiPrimeMLineOfCredit) {
        this.loc = apiPrimeMLineOfCredit;
        return this;
    }

    public ApiPrimeMLocMessage setLon(Double lon) {
        this.lon = lon;
        return this;
    }

    public ApiPrimeMLocMessage setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }

    public ApiPrimeMLocMessage setSource(String source) {
        this.source = source;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("ApiPrimeMLocMessage{appVersion='");
        stringBuilder.append(this.appVersion);
        stringBuilder.append("', firstCall=");
        stringBuilder.append(this.firstCall);
        stringBuilder.append(", lastSyncTime=");
        stringBuilder.append(this.lastSyncTime);
        stringBuilder.append(", lat=");
        stringBuilder.append(this.lat);
        stringBuilder.append(", loc=");
        // loc is appended through String.valueOf, so this prints the toString output of
        // ApiPrimeMLineOfCredit, or null when loc is unset.
        stringBuilder.append(this.loc);
        stringBuilder.append(", lon=");
        stringBuilder.append(this.lon);
        stringBuilder.append(", mobileNumber='");
        stringBuilder.append(this.mobileNumber);
        stringBuilder.append("', source='");
        return StringFormatter.format(stringBuilder, this.source, "'}");
    }
}
