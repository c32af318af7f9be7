/*
 * Holds a lookup result: a nullable success flag, a Long delay and two identifier strings, read
 * and written through chained getters and setters.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiW369MWalnut369GetUserIDResponse {
    /**
     * Three fields carry a SerializedName string that differs from the field name, while success carries
     * none. Keep those strings unchanged when renaming a field.
     */
    @SerializedName("ct_event_delay")
    private Long ctEventDelay;
    /**
     * With no annotation, Gson matches this field by its own name, success, under its default
     * naming policy.
     */
    private Boolean success;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_id_ct")
    private String userIdCt;

    public ApiW369MWalnut369GetUserIDResponse() {
    }

    /**
     * Returns the boxed Long, which is null when its key is absent; this class implies no unit for
     * it.
     */
    public Long getCtEventDelay() {
        return this.ctEventDelay;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserIdCt() {
        return this.userIdCt;
    }

    public ApiW369MWalnut369GetUserIDResponse setCtEventDelay(Long ctEventDelay) {
        this.ctEventDelay = ctEventDelay;
        return this;
    }

    public ApiW369MWalnut369GetUserIDResponse setSuccess(Boolean success) {
        this.success = success;
        return this;
    }

    public ApiW369MWalnut369GetUserIDResponse setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public ApiW369MWalnut369GetUserIDResponse setUserIdCt(String userIdCt) {
        this.userIdCt = userIdCt;
        return this;
    }
}
