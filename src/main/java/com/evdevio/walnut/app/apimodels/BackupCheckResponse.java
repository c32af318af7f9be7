/*
 * Maps a backup check reply from JSON with Gson, whose @SerializedName annotations bind snake_case
 * keys such as backup_available to the camelCase fields. Every field is boxed, so a key missing
 * from the reply leaves its field null rather than false or 0. Unlike the other models here, the
 * setters return void and cannot be chained.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class BackupCheckResponse {

    @SerializedName("backup_available")
    private Boolean backupAvailable;
    @SerializedName("backup_pfm_profile_id")
    private String backupPfmProfileId;
    /**
     * The update time is kept as raw text. Nothing here parses it, so any date handling or format
     * check happens in the caller.
     */
    @SerializedName("backup_update_time")
    private String backupUpdateTime;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("mobile_number")
    private String mobileNumber;
    /**
     * This is a boxed Long: a JSON number binds here, and a missing key leaves it null.
     */
    @SerializedName("sms_count")
    private Long smsCount;

    public Boolean getBackupAvailable() {
        return backupAvailable;
    }

    public String getBackupPfmProfileId() {
        return backupPfmProfileId;
    }

    public String getBackupUpdateTime() {
        return backupUpdateTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public Long getSmsCount() {
        return smsCount;
    }

    public void setBackupAvailable(Boolean backupAvailable) {
        this.backupAvailable = backupAvailable;
    }

    public void setBackupPfmProfileId(String backupPfmProfileId) {
        this.backupPfmProfileId = backupPfmProfileId;
    }

    public void setBackupUpdateTime(String backupUpdateTime) {
        this.backupUpdateTime = backupUpdateTime;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setSmsCount(Long smsCount) {
        this.smsCount = smsCount;
    }
}
