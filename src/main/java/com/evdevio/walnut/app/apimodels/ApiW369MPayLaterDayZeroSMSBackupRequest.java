/*
 * Holds one upload payload: an app version string, a request identifier, a nullable flag and a
 * list of message records, each an ApiW369MPayLaterDayZeroSMSObject. Every setter returns the same
 * instance, so a caller can fill all four fields in one chained expression, and the no-argument
 * constructor leaves every field null until it is set.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MPayLaterDayZeroSMSBackupRequest {
    private String appVersion;
    private Boolean isMobileNumberFoundInSms;
    private String requestUUID;
    private List<ApiW369MPayLaterDayZeroSMSObject> smsData;

    public ApiW369MPayLaterDayZeroSMSBackupRequest() {
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public Boolean getIsMobileNumberFoundInSms() {
        return this.isMobileNumberFoundInSms;
    }

    public String getRequestUUID() {
        return this.requestUUID;
    }

    public List<ApiW369MPayLaterDayZeroSMSObject> getSmsData() {
        return this.smsData;
    }

    public ApiW369MPayLaterDayZeroSMSBackupRequest setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public ApiW369MPayLaterDayZeroSMSBackupRequest setIsMobileNumberFoundInSms(Boolean isMobileNumberFoundInSms) {
        this.isMobileNumberFoundInSms = isMobileNumberFoundInSms;
        return this;
    }

    public ApiW369MPayLaterDayZeroSMSBackupRequest setRequestUUID(String requestUUID) {
        this.requestUUID = requestUUID;
        return this;
    }

    /**
     * Stores the caller's list reference as is, so entries added to that list afterwards are also
     * part of this request.
     */
    public ApiW369MPayLaterDayZeroSMSBackupRequest setSmsData(List<ApiW369MPayLaterDayZeroSMSObject> smsData) {
        this.smsData = smsData;
        return this;
    }
}
