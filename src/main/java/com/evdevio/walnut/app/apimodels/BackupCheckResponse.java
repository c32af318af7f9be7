package com.evdevio.walnut.app.apimodels;

import ym.b_2;

/**
 * Backup check result. Unlike the other models here, these setters return void, so they cannot be
 * chained.
 */
public final class BackupCheckResponse {

    @b_2("backup_available")
    private Boolean backupAvailable;
    @b_2("backup_pfm_profile_id")
    private String backupPfmProfileId;
    /**
     * The update time is kept as a String and never parsed here, so any date format passes through
     * unchanged.
     */
    @b_2("backup_update_time")
    private String backupUpdateTime;
    @b_2("device_name")
    private String deviceName;
    @b_2("mobile_number")
    private String mobileNumber;
    /**
     * smsCount is a boxed Long; null means the count was not set, which is different from zero.
     */
    @b_2("sms_count")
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
