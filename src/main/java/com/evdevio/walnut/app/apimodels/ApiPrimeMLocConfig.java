/*
 * Holds settings values read from JSON by Gson, with each snake_case key bound through
 * @SerializedName except strings, which relies on its field name. Nine of the seventeen fields are
 * Boolean objects, so each can be true, false or null when its key is missing; two are Long and
 * six are String. Getters return fields as stored, setters return this for chaining, and toString
 * lists all seventeen fields in declaration order.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMLocConfig {

    /**
     * appVersion is a String while minAppVersion is a Long, so comparing them needs a conversion
     * this class does not do: app_version "5" and min_app_version 5 arrive as different types.
     */
    @SerializedName("app_version")
    private String appVersion;
    /**
     * The suspension and permission flags are Boolean, not boolean: a missing key leaves null, and
     * if (config.getApplicationSuspended()) then throws NullPointerException on unboxing, so
     * callers must test for null, for example with Boolean.TRUE.equals(...).
     */
    @SerializedName("application_suspended")
    private Boolean applicationSuspended;
    @SerializedName("disbursal_suspended")
    private Boolean disbursalSuspended;
    @SerializedName("document_bucket")
    private String documentBucket;
    @SerializedName("hv_app_id")
    private String hvAppId;
    @SerializedName("hv_app_key")
    private String hvAppKey;
    /**
     * The field keeps its is prefix, so the accessors are getIsDrawdownAllowed and
     * setIsDrawdownAllowed; Gson binds the field directly through the annotation, not through
     * these accessor names.
     */
    @SerializedName("is_drawdown_allowed")
    private Boolean isDrawdownAllowed;
    /**
     * lastSyncTime and minAppVersion are read with JsonReader.nextLong, so a fractional JSON
     * number such as 12.5 fails deserialization while 12.0 is accepted as 12.
     */
    @SerializedName("last_sync_time")
    private Long lastSyncTime;
    @SerializedName("min_app_version")
    private Long minAppVersion;
    @SerializedName("mobile_number")
    private String mobileNumber;
    @SerializedName("offer_suspended")
    private Boolean offerSuspended;
    @SerializedName("pkyc_allowed")
    private Boolean pkycAllowed;
    @SerializedName("pl_application_suspended")
    private Boolean plApplicationSuspended;
    @SerializedName("setup_auto_debit")
    private Boolean setupAutoDebit;
    @SerializedName("show_offer_countdown")
    private Boolean showOfferCountdown;
    /**
     * strings has no annotation, so Gson uses the key strings under its default naming policy.
     * Because it is a single String, a JSON object or array under that key makes Gson throw
     * instead of mapping it.
     */
    private String strings;
    @SerializedName("vkyc_allowed")
    private Boolean vkycAllowed;

    public String getAppVersion() {
        return appVersion;
    }

    public Boolean getApplicationSuspended() {
        return applicationSuspended;
    }

    public Boolean getDisbursalSuspended() {
        return disbursalSuspended;
    }

    public String getDocumentBucket() {
        return documentBucket;
    }

    public String getHvAppId() {
        return hvAppId;
    }

    public String getHvAppKey() {
        return hvAppKey;
    }

    public Boolean getIsDrawdownAllowed() {
        return isDrawdownAllowed;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public Long getMinAppVersion() {
        return minAppVersion;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public Boolean getOfferSuspended() {
        return offerSuspended;
    }

    public Boolean getPkycAllowed() {
        return pkycAllowed;
    }

    public Boolean getPlApplicationSuspended() {
        return plApplicationSuspended;
    }

    public Boolean getSetupAutoDebit() {
        return setupAutoDebit;
    }

    public Boolean getShowOfferCountdown() {
        return showOfferCountdown;
    }

    public String getStrings() {
        return strings;
    }

    public Boolean getVkycAllowed() {
        return vkycAllowed;
    }

    /**
     * Setters accept any value, including null, and return this, so a config can be assembled in
     * one chained expression.
     */
    public ApiPrimeMLocConfig setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public ApiPrimeMLocConfig setApplicationSuspended(Boolean applicationSuspended) {
        this.applicationSuspended = applicationSuspended;
        return this;
    }

    public ApiPrimeMLocConfig setDisbursalSuspended(Boolean disbursalSuspended) {
        this.disbursalSuspended = disbursalSuspended;
        return this;
    }

    public ApiPrimeMLocConfig setDocumentBucket(String documentBucket) {
        this.documentBucket = documentBucket;
        return this;
    }

    public ApiPrimeMLocConfig setHvAppId(String hvAppId) {
        this.hvAppId = hvAppId;
        return this;
    }

    public ApiPrimeMLocConfig setHvAppKey(String hvAppKey) {
        this.hvAppKey = hvAppKey;
        return this;
    }

    public ApiPrimeMLocConfig setIsDrawdownAllowed(Boolean isDrawdownAllowed) {
        this.isDrawdownAllowed = isDrawdownAllowed;
        return this;
    }

    public ApiPrimeMLocConfig setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public ApiPrimeMLocConfig setMinAppVersion(Long minAppVersion) {
        this.minAppVersion = minAppVersion;
        return this;
    }

    public ApiPrimeMLocConfig setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }

    public ApiPrimeMLocConfig setOfferSuspended(Boolean offerSuspended) {
        this.offerSuspended = offerSuspended;
        return this;
    }

    public ApiPrimeMLocConfig setPkycAllowed(Boolean pkycAllowed) {
        this.pkycAllowed = pkycAllowed;
        return this;
    }

    public ApiPrimeMLocConfig setPlApplicationSuspended(Boolean plApplicationSuspended) {
        this.plApplicationSuspended = plApplicationSuspended;
        return this;
    }

    public ApiPrimeMLocConfig setSetupAutoDebit(Boolean setupAutoDebit) {
        this.setupAutoDebit = setupAutoDebit;
        return this;
    }

    public ApiPrimeMLocConfig setShowOfferCountdown(Boolean showOfferCountdown) {
        this.showOfferCountdown = showOfferCountdown;
        return this;
    }

    public ApiPrimeMLocConfig setStrings(String strings) {
        this.strings = strings;
        return this;
    }

    public ApiPrimeMLocConfig setVkycAllowed(Boolean vkycAllowed) {
        this.vkycAllowed = vkycAllowed;
        return this;
    }

    @Override
    public String toString() {
        // Only the six String fields are quoted; the Boolean and Long fields print bare, so a
        // missing offer_suspended shows offerSuspended=null while a missing mobile_number shows
        // mobileNumber='null'.
        StringBuilder stringBuilder = new StringBuilder("ApiPrimeMLocConfig{appVersion='");
        stringBuilder.append(this.appVersion);
        stringBuilder.append("', applicationSuspended=");
        stringBuilder.append(this.applicationSuspended);
        stringBuilder.append(", disbursalSuspended=");
        stringBuilder.append(this.disbursalSuspended);
        stringBuilder.append(", documentBucket='");
        stringBuilder.append(this.documentBucket);
        stringBuilder.append("', hvAppId='");
        stringBuilder.append(this.hvAppId);
        stringBuilder.append("', hvAppKey='");
        stringBuilder.append(this.hvAppKey);
        stringBuilder.append("', isDrawdownAllowed=");
        stringBuilder.append(this.isDrawdownAllowed);
        stringBuilder.append(", lastSyncTime=");
        stringBuilder.append(this.lastSyncTime);
        stringBuilder.append(", minAppVersion=");
        stringBuilder.append(this.minAppVersion);
        stringBuilder.append(", mobileNumber='");
        stringBuilder.append(this.mobileNumber);
        stringBuilder.append("', offerSuspended=");
        stringBuilder.append(this.offerSuspended);
        stringBuilder.append(", pkycAllowed=");
        stringBuilder.append(this.pkycAllowed);
        stringBuilder.append(", plApplicationSuspended=");
        stringBuilder.append(this.plApplicationSuspended);
        stringBuilder.append(", setupAutoDebit=");
        stringBuilder.append(this.setupAutoDebit);
        stringBuilder.append(", showOfferCountdown=");
        stringBuilder.append(this.showOfferCountdown);
        stringBuilder.append(", strings='");
        stringBuilder.append(this.strings);
        stringBuilder.append("', vkycAllowed=");
        stringBuilder.append(this.vkycAllowed);
        // The last field, vkycAllowed, is unquoted, so only a plain '}' follows it and the
        // builder's own toString is returned without going through StringFormatter.format.
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
