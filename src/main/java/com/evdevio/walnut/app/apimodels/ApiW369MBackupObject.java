/*
 * Holds a generic object record made of a type string, an identifier, a modify_count value and
 * attributes kept as one string. Gson maps each field to JSON, and the setters return this for
 * chaining.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiW369MBackupObject {

    /**
     * attrs is a single String, and this class does not parse any structure inside it.
     */
    private String attrs;

    /**
     * A boxed Long, so it reads as null when the key is absent rather than zero.
     */
    @SerializedName("modify_count")
    private Long modifyCount;

    private String otype;

    private String uuid;

    public String getAttrs() {
        return attrs;
    }

    public Long getModifyCount() {
        return modifyCount;
    }

    public String getOtype() {
        return otype;
    }

    public String getUuid() {
        return uuid;
    }

    public ApiW369MBackupObject setAttrs(String attrs) {
        this.attrs = attrs;
        return this;
    }

    public ApiW369MBackupObject setModifyCount(Long modifyCount) {
        this.modifyCount = modifyCount;
        return this;
    }

    public ApiW369MBackupObject setOtype(String otype) {
        this.otype = otype;
        return this;
    }

    public ApiW369MBackupObject setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}
