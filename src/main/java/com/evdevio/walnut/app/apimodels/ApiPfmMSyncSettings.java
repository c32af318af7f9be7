/*
 * Holds a single sync_count value as a boxed Long, so a missing key yields null rather than 0; the
 * setter returns this.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMSyncSettings {

    @SerializedName("sync_count")
    private Long syncCount;

    public Long getSyncCount() {
        return syncCount;
    }

    public ApiPfmMSyncSettings setSyncCount(Long syncCount) {
        this.syncCount = syncCount;
        return this;
    }
}
