/*
 * Wraps a list of ApiSplitgroupsMGroup entries together with a last_sync_time value and a reload
 * flag, each mapped to JSON by Gson. Fields start null and stay null when their keys are absent.
 * Setters return this so calls can be chained.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMGroups {

    private List<ApiSplitgroupsMGroup> groups;

    @SerializedName("last_sync_time")
    private Long lastSyncTime;

    private Boolean reload;

    public List<ApiSplitgroupsMGroup> getGroups() {
        return groups;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public Boolean getReload() {
        return reload;
    }

    public ApiSplitgroupsMGroups setGroups(List<ApiSplitgroupsMGroup> groups) {
        this.groups = groups;
        return this;
    }

    public ApiSplitgroupsMGroups setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public ApiSplitgroupsMGroups setReload(Boolean reload) {
        this.reload = reload;
        return this;
    }
}
