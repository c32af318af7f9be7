package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a group's uuid, default image URL, sync time and mobile number. All four are nullable and
 * are set only through the chaining setters or by deserialization.
 */
public final class ApiSplitgroupsMBSGenericObject {

    @SerializedName("default_image_url")
    private String defaultImageUrl;
    @SerializedName("group_uuid")
    private String groupUuid;
    @SerializedName("last_sync_time")
    private Long lastSyncTime;
    @SerializedName("mobile_number")
    private String mobileNumber;

    /**
     * @return defaultImageUrl or null if not set yet
    */
    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    /**
     * @return groupUuid or null if not set yet
    */
    public String getGroupUuid() {
        return groupUuid;
    }

    /**
     * @return lastSyncTime or null if not set yet
    */
    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * @return mobileNumber or null if not set yet
    */
    public String getMobileNumber() {
        return mobileNumber;
    }

    public ApiSplitgroupsMBSGenericObject setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
        return this;
    }

    public ApiSplitgroupsMBSGenericObject setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
        return this;
    }

    /**
     * lastSyncTime is a boxed Long, so null means unset, and unboxing it unchecked throws
     * NullPointerException.
     */
    public ApiSplitgroupsMBSGenericObject setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public ApiSplitgroupsMBSGenericObject setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }
}
